package common

import android.content.Context
import com.dordator.fillet.R
import java.math.BigDecimal
import java.text.NumberFormat

/**
 * A nutrition total as shown: one decimal at most, or "N/A" when there is none.
 */
object NutritionFormatter {
    @JvmStatic
    fun format(context: Context, value: BigDecimal?): String =
        if (value == null) context.getString(R.string.not_available)
        else NumberFormat.getNumberInstance().apply { maximumFractionDigits = 1 }.format(value)
}
