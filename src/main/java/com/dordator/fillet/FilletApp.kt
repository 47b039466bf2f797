package com.dordator.fillet

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.preference.PreferenceManager
import android.database.sqlite.SQLiteDatabase
import java.net.Authenticator

class FilletApp : Application() {
    override fun onCreate() {
        super.onCreate()
        initCrashlytics(applicationContext)
        prepareDatabase()
        // The credentials saved at sign-in answer the server's challenges again after a restart.
        val prefs = PreferenceManager.getDefaultSharedPreferences(this)
        val username = prefs.getString("username", null)
        val password = prefs.getString("password", null)
        if (username != null && password != null) Authenticator.setDefault(getAuthenticator(username, password))
        if (Build.VERSION.SDK_INT >= 26) getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel("fillet", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH))
        MessageQueueIntentService.startConnect(this)
    }

    private fun prepareDatabase() {
        val db = getFilletDatabasePath(this)
        // openOrCreateDatabase does not create missing directories, so the parent folder must
        // exist before the first open.
        if (!db.exists()) db.parentFile!!.mkdirs()
        val database = SQLiteDatabase.openOrCreateDatabase(db, null)

        // Upgrade runs before loading, so the data is read with the current schema.
        upgradeIfNeeded(database)
        loadFromDatabase(database)
        database.close()
    }
}
