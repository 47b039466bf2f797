package com.dordator.fillet

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import android.database.sqlite.SQLiteDatabase

class FilletApp : Application() {
    override fun onCreate() {
        super.onCreate()
        initCrashlytics(applicationContext)
        prepareDatabase()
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
