package com.dordator.fillet

/**
 * A recipe reached through several containers is listed once per path.
 */
fun recipesThatContainRecipe(recipe: Recipe): List<Recipe> {
    val containingRecipes = SubRecipe.instances.values.filter {
        it.sourceRecipe == recipe
    }.mapNotNull(RecipeComponent::recipe)
    // Direct containers first, then everything that contains them in turn
    return containingRecipes + containingRecipes.map { recipesThatContainRecipe(it) }.flatten()
}
