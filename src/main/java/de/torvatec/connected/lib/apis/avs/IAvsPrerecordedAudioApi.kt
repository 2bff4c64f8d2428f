/*
 * Downloads the zip archive of spoken error messages, one recording per Alexa language.
 */
package de.torvatec.connected.lib.apis.avs

import io.reactivex.Single
import okhttp3.ResponseBody

interface IAvsPrerecordedAudioApi {
    fun getZipFile(): Single<ResponseBody>
}
