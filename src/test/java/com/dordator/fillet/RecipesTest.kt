/*
 * Robolectric tests of the recipe screens. Each test seeds ingredients, vendor prices, recipes and
 * lines straight into the database and into memory through the private helpers. It then drives the
 * list, detail, ingredient-line, sub-recipe, yield, unit and preferred-price screens by clicks and
 * typing, and checks both the costs shown and the rows stored. The screen helpers enter through
 * the home screen's recipe list, and row, rowCost and fix idle first so the detail's list has
 * bound its rows before they are searched.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.DialogInterface
import android.preference.PreferenceManager
import android.support.design.widget.TabLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.Switch
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import java.math.BigDecimal

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h1000dp")
class RecipesTest {

    /**
     * Finds a standard unit by name. single throws unless exactly one standard unit has that name,
     * so a misspelt or duplicated name fails the test at once.
     */
    private fun std(name: String) = StandardUnit.standardUnits.values.single { it.name == name }

    /** A recipe as the list's create dialog makes it: with its own default yield unit. */
    private fun recipe(name: String): Recipe = app().getFilletDatabase().use { db ->
        Recipe(app()).apply {
            this.name = name
            // RecipeUnit takes the recipe's id, so the unit is built inside apply, after the
            // recipe object exists.
            val unit = RecipeUnit(id, app())
            displayUnit = unit
            // Both the recipe and its unit are inserted into the open database and added to
            // memory; use closes the database when the block returns.
            insert(db); unit.insert(db); addToMemory(); unit.addToMemory()
        }
    }

    /**
     * Stores the vendor's price for the ingredient as the given price for one of the given unit.
     * For example, price(flour, "Mill", "10", "kg") is $10 per kg, which the costs below are
     * traced from.
     */
    private fun price(ingredient: Ingredient, vendor: String, price: String, unit: String) = app().getFilletDatabase().use { db ->
        VendorIngredient(vendor(vendor).id, ingredient.id, BigDecimal(price), true, BigDecimal.ONE, std(unit).id).apply { insert(db); addToMemory() }
    }

    /**
     * Adds an ingredient line of the given amount and standard unit to the recipe, both stored and
     * in memory, without going through the line screen.
     */
    private fun line(recipe: Recipe, ingredient: Ingredient, amount: String, unit: String) = app().getFilletDatabase().use { db ->
        RecipeIngredient(ingredient.id, recipe.id, std(unit).id, BigDecimal(amount), true).apply { insert(db); addToMemory() }
    }

    /**
     * Opens the recipe list from home and taps the named row, giving the detail screen it starts.
     * The recipe must already exist, for example from recipe().
     */
    private fun detail(name: String): RecipeDetailActivity {
        val list = fromHome<RecipeListActivity>(R.string.home_recipes)
        clickRow(list, name)
        return opened(list)
    }

    /**
     * The detail's total food cost text, such as "Cost: $2.50", or an issue message when a line
     * can't be costed.
     */
    private fun cost(detail: Activity) = detail.findViewById<TextView>(R.id.foodCost).text.toString()

    private fun row(detail: Activity, name: String): View {
        idle()
        // Finds the one view whose parent is a RecyclerView and whose name text matches. single
        // fails if no row, or more than one row, has that name.
        return all(detail.window.decorView).single { it.parent is RecyclerView && it.findViewById<TextView>(R.id.name).text == name }
    }

    /**
     * The cost text of one line's row: a price such as "$2.50", or a marked issue.
     */
    private fun rowCost(detail: Activity, name: String) = row(detail, name).findViewById<TextView>(R.id.cost).text.toString()

    /** Taps the row's fix button and the dialog's positive button, and gives the screen it opens. */
    private fun <T : Activity> fix(detail: Activity, name: String): T {
        row(detail, name).findViewById<View>(R.id.resolveIssue).performClick()
        confirm()
        // opened takes its type from the caller's T, as in fix<PriceActivity> for a line that has
        // no price.
        return opened(detail)
    }

    /**
     * Text of the newest dialog's message view, used to read the dialogs that refuse an action.
     */
    private fun message() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()

    @Test
    fun recipesAreCreatedFoundRenamedAndDeleted() {
        val list = fromHome<RecipeListActivity>(R.string.home_recipes)
        for (name in listOf("Apple Pie", "Bread")) {
            // Each new recipe opens its detail screen at once; going back returns to the list so
            // the next one can be made.
            click(list, R.id.newRecipeButton)
            confirm(name)
            back(opened<RecipeDetailActivity>(list))
        }
        // The search matches part of the name regardless of case, so "pie" finds "Apple Pie". An
        // empty search brings both rows back.
        search(list, "pie")
        assertEquals(listOf("Apple Pie"), rows(list))
        search(list, "")
        assertEquals(listOf("Apple Pie", "Bread"), rows(list))

        clickRow(list, "Apple Pie")
        val detail = opened<RecipeDetailActivity>(list)
        menu(detail, R.id.action_rename)
        confirm("Apple Tart")
        assertEquals("Apple Tart", detail.supportActionBar!!.subtitle)
        menu(detail, R.id.action_delete)
        confirm()
        // Confirming the delete closes the detail screen and returns to the list.
        finished(detail)
        assertEquals(listOf("Bread"), rows(list))
        app().getFilletDatabase().use { db ->
            assertEquals(listOf("Bread"), Recipe.selectAll(db).values.map { it.name })
            // Each recipe was created with its own default yield unit, so two units existed.
            // Deleting Apple Tart removed its unit, and only Bread's is left.
            assertEquals(1, RecipeUnit.selectAll(db).size)
        }
    }

    @Test
    fun ingredientLinesAreAddedEditedAndDeletedAndCostedInTheirUnit() {
        price(ingredient("Flour"), "Mill", "10", "kg")
        recipe("Bread")
        val detail = detail("Bread")
        click(detail, R.id.newRecipeIngredientButton)
        var screen = opened<RecipeIngredientActivity>(detail)
        // The ingredient is chosen on the ingredient list, which finishes itself after the tap and
        // hands the choice back.
        click(screen, R.id.set_ingredient)
        val ingredients = opened<IngredientListActivity>(screen)
        clickRow(ingredients, "Flour")
        finished(ingredients)
        click(screen, R.id.unit_button)
        pick(opened(screen), "g")
        type(screen, R.id.amount, "250")
        back(screen)
        // 250 g at $10 per kg is 0.25 × 10 = $2.50, for the row and the recipe total alike.
        assertEquals("$2.50", rowCost(detail, "Flour"))
        assertEquals("Cost: $2.50", cost(detail))

        clickRow(detail, "Flour")
        screen = opened(detail)
        click(screen, R.id.unit_button)
        pick(opened(screen), "lb")
        type(screen, R.id.amount, "2")
        back(screen)
        // 2 lb is 0.90718474 kg (1 lb = 0.45359237 kg). At $10 per kg that is $9.0718, shown as
        // $9.07.
        assertEquals("Cost: $9.07", cost(detail))
        val line = RecipeIngredient.instances.values.single()
        // Reloaded from the database, the line keeps the unit it was entered in, lb, not a
        // converted one.
        assertEquals("lb", app().getFilletDatabase().use { RecipeIngredient.selectAll(it) }[line.id]!!.displayUnit!!.name)

        clickRow(detail, "Flour")
        screen = opened(detail)
        menu(screen, R.id.action_delete)
        confirm()
        finished(screen)
        assertTrue(rows(detail).isEmpty())
        assertEquals("Cost: $0.00", cost(detail))
        // The deleted line is gone from the list, from the total and from the database.
        assertTrue(app().getFilletDatabase().use { RecipeIngredient.selectAll(it) }.isEmpty())
    }

    /**
     * Starts a new sub-recipe from the detail screen and taps its source on the recipe list. Gives
     * the sub-recipe screen, which stays open for the amount and unit.
     */
    private fun addSubRecipe(detail: Activity, source: String): SubRecipeActivity {
        click(detail, R.id.newSubRecipeButton)
        val screen = opened<SubRecipeActivity>(detail)
        click(screen, R.id.set_source_recipe)
        val recipes = opened<RecipeListActivity>(screen)
        clickRow(recipes, source)
        finished(recipes)
        return screen
    }

    @Test
    fun subRecipesAreAddedEditedAndDeletedAndCostedByTheSourcesYield() {
        val flour = ingredient("Flour")
        price(flour, "Mill", "10", "kg")
        val dough = recipe("Dough")
        // Dough costs $10 for its 1 kg of flour.
        line(dough, flour, "1", "kg")
        recipe("Pizza")
        val pizza = detail("Pizza")
        var screen = addSubRecipe(pizza, "Dough")
        // A new sub-recipe starts in "serving", the default unit that recipe() gave Dough.
        assertEquals("serving", screen.findViewById<TextView>(R.id.unit).text)
        type(screen, R.id.amount, "2")
        back(screen)
        // Dough's whole cost of $10 counts per serving, so an amount of 2 costs $20.
        assertEquals("$20.00", rowCost(pizza, "\uD83C\uDF72 Dough"))

        clickRow(pizza, "\uD83C\uDF72 Dough")
        screen = opened(pizza)
        // The unit is one of the source recipe's.
        click(screen, R.id.button_set_unit)
        // The unit picker is passed the source recipe's id, so it offers Dough's own units.
        assertEquals(dough.id, opened<UnitSelectActivity>(screen).intent.getStringExtra("RECIPE_ID"))
        type(screen, R.id.amount, "3")
        back(screen)
        // 3 × $10 = $30.
        assertEquals("Cost: $30.00", cost(pizza))

        // Neither itself nor, through Dough, the recipe that contains it.
        screen = addSubRecipe(pizza, "Pizza")
        assertEquals(app().getString(R.string.dialog_recipe_cannot_contain_itself_message),
            message())
        // The refused source is not set on the screen.
        assertEquals("", screen.findViewById<TextView>(R.id.source_recipe_name).text.toString())
        // Dough can't take Pizza as a sub-recipe either, because Pizza already contains Dough and
        // that would make a loop.
        addSubRecipe(detail("Dough"), "Pizza")
        assertEquals(app().getString(R.string.dialog_recipe_cannot_contain_itself_message),
            message())

        clickRow(pizza, "\uD83C\uDF72 Dough")
        screen = opened(pizza)
        menu(screen, R.id.action_settings)
        confirm()
        finished(screen)
        assertTrue(rows(pizza).isEmpty())
        assertTrue(app().getFilletDatabase().use { SubRecipe.selectAll(it) }.isEmpty())

        // Without a subscription a fourth sub-recipe can't be made.
        app().getFilletDatabase().use { db ->
            repeat(3) { SubRecipe(dough.id, pizza.recipe.id, dough.displayUnitID, BigDecimal.ONE).apply { insert(db); addToMemory() } }
        }
        click(pizza, R.id.newSubRecipeButton)
        assertEquals(app().getString(R.string.sub_recipe_limit_dialog_message),
            message())
        // No screen was started: only the limit dialog appeared.
        assertNull(shadowOf(pizza).nextStartedActivityForResult)
        // Setting the subscribed preference lifts the limit. commit writes it synchronously, so
        // the next click sees it.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("subscribed", true).commit()
        click(pizza, R.id.newSubRecipeButton)
        opened<SubRecipeActivity>(pizza)
    }

    @Test
    fun theYieldGivesTheCostPerUnitOfYieldAndTheRecipesUnitsAreAddedAndEdited() {
        val flour = ingredient("Flour")
        price(flour, "Mill", "10", "kg")
        val soup = recipe("Soup")
        line(soup, flour, "1", "kg")
        val list = fromHome<RecipeListActivity>(R.string.home_recipes)
        clickRow(list, "Soup")
        val detail = opened<RecipeDetailActivity>(list)
        menu(detail, R.id.action_details)
        val more = opened<RecipeDetailMoreActivity>(detail)
        click(more, R.id.setYieldButton)
        val yield = opened<YieldActivity>(more)
        click(yield, R.id.setMeasuredUnit)
        val picker = opened<UnitSelectActivity>(yield)
        // The picker's third tab, the one that holds the button for new custom units.
        picker.findViewById<TabLayout>(R.id.tabs).getTabAt(2)!!.select()
        click(picker, R.id.newAbstractUnitButton)
        val edit = opened<UnitEditActivity>(picker)
        type(edit, R.id.unitName, "Bowl")
        back(edit)
        pick(picker, "Bowl")
        type(yield, R.id.yieldValue, "4")
        back(yield)
        assertEquals("Yield: 4 Bowl", more.findViewById<TextView>(R.id.yieldValue).text.toString())
        // A yield of zero counts as missing and leaves the yield as it was.
        click(more, R.id.setYieldButton)
        val zero = opened<YieldActivity>(more)
        type(zero, R.id.yieldValue, "0")
        back(zero)
        assertEquals("Yield: 4 Bowl", more.findViewById<TextView>(R.id.yieldValue).text.toString())
        click(more, R.id.editRecipeUnits)
        val units = opened<RecipeUnitsActivity>(more)
        clickRow(units, "Bowl")
        val bowl = opened<UnitEditActivity>(units)
        type(bowl, R.id.unitName, "Cup")
        back(bowl)
        // The rename changes the unit in place. The list and the database now hold Cup and the
        // default serving, and no Bowl.
        assertEquals(listOf("Cup", "serving"), rows(units))
        assertEquals(listOf("Cup", "serving"), app().getFilletDatabase().use { RecipeUnit.selectAll(it) }.values.map { it.name }.sorted())
        back(units)
        back(more)
        back(detail)
        val preview = all(list.window.decorView).single { it.parent is RecyclerView }
        // Soup costs $10 for 1 kg of flour and yields 4 Cup, so the list shows $10 / 4 = $2.50 per
        // Cup.
        assertEquals("$2.50 / Cup", preview.findViewById<TextView>(R.id.foodCostPerDisplayUnitOfYield).text.toString())
        // Without its yield unit the recipe has no cost per unit of yield.
        app().getFilletDatabase().use { db -> soup.displayUnit!!.delete(db, true, true, true) }
        // Searching refilters the list, so the row is bound again after the unit was deleted
        // behind the screen's back.
        search(list, "soup")
        idle()
        assertEquals("N/A", all(list.window.decorView).single { it.parent is RecyclerView }.findViewById<TextView>(R.id.foodCostPerDisplayUnitOfYield).text.toString())
    }

    @Test
    fun anIngredientLineUsesItsPreferredPriceOrTheLowest() {
        val flour = ingredient("Flour")
        price(flour, "Mill", "10", "kg")
        val farm = price(flour, "Farm", "12", "kg")
        val line = line(recipe("Bread"), flour, "1", "kg")
        val detail = detail("Bread")
        // With no preferred price, the line takes the lowest: Mill's $10 per kg rather than Farm's
        // $12.
        assertEquals("Cost: $10.00", cost(detail))
        clickRow(detail, "Flour")
        val screen = opened<RecipeIngredientActivity>(detail)
        menu(screen, R.id.action_set_preferred_price)
        var prices = opened<PreferredPriceActivity>(screen)
        assertEquals(listOf("Farm", "Mill"), rows(prices).sorted())
        clickRow(prices, "Farm")
        // The preferred-price screen shows the line's cost at the chosen price: 1 kg at Farm's
        // $12.
        assertEquals("$12.00", prices.findViewById<TextView>(R.id.foodCost).text.toString())
        back(prices)
        back(screen)
        assertEquals("Cost: $12.00", cost(detail))
        // The choice is stored on the line as Farm's price record.
        assertEquals(farm.id, app().getFilletDatabase().use { RecipeIngredient.selectAll(it) }[line.id]!!.preferredVendorIngredient!!.id)

        clickRow(detail, "Flour")
        val again = opened<RecipeIngredientActivity>(detail)
        menu(again, R.id.action_set_preferred_price)
        prices = opened(again)
        prices.findViewById<Switch>(R.id.useLowestPrice).performClick()
        assertTrue(prices.findViewById<Switch>(R.id.useLowestPrice).isChecked)
        back(prices)
        back(again)
        assertEquals("Cost: $10.00", cost(detail))
        // Switching to the lowest price clears the stored preference, and the cost falls back to
        // Mill's $10.
        assertNull(app().getFilletDatabase().use { RecipeIngredient.selectAll(it) }[line.id]!!.preferredVendorIngredient)
    }

    @Test
    fun aLineThatCantBeCostedIsMarkedAndItsDialogLeadsToTheFix() {
        val salt = ingredient("Salt")
        val milk = ingredient("Milk")
        price(milk, "Dairy", "2", "L")
        vendor("Mill")
        val soup = recipe("Soup")
        // Salt has no price at all.
        line(soup, salt, "10", "g")
        // Milk is priced per litre, but this line is in grams, so it can't be costed until a
        // density links mass to volume.
        line(soup, milk, "500", "g")
        val detail = detail("Soup")
        assertEquals("\uD83D\uDCB0 Salt has no price", rowCost(detail, "Salt"))
        assertEquals(View.VISIBLE, row(detail, "Salt").findViewById<View>(R.id.resolveIssue).visibility)
        assertTrue(rowCost(detail, "Milk").startsWith("\u2696 "))
        // Any line that can't be costed turns the whole total into the generic issue text.
        assertEquals(app().getString(R.string.food_cost_issue_generic), cost(detail))

        val price = fix<PriceActivity>(detail, "Salt")
        assertEquals("Salt", price.findViewById<TextView>(R.id.ingredient_name).text)
        click(price, R.id.set_vendor)
        val vendors = opened<VendorListActivity>(price)
        clickRow(vendors, "Mill")
        finished(vendors)
        assertEquals("g", price.findViewById<TextView>(R.id.unit).text)
        type(price, R.id.price, "1")
        type(price, R.id.amount, "1000")
        back(price)
        // $1 per 1000 g makes the 10 g line cost 10 × $0.001 = $0.01.
        assertEquals("$0.01", rowCost(detail, "Salt"))
        // Once the line can be costed, its fix button is hidden.
        assertEquals(View.GONE, row(detail, "Salt").findViewById<View>(R.id.resolveIssue).visibility)

        val density = fix<DensityActivity>(detail, "Milk")
        click(density, R.id.setMassUnit)
        pick(opened(density), "g")
        click(density, R.id.setVolumeUnit)
        pick(opened(density), "L")
        type(density, R.id.massAmount, "1000")
        type(density, R.id.volumeAmount, "1")
        // A density of 1000 g per 1 L turns 500 g into 0.5 L, and 0.5 L at $2 per L is $1.00.
        back(density)
        assertEquals("$1.00", rowCost(detail, "Milk"))
        // $0.01 for Salt plus $1.00 for Milk.
        assertEquals("Cost: $1.01", cost(detail))
    }
}
