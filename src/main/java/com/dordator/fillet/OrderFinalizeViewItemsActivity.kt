/*
 * Shows the items of one order passed in the launching intent: the vendor name as subtitle, the
 * summed total, the item count and a vertical list with dividers.
 */
package com.dordator.fillet

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import java.text.NumberFormat

class OrderFinalizeViewItemsActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_finalize_view_items)

        val vendorName = intent.getStringExtra("VENDOR_NAME")
        if (vendorName != null) {
            supportActionBar?.subtitle = vendorName
        }

        // Each element must be an OrderItemRequest; any other Parcelable makes the cast throw
        // ClassCastException.
        val items = intent.getParcelableArrayExtra("ORDER_ITEMS").map { it as OrderItemRequest }
        // Items with a null total count as zero, so totals 3.0, null and 2.5 sum to 5.5.
        val total = items.map { it.total ?: 0.0 }.fold(0.0, { a, b -> a + b })

        val totalView = findViewById<TextView>(R.id.total)
        totalView.text = resources.getString(R.string.order_total, NumberFormat.getCurrencyInstance().format(total))
        findViewById<TextView>(R.id.orderItemCount).text = items.size.formattedNumberOfItems(resources)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)
        // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
        // re-measuring itself.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))

        val adapter = OrderFinalizeViewItemsAdapter(this, items)
        adapter.myRecyclerView = recyclerView
        recyclerView.adapter = adapter
    }
}
