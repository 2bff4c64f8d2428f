/*
 * Keeps the language Alexa last spoke in the car, for the error recordings.
 */
package de.torvatec.connected.lib.alexa_in_car.speech

import java.util.Locale

interface IAlexaLanguageStorageService {
    val alexaLanguage: Locale

    fun setAlexaLanguage(alexaLanguage: Locale)
}
