/*
 * Keeps the Alexa language in the library's SharedPreferences as a language tag; en-US until one
 * is set.
 */
package de.torvatec.connected.lib.alexa_in_car.speech

import android.content.Context
import java.util.Locale

class AlexaLanguageStorageService(context: Context) : IAlexaLanguageStorageService {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override val alexaLanguage: Locale
        get() = preferences.getString(KEY_ALEXA_LANGUAGE, null)?.let { Locale.forLanguageTag(it) } ?: Locale.US

    override fun setAlexaLanguage(alexaLanguage: Locale) {
        preferences.edit().putString(KEY_ALEXA_LANGUAGE, alexaLanguage.toLanguageTag()).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "alexa_in_car"
        const val KEY_ALEXA_LANGUAGE = "alexa_language"
    }
}
