/*
 * Lets an entity store a recipe ID and resolve it, null when absent from Recipe.instances.
 */
package com.dordator.fillet

interface RecipeRelationship {
    var recipeID: String

    val recipe: Recipe?
        get() = Recipe.instances[recipeID]
}
