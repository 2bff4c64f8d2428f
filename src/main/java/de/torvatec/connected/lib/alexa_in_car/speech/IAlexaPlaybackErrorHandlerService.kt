/*
 * Voices player errors to the user with a recording kept on the device, and keeps those recordings
 * up to date.
 */
package de.torvatec.connected.lib.alexa_in_car.speech

import io.reactivex.Completable
import java.io.File
import java.util.Locale

interface IAlexaPlaybackErrorHandlerService {
    /** The recording for the language, or the en_US one when there is none; it may not exist yet. */
    fun getErrorRecordingForLanguage(alexaLanguage: Locale): File

    fun downloadErrorFilesIfRequired(): Completable

    fun monitorPlaybackErrors(): Completable

    fun playPlaybackErrorMessage(): Completable
}
