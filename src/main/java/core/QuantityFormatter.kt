package core

import android.content.res.Resources
import com.dordator.fillet.formattedNumberOfItems
import java.math.BigDecimal

object QuantityFormatter {
    /** A number of items, as the plural "numberOfItems" words it. */
    fun format(quantity: BigDecimal, resources: Resources): String = quantity.toInt().formattedNumberOfItems(resources)
}
