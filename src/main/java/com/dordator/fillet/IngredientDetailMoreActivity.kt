/*
 * Shows and edits two properties of one ingredient, found in Ingredient.instances by the
 * "INGREDIENT_ID" intent extra. onCreate resolves the ingredient, titles the action bar, wires the
 * two buttons and fills the value labels. The edible portion is edited here in a seek-bar dialog,
 * and saving goes through setEdiblePortion, which writes to the database and refreshes the labels.
 * Density editing is handed to DensityActivity, started for a result, and onActivityResult
 * refreshes the labels when it returns. updateValueTextViews is the single refresh point and
 * re-reads the ingredient each time.
 */
package com.dordator.fillet

import android.content.Intent
import android.os.Bundle
import android.support.annotation.IntRange
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import java.math.BigDecimal
import java.text.NumberFormat

class IngredientDetailMoreActivity : AppCompatActivity() {
    lateinit var ingredient: Ingredient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ingredient_detail_more)

        val id = intent.getStringExtra("INGREDIENT_ID")
        // getValue throws if no ingredient is registered under the id, so the caller must pass an
        // id that is already in Ingredient.instances.
        this.ingredient = Ingredient.instances.getValue(id)

        supportActionBar?.let {
            it.title = getString(R.string.ingredient_title)
            it.subtitle = this.ingredient.name
        }

        findViewById<Button>(R.id.setEdiblePortionButton).setOnClickListener { showEdiblePortionDialog() }
        findViewById<Button>(R.id.setDensityButton).setOnClickListener { showDensityActivity() }
        updateValueTextViews()
    }

    private fun updateValueTextViews() {
        findViewById<TextView>(R.id.ediblePortionValue).text = this.ingredient.formattedImplicitEdiblePortion()
        // A null density shows the not_available text instead of an empty label.
        findViewById<TextView>(R.id.densityValue).text = this.ingredient.formattedDensity(this) ?: this.getString(R.string.not_available)
    }

    //region boilerplate activity stuff
    override fun onBackPressed() {
        // Finishes without setting a result.
        finish()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The action bar's up arrow takes the same path as the back button.
            android.R.id.home -> {
                onBackPressed()
                return true
            }
            else -> {
                return super.onOptionsItemSelected(item)
            }
        }
    }
    //endregion

    private fun showDensityActivity() {
        val intent = Intent(this, DensityActivity::class.java).apply { putExtra("INGREDIENT_ID", this@IngredientDetailMoreActivity.ingredient.id) }
        // The request code must match the branch in onActivityResult.
        startActivityForResult(intent, EDIT_DENSITY_REQUEST)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            // Refreshes whatever the resultCode is, so the labels are re-read even when
            // DensityActivity returns without saving.
            EDIT_DENSITY_REQUEST -> this.updateValueTextViews()
        }
    }

    private fun showEdiblePortionDialog() {
        val textView = TextView(this).apply {
            text = ingredient.formattedImplicitEdiblePortion()
            textSize = 14f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            gravity = Gravity.CENTER_HORIZONTAL
        }

        val seekBar = SeekBar(this).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Converts the stored fraction to a percent, truncating: 0.755 becomes 75. A null
            // portion starts the bar at 100.
            progress = ingredient.ediblePortion?.times(BigDecimal(100))?.toInt() ?: 100
            max = 100
        }

        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // A progress of 0 is shown as 1%, which matches what setEdiblePortion stores. The
                // listener is attached after the initial progress is set, so the first text comes
                // from formattedImplicitEdiblePortion instead.
                textView.text = NumberFormat.getPercentInstance().format((progress.takeIf { it > 0 } ?: 1) / 100f)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        })

        val linearLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(textView)
            addView(seekBar)
        }

        AlertDialog.Builder(this)
                .setTitle(R.string.edible_portion_dialog_title)
                .setMessage(R.string.edible_portion_dialog_message)
                .setView(linearLayout)
                .setNegativeButton(R.string.cancel) { dialog, _ -> dialog.cancel()}
                .setPositiveButton(R.string.save) { _, _ -> setEdiblePortion(seekBar.progress)}
                .setCancelable(true)
                .show()
    }

    private fun setEdiblePortion(@IntRange(from = 0, to = 100) ep: Int) {
        // Raises 0 to 1, so the stored portion is never zero.
        val epAtLeastOnePercent = ep.takeIf { it > 0 } ?: 1

        (getFilletDatabase()).also {
            // Dividing by 100 always gives a terminating decimal, so the unscaled divide cannot
            // throw: 37 becomes 0.37.
            this.ingredient.ediblePortion = BigDecimal(epAtLeastOnePercent).divide(BigDecimal(100))
            this.ingredient.update(it)
        }.close()

        this.updateValueTextViews()
    }
}
