/*
 * Builds the home screen at run time: each pair in screens is a label resource and an activity
 * class. onCreate adds one button per pair to the home_buttons layout, in list order, and a click
 * starts that activity with a plain intent that carries no extras and asks for no result.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.LinearLayout

/**
 * The home screen: one button for each top-level screen that nothing else starts.
 */
class MainActivity : AppCompatActivity() {
    /**
     * The order of this list is the order of the buttons. AccountTest finds the account button by
     * its label with single, so each label must stay unique.
     */
    private val screens = listOf<Pair<Int, Class<*>>>(
            Pair(R.string.home_ingredients, IngredientListActivity::class.java),
            Pair(R.string.home_recipes, RecipeListActivity::class.java),
            Pair(R.string.home_menu, MenuListActivity::class.java),
            Pair(R.string.home_vendors, VendorListActivity::class.java),
            Pair(R.string.home_inventory, InventoryMainActivity::class.java),
            Pair(R.string.home_orders, OrdersMainActivity::class.java),
            Pair(R.string.home_destinations, ShippingLocationsMainActivity::class.java),
            Pair(R.string.home_discover, DiscoverActivity::class.java),
            Pair(R.string.home_account, AccountActivity::class.java),
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val buttons = findViewById<LinearLayout>(R.id.home_buttons)
        for ((label, screen) in screens) {
            buttons.addView(Button(this).apply {
                setText(label)
                setOnClickListener { startActivity(Intent(this@MainActivity, screen)) }
            })
        }
    }
}
