/*
 * Adds the recipe_id column to the columns ComponentHelper reports for recipe-component tables.
 */
package com.dordator.fillet

abstract class RecipeComponentHelper<T: RecipeComponent>(tableName: String, tag: String) : ComponentHelper<T>(tableName, tag) {

    override fun columns(): MutableSet<String> {
        val columns = super.columns()
        with(columns) {
            add("recipe_id")
        }
        return columns
    }
}
