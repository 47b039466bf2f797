/*
 * Lists the inventory counts of one ingredient, sorted in descending order of Inventory's natural
 * ordering, and opens InventoryDetailActivity for a new count or a tapped one. The nested adapter
 * holds the list and reads recyclerView from the activity to map a tapped row to its entity. Each
 * return from the detail screen rebuilds the list from ingredient.inventory, and leaving by Back
 * or Up reports RESULT_OK to the caller.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.Button
import java.text.NumberFormat

class InventoryListActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: InventoryAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    lateinit var ingredient: Ingredient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_inventory_list)

        val ingredientID = intent.getStringExtra("INGREDIENT_ID")
        // An unknown ingredient ID stops setup right after the layout is set.
        val ingredient = Ingredient.instances[ingredientID] ?: return
        this.ingredient = ingredient

        // name the ingredient in the nav bar
        this.supportActionBar?.subtitle = this.ingredient.name

        viewManager = LinearLayoutManager(this)
        // The adapter gets the activity so its click handler can use recyclerView and
        // startActivityForResult.
        viewAdapter = InventoryAdapter(instances(), this)

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        val newInventoryCountButton = findViewById<Button>(R.id.newInventoryCountButton)
        if (organizationAccessIsReadOnly(this)) {
            newInventoryCountButton.isEnabled = false
        }
        else newInventoryCountButton.setOnClickListener {
            // No INVENTORY_ID is sent, so the detail screen creates and inserts a new count.
            val intent = Intent(this, InventoryDetailActivity::class.java)
            intent.putExtra("INGREDIENT_ID", ingredient.id)
            startActivityForResult(intent, INVENTORY_DETAIL_REQUEST)
        }
    }

    override fun onBackPressed() {
        this.setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    /**
     * Up sets the result before super handles the navigation, matching what Back does.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        item?.let {
            when (item.itemId) {
                android.R.id.home -> {
                    this.setResult(Activity.RESULT_OK)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun instances(): List<Inventory> {
        // sortedDescending returns a new list, so the adapter holds a snapshot that changes only
        // when update is called.
        return ingredient.inventory.sortedDescending()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The list is refreshed on every result, cancelled ones included, whatever the request
        // code.
        viewAdapter.update(instances())
    }

    class InventoryAdapter(private var entities: List<Inventory>, private val activity: InventoryListActivity): RecyclerView.Adapter<SimpleViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = SimpleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.simple_text_view, parent, false).apply {
                setOnClickListener { view ->
                    val pos = activity.recyclerView.getChildLayoutPosition(view)
                    // NO_POSITION is returned for a view that is not laid out, and such a click is
                    // ignored.
                    if (pos == RecyclerView.NO_POSITION) return@setOnClickListener

                    // The layout position indexes entities directly, so the list and the on-screen
                    // rows must stay in the same order.
                    val inventory = entities[pos]
                    val intent = Intent(parent.context, InventoryDetailActivity::class.java)
                    intent.putExtra("INVENTORY_ID", inventory.id)
                    // Both IDs are sent so the detail screen opens this existing count with its
                    // ingredient subtitle.
                    intent.putExtra("INGREDIENT_ID", inventory.ingredientID)
                    activity.startActivityForResult(intent, INVENTORY_DETAIL_REQUEST)
                }
            }
        )


        fun update(data: List<Inventory>) {
            this.entities = data
            // Rebinds every row, since the whole list may have changed.
            this.notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val inventory = entities[position]

            // Builds text such as "3 kg", then the timestamp, then the location on a third line
            // only when one is set.
            var nameText = inventory.displayAmount?.let { NumberFormat.getNumberInstance().format(it) } ?: "No amount"
            nameText += inventory.displayUnit?.let { " ${it.name}" } ?: " No unit"
            nameText += "\n" + (inventory.timestamp.toHumanReadableString())
            if (inventory.location != null) {
                nameText += "\n" + inventory.location?.name
            }
            holder.nameView.text = nameText
        }

        override fun getItemCount() = entities.size
    }
}
