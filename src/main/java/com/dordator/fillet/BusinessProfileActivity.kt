/*
 * Shows a business account profile and lets the user edit it, keeping a copy in the default
 * SharedPreferences and syncing it with the remote account endpoint. onCreate first fills the form
 * from the cached preferences and wires the buttons, then starts getProfileFromRemote, which
 * overwrites both the preferences and the form with the server's values. Each network call shows
 * the progress bar and calls setActions(false) before it is queued, and its listeners turn
 * controls back on afterwards. When organization access is read-only, saving, field editing and
 * the first menu item stay disabled. The seller switch controls whether the public-prices switch
 * can be used.
 */
package com.dordator.fillet

import android.os.Bundle
import android.preference.PreferenceManager
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import com.android.volley.Request

import java.util.Locale

import org.json.JSONObject

class BusinessProfileActivity : AppCompatActivity() {

    /**
     * Assigned only when preferences hold a username, and setVerifiedEmailText reads it, so that
     * method may run only after this assignment, as both of its callers do.
     */
    private lateinit var username: String

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_business_profile)

        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val user = prefs.getString("username", null)
        // With no stored username the screen keeps its layout defaults: no field is filled, no
        // listener is attached and no fetch starts.
        if (user == null)
            return
        this.username = user

        findViewById<EditText>(R.id.firstName).setText(prefs.getString("firstName", null))
        findViewById<EditText>(R.id.lastName).setText(prefs.getString("lastName", null))
        findViewById<EditText>(R.id.businessName).setText(prefs.getString("businessName", null))
        findViewById<EditText>(R.id.address).setText(prefs.getString("address", null))
        findViewById<EditText>(R.id.phone).setText(prefs.getString("phone", null))

        setVerifiedEmailText(prefs.getBoolean("verifiedEmail", false))
        // Both switches are restored before the isSeller listener is attached further down, so
        // loading the cached values does not trigger it.
        findViewById<Switch>(R.id.isSeller).isChecked =
                prefs.getBoolean("isSeller", false)
        findViewById<Switch>(R.id.isSellerPricesPublic).isChecked =
                prefs.getBoolean("sellerPricesPublic", false)

        findViewById<Button>(R.id.readFromServer).setOnClickListener {
            getProfileFromRemote()
        }

        val save = findViewById<Button>(R.id.saveToServer)
        if (organizationAccessIsReadOnly(this))
            save.isEnabled = false
        else
            save.setOnClickListener {
                // Disabling the button at once means a second tap does nothing while the PUT is
                // being built; updateProfile then disables the rest, and its listeners turn
                // everything back on.
                findViewById<Button>(R.id.saveToServer).isEnabled = false
                updateProfileOnRemote()
            }

        // CompoundButton calls this listener on programmatic changes too, including the fetch
        // success setting isSeller; that code assigns the public-prices switch right afterwards,
        // so the server's value replaces the clear done here.
        val isSeller = findViewById<Switch>(R.id.isSeller)
        if (organizationAccessIsReadOnly(this))
            isSeller.isEnabled = false
        else
            // Public prices only make sense for sellers
            isSeller.setOnCheckedChangeListener { _, newValue ->
                if (newValue) {
                    findViewById<Switch>(R.id.isSellerPricesPublic).isEnabled = true
                } else {
                    findViewById<Switch>(R.id.isSellerPricesPublic).isChecked = false
                    findViewById<Switch>(R.id.isSellerPricesPublic).isEnabled = false
                }
            }

        // Controls start disabled, and the fetch's error path turns only the reload button back
        // on, so editing stays locked until a fetch succeeds.
        setActions(false)
        getProfileFromRemote()
    }

    private fun setVerifiedEmailText(verifiedEmail: Boolean) {
        findViewById<TextView>(R.id.emailVerifiedStatus).text = (
                if (verifiedEmail)
                    getString(R.string.email_verified, username)
                else
                    getString(R.string.email_not_verified, username))
    }

    /**
     * Example: enable true, access not read-only, seller unchecked gives every control enabled
     * except the public-prices switch; enable false disables all of them, reload included.
     */
    private fun setActions(enable: Boolean) {
        findViewById<Button>(R.id.readFromServer).isEnabled = enable
        val editable = enable && !organizationAccessIsReadOnly(this)
        findViewById<Button>(R.id.saveToServer).isEnabled = editable
        findViewById<EditText>(R.id.firstName).isEnabled = editable
        findViewById<EditText>(R.id.lastName).isEnabled = editable
        findViewById<EditText>(R.id.businessName).isEnabled = editable
        findViewById<EditText>(R.id.address).isEnabled = editable
        findViewById<EditText>(R.id.phone).isEnabled = editable
        val pricesPublic = findViewById<Switch>(R.id.isSellerPricesPublic)
        val seller = findViewById<Switch>(R.id.isSeller)
        seller.isEnabled = editable
        pricesPublic.isEnabled = editable && seller.isChecked
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_business_profile, menu)
        // Disables whichever item comes first in the inflated menu, so the order of items in that
        // menu matters here.
        if (organizationAccessIsReadOnly(this))
            menu?.getItem(0)?.isEnabled = false
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        if (item?.itemId == R.id.action_view_guide) {
            showGuideDialog()
            return true
        }
        if (item?.itemId == R.id.action_send_verification_email) {
            val prefs = PreferenceManager.getDefaultSharedPreferences(this)
            // Reads preferences instead of the username field, because the field is never assigned
            // when onCreate returned early.
            val username = prefs.getString("username", null)
            // Checks run in order: no username, then an email already marked verified in the
            // cache, and only then a request is sent.
            when {
                username == null -> showAuthRequired()
                prefs.getBoolean("verifiedEmail", false) -> showEmailAlreadyVerified(username)
                else -> sendEmailVerificationRequest(username)
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showAuthRequired() {
        val message = getString(R.string.not_signed_in)
        showSnackbar(message)
    }

    private fun showEmailAlreadyVerified(username: String) {
        val message = getString(R.string.email_already_verified, username)
        showSnackbar(message)
    }

    private fun sendEmailVerificationRequest(username: String) {
        // On success every control comes back through setActions(true), and the snackbar shows the
        // address the email was sent to.
        val request = FilletStringRequest(
                Request.Method.POST, "$REMOTE_URL/verify/email/send", null,
                { setActions(true); setProgressBar(false)
                    showSnackbar(getString(R.string.verification_email_sent, username))
                },
                { setProgressBar(false); findViewById<Button>(R.id.readFromServer).isEnabled = true
                    Log.e("Fillet", "$it")
                    showSnackbar("$it")
                })
        setProgressBar(true)
        setActions(false)
        requestQueue(this).add(request)
    }

    private fun showSnackbar(message: String) {
        val wrapperView = findViewById<View>(android.R.id.content)
        Snackbar.make(wrapperView, message, Snackbar.LENGTH_LONG).show()
    }

    private fun showGuideDialog() {
        AlertDialog.Builder(this)
                .setMessage(R.string.business_profile_guide_dialog_message)
                .setPositiveButton(R.string.dismiss) { _, _ -> }
                .setCancelable(true)
                .show()
    }

    /**
     * GETs the account, saves the fields to preferences, and then mirrors them into the form; the
     * success path re-enables controls, the error path re-enables only reload.
     */
    private fun getProfileFromRemote() {
        val request = FilletJsonObjectRequest(
                Request.Method.GET, "$REMOTE_URL/account", null,
                getFilletOrganizationID(this),
                {res ->
                    val firstName = res.validStringOrNull("firstName")
                    val lastName = res.validStringOrNull("lastName")
                    val businessName = res.validStringOrNull("businessName")
                    val address = res.validStringOrNull("address")
                    val phone = res.validStringOrNull("phone")
                    // optString returns an empty string when the key is absent, so a missing
                    // username is stored as empty rather than null.
                    val username = res.optString("username")
                    // getJSONObject and getBoolean throw JSONException for a missing or mistyped
                    // key; because every value is read before the preferences edit, such a
                    // response stores nothing.
                    val verification = res.getJSONObject("verification")
                    val verifiedEmail = verification.getBoolean("email")
                    val seller = res.getBoolean("isSeller")
                    val sellerPricesPublic = res.getBoolean("sellerPricesPublic")
                    // apply() writes asynchronously; the username goes to "menu_show_username", so
                    // the "username" key that onCreate relies on is left untouched.
                    PreferenceManager.getDefaultSharedPreferences(this).edit()
                            .putString("firstName", firstName)
                            .putString("lastName", lastName)
                            .putString("businessName", businessName)
                            .putString("address", address)
                            .putString("phone", phone)
                            .putString("menu_show_username", username)
                            .putBoolean("verifiedEmail", verifiedEmail)
                            .putBoolean("isSeller", seller)
                            .putBoolean("sellerPricesPublic", sellerPricesPublic)
                            .apply()
                    findViewById<EditText>(R.id.firstName).setText(firstName)
                    findViewById<EditText>(R.id.lastName).setText(lastName)
                    findViewById<EditText>(R.id.businessName).setText(businessName)
                    findViewById<EditText>(R.id.address).setText(address)
                    findViewById<EditText>(R.id.phone).setText(phone)
                    setVerifiedEmailText(verifiedEmail)
                    // Setting isSeller may fire its listener, which clears the public-prices
                    // switch; the next line then sets that switch from the server, so the order of
                    // these two lines matters.
                    findViewById<Switch>(R.id.isSeller).isChecked = seller
                    findViewById<Switch>(R.id.isSellerPricesPublic).isChecked = sellerPricesPublic
                    setActions(true)
                    setProgressBar(false)
                },
                errorListener = {
                    setProgressBar(false)
                    findViewById<Button>(R.id.readFromServer).isEnabled = true
                    Log.e("Fillet", "$it")
                })
        setProgressBar(true)
        setActions(false)
        requestQueue(this).add(request)
    }

    private fun setProgressBar(progressOn: Boolean) {
        // GONE rather than INVISIBLE, so the hidden indicator takes up no layout space.
        val activityIndicator = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        activityIndicator.visibility = if (progressOn) View.VISIBLE else View.GONE
    }

    private fun updateProfileOnRemote() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        // A null from text() becomes an empty string, so the server receives "" for an empty
        // field.
        val firstName = findViewById<EditText>(R.id.firstName).text() ?: ""
        val lastName = findViewById<EditText>(R.id.lastName).text() ?: ""
        val businessName = findViewById<EditText>(R.id.businessName).text() ?: ""
        val address = findViewById<EditText>(R.id.address).text() ?: ""
        val phone = findViewById<EditText>(R.id.phone).text() ?: ""
        val username = prefs.getString("menu_show_username", null)
        // Only the ISO language code is sent, for example "en" for an English locale, with no
        // region.
        val language = Locale.getDefault().language
        val seller = findViewById<Switch>(R.id.isSeller).isChecked
        val sellerPricesPublic = findViewById<Switch>(R.id.isSellerPricesPublic).isChecked
        updateProfile(
                firstName, lastName, businessName, address, phone, username,
                language, seller,  sellerPricesPublic
        )
    }

    /**
     * Unlike the fetch, both the success and failure listeners call setActions(true), so the form
     * can be edited again even after a failed save; the failure is only logged.
     */
    private fun updateProfile(
            firstName: String, lastName: String, businessName: String,
            address: String, phone: String, username: String?, language: String,
            seller: Boolean, sellerPricesPublic: Boolean
    ) {
        val request = object : FilletStringRequest(
                Request.Method.PUT, "$REMOTE_URL/account",
                getFilletOrganizationID(this),
                { setProgressBar(false); setActions(true)}, {
                    Log.e("Fillet", "$it")
                    setProgressBar(false); setActions(true)
                }) {
            // The profile is sent as gzip-compressed JSON
            override fun getBody(): ByteArray {
                // The body is built from the values taken when Save was tapped, so edits made
                // while the request is pending are not included.
                val profile = JSONObject()
                profile.put("firstName", firstName)
                profile.put("lastName", lastName)
                profile.put("language", language)
                profile.put("businessName", businessName)
                profile.put("address", address)
                profile.put("phone", phone)
                profile.put("isSeller", seller)
                profile.put("sellerPricesPublic", sellerPricesPublic)
                return profile.toString().gzip()
            }
        }
        setProgressBar(true)
        setActions(false)
        requestQueue(this).add(request)
    }

}
