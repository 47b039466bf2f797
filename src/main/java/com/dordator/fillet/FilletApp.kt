package com.dordator.fillet

import android.app.Application
import android.database.sqlite.SQLiteDatabase

class FilletApp : Application() {
    override fun onCreate() {
        super.onCreate()
        initCrashlytics(applicationContext)
        prepareDatabase()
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
