/*
 * Sets up process-wide state when the app starts. The Volley request queue is built lazily, and
 * requestQueue reaches it from any Context through the application context. onCreate then readies
 * the local SQLite database, installs a default Authenticator from saved credentials, creates a
 * notification channel and starts the message-queue connection, in that order.
 */
package com.dordator.fillet

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.preference.PreferenceManager
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import java.net.Authenticator

/** The app's one request queue: a queue made per request would leave its dispatcher threads running. */
fun requestQueue(context: Context): RequestQueue = (context.applicationContext as FilletApp).requestQueue

class FilletApp : Application() {
    /**
     * Built on first use, not in onCreate, so every caller shares one instance.
     */
    val requestQueue: RequestQueue by lazy { Volley.newRequestQueue(this) }

    override fun onCreate() {
        super.onCreate()
        initCrashlytics(applicationContext)
        prepareDatabase()
        // The credentials saved at sign-in answer the server's challenges again after a restart.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val username = prefs.getString("username", null)
        val password = prefs.getString("password", null)
        // The Authenticator is installed only when both values are stored; if either is missing,
        // this code installs none.
        if (username != null && password != null) Authenticator.setDefault(getAuthenticator(username, password))
        // Notification channels exist only from API 26, so older versions skip this step; the
        // channel id is "fillet".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("fillet", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        MessageQueueIntentService.startConnect(this)
    }

    private fun prepareDatabase() {
        val db = getFilletDatabasePath(this)
        // The parent folder is created only for a missing file, so that openOrCreateDatabase has a
        // folder to create the file in.
        if (!db.exists()) db.parentFile!!.mkdirs()
        val database = SQLiteDatabase.openOrCreateDatabase(db, null)

        upgradeIfNeeded(database)
        loadFromDatabase(database)
        // The connection stays open only for the upgrade and the load.
        database.close()
    }
}
