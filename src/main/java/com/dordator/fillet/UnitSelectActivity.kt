package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.widget.Button

/**
 * UnitSelectActivity enables the user to leverage a pre-defined unit (see Unit)
 * or create a custom unit to associate with the data they're working with (see UnitEditActivity)
 */

class UnitSelectActivity : AppCompatActivity(), OnUnitSelectedListener {

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private lateinit var mSectionsPagerAdapter: SectionsPagerAdapter

    /**
     * Sends back the chosen unit's id under UNIT_ID and closes this screen.
     */
    override fun onUnitSelected(unit: Unit) {
        val intent = Intent()
        intent.putExtra(UNIT_ID, unit.id)
        setResult(RESULT_CANCELED, intent)
        finish()
    }

    /**
     * The listener is attached here rather than in newInstance so that fragments the
     * FragmentManager recreates, for example after rotation, also get a callback.
     */
    override fun onAttachFragment(fragment: Fragment) {
        when (fragment) {
            is UnitSelectFragment -> {
                fragment.setOnUnitSelectedListener(this)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_select)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val ingredientID = intent.getStringExtra(INGREDIENT_ID)
        // Null when the extra is absent or the id is not in Ingredient.instances.
        val ingredient = if (ingredientID != null) Ingredient.instances[ingredientID] else null
        val recipeID = intent.getStringExtra(RECIPE_ID)
        val recipe = if (recipeID != null) Recipe.instances[recipeID] else null

        val newAbstractUnitButton = findViewById<Button>(R.id.newAbstractUnitButton)

        // When neither id is given this still yields the ingredient type, but parentID below is
        // then null, so the third tab is never created.
        val unitType = when (recipe) {
            null -> UNIT_TYPE_INGREDIENT // we assume ingredient because recipe is not defined
            else -> UNIT_TYPE_RECIPE // recipe is defined so we use it
        }

        // Create the adapter that will return a fragment for each of the
        // primary sections of the activity.
        mSectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager, unitType, ingredientID ?: recipeID)

        // Set up the ViewPager with the sections adapter.
        val viewPager = findViewById<ViewPager>(R.id.container)
        val tabLayout = findViewById<TabLayout>(R.id.tabs)
        viewPager.adapter = mSectionsPagerAdapter
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        // Ingredient name wins if both are present; no subtitle if neither resolves.
        supportActionBar?.subtitle = ingredient?.name ?: recipe?.name

        // Branch order matters: an ingredient takes precedence over a recipe. The fallback applies
        // when neither id resolves to a known instance.
        when {
            ingredient != null -> {
                // ability to define new unit for ingredient
                newAbstractUnitButton.setOnClickListener {
                    val intent = Intent(this, UnitEditActivity::class.java)
                    intent.putExtra(INGREDIENT_ID, ingredientID)
                    // The request code must match the check in onActivityResult, or new units will
                    // not refresh the lists.
                    startActivityForResult(intent, EDIT_UNIT_REQUEST)
                }
            }
            recipe != null -> {
                // ability to define new unit for recipe
                newAbstractUnitButton.setOnClickListener {
                    val intent = Intent(this, UnitEditActivity::class.java)
                    intent.putExtra(RECIPE_ID, recipeID)
                    startActivityForResult(intent, EDIT_UNIT_REQUEST)
                }
            }
            else -> {
                // no ability to define new unit
                findViewById<TabLayout>(R.id.tabs).removeTabAt(2)
                newAbstractUnitButton.isEnabled = false
            }
        }

        /**
         * set the filter/tab selection based on the supplied Extra data
         */
        when (intent.getIntExtra("filter", -1)) {
            // Tab indexes follow SectionsPagerAdapter positions: 0 is mass, 1 is volume.
            PICK_UNIT_OF_VOLUME_REQUEST -> findViewById<TabLayout>(R.id.tabs).getTabAt(1)?.select() // volume
            PICK_UNIT_OF_MASS_REQUEST -> findViewById<TabLayout>(R.id.tabs).getTabAt(0)?.select() // mass
        }
    }

