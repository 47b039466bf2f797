/*
 * Starts each nutrition screen and the unique-ingredients list with its extra and an id. save
 * inserts entities and reruns app.onCreate, and reading Ingredient.instances after that is how the
 * tests check what was stored. The tests cover entering an ingredient's nutrition for a sample
 * size, a menu item's totals and warnings, unique ingredients across nested recipes, and a
 * database created before the nutrition columns existed.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

/**
 * The nutrition screens and the unique-ingredients list, each started by its intent as nothing in
 * the app starts them.
 */
@RunWith(RobolectricTestRunner::class)
class NutritionTest {
    private val app get() = RuntimeEnvironment.getApplication() as FilletApp
    /**
     * Id of the base unit of mass, used as grams in the amounts below.
     */
    private val grams = StandardUnit.baseUnitOfMass.id

    /** Stores the rows and loads them into memory, as a start does. */
    private fun save(vararg entities: Entity) {
        app.getFilletDatabase().use { db -> entities.forEach { it.insert(db) } }
        // Rerunning onCreate is what reloads memory from the database here.
        app.onCreate()
    }

    private fun <T : Activity> open(screen: Class<T>, extra: String, id: String): T =
        Robolectric.buildActivity(screen, Intent(app, screen).putExtra(extra, id)).setup().get()

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun Activity.shows(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun Activity.rows() = findViewById<RecyclerView>(R.id.recycler_view).let { list ->
        (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(android.R.id.text1).text.toString() }
    }

    /**
     * Builds an unsaved ingredient; only energy, protein and sodium can be set, and any other name
     * is ignored.
     */
    private fun ingredient(name: String, vararg values: Pair<String, Int>) = Ingredient(app).apply {
        this.name = name
        for ((nutrient, value) in values) when (nutrient) {
            "energy" -> energy = BigDecimal(value)
            "protein" -> protein = BigDecimal(value)
            "sodium" -> sodium = BigDecimal(value)
        }
    }

    @Test
    fun entersAnIngredientsNutritionForASampleSize() {
        val flour = ingredient("flour")
        save(flour)
        var screen = open(IngredientNutritionActivity::class.java, "INGREDIENT_ID", flour.id)
        fun enter(id: Int, text: String) = screen.findViewById<TextView>(id).setText(text)

        // A sample size of zero is refused: the screen asks, and nothing is stored.
        enter(R.id.sampleSizeAmount, "0")
        enter(R.id.energyAmount, "100")
        screen.findViewById<Button>(R.id.saveButton).performClick()
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(screen.isFinishing)
        // Reloading from the database shows the refused save left energy unset.
        app.onCreate()
        assertNull(Ingredient.instances.getValue(flour.id).energy)

        // Values for 50 g are stored per 100 g; a negative amount is refused (stored as none).
        enter(R.id.sampleSizeAmount, "50")
        enter(R.id.proteinAmount, "-5")
        enter(R.id.sodiumAmount, "200")
        screen.findViewById<Button>(R.id.saveButton).performClick()
        assertTrue(screen.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        app.onCreate()
        val saved = Ingredient.instances.getValue(flour.id)
        // 100 energy for a 50 g sample is stored as 200 per 100 g, and sodium 200 as 400.
        assertEquals(0, BigDecimal(200).compareTo(saved.energy))
        assertEquals(0, BigDecimal(400).compareTo(saved.sodium))
        assertNull(saved.protein)

        screen = open(IngredientNutritionActivity::class.java, "INGREDIENT_ID", flour.id)
        // Reopened, the screen scales back to the 50 g sample: 200 per 100 g shows as 100, 400 as
        // 200, and the refused protein is blank.
        assertEquals(listOf("50", "100", "", "200"),
                listOf(R.id.sampleSizeAmount, R.id.energyAmount, R.id.proteinAmount, R.id.sodiumAmount).map { screen.text(it) })
    }

    @Test
    fun showsAMenuItemsNutritionTotalsWarningsAndIngredients() {
        val flour = ingredient("flour", "energy" to 364, "protein" to 10, "sodium" to 2)
        val sugar = ingredient("sugar", "energy" to 400)
        val milk = ingredient("milk", "energy" to 60)
        val salt = ingredient("salt")
        val bread = MenuItem(app).apply { name = "bread" }
        val soup = MenuItem(app).apply { name = "soup" }
        save(flour, sugar, milk, salt, bread, soup,
                MenuItemIngredient(bread.id, flour.id, BigDecimal(200), grams),
                MenuItemIngredient(bread.id, sugar.id, BigDecimal(50), grams),
                MenuItemIngredient(soup.id, salt.id, BigDecimal(10), grams))

        // 200 g × 364/100 + 50 g × 400/100 = 928 kcal; sugar has no protein or sodium.
        var screen = open(MenuItemNutritionActivity::class.java, "MENU_ITEM_ID", bread.id)
        // Protein 200 × 10/100 = 20 and sodium 200 × 2/100 = 4 come from flour alone.
        assertEquals(listOf("928", "20", "4"), listOf(R.id.energyAmount, R.id.proteinAmount, R.id.sodiumAmount).map { screen.text(it) })
        // Protein and sodium warn because sugar has neither, energy is complete without one, and
        // the general warning stays off.
        assertEquals(listOf(false, true, true, false), listOf(R.id.energyWarning, R.id.proteinWarning, R.id.sodiumWarning, R.id.nutritionWarning).map { screen.shows(it) })
        assertEquals(listOf("flour", "sugar"), screen.rows())

        // Milk in mL without a density can't be weighed: the energy total is incomplete.
        save(MenuItemIngredient(bread.id, milk.id, BigDecimal(100), StandardUnit.baseUnitOfVolume.id))
        screen = open(MenuItemNutritionActivity::class.java, "MENU_ITEM_ID", bread.id)
        assertEquals("928", screen.text(R.id.energyAmount))
        assertTrue(screen.shows(R.id.energyWarning))

        // Soup's only ingredient, salt, has no values at all, so the general warning shows and
        // energy reads not_available.
        screen = open(MenuItemNutritionActivity::class.java, "MENU_ITEM_ID", soup.id)
        assertTrue(screen.shows(R.id.nutritionWarning))
        assertEquals(app.getString(R.string.not_available), screen.text(R.id.energyAmount))
    }

    @Test
    fun listsTheUniqueIngredientsOfARecipeAndOfAMenuItem() {
        val flour = ingredient("flour")
        val salt = ingredient("salt")
        val water = ingredient("water")
        val starter = Recipe(app).apply { name = "starter" }
        val dough = Recipe(app).apply { name = "dough" }
        val pizza = MenuItem(app).apply { name = "pizza" }
        // Dough holds flour, salt and the starter, which adds water; pizza holds flour and dough.
        // Flour appears in several places but must be listed once.
        save(flour, salt, water, starter, dough, pizza,
                RecipeIngredient(flour.id, starter.id, grams, BigDecimal.ONE),
                RecipeIngredient(water.id, starter.id, grams, BigDecimal.ONE),
                RecipeIngredient(flour.id, dough.id, grams, BigDecimal.ONE),
                RecipeIngredient(salt.id, dough.id, grams, BigDecimal.ONE),
                SubRecipe(starter.id, dough.id, grams, BigDecimal.ONE),
                MenuItemIngredient(pizza.id, flour.id, BigDecimal.ONE, grams),
                MenuItemRecipe(pizza.id, dough.id, BigDecimal.ONE, grams))

        val names = listOf("flour", "salt", "water")
        // Sorted before comparing, so the names and their count are checked and not their order.
        assertEquals(names, open(ListUniqueIngredientsActivity::class.java, "RECIPE_ID", dough.id).rows().sorted())
        assertEquals(names, open(ListUniqueIngredientsActivity::class.java, "MENU_ITEM_ID", pizza.id).rows().sorted())
    }

    @Test
    fun aVersion10DatabaseGainsTheNutritionColumns() {
        // Replaces the ingredient table with one lacking the nutrition columns and marks the
        // schema as version 10, so the next start finds the older version.
        app.getFilletDatabase().use { db ->
            db.execSQL("DROP TABLE ingredient")
            db.execSQL("CREATE TABLE ingredient (id TEXT, last_updated TEXT, is_synced INTEGER, name TEXT, density TEXT, " +
                    "density_display_amount TEXT, density_mass_display_unit TEXT, density_volume_display_unit, notes TEXT, " +
                    "upc TEXT, default_unit TEXT, groups TEXT, edible_portion TEXT)")
            db.version = 10
        }
        // The restart reopens the database; saving energy afterwards works only if the upgrade
        // added the column.
        app.onCreate()
        save(ingredient("flour", "energy" to 364))
        assertEquals(0, BigDecimal(364).compareTo(Ingredient.instances.values.single().energy))
    }
}
