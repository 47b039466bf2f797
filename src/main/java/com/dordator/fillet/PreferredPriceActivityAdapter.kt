/*
 * Shows one row per vendor price of an ingredient. The preferred price gets a purple sticker, and
 * the lowest price gets a green one unless that row is also the preferred one. Unless the
 * organization is read-only, tapping a row passes that price to the activity's callback, which
 * sets preferredPrice, and then redraws the new and old preferred rows. update must supply the
 * data, and myRecyclerView must be set before any tap.
 */
package com.dordator.fillet

import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.text.NumberFormat

class PreferredPriceActivityAdapter(
    private val activity: PreferredPriceActivity,
    internal var preferredPrice: VendorIngredient?,
    internal val lowestPrice: VendorIngredient?,
    private val onSelectPreferredPrice: (VendorIngredient) -> kotlin.Unit
) :
    RecyclerView.Adapter<PreferredPriceActivityAdapter.ViewHolder>() {

    class ViewHolder(itemView: View,
                     val vendorName: TextView = itemView.findViewById(R.id.vendorName),
                     val displayAmountView: TextView = itemView.findViewById(R.id.displayAmount),
                     val costView: TextView = itemView.findViewById(R.id.cost),
                     val preferredPriceSticker: TextView = itemView.findViewById(R.id.preferredPriceSticker))
        : RecyclerView.ViewHolder(itemView)

    /**
     * update replaces this list as a whole, and both click handling and binding index into it by
     * position.
     */
    lateinit var myDataSet: List<VendorIngredient>
    lateinit var myRecyclerView: RecyclerView

    fun update(data: List<VendorIngredient>) {
        myDataSet = data
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.preferred_price, parent, false)

        // Rows in read-only organizations get no click listener, so they cannot be selected.
        val readOnlyOrg = organizationAccessIsReadOnly(ctx = parent.context)

        if (!readOnlyOrg) {
            v.setOnClickListener { view ->
                val itemPosition = myRecyclerView.getChildLayoutPosition(view)
                if (itemPosition == RecyclerView.NO_POSITION) {
                    return@setOnClickListener
                }

                val item = myDataSet[itemPosition]

                // Taken before the callback, because the callback replaces preferredPrice and the
                // old row could no longer be found.
                val oldPreferredPositionIndex = preferredPrice?.let { old ->
                    myDataSet.indexOf(old)
                }

                onSelectPreferredPrice(item)

                // redraw the newly selected row and the previously preferred one
                notifyItemChanged(itemPosition)
                oldPreferredPositionIndex?.let {
                    notifyItemChanged(it)
                }
            }
        }

        return ViewHolder(v)
    }

    // redraws the row of the current preferred price before it is cleared
    internal fun willSetUseLowestPrice() {
        // When preferredPrice is null, no row is redrawn.
        val oldPreferredPositionIndex = preferredPrice?.let { old ->
            myDataSet.indexOf(old)
        }

        oldPreferredPositionIndex?.let {
            notifyItemChanged(it)
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val vendorIngredient = myDataSet[position]

        holder.vendorName.text = vendorIngredient.vendor?.name
        holder.displayAmountView.text = vendorIngredient.formattedDisplayAmount(
            activity.resources)

        val displayPrice = vendorIngredient.displayPrice
        // Formatted as currency in the device's default locale.
        holder.costView.text = NumberFormat.getCurrencyInstance().format(displayPrice)

        // The preferred check comes first, so a row that is both preferred and lowest shows only
        // the preferred sticker.
        if (vendorIngredient == preferredPrice) {
            holder.preferredPriceSticker.visibility = View.VISIBLE

            holder.preferredPriceSticker.text =
                activity.getString(R.string.preferred_price_sticker)

            holder.preferredPriceSticker.setTextColor(
                ContextCompat.getColor(activity,
                R.color.colorFilletPurple2))
        } else {
            holder.preferredPriceSticker.setTextColor(
                ContextCompat.getColor(activity,
                    R.color.colorFilletGreen5))

            if (vendorIngredient == lowestPrice) {
                holder.preferredPriceSticker.visibility = View.VISIBLE

                holder.preferredPriceSticker.text =
                    activity.getString(R.string.lowest_price_sticker)
            } else {
                // INVISIBLE rather than GONE keeps the sticker's space, so rows without a sticker
                // keep the same layout.
                holder.preferredPriceSticker.visibility = View.INVISIBLE
            }
        }
    }

    override fun getItemCount() = myDataSet.size
}
