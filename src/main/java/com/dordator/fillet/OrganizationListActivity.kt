/*
 * Lets the user pick an organization from a list fetched from the server and stores the choice for
 * later use. onCreate sets up the RecyclerView with an empty adapter and, when the user is
 * authenticated, requests the organization array, whose parsed entries replace the adapter's list.
 * Tapping a row saves that organization's fields in the default shared preferences, opens or
 * creates its SQLite database, returns its id with RESULT_OK and finishes. The menu action instead
 * removes those preference keys and finishes. The constants below serve as both preference keys
 * and Intent extra names.
 */
package com.dordator.fillet

import android.app.Activity
import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Bundle
import android.preference.PreferenceManager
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
import android.widget.ProgressBar
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonArrayRequest
import com.crashlytics.android.Crashlytics
import org.json.JSONArray

const val PICK_ORGANIZATION_REQUEST = 1
/**
 * The same string is the preference key written by setOrganization and the Intent extra holding
 * the chosen id in the result.
 */
const val ORGANIZATION_ID = "organization_id"
const val ORGANIZATION_NAME = "organization_name"
const val ORGANIZATION_IS_ADMIN = "organization_is_admin"
const val ORGANIZATION_IS_READ_ONLY = "organization_is_read_only"

class OrganizationListActivity : AppCompatActivity() {

    data class Organization(
       val name: String,
       val isAdmin: Boolean,
       val id: String,
       val isReadOnly: Boolean
    )

    /**
     * Keeps a reference to the activity so click handlers can read its recyclerView, set the
     * result and finish it; update swaps in a new list.
     */
    class OrganizationAdapter(private var entities: List<Organization>, private val activity: OrganizationListActivity) :
            RecyclerView.Adapter<SimpleViewHolder>() {

        override fun onBindViewHolder(holder: SimpleViewHolder, position: Int) {
            val organization = entities[position]
            holder.nameView.text = organization.name
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SimpleViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.simple_text_view, parent, false)
            view.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View?) {
                    // The position is looked up when the click happens rather than captured at
                    // bind time, because holders are reused for different rows; NO_POSITION means
                    // the view has no current position, so the click is ignored.
                    val index = activity.recyclerView.getChildLayoutPosition(view as View)
                    if (index == RecyclerView.NO_POSITION) return
                    val entity = entities[index]
                    val data = Intent()
                    data.putExtra(ORGANIZATION_ID, entity.id)
                    // The selection is stored and its database prepared before RESULT_OK is set,
                    // so both are in place once the caller receives the result.
                    setOrganization(entity)
                    activity.setResult(Activity.RESULT_OK, data)
                    activity.finish()
                }
            })
            return SimpleViewHolder(view)
        }

        private fun setOrganization(organization: Organization) {
            // Save the current organization
            val preferences = PreferenceManager.getDefaultSharedPreferences(activity)
            val editor = preferences.edit()
            editor.putString(ORGANIZATION_ID, organization.id)
            editor.putString(ORGANIZATION_NAME, organization.name)
            editor.putBoolean(ORGANIZATION_IS_ADMIN, organization.isAdmin)
            editor.putBoolean(ORGANIZATION_IS_READ_ONLY, organization.isReadOnly)
            // commit writes synchronously, so the values are saved before the activity finishes.
            editor.commit()

            // Keep crashlytics up-to-date!
            Crashlytics.setString("organization_id", organization.id)

            // Now make sure its SQLite database is set-up
            val file = getFilletDatabasePath(activity)
            if (!file.exists()) {
                // Creates the missing parent directories, since openOrCreateDatabase does not
                // create them.
                file.parentFile.mkdirs()
            }
            // The database is opened only so upgradeIfNeeded can run on it, then closed; no
            // connection is kept.
            val database = SQLiteDatabase.openOrCreateDatabase(file, null)
            upgradeIfNeeded(database)
            database.close()
        }

        /**
         * Because the input is a Set, equal Organization values appear once; rows follow the set's
         * iteration order, and every row is rebound.
         */
        fun update(data: Set<Organization>) {
            entities = data.toList()
            this.notifyDataSetChanged()
        }

        override fun getItemCount(): Int {
            return entities.size
        }
    }

    private lateinit var viewAdapter: OrganizationAdapter
    private lateinit var viewManager: RecyclerView.LayoutManager
    lateinit var recyclerView: RecyclerView

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        val organizationId = getFilletOrganizationID(this)
        // The menu is shown only when an organization is already stored, so clearing is offered
        // only when there is something to clear.
        if (organizationId != null) {
            this.menuInflater.inflate(R.menu.menu_organization_list, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        return when (item?.itemId) {
            R.id.action_settings -> {
                // Clearing also returns RESULT_OK, but with no data Intent and so no
                // ORGANIZATION_ID extra.
                clearOrganization()
                this.setResult(Activity.RESULT_OK)
                finish()
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_organization_list)

        viewManager = LinearLayoutManager(this)
        viewAdapter =  OrganizationAdapter(emptyList(), this)

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter

            // Add a divider between rows.
            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        // Without authentication no request is sent and the list stays empty.
        if (isAuthenticated(this)) {
            getOrganizations()
        }
    }

    private fun clearOrganization() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(this)
        val editor = preferences.edit()
        editor.remove(ORGANIZATION_ID)
        editor.remove(ORGANIZATION_NAME)
        editor.remove(ORGANIZATION_IS_ADMIN)
        editor.remove(ORGANIZATION_IS_READ_ONLY)
        editor.commit()

        Crashlytics.setString("organization_id", null)
    }

    private fun getOrganizations() {
        val queue = requestQueue(this)

        // Request the list of organizations.
        val request = JsonArrayRequest(Request.Method.GET,
                "$REMOTE_URL/organizations",
                null,
                object : Response.Listener<JSONArray> {
                    override fun onResponse(response: JSONArray) {

                        // Volley calls this on the main thread, so views can be touched directly;
                        // the spinner is hidden before parsing.
                        updateProgressBar(true)

                        val organizations = mutableSetOf<Organization>()
                        for (i in 0 until response.length()) {
                            // getJSONObject, getString and getBoolean throw JSONException when a
                            // field is missing or has the wrong type, and nothing here catches it.
                            val entity = response.getJSONObject(i)
                            val name = entity.getString("name")
                            val isAdmin = entity.getBoolean("isAdmin")
                            val id =  entity.getString("id")
                            val isReadOnly =  entity.getBoolean("isReadOnly")

                            organizations.add(Organization(name, isAdmin, id, isReadOnly))
                        }
                        viewAdapter.update(organizations)
                    }
                },
                object : Response.ErrorListener {
                    override fun onErrorResponse(error: VolleyError) {
                        // On failure the error is only logged and the spinner hidden; the list
                        // keeps whatever it showed before.
                        Log.e("Fillet", error.toString())
                        updateProgressBar(true)
                    }
                })

        queue.add(request)
        // The spinner is shown after the request is queued, and each of the two callbacks hides it
        // again.
        updateProgressBar(false)
    }

    private fun updateProgressBar(hidden: Boolean) {
        val progress = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        // GONE rather than INVISIBLE, so a hidden bar takes no space in the layout.
        progress.visibility = if (hidden) View.GONE else View.VISIBLE
    }
}
