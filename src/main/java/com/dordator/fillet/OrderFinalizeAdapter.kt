/*
 * Shows each pending order as a row with vendor, currency total, item count, editable notes and
 * shipping destination, and writes edits straight back into the OrderRequest objects in orders.
 * Notes are synced on every keystroke by a TextWatcher kept in the view's tag, so a recycled row
 * can drop the previous order's watcher. Choosing a location spans several calls: the row's button
 * records its position and opens a dialog, the picker screen starts for a result, and setLocation
 * later applies the chosen id and name to that recorded position.
 */
package com.dordator.fillet

import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import java.text.NumberFormat

class OrderFinalizeAdapter(private var activity: OrderFinalizeActivity, var orders: List<OrderRequest>) : RecyclerView.Adapter<OrderFinalizeAdapter.ViewHolder>() {
    class ViewHolder(itemView: View,
                     val vendor: TextView = itemView.findViewById(R.id.vendor),
                     val total: TextView = itemView.findViewById(R.id.total),
                     val numberOfItems: TextView = itemView.findViewById(R.id.numberOfItems),
                     val notes: EditText = itemView.findViewById(R.id.notes),
                     val viewItems: Button = itemView.findViewById(R.id.viewItems),
                     val shippingLocation: TextView = itemView.findViewById(R.id.shippingLocation),
                     val setLocationButton: Button = itemView.findViewById(R.id.setLocation)) : RecyclerView.ViewHolder(itemView)

    /**
     * Must be assigned before setLocation or clearLocation runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var myRecyclerView: RecyclerView
    /**
     * Maps each location id set so far to its display name; setting the same id again replaces the
     * name.
     */
    private val shippingLocations = mutableMapOf<String, String>()
    /**
     * Holds the row whose set-location button was tapped last; setLocation writes to this index,
     * so the latest tap decides which order receives a picked location.
     */
    private var selectLocationForOrderAtPosition = 0

    fun setLocation(location:String, name:String) {
        orders[selectLocationForOrderAtPosition].destinationID = location
        orders[selectLocationForOrderAtPosition].destinationName = name
        // If the row is off screen the lookup yields null and the text is left alone; the order
        // already holds the new name, so the next bind shows it.
        myRecyclerView.findViewHolderForAdapterPosition(selectLocationForOrderAtPosition)?.itemView?.findViewById<TextView>(R.id.shippingLocation)?.text = activity.getString(R.string.deliver_order_to_location, name)
        shippingLocations[location] = name
    }

    private fun clearLocation(adapterPosition: Int) {
        // Null destination fields make onBindViewHolder fall back to the business address as well.
        orders[adapterPosition].destinationID = null
        orders[adapterPosition].destinationName = null

        // Reads the "address" key from default shared preferences, using the generic
        // business-address string when the key is absent.
        val businessAddress = PreferenceManager.getDefaultSharedPreferences(activity).getString("address", activity.getString(R.string.order_shipped_to_general_business_address))
        val shippedToText = activity.getString(R.string.deliver_order_to_location, businessAddress)
        myRecyclerView.findViewHolderForAdapterPosition(adapterPosition)?.itemView?.findViewById<TextView>(R.id.shippingLocation)?.text = shippedToText
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.order_finalize, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val order = orders[holder.adapterPosition]

        holder.vendor.text = order.vendorName
        // Formats in the device's default locale, so a total of 12.5 shows as $12.50 under a US
        // locale.
        holder.total.text = NumberFormat.getCurrencyInstance().format(order.total)
        holder.numberOfItems.text = order.items.size.formattedNumberOfItems(activity.resources)
        holder.shippingLocation.text = activity.getString(R.string.deliver_order_to_location, order.destinationName ?: PreferenceManager.getDefaultSharedPreferences(activity).getString("address", activity.getString(R.string.order_shipped_to_general_business_address)))

        // The watcher of the order this row showed before is removed first, so the new text
        // does not land on that order.
        (holder.notes.tag as? TextWatcher)?.let { holder.notes.removeTextChangedListener(it) }
        holder.notes.setText(order.notes)
        holder.notes.setOnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                val editText = v as EditText
                val value = editText.text()
                if (value != null) {
                    order.notes = value
                } else {
                    order.notes = ""
                }
            }
        }
        val notesWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                if (s != null) {
                    // Blank input such as three spaces is stored as an empty string, the same as
                    // null.
                    val value = s.toString().takeIf { it.isNotBlank() }
                    if (value != null) {
                        order.notes = value
                        return
                    }
                }

                order.notes = ""
            }
        }
        // Keeping the watcher in the tag is what lets the next bind of this row find and remove
        // it.
        holder.notes.tag = notesWatcher
        holder.notes.addTextChangedListener(notesWatcher)

        holder.viewItems.setOnClickListener {
            val intent = Intent(activity, OrderFinalizeViewItemsActivity::class.java)
            // OrderFinalizeViewItemsActivity reads this extra back with getParcelableArrayExtra
            // and casts each element to OrderItemRequest.
            intent.putExtra("ORDER_ITEMS", order.items)
            intent.putExtra("VENDOR_NAME", order.vendorName)
            activity.startActivityForResult(intent, ORDER_FINALIZE_VIEW_ITEMS_REQUEST)
        }

        holder.setLocationButton.setOnClickListener {
            // The position is saved before the dialog opens because the picked location arrives
            // later, through setLocation, with no position of its own.
            selectLocationForOrderAtPosition = holder.adapterPosition
            showSelectShippingLocationDialog(order, holder.adapterPosition, activity)
        }
    }

    /**
     * Cancel does nothing; the neutral button resets the order at adapterPosition to the business
     * address at once; the positive button starts ShippingLocationsMainActivity for a result under
     * PICK_SHIPPING_LOCATION_REQUEST.
     */
    private fun showSelectShippingLocationDialog(entity: OrderRequest, adapterPosition:Int, context:Context) {
        AlertDialog.Builder(context)
                .setNegativeButton(R.string.cancel) { _, _ ->  }
                .setNeutralButton(R.string.use_business_address_as_shipping_location) { _, _ ->
                    clearLocation(adapterPosition)
                }
                .setPositiveButton(R.string.select_shipping_location_positive_button) { _, _ ->
                    val intent = Intent(activity, ShippingLocationsMainActivity::class.java)
                    activity.startActivityForResult(intent, PICK_SHIPPING_LOCATION_REQUEST)
                }
                .setCancelable(true)
                .show()
    }

    override fun getItemCount(): Int {
        return orders.size
    }
}
