/*
 * Shows and edits one shipping destination. onCreate fills the form from intent extras, then a GET
 * refreshes it from the server. Save sends a PUT and Delete sends a DELETE. Each request calls
 * setActions(false) right after it is queued, and its listeners call setActions(true); the one
 * exception is a successful delete, which closes the activity. The id field is set in onCreate and
 * is shared by every request URL.
 */
package com.dordator.fillet

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import org.json.JSONObject

class ShippingLocationDetailActivity : AppCompatActivity() {

    var name: String? = null
    var address: String? = null
    var country: String? = null

    lateinit var id : String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shipping_location_detail)

        // Without an id extra, setup stops here: the form stays empty and no load is made.
        val id = intent.getStringExtra("SHIPPING_LOCATION_ID") ?: return
        this.id = id
        this.name = intent.getStringExtra("SHIPPING_LOCATION_NAME")
        this.address = intent.getStringExtra("SHIPPING_LOCATION_ADDRESS")
        this.country = intent.getStringExtra("SHIPPING_LOCATION_COUNTRY")

        // The values passed from the list appear at once, before the server copy arrives.
        updateViews(name = name, address = address)

        getLocation(id)
    }

    private fun getLocation(id: String) {
        val requestQueue = requestQueue(this)
        val url = "$REMOTE_URL/destinations/$id"
        val request = FilletJsonObjectRequest(Request.Method.GET, url, null,
                getFilletOrganizationID(this), Response.Listener { jsonObject: JSONObject? ->
            val location = ShippingDestination(jsonObject!!)
            // The server's name and address replace the intent's. country is not refreshed, so a
            // later save sends back the intent's country.
            this.updateViews(location)
            setActions(true)
        }, Response.ErrorListener { error: VolleyError ->
            Log.e("Fillet", error.toString())
            setActions(true)
        })

        requestQueue.add(request)
        // Fields and buttons stay disabled with the spinner shown until a listener re-enables
        // them; on error the intent's values stay shown.
        setActions(false)
    }

    private fun updateLocationOnRemote(location: ShippingDestination) {
        val requestQueue = requestQueue(this)
        // The URL comes from the activity's id, not from the location passed in, so the PUT
        // targets the destination this screen was opened for.
        val url = "$REMOTE_URL/destinations/${this@ShippingLocationDetailActivity.id}"
        val request = object: FilletStringRequest(Method.PUT, url,
                getFilletOrganizationID(this),
                Response.Listener { response ->
                    setActions(true)
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                    setActions(true)
                }) {
            // getBody is overridden so the PUT carries the serialized destination as gzip() bytes
            // instead of an empty body.
            override fun getBody(): ByteArray {
                return location.serialize().toString().gzip()
            }
        }

        requestQueue.add(request)
        setActions(false)
    }

    private fun deleteLocationOnRemote(id: String) {
        val requestQueue = requestQueue(this)
        val url = "$REMOTE_URL/destinations/$id"
        val request = FilletStringRequest(Request.Method.DELETE, url,
                getFilletOrganizationID(this),
                Response.Listener { response ->
                    this.finish()
                },
                Response.ErrorListener { error ->
                    Log.e("Fillet", error.toString())
                    setActions(true)
                })

        requestQueue.add(request)
        setActions(false)
    }

    private fun updateViews(location: ShippingDestination) {
        updateViews(location.name, location.address)
    }

    private fun updateViews(name: String?, address: String?) {
        findViewById<EditText>(R.id.editName).setText(name)
        findViewById<EditText>(R.id.editAddress).setText(address)
    }

    /**
     * This is the single busy switch. true hides the spinner and enables both fields and both
     * buttons; false shows the spinner and disables them, which blocks a second request while one
     * is in flight.
     */
    private fun setActions(isEnabled: Boolean) {
        findViewById<ProgressBar>(R.id.ctrlActivityIndicator).visibility =
                if (isEnabled) View.GONE else View.VISIBLE
        findViewById<EditText>(R.id.editName).isEnabled = isEnabled
        findViewById<EditText>(R.id.editAddress).isEnabled = isEnabled
        findViewById<Button>(R.id.deleteButton).isEnabled = isEnabled
        findViewById<Button>(R.id.saveButton).isEnabled = isEnabled
    }

    fun onClickSave(view: View) {
        // If either field yields null, the tap does nothing and no request is sent.
        val name = findViewById<EditText>(R.id.editName).text() ?: return
        val address = findViewById<EditText>(R.id.editAddress).text() ?: return
        // The form has no country; the one the destination came with is sent back unchanged.
        updateLocationOnRemote(ShippingDestination(this.id, name, address, country))
    }

    fun onClickDelete(view: View) {
        deleteLocationOnRemote(this.id)
    }
}
