/*
 * The stream a PLAY directive asks for: where to fetch it, the token that names it in events, the
 * offset to start at and the optional progress-report timings.
 */
package de.torvatec.connected.lib.apis.avs.models

import com.google.gson.annotations.SerializedName

data class AudioItem(
    @SerializedName("id") val id: String,
    @SerializedName("url") val url: String,
    @SerializedName("token") val token: String,
    @SerializedName("offsetInMilliseconds") val offset: Long = 0L,
    @SerializedName("expectedPreviousToken") val expectedPreviousToken: String? = null,
    @SerializedName("progressReportDelayInMilliseconds") val progressReportDelayInMilliseconds: Long? = null,
    @SerializedName("progressReportIntervalInMilliseconds") val progressReportIntervalInMilliseconds: Long? = null
)
