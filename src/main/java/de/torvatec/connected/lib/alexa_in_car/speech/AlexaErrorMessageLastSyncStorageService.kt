/*
 * Keeps the time of the last error-recording download in the library's SharedPreferences; the
 * epoch until one is stored, so the first check always downloads.
 */
package de.torvatec.connected.lib.alexa_in_car.speech

import android.content.Context
import java.util.Date

class AlexaErrorMessageLastSyncStorageService(context: Context) : IAlexaErrorMessageLastSyncStorageService {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override var lastCheckedOn: Date
        get() = Date(preferences.getLong(KEY_LAST_CHECKED_ON, 0L))
        set(value) = preferences.edit().putLong(KEY_LAST_CHECKED_ON, value.time).apply()

    private companion object {
        const val PREFERENCES_NAME = "alexa_in_car"
        const val KEY_LAST_CHECKED_ON = "error_messages_last_checked_on"
    }
}
