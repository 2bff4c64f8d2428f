/*
 * The AVS PlaybackController events, one per button the user can press; eventName is the AVS name.
 */
package de.torvatec.connected.lib.apis.avs.models

import com.google.gson.annotations.SerializedName

enum class PlaybackControllerEvent(val eventName: String) {
    @SerializedName("PlayCommandIssued") PLAY_COMMAND_ISSUED("PlayCommandIssued"),
    @SerializedName("PauseCommandIssued") PAUSE_COMMAND_ISSUED("PauseCommandIssued"),
    @SerializedName("NextCommandIssued") NEXT_COMMAND_ISSUED("NextCommandIssued"),
    @SerializedName("PreviousCommandIssued") PREV_COMMAND_ISSUED("PreviousCommandIssued"),
    @SerializedName("SkipForwardCommandIssued") SKIP_FORWARD_COMMAND_ISSUED("SkipForwardCommandIssued"),
    @SerializedName("SkipBackwardCommandIssued") SKIP_BACKWARD_COMMAND_ISSUED("SkipBackwardCommandIssued")
}
