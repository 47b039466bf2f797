/*
 * Feeds a list of shipping destinations to a RecyclerView owned by ShippingLocationsMainActivity
 * and routes row taps. A tap either returns the picked destination's id and name to a caller that
 * started the activity for a result, or opens the detail screen with all four fields. update swaps
 * in a name-sorted copy of a set and redraws every row. Click positions and bind positions both
 * index into that same list.
 */
package com.dordator.fillet

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class ShippingLocationsAdapter constructor(private var entities: List<ShippingDestination>,
                                           private val activity: ShippingLocationsMainActivity):
        RecyclerView.Adapter<ShippingLocationsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        val view = inflater.inflate(R.layout.shipping_location, parent, false)
        view.setOnClickListener { viewClicked ->
            val adapterPosition = activity.recyclerView.getChildLayoutPosition(viewClicked)
            if (adapterPosition == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }

            val location = entities[adapterPosition]
            // A non-null callingActivity means the list was opened to pick a destination. Only id
            // and name go back in that case; address and country are not sent.
            if (activity.callingActivity != null) {
                val resultIntent = Intent()
                resultIntent.putExtra("SHIPPING_LOCATION_ID", location.id)
                resultIntent.putExtra("SHIPPING_LOCATION_NAME", location.name)
                activity.setResult(PICK_SHIPPING_LOCATION_REQUEST, resultIntent)
                activity.finish()
            } else {
                val intent = Intent(parent.context, ShippingLocationDetailActivity::class.java)
                intent.putExtra("SHIPPING_LOCATION_ID", location.id)
                intent.putExtra("SHIPPING_LOCATION_NAME", location.name)
                intent.putExtra("SHIPPING_LOCATION_ADDRESS", location.address)
                intent.putExtra("SHIPPING_LOCATION_COUNTRY", location.country)

                activity.startActivityForResult(intent, EDIT_SHIPPING_LOCATION_REQUEST)
            }
        }
        return ViewHolder(view)
    }

    /**
     * The default parameters look up the three text views once per holder, so binding does not
     * repeat findViewById.
     */
    class ViewHolder constructor(itemView: View,
                                 val nameView: TextView = itemView.findViewById(R.id.name),
                                 val addressView: TextView = itemView.findViewById(R.id.address),
                                 val countryView: TextView = itemView.findViewById(R.id.country)):
            RecyclerView.ViewHolder(itemView)

    /**
     * Sorting uses ShippingDestination.compareTo, so unnamed destinations come first. The set
     * drops duplicates only by equals, which ShippingDestination does not override, so two objects
     * with identical fields both stay.
     */
    fun update(data: Set<ShippingDestination>) {
        entities = data.sorted()
        notifyDataSetChanged()
    }

    /**
     * Each text view is shown when its field is non-null and hidden otherwise. Both branches are
     * needed because recycled holders keep the visibility left by their previous row.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val entity = entities[position]
        holder.nameView.text = entity.name
        if (entity.name != null) {
            holder.nameView.visibility = View.VISIBLE
        } else {
            holder.nameView.visibility = View.GONE
        }
        holder.addressView.text = entity.address
        if (entity.address != null) {
            holder.addressView.visibility = View.VISIBLE
        } else {
            holder.addressView.visibility = View.GONE
        }
        holder.countryView.text = entity.country
        if (entity.country != null) {
            holder.countryView.visibility = View.VISIBLE
        } else {
            holder.countryView.visibility = View.GONE
        }
    }

    override fun getItemCount() = entities.size
}
