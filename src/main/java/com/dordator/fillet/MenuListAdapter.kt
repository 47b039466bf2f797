/*
 * Backs the menu list RecyclerView with a sorted list of menu items, binds each row through
 * MenuItemPreviewViewHolder and opens the detail screen on tap.
 */
package com.dordator.fillet

import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup

class MenuListAdapter(private var instances: List<MenuItem>, val activity: MenuListActivity) : RecyclerView.Adapter<MenuItemPreviewViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MenuItemPreviewViewHolder {

        val cardView = LayoutInflater.from(parent.context)
                .inflate(R.layout.menu_item_preview, parent, false)

        cardView.setOnClickListener {

            val pos = activity.menuItemRecyclerView.getChildLayoutPosition(it)

            // NO_POSITION means the tapped view has no layout position, so the tap is ignored.
            if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

            val item = instances[pos]

            val intent = Intent(parent.context, MenuItemDetailActivity::class.java)
            intent.putExtra("MENU_ITEM_ID", item.id)
            activity.startActivityForResult(intent, EDIT_MENU_ITEM_REQUEST)

        }

        return MenuItemPreviewViewHolder(cardView)
    }

    fun update(data: Collection<MenuItem>, newText: String?) {

        // Null text shows all items; any other text keeps case-insensitive substring matches, so
        // "fi" keeps "Fish Taco" and an empty string keeps every item. Both branches are then
        // sorted.
        instances = if (newText == null) {
            data.toList()
        } else {
            data.filter { it.name.contains(newText, true) }
        }.sorted()

        // The whole list is rebound, since the filtered contents can change at any position.
        notifyDataSetChanged()

    }

    override fun onBindViewHolder(holder: MenuItemPreviewViewHolder, position: Int) {
        holder.update(instances[position])
    }

    override fun getItemCount(): Int {
        return instances.size
    }

}
