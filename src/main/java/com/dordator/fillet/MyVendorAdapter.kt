/*
 * Shows vendors as single text rows, sorted and optionally filtered by a search string, and passes
 * a tapped vendor to the OnVendorSelectedListener. update is what replaces the list, and
 * myRecyclerView must be assigned before any row is tapped, because the click handler uses it to
 * turn the tapped view into an index in instances.
 */
package com.dordator.fillet

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class MyVendorAdapter(
    private var instances: List<Vendor>,
    private val callback: OnVendorSelectedListener
) : RecyclerView.Adapter<MyVendorAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    lateinit var myRecyclerView: RecyclerView

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_text_view, parent, false)
        // The position is looked up at click time because row views are reused; a view with no
        // layout position is ignored.
        view.setOnClickListener {
            val pos = myRecyclerView.getChildLayoutPosition(it)
            if (pos == RecyclerView.NO_POSITION) {
                return@setOnClickListener
            }
            callback.onVendorSelected(instances[pos])
        }
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // This cast only works because simple_text_view's root view is itself the TextView.
        val textView = holder.itemView as TextView
        textView.text = instances[position].name
    }

    fun update(data: Collection<Vendor>, newText: String?) {
        var filteredSuppliers = data
        // null shows every vendor; otherwise the match is a case-insensitive substring search on
        // the name.
        if (newText != null) {
            filteredSuppliers = data.filter { v -> v.name.contains(newText, true) }
        }
        // sorted() uses Vendor's natural ordering, so Vendor must be Comparable.
        instances = filteredSuppliers.sorted()
        notifyDataSetChanged()
    }

    override fun getItemCount() = instances.size
}
