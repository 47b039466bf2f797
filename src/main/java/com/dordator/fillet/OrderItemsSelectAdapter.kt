/*
 * Shows vendor ingredients in a list with an editable amount on each row, keeps each accepted
 * amount in a map keyed by ingredient id, and shows each row's cost from that map. Typing in a
 * row's amount field updates the map, calls the owner's onUpdate callback, then redraws that row's
 * cost. Binding reads the map back, so amounts survive view recycling. The owner must set
 * myRecyclerView before any text is edited.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import java.math.BigDecimal
import java.text.NumberFormat

class OrderItemsSelectAdapter(private val activity: OrderItemsSelectActivity,
                              private var entities : List<VendorIngredient>,
                              private val onUpdate : () -> kotlin.Unit
) : RecyclerView.Adapter<OrderItemsSelectAdapter.ViewHolder>() {
    class ViewHolder(itemView: View,
                     val ingredient: TextView = itemView.findViewById(R.id.ingredient),
                     val vendor: TextView = itemView.findViewById(R.id.vendor),
                     val amount: EditText = itemView.findViewById(R.id.amount),
                     val unit: TextView = itemView.findViewById(R.id.unit),
                     val price: TextView = itemView.findViewById(R.id.price),
                     val cost: TextView = itemView.findViewById(R.id.cost)
    ) : RecyclerView.ViewHolder(itemView)

    /**
     * Must be set by the owner before the first edit, because the text watcher reads it to find a
     * row's position; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var myRecyclerView : RecyclerView

    /**
     * Holds only amounts that parsed and passed isGreaterThanZero; a missing key means no amount,
     * which formattedCost turns into a zero cost.
     */
    val amounts : MutableMap<String, BigDecimal> = mutableMapOf<String, BigDecimal>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.order_item_create, parent, false) // inflates view
        val viewHolder = ViewHolder(view)
        // One watcher is attached to each holder when it is created, not on each bind, so it looks
        // up the row's current position every time instead of capturing an item.
        viewHolder.amount.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                val position = myRecyclerView.getChildLayoutPosition(view)
                // A view that is not yet laid out or is being removed has no position, so the edit
                // is ignored rather than indexing entities with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return
                }

                var item = entities[position]
                // Empty, non-numeric or rejected text gives null: an empty field clears the entry,
                // while "2.5" stores 2.5 if isGreaterThanZero accepts it.
                val amount : BigDecimal? = editable?.toString()?.toBigDecimalOrNull()?.takeIf { it.isGreaterThanZero() }

                if (amount != null) {
                    amounts[item.id] = amount
                } else {
                    amounts.remove(item.id)
                }

                // The callback runs after the map changes, so the owner sees the new amount when
                // it recomputes.
                onUpdate()
                viewHolder.cost.text = formattedCost(item)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        return viewHolder
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = entities[position]
        holder.ingredient.text = item.ingredient?.name
        holder.vendor.text = item.vendor?.name
        // Restores a stored amount into a recycled view; otherwise it clears text left over from
        // the row that view last showed.
        if (amounts.containsKey(item.id)) {
            holder.amount.setAmount(amounts[item.id]!!)
        } else {
            holder.amount.text = null
        }
        holder.price.text = item.toString()
        holder.cost.text = formattedCost(item)
        holder.unit.text = item.displayUnit?.name
    }

    /**
     * Formats zero when there is no display unit, no stored amount or no cost. The inner return
     * exits the method, e.g. amount 3 with a unit amount of 12 costs 36 base units.
     */
    private fun formattedCost(entity : VendorIngredient) : String? {
        // Both lets must produce a value to reach the inner return; if either is null, the elvis
        // falls through to formatting zero in the device locale's currency.
        return entity.displayUnit?.let {du ->
            amounts[entity.id]?.let {amount ->
                return NumberFormat.getCurrencyInstance().format(
                    entity.cost(amount.multiply(du.amount), du) ?: BigDecimal.ZERO
                )
            }
        } ?: NumberFormat.getCurrencyInstance().format(0)!!
    }

    override fun getItemCount(): Int {
        return entities.size
    }
}
