/*
 * Binds one menu item's name, food cost, profit and price into a list row. The four views are
 * looked up once, when the holder is constructed.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView

import java.math.BigDecimal
import java.text.NumberFormat

class MenuItemPreviewViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val name: TextView = itemView.findViewById(R.id.name)
    private val foodCost: TextView = itemView.findViewById(R.id.foodCost)
    private val profit: TextView = itemView.findViewById(R.id.profit)
    private val price: TextView = itemView.findViewById(R.id.price)

    fun update(menuItem: MenuItem) {
        name.text = menuItem.name
        foodCost.text = menuItem.formattedFoodCost(itemView.resources)
        profit.text = menuItem.formattedProfit(itemView.resources)

        val menuItemPrice: BigDecimal? = menuItem.price
        // Formats the price in the device's default-locale currency, or shows the no_price string
        // when the price is null.
        price.text = if(menuItemPrice != null) {
            NumberFormat.getCurrencyInstance().format(menuItemPrice)
        } else {
            itemView.resources.getString(R.string.no_price)
        }
    }
}
