/*
 * Signs the user in by sending a GET to the account endpoint with the entered email and password
 * as default credentials. getAccount validates the fields, installs a process-wide
 * java.net.Authenticator, queues the request, and locks the form behind a progress bar. On success
 * it stores the credentials and account details, logs a login event, starts the subscription
 * service and finishes with RESULT_OK. On failure it shows a message and unlocks the form.
 */
package com.dordator.fillet

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.JsonObjectRequest
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent

import java.net.Authenticator

import org.json.JSONObject

class SignInActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sign_in)
    }

    private fun updateProgressBar(hidden: Boolean) {
        findViewById<ProgressBar>(R.id.ctrlActivityIndicator).visibility = if (hidden) View.GONE else View.VISIBLE
    }

    /**
     * Only the createFilletID button and the two text fields are toggled; other views remain
     * enabled.
     */
    private fun setActions(isEnabled: Boolean) {
        findViewById<Button>(R.id.createFilletID).setEnabled(isEnabled)
        findViewById<EditText>(R.id.editEmailAddress).setEnabled(isEnabled)
        findViewById<EditText>(R.id.editPassword).setEnabled(isEnabled)
    }

    /**
     * The View parameter matches the signature used by layout onClick handlers and is not read.
     */
    fun getAccount(view: View) {
        val username = findViewById<EditText>(R.id.editEmailAddress).text.toString()
        val password = findViewById<EditText>(R.id.editPassword).text.toString()
        // Blank input returns silently, with no message and no request.
        if (username.isBlank() || password.isBlank())
            return

        // The authenticator is installed for the whole JVM before the request goes out, so any
        // authentication challenge on /account is answered with these credentials.
        Authenticator.setDefault(getAuthenticator(username, password))

        // The app's RequestQueue.
        val queue = requestQueue(this)
        val request = JsonObjectRequest(Request.Method.GET, "$REMOTE_URL/account",null,
                object: Response.Listener<JSONObject> {
                    override fun onResponse(response: JSONObject) {
                        // Credentials are persisted only after the server accepts them.
                        saveCredentials(username, password)
                        saveAccountDetails(response)
                        Authenticator.setDefault(getAuthenticator(username, password))
                        Answers.getInstance().logLogin(LoginEvent().putSuccess(true))

                        MessageQueueIntentService.startSubscribe(this@SignInActivity)
                        // RESULT_OK tells the calling activity that sign-in succeeded; for
                        // example, ShippingLocationsMainActivity reloads its list in
                        // onActivityResult.
                        setResult(RESULT_OK)
                        finish()
                    }
                },
                object : Response.ErrorListener {
                    // The authenticator installed earlier stays the process default even though
                    // sign-in failed.
                    override fun onErrorResponse(error: VolleyError) {
                        Log.e("Fillet", error.toString())
                        val message = findViewById<TextView>(R.id.signInMessage)
                        message.text = this@SignInActivity.resources.getString(R.string.sign_in_fail)
                        Answers.getInstance().logLogin(LoginEvent().putSuccess(false))
                        updateProgressBar(true)
                        setActions(true)
                    }
                })

        // Add the request to the RequestQueue.
        queue.add(request)
        // Volley delivers the response later on the main thread, so the form is locked here before
        // either handler can unlock it.
        updateProgressBar(false)
        setActions(false)
    }
}

/**
 * Declared at top level, so code anywhere in the package can use it without a class qualifier.
 */
const val SIGN_IN_REQUEST: Int = 0
