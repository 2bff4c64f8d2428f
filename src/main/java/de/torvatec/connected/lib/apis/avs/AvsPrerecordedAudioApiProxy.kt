/*
 * Fetches the error-recordings archive from the OMC gateway that AlexaSetup.setOmcGatewayUrl set,
 * over the given OkHttp client, sending the API key (if any) in the X-Api-Key header. The gateway is read when the
 * download runs, so it may be set after the graph is built.
 */
package de.torvatec.connected.lib.apis.avs

import de.torvatec.connected.lib.util.AddHeadersCallFactoryDecorator
import io.reactivex.Single
import java.io.IOException
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody

class AvsPrerecordedAudioApiProxy(private val httpClient: OkHttpClient) : IAvsPrerecordedAudioApi {

    companion object {
        const val API_HEADER_NAME = "X-Api-Key"

        /** Resolved against the gateway URL, so a gateway path should end with '/'. */
        const val ERROR_RECORDINGS_PATH = "error-recordings.zip"

        @Volatile private var omcGatewayUrl: String? = null
        @Volatile private var omcApiKey: String? = null

        fun initOmcGateway(gatewayUrl: String, apiKey: String?) {
            omcGatewayUrl = gatewayUrl
            omcApiKey = apiKey
        }
    }

    /** Emits the archive's body, which the subscriber must read or close; fails on any non-2xx answer. */
    override fun getZipFile(): Single<ResponseBody> = Single.fromCallable {
        val gatewayUrl = omcGatewayUrl ?: throw IllegalStateException("OMC gateway URL not set")
        val url = HttpUrl.get(gatewayUrl).resolve(ERROR_RECORDINGS_PATH)
                ?: throw IllegalArgumentException("Invalid OMC gateway URL: $gatewayUrl")
        val callFactory = AddHeadersCallFactoryDecorator(httpClient)
        omcApiKey?.let { callFactory.addHeader(API_HEADER_NAME, it) }

        val response = callFactory.newCall(Request.Builder().url(url).build()).execute()
        if (!response.isSuccessful) {
            response.close()
            throw IOException("Downloading $url failed: HTTP ${response.code()} ${response.message()}")
        }
        response.body() ?: throw IOException("Downloading $url gave no body")
    }
}
