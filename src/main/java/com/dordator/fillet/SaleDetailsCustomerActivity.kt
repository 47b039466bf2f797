/*
 * Fills the customer screen once the base class's loadSale has fetched the sale. onCreate sets the
 * layout before loading because displaySale looks up its views. Each contact field shows whatever
 * validStringOrNull returns from the buyer object.
 */
package com.dordator.fillet

import android.os.Bundle
import android.widget.TextView
import core.Sale
import core.SaleDetailsActivity

/**
 * The customer of a sale: the buyer's name and contact details.
 */
class SaleDetailsCustomerActivity : SaleDetailsActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sale_details_customer)
        loadSale(saleId())
    }

    override fun displaySale(sale: Sale) {
        findViewById<TextView>(R.id.buyerName).text = sale.buyerName
        findViewById<TextView>(R.id.email).text = sale.buyer.validStringOrNull("email")
        findViewById<TextView>(R.id.phone).text = sale.buyer.validStringOrNull("phone")
        findViewById<TextView>(R.id.address).text = sale.buyer.validStringOrNull("address")
    }
}
