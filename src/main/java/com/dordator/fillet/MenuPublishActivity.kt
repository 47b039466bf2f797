/*
 * Shows the organization's selling items as a checklist where each checkbox reflects that item's
 * public flag, and lets the user change flags one at a time or all at once from the options menu
 * before uploading them with Save. onCreate connects the RecyclerView to the nested Adapter, gives
 * the adapter the RecyclerView so row clicks can be mapped back to positions, and starts a GET
 * whose response replaces the adapter's list. Checkbox clicks and menu actions change the
 * MenuItemPublic objects in viewAdapter.entities directly, and a save sends those same objects as
 * a PUT body. The progress bar is visible while a request is pending, and the save button stays
 * disabled until the PUT answers.
 */
package com.dordator.fillet

import android.content.Context
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.Response

import org.json.JSONArray
import org.json.JSONException

class MenuPublishActivity : AppCompatActivity() {

    lateinit var recyclerView: RecyclerView
    /**
     * Assigned in onCreate before the menu, the GET callback or a save can reach it.
     */
    private lateinit var viewAdapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_menu_publish)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = LinearLayoutManager(this@MenuPublishActivity)

            // default dividers between views
            addItemDecoration(DividerItemDecoration(context, LinearLayoutManager.VERTICAL))
        }

        // Starts empty so the list can render before the GET answers; myRecyclerView must be set
        // here because the adapter's click listener reads it.
        viewAdapter = Adapter(mutableListOf(), this@MenuPublishActivity).apply {
            myRecyclerView = recyclerView
        }

        recyclerView.adapter = viewAdapter
        getMenuItems()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_publish_tools, menu)
        return true
    }


    /**
     * Both actions only change the local objects, so nothing reaches the server until Save;
     * notifyDataSetChanged rebinds every row so visible checkboxes match the new flags. A null
     * item or any other id goes to the default handling.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        when {
            item!=null && item.itemId == R.id.action_set_all_public -> {
                for (mip in viewAdapter.entities) {
                    mip.public = true
                }
                viewAdapter.notifyDataSetChanged()
                true
            }

            item!=null && item.itemId == R.id.action_set_all_private -> {
                for (mip in viewAdapter.entities) {
                    mip.public = false
                }
                viewAdapter.notifyDataSetChanged()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }

    /**
     * true gives GONE, so the bar also stops taking layout space.
     */
    private fun updateProgressBar(hidden: Boolean) {
        val ctrlActivityIndicator = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        ctrlActivityIndicator.visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * The request is queued first and the bar shown afterwards; both the success and error
     * callbacks hide it again.
     */
    private fun getMenuItems() {
        val queue = requestQueue(this)
        queue.add(FilletJsonArrayRequest(
            Request.Method.GET,
            "$REMOTE_URL/selling",
            null,
            getFilletOrganizationID(this),
            Response.Listener { jsonArray ->
                // hide progress bar
                updateProgressBar(true)

                // Because this is a set, entries that MenuItemPublic treats as equal collapse into
                // one; mutableSetOf keeps insertion order, so rows follow the server's order.
                val menuItems = mutableSetOf<MenuItemPublic>()
                val jsonArrayLength = jsonArray.length()
                try {
                    // Every element needs id, name and public; a missing key or a wrong type
                    // throws JSONException.
                    for (i in 0 until jsonArrayLength) {
                        val jsonObject = jsonArray.getJSONObject(i)
                        val menuItemId = jsonObject.getString("id")
                        val menuItemPublicName = jsonObject.getString("name")
                        val menuItemPublicPublic = jsonObject.getBoolean("public")
                        menuItems.add(MenuItemPublic(menuItemId, menuItemPublicName, menuItemPublicPublic))
                    }
                } catch (e: JSONException) {
                    // One malformed element discards the whole response: the adapter keeps its
                    // previous list and no message is shown, though the bar is already hidden.
                    return@Listener
                }

                viewAdapter.update(menuItems)

            },
            Response.ErrorListener { error ->
                Log.e("Fillet", error.toString())
                // hide progress bar
                updateProgressBar(true)
            }))
        // show progress bar
        updateProgressBar(false)
    }

    private fun updateOnRemote(context: Context) {
        val queue = requestQueue(context)
        queue.add(object : FilletStringRequest(
            Request.Method.PUT,
            "$REMOTE_URL/selling",
            getFilletOrganizationID(context),
            Response.Listener { _ ->
                // hide progress bar
                updateProgressBar(true)

                // The button is re-enabled only in one of the two callbacks, so it stays disabled
                // for as long as the PUT is pending.
                setActionsEnabled(true)
            },
            Response.ErrorListener { error ->
                Log.e("Fillet", error.toString())
                // hide progress bar
                updateProgressBar(true)

                // show error message
                showErrorSnackbar(error.toString())

                setActionsEnabled(true)
            }) {
            // The body is built when Volley calls getBody, not when the request is created: each
            // entity's JSON is collected into an array, turned into a string, and passed through
            // the gzip() extension.
            override fun getBody(): ByteArray {
                return viewAdapter.entities.serialize().toString().gzip()
            }
        })

        // show progress bar
        updateProgressBar(false)

        // disable actions
        setActionsEnabled(false)
    }

    /**
     * Only the save button is toggled; it is looked up again on every call.
     */
    fun setActionsEnabled(isEnabled: Boolean) {
        findViewById<Button>(R.id.saveButton).apply {
            setEnabled(isEnabled)
        }
    }

    fun showErrorSnackbar(error: String) {
        Snackbar
            .make(findViewById(android.R.id.content), error, Snackbar.LENGTH_LONG)
            .show()
    }

    /**
     * Uploads the current flags of every row; the clicked view is not used.
     */
    fun onClickSave(view: View) {
        updateOnRemote(this@MenuPublishActivity)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val checkBox: CheckBox = itemView.findViewById(R.id.menuItemCheckBox)
    }

    /**
     * entities is the one list used for both display and upload, so flags changed by a checkbox
     * are the ones that get sent.
     */
    class Adapter(
        var entities: List<MenuItemPublic>,
        private val activity: MenuPublishActivity
    ) : RecyclerView.Adapter<ViewHolder>() {

        /**
         * Must be assigned before any row is clicked; onCreate sets it.
         */
        lateinit var myRecyclerView: RecyclerView

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                .inflate(R.layout.menu_item_select, parent, false)

            return ViewHolder(itemView).apply {
                // The listener is attached once per holder and reads the row's position at click
                // time, because holders are reused for different positions; NO_POSITION means the
                // row has no layout position yet and the click is ignored.
                checkBox.setOnClickListener {
                    val pos = myRecyclerView.getChildLayoutPosition(itemView)
                    if (pos == RecyclerView.NO_POSITION) {
                        return@setOnClickListener
                    }
                    val mip = entities[pos]
                    // No notify is needed because the checkbox already shows the new state.
                    mip.public = ((it as CheckBox).isChecked)
                }
            }
        }

        fun update(data: Set<MenuItemPublic>) {
            // The set becomes a list so rows have fixed indexes for binding and clicks.
            entities = data.toList()
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int
        ) {
            // populate checkbox text with the entity's name
            holder.checkBox.text = entities[position].name
            // Setting the checked state in code does not fire the click listener, so binding never
            // writes back into the entity.
            holder.checkBox.setChecked(entities[position].public)
        }

        override fun getItemCount() = entities.size
    }

}

/**
 * Keeps the list's order; an empty list yields an empty JSON array.
 */
fun List<MenuItemPublic>.serialize(): JSONArray {
    return JSONArray(this.map { entity -> entity.serialize() })
}
