package common

import android.content.Context
import android.preference.PreferenceManager

/**
 * The stored name of the AMQP queue that the broker named for this app.
 */
class QueuePreferences private constructor(context: Context) {
    private val preferences = PreferenceManager.getDefaultSharedPreferences(context)

    var queueName: String?
        get() = preferences.getString("amqp_queue_name", null)
        set(value) { preferences.edit().putString("amqp_queue_name", value).apply() }

    companion object {
        fun getInstance(context: Context) = QueuePreferences(context.applicationContext)
    }
}
