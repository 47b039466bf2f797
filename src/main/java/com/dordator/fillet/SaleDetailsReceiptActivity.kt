/*
 * Shows a sale's receipt. onCreate attaches an empty SaleItemAdapter to the list, then asks the
 * base class to load the sale. When the sale arrives, displaySale sets the reference and total and
 * hands the items to the adapter, which redraws.
 */
package com.dordator.fillet

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import core.Sale
import core.SaleDetailsActivity
import core.SaleItemAdapter
import java.text.NumberFormat

/**
 * The receipt of a sale: its reference, items and total.
 */
class SaleDetailsReceiptActivity : SaleDetailsActivity() {
    private val viewAdapter = SaleItemAdapter(emptyList())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sale_details_receipt)
        findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = viewAdapter
        }
        loadSale(saleId())
    }

    override fun displaySale(sale: Sale) {
        findViewById<TextView>(R.id.reference).text = sale.reference(resources)
        // A sale without a total gives null here, which leaves the field empty.
        findViewById<TextView>(R.id.total).text = sale.total?.let { NumberFormat.getCurrencyInstance().format(it) }
        viewAdapter.setItems(sale.items)
    }
}
