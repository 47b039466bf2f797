/*
 * Lets the user pick which vendor price a recipe ingredient's food cost uses, or return to its
 * lowest price, and saves that choice on leaving. onCreate finds the RecipeIngredient in a cached
 * map by the id passed in the intent, then gives the current preferred and lowest prices to
 * PreferredPriceActivityAdapter, which lists the ingredient's prices. Row taps and the
 * lowest-price switch both write recipeIngredient.preferredVendorIngredient, copy it into
 * viewAdapter.preferredPrice, and refresh the switch and the food cost. Back navigation writes the
 * row to the database, except in read-only organizations.
 */
package com.dordator.fillet

import android.app.Activity
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.widget.Switch
import android.widget.TextView

class PreferredPriceActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: PreferredPriceActivityAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Set only when the intent's id is found in RecipeIngredient.instances;
     * saveChangesAndFinishOnSuccess checks isInitialized for the case where it was not.
     */
    private lateinit var recipeIngredient: RecipeIngredient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_preferred_price)

        // A missing id, or an id not in the cache, leaves the screen showing only its layout with
        // nothing wired up.
        val recipeIngredientId = intent.getStringExtra("RECIPE_INGREDIENT_ID") ?: return
        recipeIngredient = RecipeIngredient.instances[recipeIngredientId] ?: return

        val recipe = recipeIngredient.recipe ?: return
        val ingredient = recipeIngredient.ingredient ?: return

        // use a linear layout manager
        viewManager = LinearLayoutManager(this)

        val preferredVendorIngredient = recipeIngredient.preferredVendorIngredient
        val lowestPrice = recipeIngredient.lowestPrice()
        // Runs on a row tap and stores the tapped price as preferred on both the model and the
        // adapter, so the adapter's redraw and the switch state agree.
        viewAdapter = PreferredPriceActivityAdapter(this, preferredVendorIngredient, lowestPrice,
            { preferredVendorIngredient ->
                recipeIngredient.preferredVendorIngredient = preferredVendorIngredient
                viewAdapter.preferredPrice = preferredVendorIngredient
                refreshUseLowestPriceControl()
                updateFoodCost()
            })

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            layoutManager = viewManager

            // specify the adapter
            adapter = viewAdapter

            addItemDecoration(DividerItemDecoration(
                context,
                DividerItemDecoration.VERTICAL))

        }.also { recyclerView = it }

        // The adapter turns a tapped row view back into a position through this view.
        viewAdapter.myRecyclerView = recyclerView
        // myDataSet is lateinit in the adapter, so update must run before the list is first laid
        // out.
        viewAdapter.update(ingredient.prices.toList())

        val recipeName = recipe.name
        supportActionBar?.subtitle = recipeName

        findViewById<TextView>(R.id.ingredientName).apply {
            text = ingredient.name
        }

        findViewById<TextView>(R.id.displayAmount).apply {
            text = recipeIngredient.formattedDisplayAmount(this@PreferredPriceActivity.resources)
        }

        updateFoodCost()

        findViewById<Switch>(R.id.useLowestPrice).apply {
            // In read-only organizations the switch never responds, and
            // refreshUseLowestPriceControl keeps it disabled as well.
            if (organizationAccessIsReadOnly(ctx = this@PreferredPriceActivity)) {
                isEnabled = false
            } else {
                setOnClickListener {
                    // Must run before preferredPrice is cleared, because the adapter finds the old
                    // preferred row through preferredPrice.
                    viewAdapter.willSetUseLowestPrice()
                    recipeIngredient.preferredVendorIngredient = null
                    viewAdapter.preferredPrice = null
                    refreshUseLowestPriceControl()
                    updateFoodCost()
                }
            }
        }

        refreshUseLowestPriceControl()
    }

    /**
     * Shows the formatted food cost in purple when a preferred price is chosen and in green when
     * the lowest price is used. A null cost shows a generic issue message in the error color.
     */
    private fun updateFoodCost() {
        findViewById<TextView>(R.id.foodCost).apply {
            val formattedFoodCost = recipeIngredient.formattedFoodCost()

            if (formattedFoodCost != null) {
                if (viewAdapter.preferredPrice != null) {
                    setTextColor(ContextCompat.getColor(
                        this@PreferredPriceActivity,
                        R.color.colorFilletPurple2))
                } else {
                    setTextColor(ContextCompat.getColor(
                        this@PreferredPriceActivity,
                        R.color.colorFilletGreen5))
                }

                text = formattedFoodCost
            } else {
                setTextColor(ContextCompat.getColor(
                    this@PreferredPriceActivity,
                    R.color.colorFilletError))

                text = this@PreferredPriceActivity.resources.getString(R.string.food_cost_issue_generic)
            }
        }
    }

    /**
     * The switch can only move back to the lowest price. With no preferred price and a lowest
     * price X, it is checked and disabled. With a preferred price Y and lowest X in a writable
     * organization, it is unchecked and enabled, and a tap clears Y.
     */
    private fun refreshUseLowestPriceControl() {
        findViewById<Switch>(R.id.useLowestPrice).apply {
            isChecked = (viewAdapter.preferredPrice == null && viewAdapter.lowestPrice != null)

            isEnabled = if (viewAdapter.preferredPrice != null) {
                viewAdapter.lowestPrice != null
                    && !organizationAccessIsReadOnly(ctx = this@PreferredPriceActivity)
            } else {
                false
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> return super.onOptionsItemSelected(item)
        }
    }

    /**
     * Read-only access has nothing to save, so the result is OK at once. Otherwise the screen
     * closes only after a successful save.
     */
    override fun onBackPressed() {
        if (organizationAccessIsReadOnly(ctx = this)) {
            setResult(Activity.RESULT_OK)
            finish()
        } else {
            saveChangesAndFinishOnSuccess()
        }
    }

    private fun saveChangesAndFinishOnSuccess() {
        // Opened without a cached row, there is nothing to save.
        if (!::recipeIngredient.isInitialized) return finish()
        val db = this.getFilletDatabase()
        val success = recipeIngredient.update(db)
        db.close()

        // On a failed update the activity stays open and no result is set.
        if (success) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }
}
