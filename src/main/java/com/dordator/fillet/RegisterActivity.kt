/*
 * Creates an account from an email and password typed on screen. createFilletID checks the input
 * locally, then POSTs the pair as gzipped JSON to the register endpoint through the queue from
 * requestQueue. While the request is out it shows a progress bar and disables the form. On success
 * the credentials are saved and installed as the process-wide Authenticator, and the screen
 * finishes with RESULT_OK. On failure a message is shown and the form is re-enabled, and the login
 * outcome is reported to Answers in both cases.
 */
package com.dordator.fillet

import android.app.Activity
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.util.Patterns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.android.volley.Request
import com.android.volley.Response
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.LoginEvent
import java.net.Authenticator
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
    }

    private fun updateProgressBar(hidden: Boolean){
        val progressBar = findViewById<ProgressBar>(R.id.ctrlActivityIndicator)
        progressBar.setVisibility(if (hidden) View.GONE else View.VISIBLE)
    }

    private fun setActions(isEnabled: Boolean){
        findViewById<Button>(R.id.createFilletID).setEnabled(isEnabled)
        findViewById<EditText>(R.id.editEmailAddress).setEnabled(isEnabled)
        findViewById<EditText>(R.id.editPassword).setEnabled(isEnabled)
    }

    fun createFilletID(view: View){
        val email = findViewById<EditText>(R.id.editEmailAddress).text.toString()
        val password = findViewById<EditText>(R.id.editPassword).text.toString()


        // Blank fields, or an email that fails the platform email pattern, get one generic
        // message; no request is sent and the form stays enabled.
        if (email.isNotBlank() && password.isNotBlank() && Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            // Passwords under six characters are rejected locally, e.g. a five-character password
            // never reaches the server.
            if (password.length < 6){
                val msg = this.findViewById<TextView>(R.id.registerMessage)
                msg.setText(resources.getString(R.string.register_fail_password_too_short))
            } else {
                val queue = requestQueue(this)

                // Form data
                val postData = JSONObject()
                postData.put("email", email)
                postData.put("password", password)

                // Both listeners run only after the request completes, so the disabling at the end
                // of this branch always happens first.
                val request = object : FilletStringRequest(Request.Method.POST, "$REMOTE_URL/register", getFilletOrganizationID(this),
                        Response.Listener { response ->
                            saveCredentials(email, password)
                            // java.net.Authenticator is global to the process, so later
                            // connections that get an authentication challenge answer with these
                            // credentials.
                            Authenticator.setDefault(getAuthenticator(email, password))
                            Answers.getInstance().logLogin(LoginEvent().putSuccess(true))
                            setResult(Activity.RESULT_OK)
                            finish()
                        },
                        Response.ErrorListener { error ->
                            Log.e("Fillet", error.toString())
                            val msg = this.findViewById<TextView>(R.id.registerMessage)
                            msg.setText(resources.getString(R.string.register_fail))
                            Answers.getInstance().logLogin(LoginEvent().putSuccess(false))

                            // Only the error path re-enables the form; on success the activity
                            // finishes instead.
                            setActions(true)
                            updateProgressBar(true)


                        }) {
                    // Replaces the default request body with the JSON text compressed by the gzip
                    // extension.
                    override fun getBody(): ByteArray {
                        return postData.toString().gzip()
                    }
                }

                queue.add(request)

                updateProgressBar(false)
                setActions(false)
            }

        } else {
            val msg = this.findViewById<TextView>(R.id.registerMessage)
            msg.setText(resources.getString(R.string.register_fail_invalid_input))
        }



    }
}

/**
 * Request code for starting this screen for a result.
 */
const val CREATE_FILLET_ID_REQUEST = 2
