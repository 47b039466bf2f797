package common

import android.content.Context
import android.preference.PreferenceManager

object AppSettings {
    /**
     * The preference for receiving push notifications: on unless turned off.
     */
    fun areNotificationsEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context).getBoolean("notifications_enabled", true)
}
