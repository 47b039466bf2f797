/*
 * Lets an implementing type refer to an Ingredient by its id, resolved through
 * Ingredient.instances; setting null leaves the id unchanged.
 */
package com.dordator.fillet

interface IngredientRelationship {
    var ingredientID: String
    var ingredient: Ingredient?
        get() = Ingredient.instances[ingredientID]
        set(value) {
            value?.let { ingredientID = it.id }
        }
}
