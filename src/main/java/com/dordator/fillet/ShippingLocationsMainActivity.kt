/*
 * Lists the organization's shipping destinations fetched from the remote service and lets the user
 * add new ones. onCreate wires a RecyclerView to an adapter that starts with no items, then loads
 * the list only when the user is signed in. Each GET replaces allLocations and pushes it to the
 * adapter. Creating a destination goes from a two-field dialog to a gzipped POST, and on success
 * the dialog closes and the list is fetched again. The progress bar is shown by the POST and
 * hidden by whichever response arrives last in that sequence.
 */
package com.dordator.fillet

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar

import com.android.volley.Request
import com.android.volley.Response

import org.json.JSONObject

class ShippingLocationsMainActivity : AppCompatActivity() {
    lateinit var recyclerView: RecyclerView
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: ShippingLocationsAdapter
    /**
     * Being a Set, destinations equal under ShippingDestination's equality collapse into one
     * entry.
     */
    var allLocations = setOf<ShippingDestination>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipping_locations_main)

        viewManager = LinearLayoutManager(this)
        // At this point allLocations is still empty, so the adapter starts with no rows;
        // sortedDescending requires ShippingDestination to be Comparable.
        viewAdapter = ShippingLocationsAdapter(allLocations.sortedDescending(), this)

        recyclerView = findViewById<RecyclerView>(R.id.my_recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

            addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        findViewById<Button>(R.id.newShippingLocationButton).setOnClickListener(
                object: View.OnClickListener {
                    override fun onClick(v: View) {
                        showCreateDialog()

                    }
                }
        )

        // When signed out nothing is fetched, and the list stays empty until onActivityResult
        // triggers a reload.
        if (isAuthenticated(this)) {
            getLocations()
        }

    }

    private fun showCreateDialog() {
        val name = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            setSingleLine()
            hint = this.resources.getString(R.string.name)
        }

        val address = EditText(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            )
            setSingleLine(false)
            hint = this.resources.getString(R.string.address)
        }

        val inner = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(name)
            addView(address)
        }

        AlertDialog.Builder(this).
                setTitle(R.string.new_shipping_location_dialog_title).
                setMessage(R.string.new_shipping_location_dialog_message).
                setView(inner).
                setNegativeButton(R.string.cancel,
                        object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                dialog.cancel()
                            }
                        }).
                setPositiveButton(R.string.create,
                        object: DialogInterface.OnClickListener {
                            override fun onClick(dialog: DialogInterface, which: Int) {
                                // If either field yields null, onClick returns before anything is
                                // sent.
                                val name = name.text() ?: return
                                val address = address.text() ?: return

                                createLocationOnRemote(ShippingDestination(null, name, address),
                                        {
                                            dialog.dismiss()
                                            // Refetches the whole list so the new destination
                                            // appears; getLocations also hides the progress bar
                                            // shown by the POST.
                                            getLocations()
                                        },
                                        {
                                            // This is reached only after createLocationOnRemote
                                            // has already logged the error and hidden the progress
                                            // bar, so failure is only logged.
                                            Log.e("Fillet", it.toString())
                                        })

                            }
                        }).
                setCancelable(true).
                show()

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // The list is reloaded for every result, whatever requestCode or resultCode is, so
        // returning from sign-in or any other activity refreshes it.
        getLocations()

    }

    /**
     * Shows the progress bar; on success getLocations hides it again when its own request
     * finishes, and on error it is hidden here.
     */
    internal fun createLocationOnRemote(location: ShippingDestination, success: () -> kotlin.Unit, errorHandler: (Error) -> kotlin.Unit) {
        val queue = requestQueue(this)
        // Passing false makes the bar visible; the parameter means hidden.
        updateProgressBar(false)
        val createRequest = object: FilletStringRequest(Request.Method.POST, "$REMOTE_URL/destinations",
                getFilletOrganizationID(this),
                Response.Listener<String> { success() },
                Response.ErrorListener { e ->
                    Log.e("Fillet", e.toString())
                    updateProgressBar(true)
                    errorHandler(Error(e.toString()))
                }) {
            // The request body is the destination serialized to JSON text and then compressed by
            // gzip().
            override fun getBody(): ByteArray = location.serialize().toString().gzip()
        }
        queue.add(createRequest)
    }

    /**
     * The true/false sense is inverted relative to visibility: true gives GONE and false gives
     * VISIBLE.
     */
    private fun updateProgressBar(hidden: Boolean) {
        findViewById<ProgressBar>(R.id.ctrlActivityIndicator).visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * This method never shows the progress bar itself; it only hides it when the response or error
     * arrives.
     */
    internal fun getLocations() {
        val queue = requestQueue(this)

        val request = FilletJsonObjectRequest(Request.Method.GET, "$REMOTE_URL/destinations",null, getFilletOrganizationID(this),
                Response.Listener<JSONObject> { response ->
                    updateProgressBar(true)
                    val locations = response.getJSONArray("destinations")
                    // A new set is built on each response, replacing the old contents rather than
                    // merging with them. An empty "destinations" array therefore clears the list.
                    allLocations = mutableSetOf<ShippingDestination>().apply {
                        for (i in 0 until locations.length())
                            add(ShippingDestination(locations.getJSONObject(i)))
                    }

                    viewAdapter.update(allLocations)

                },
                Response.ErrorListener { e ->
                    updateProgressBar(true)
                    // On failure the bar is hidden and allLocations and the adapter keep their
                    // previous contents.
                    Log.e("Fillet", e.toString()) })
        queue.add(request)
    }
}