    /**
     * update fragments with new data
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Cancelled edits leave the lists untouched.
        if (resultCode != Activity.RESULT_OK) {
            return
        }

        // FragmentPagerAdapter keeps loaded pages in memory, so every tab's list is refreshed, not
        // just the visible one.
        supportFragmentManager.fragments.forEach {
            when (it) {
                is UnitSelectFragment -> {
                    when (requestCode) {
                        EDIT_UNIT_REQUEST -> it.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * A [FragmentPagerAdapter] that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    inner class SectionsPagerAdapter(fm: FragmentManager, private val type: String, private val parentID: String?) : FragmentPagerAdapter(fm) {

        /**
         * Positions must line up with the tab order used for the filter extra.
         */
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> {
                    UnitSelectFragment.newInstance(UNIT_TYPE_MASS)
                }
                1 -> {
                    UnitSelectFragment.newInstance(UNIT_TYPE_VOLUME)
                }
                2 -> {
                    // Only reachable when getCount returns 3, that is, when parentID is non-null.
                    UnitSelectFragment.newInstance(type, parentID)
                }
                else -> throw Exception("unsupported unit type")
            }
        }

        override fun getCount(): Int {
            // Without a parent there are no custom units to list, so only the mass and volume
            // pages exist.
            return when (parentID) {
                null -> 2
                else -> 3
            }
        }
    }
}

internal const val ORDER_ITEMS = "ORDER_ITEMS"
internal const val ORDER_VENDORS = "ORDER_VENDORS"
internal const val MENU_ITEM_ID = "MENU_ITEM_ID"
/**
 * Shared keys for Intent extras and fragment argument Bundles; sender and receiver must use the
 * same constant.
 */
internal const val UNIT_ID = "UNIT_ID"
internal const val VENDOR_ID = "VENDOR_ID"
internal const val VENDOR_NAME = "VENDOR_NAME"
internal const val INVENTORY_ID = "INVENTORY_ID"
internal const val RECIPE_ID = "RECIPE_ID"
internal const val SOURCE_RECIPE_ID = "SOURCE_RECIPE_ID"
internal const val INGREDIENT_ID = "INGREDIENT_ID"
internal const val MENU_ITEM_RECIPE_ID = "MENU_ITEM_RECIPE_ID"
internal const val MENU_ITEM_INGREDIENT_ID = "MENU_ITEM_INGREDIENT_ID"
internal const val RECIPE_INGREDIENT_ID = "RECIPE_INGREDIENT_ID"
internal const val VENDOR_INGREDIENT_ID = "VENDOR_INGREDIENT_ID"
internal const val UNIT_TYPE = "UNIT_TYPE"
/**
 * The UNIT_TYPE_* values are stored under UNIT_TYPE in saved fragment arguments, so renaming a
 * value breaks fragments restored from saved state.
 */
internal const val UNIT_TYPE_INGREDIENT = "INGREDIENT"
internal const val UNIT_TYPE_RECIPE = "RECIPE"
internal const val UNIT_TYPE_VOLUME = "VOLUME"
internal const val UNIT_TYPE_MASS = "MASS"
internal const val SUB_RECIPE_ID = "SUB_RECIPE_ID"
internal const val INVENTORY_LOCATION_ID = "INVENTORY_LOCATION_ID"
internal const val SHIPPING_LOCATION_ID = "SHIPPING_LOCATION_ID"
internal const val SHIPPING_LOCATION_ADDRESS = "SHIPPING_LOCATION_ADDRESS"
internal const val SHIPPING_LOCATION_COUNTRY = "SHIPPING_LOCATION_COUNTRY"
internal const val SHIPPING_LOCATION_NAME = "SHIPPING_LOCATION_NAME"
