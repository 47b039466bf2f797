/*
 * Shows one ingredient's prices and units in two swipeable tabs, and lets the user add or edit
 * them, rename or delete the ingredient, or open more details. onCreate must first resolve the
 * ingredient, either from the shared Ingredient.instances map by the id extra or as a newly
 * inserted record, because the pager, buttons and menu actions all read it. Fragments get this
 * activity as their selection listener when attached, and every edit screen is started for a
 * result so that a RESULT_OK return refreshes both fragments. When organization access is
 * read-only, the add buttons and the first three menu items are disabled.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout

class IngredientDetailActivity : AppCompatActivity(),
    OnPriceSelectedListener,
    OnUnitSelectedListener {
    private lateinit var sectionsPagerAdapter: SectionsPagerAdapter
    /**
     * Set in onCreate; touching it before then throws because it is lateinit.
     */
    lateinit var ingredient: Ingredient

    /**
     * Opens the price editor only when the price has both a vendor and an ingredient; otherwise
     * the tap does nothing. lock_ingredient is passed as true, as with the add-price button.
     */
    override fun onPriceSelected(price: VendorIngredient) {
        price.vendor?.let { vendor ->
            price.ingredient?.let { ingredient ->
                val intent = Intent(this, PriceActivity::class.java)
                intent.putExtra("INGREDIENT_ID", ingredient.id)
                intent.putExtra("VENDOR_ID", vendor.id)
                intent.putExtra("VENDOR_INGREDIENT_ID", price.id)
                intent.putExtra("lock_ingredient", true)
                this.startActivityForResult(intent, EDIT_PRICE_REQUEST)
            }
        }
    }

    /**
     * Uses this screen's ingredient id, not one taken from the unit.
     */
    override fun onUnitSelected(unit: Unit) {
        val intent = Intent(this, UnitEditActivity::class.java)
        intent.putExtra("INGREDIENT_ID", ingredient.id)
        intent.putExtra("UNIT_ID", unit.id)
        this.startActivityForResult(intent, EDIT_UNIT_REQUEST)
    }

    /**
     * Listeners are set as fragments attach, so a fragment gets this activity as its listener
     * without the activity holding a reference to it.
     */
    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is PricesFragment -> {
                fragment.setOnPriceSelectedListener(this)
            }
            is UnitSelectFragment -> {
                fragment.setOnUnitSelectedListener(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingredient_detail)
        // getValue throws if the id is missing from the map. With no id extra, a new ingredient is
        // created; it is cached only if the insert succeeds, but it is shown either way.
        ingredient = intent.getStringExtra("INGREDIENT_ID")?.let { ingredientID ->
            Ingredient.instances.getValue(ingredientID)
        } ?: run {
            val db = getFilletDatabase()
            val instance = Ingredient(this)
            if (instance.insert(db)) {
                Ingredient.instances.put(instance.id, instance)
            }
            db.close()
            instance
        }

        supportActionBar?.apply {
            title = getString(R.string.ingredient_title)
            subtitle = ingredient.name
        }

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)
        val container = findViewById<ViewPager>(R.id.container)
        val tabs = findViewById<TabLayout>(R.id.tabs)
        // Set up the ViewPager with the sections adapter.
        container.adapter = sectionsPagerAdapter
        // The two listeners keep tab selection and the current page in step in both directions.
        container.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(container))

        val addPriceButton: Button = findViewById(R.id.newPriceButton)
        if (organizationAccessIsReadOnly(this)) {
            addPriceButton.isEnabled = false
        } else {
            addPriceButton.setOnClickListener {
                val context = it.context
                val intent = Intent(context, PriceActivity::class.java)
                intent.putExtra("INGREDIENT_ID", ingredient.id)
                intent.putExtra("lock_ingredient", true)
                this.startActivityForResult(intent, EDIT_PRICE_REQUEST)
            }
        }

        val addSubstanceButton: Button = findViewById(R.id.newAbstractUnitButton)
        if (organizationAccessIsReadOnly(this)) {
            addSubstanceButton.isEnabled = false
        } else {
            addSubstanceButton.setOnClickListener {
                val intent = Intent(it.context, UnitEditActivity::class.java)
                intent.putExtra("INGREDIENT_ID", ingredient.id)
                this.startActivityForResult(intent, EDIT_UNIT_REQUEST)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or any other non-OK result skips the refresh.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        supportFragmentManager.fragments.forEach {
            when (it) {
                is PricesFragment -> {
                    it.notifyDataSetChanged()
                }
                is UnitSelectFragment -> {
                    it.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Finishing without setResult leaves the default result code, so the caller gets RESULT_OK
     * only after a delete.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_ingredient_details, menu)
        if (organizationAccessIsReadOnly(this)) {
            // Items are disabled by position, so this relies on the order of items in the menu
            // resource.
            menu.getItem(0).isEnabled = false
            menu.getItem(1).isEnabled = false
            menu.getItem(2).isEnabled = false
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        R.id.action_delete -> {
            val context = this
            AlertDialog.Builder(context)
                .setTitle(R.string.delete_ingredient_dialog_title)
                .setMessage(R.string.delete_ingredient_dialog_message)
                .setPositiveButton(R.string.delete) { _, _ ->
                    val db = context.getFilletDatabase()
                    // The database is closed on both branches. Only a successful delete returns
                    // RESULT_OK and closes the screen.
                    if (ingredient.delete(db, true, true, true)) {
                        db.close()
                        setResult(Activity.RESULT_OK)
                        finish()
                    } else {
                        db.close()
                    }
                }
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
                .setCancelable(true)
                .show()
            true
        }
        R.id.action_details -> {
            val intent = Intent(this, IngredientDetailMoreActivity::class.java)
            intent.putExtra("INGREDIENT_ID", ingredient.id)
            this.startActivityForResult(intent, EDIT_INGREDIENT_DETAILS_REQUEST)
            true
        }
        R.id.action_rename -> {
            showRenameDialog()
            true
        }
        else -> {
            super.onOptionsItemSelected(item)
        }
    }

    /**
     * The new name is applied only when the field yields a non-null text, and the action-bar
     * subtitle is then updated to match.
     */
    private fun showRenameDialog() {
        val editName = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
            setSingleLine()
            hint = resources.getString(R.string.name)
        }
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(editName)
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.rename_dialog_title)
            .setMessage(R.string.rename_dialog_message)
            .setView(layout)
            .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel() }
            .setPositiveButton(R.string.rename) { _, _ ->
                editName.text()?.let { name ->
                    ingredient.renameAndUpdateInDatabase(name, this)
                    supportActionBar?.subtitle = name
                }
            }
            .setCancelable(true).show()
    }

    /**
     * There are two pages: position 0 shows prices, and any other position shows units for this
     * ingredient.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
        override fun getCount(): Int = 2
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> pricesFragment()
                else -> abstractUnitsFragment(ingredient.id)
            }
        }
    }

    /**
     * The "INGREDIENT" argument is passed to the unit fragment together with the id.
     */
    fun abstractUnitsFragment(ingredientID: String): Fragment =
        UnitSelectFragment.newInstance("INGREDIENT", ingredientID)

    fun pricesFragment(): Fragment = PricesFragment.newInstance(ingredient)
}
