/*
 * Adapts a list of VendorIngredient records for a RecyclerView, showing for each row a name,
 * display unit, amount and price. showName chooses whether the row shows the vendor's name or the
 * ingredient's name. A tap finds the row's position through myRecyclerView and passes the item at
 * that position to callback.onPriceSelected. update swaps in a whole new list and redraws every
 * row.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.NumberFormat

class IngredientVendorListActivityAdapter(private var myDataSet: List<VendorIngredient>,
                                          private val showName: ShowName,
                                          private val callback: OnPriceSelectedListener) :
        RecyclerView.Adapter<IngredientVendorListActivityAdapter.ViewHolder>() {

    /**
     * Must be assigned before any row is tapped; the click listener reads it, and an unassigned
     * lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var myRecyclerView: RecyclerView

    fun update(data: List<VendorIngredient>) {
        myDataSet = data
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged()
    }

    /**
     * nameView comes from NameViewHolder; the other three views default to lookups in itemView, so
     * only the inflated row has to be passed in.
     */
    class ViewHolder(itemView: View,
                     val displayUnitView: TextView = itemView.findViewById(R.id.unitName),
                     val displayAmountView: TextView = itemView.findViewById(R.id.displayAmount),
                     val costView: TextView = itemView.findViewById(R.id.cost)
    ) : NameViewHolder(itemView)

    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        return ViewHolder(LayoutInflater.from(context).inflate(R.layout.vendor_ingredient, parent, false)).apply {
            itemView.setOnClickListener { v ->
                val itemPosition = myRecyclerView.getChildLayoutPosition(v)
                // NO_POSITION is returned when the view is not currently laid out, for example
                // while the list is changing, and the tap is then ignored. Otherwise the index is
                // read from myDataSet at click time.
                if(itemPosition == RecyclerView.NO_POSITION) return@setOnClickListener
                callback.onPriceSelected(myDataSet[itemPosition])
            }
        }
    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vendorIngredient = myDataSet[position]
        // A null vendor or ingredient name sets null text, which leaves the name view blank.
        holder.nameView.text = when(showName) {
            ShowName.Vendor -> vendorIngredient.vendor?.name
            ShowName.Ingredient -> vendorIngredient.ingredient?.name
        }
        holder.displayUnitView.text = vendorIngredient.displayUnit?.name
        vendorIngredient.displayAmount.let {
            // Uses the device's default locale; for example, 1234.5 shows as "1,234.5" in a US
            // English locale.
            holder.displayAmountView.text = NumberFormat.getNumberInstance().format(it)
        }
        vendorIngredient.displayPrice.let {
            // Uses the default locale's currency format; for example, 3.5 shows as "$3.50" in a US
            // English locale.
            holder.costView.text = NumberFormat.getCurrencyInstance().format(it)
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = myDataSet.size
}
