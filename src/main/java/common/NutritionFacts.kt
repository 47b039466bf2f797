package common

import com.dordator.fillet.Ingredient
import com.dordator.fillet.MenuItemIngredient
import com.dordator.fillet.StandardUnit
import com.dordator.fillet.safeDivide
import com.dordator.fillet.safeMultiply
import java.math.BigDecimal

/**
 * The nutrition totals of a menu item's ingredients: each ingredient's value per 100 g times its
 * amount in grams. A total is null when no ingredient gives that value; its warning is set when
 * some ingredient doesn't (no value, or an amount that can't be converted to grams).
 */
class NutritionFacts(private val ingredients: Collection<MenuItemIngredient>) {
    val energy = total { it.energy }
    val isEnergyWarning = incomplete { it.energy }
    val protein = total { it.protein }
    val isProteinWarning = incomplete { it.protein }
    val fat = total { it.fat }
    val isFatWarning = incomplete { it.fat }
    val carbohydrates = total { it.carbohydrates }
    val isCarbohydratesWarning = incomplete { it.carbohydrates }
    val fiber = total { it.fiber }
    val isFiberWarning = incomplete { it.fiber }
    val sodium = total { it.sodium }
    val isSodiumWarning = incomplete { it.sodium }

    private fun amountOf(component: MenuItemIngredient, nutrient: (Ingredient) -> BigDecimal?): BigDecimal? {
        val ingredient = component.ingredient ?: return null
        val per100 = nutrient(ingredient) ?: return null
        val factor = component.displayUnit?.conversionFactor(StandardUnit.baseUnitOfMass, ingredient.density) ?: return null
        return safeDivide(safeMultiply(safeMultiply(component.amount, factor), per100), BigDecimal(100))
    }

    private fun total(nutrient: (Ingredient) -> BigDecimal?): BigDecimal? =
        ingredients.mapNotNull { amountOf(it, nutrient) }.reduceOrNull(BigDecimal::add)

    private fun incomplete(nutrient: (Ingredient) -> BigDecimal?): Boolean =
        ingredients.any { amountOf(it, nutrient) == null }
}
