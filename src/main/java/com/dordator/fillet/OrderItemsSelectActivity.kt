/*
 * Lists vendor ingredients from the vendors named in the launching intent and lets the user enter
 * amounts through OrderItemsSelectAdapter, whose amounts map is the shared state. That map is
 * keyed by vendor ingredient ID and holds BigDecimal amounts; it drives the item count and
 * currency total, is saved and restored across recreation, and is turned into order requests on
 * review. Reviewing groups the amounts into one OrderRequest per vendor and starts
 * OrderFinalizeActivity for a result. An OK result from there is passed back and closes this
 * screen.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.widget.Button
import android.widget.TextView
import java.math.BigDecimal
import java.text.NumberFormat

class OrderItemsSelectActivity : AppCompatActivity() {

    /**
     * Bundle keys for two parallel arrays, so the ID at each index of ITEMS belongs with the
     * amount at the same index of AMOUNTS.
     */
    companion object {
        const val ITEMS = "items"
        const val AMOUNTS = "amounts"
    }

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_order_items_select)

        val total = findViewById<TextView>(R.id.total)
        total.text = NumberFormat.getCurrencyInstance().format(0L)

        val orderItemCount = findViewById<TextView>(R.id.orderItemCount)
        orderItemCount.text = 0.formattedNumberOfItems(resources)

        // Only vendor ingredients whose vendor ID is in "ORDER_VENDORS" are listed, sorted.
        // Without that extra the list is empty.
        val items = intent.getStringArrayExtra("ORDER_VENDORS")?.let {
            VendorIngredient.instances.values.filter { vendorIngredient ->
                it.contains(vendorIngredient.vendorID)
            }
        }?.sorted() ?: emptyList()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view)

        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, DividerItemDecoration.VERTICAL))
        // The lambda recomputes the count and total each time the adapter invokes it.
        val adapter = OrderItemsSelectAdapter(this, items) {
            updateTotalCost()
        }
        adapter.myRecyclerView = recyclerView
        recyclerView.adapter = adapter

        findViewById<Button>(R.id.reviewOrder).setOnClickListener {
            currentFocus?.clearFocus()
            val orders: MutableMap<String, OrderRequest> = mutableMapOf()
            // An empty selection makes the button do nothing.
            val adapterItems = (recyclerView.adapter as OrderItemsSelectAdapter).amounts
            if (adapterItems.isEmpty()) {
                return@setOnClickListener
            }
            // Group the selected items into one order request per vendor
            adapterItems.entries.forEach { entry ->
                val orderItem: OrderItemRequest
                // The non-null assertion throws if a selected ID is not in
                // VendorIngredient.instances.
                val vendorIngredient = VendorIngredient.instances[entry.key]!!
                val cost = vendorIngredient.let {
                    val vendorIngredientDisplayUnit = it.displayUnit!!
                    // The amount is in display units, so it is scaled by the unit's size first;
                    // for example, 3 of a unit whose amount is 2 is costed as 6 of that unit.
                    it.cost(entry.value * vendorIngredientDisplayUnit.amount, vendorIngredientDisplayUnit)
                }?.toDouble()
                // A missing ingredient name or display unit name throws, ending the click handler
                // without starting the next screen.
                orderItem = OrderItemRequest(vendorIngredient.ingredient?.name ?: throw Exception(), entry.value.toDouble(), vendorIngredient.displayUnit?.name ?: throw Exception(), cost, vendorIngredient.displayPrice?.toDouble(), cost, vendorIngredient.displayAmount.toDouble(), vendorIngredient.displayUnit?.name, vendorIngredient.displayUnitID, vendorIngredient.id, vendorIngredient.displayUnitID, vendorIngredient.ingredientID)
                // The first item seen for a vendor creates that vendor's request with zero
                // subtotal and total and an empty item set.
                if (orders[vendorIngredient.vendorID] == null) {
                    orders[vendorIngredient.vendorID] = OrderRequest(vendorIngredient.vendorID, vendorIngredient.vendor!!.name, 0.0, 0.0, "", null, null, emptyArray(), mutableSetOf())
                }
                orders[vendorIngredient.vendorID]?.let { order ->
                    orderItem.total?.let { itemTotal ->
                        if (itemTotal > 0) {
                            order._items.add(orderItem)
                            order.subtotal += itemTotal
                        }
                    }
                }
            }
            orders.entries.forEach {
                // Total is just the summed item costs, since nothing is added to the subtotal
                // here.
                it.value.items = it.value._items.toTypedArray()
                it.value.total = it.value.subtotal
            }
            val intent = Intent(it.context, OrderFinalizeActivity::class.java)
            intent.putExtra("ORDER_ITEMS", orders.values.toTypedArray())
            startActivityForResult(intent, ORDER_FINALIZE_REQUEST)
        }

        // Restoring runs only when both arrays are present and after the adapter exists. Each
        // Double is converted through its string form, so 0.1 becomes BigDecimal 0.1 rather than
        // its binary expansion.
        savedInstanceState?.getStringArray(ITEMS)?.let { strings ->
            savedInstanceState.getDoubleArray(AMOUNTS)?.let { doubles ->
                strings.forEachIndexed { index, key ->
                    (recyclerView.adapter as OrderItemsSelectAdapter).amounts[key] = BigDecimal(doubles[index].toString())
                }
                (recyclerView.adapter as OrderItemsSelectAdapter).notifyDataSetChanged()
                updateTotalCost()
            }
        }
    }

    /**
     * Sums the cost of every selected entry as a Double, skipping entries whose cost is null;
     * costs of 2.50 and 1.25 show as 3.75 in the default locale's currency.
     */
    private fun updateTotalCost() {
        val adapterItems = (recyclerView.adapter as OrderItemsSelectAdapter).amounts
        findViewById<TextView>(R.id.orderItemCount).text = adapterItems.size.formattedNumberOfItems(resources)
        var totalCost = 0.0
        adapterItems.entries.forEach { entry ->
            val vendorIngredient = VendorIngredient.instances[entry.key]!!
            vendorIngredient.let {
                val vendorIngredientDisplayUnit = it.displayUnit!!
                val amt = it.cost(entry.value * vendorIngredientDisplayUnit.amount, vendorIngredientDisplayUnit)
                if (amt != null) {
                    totalCost += amt.toDouble()
                }
            }
        }
        val total = findViewById<TextView>(R.id.total)
        total.text = NumberFormat.getCurrencyInstance().format(totalCost)
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        outState?.let {
            val orderDict = (recyclerView.adapter as OrderItemsSelectAdapter).amounts
            // The pairing with ITEMS depends on values and keys of the same map being listed in
            // the same order.
            it.putDoubleArray(AMOUNTS, orderDict.values.map { amount -> amount.toDouble() }.toDoubleArray())
            it.putStringArray(ITEMS, orderDict.keys.toTypedArray())
        }
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The request code is not checked, so any OK result finishes this screen; other results
        // leave the selection in place.
        if (resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
