/*
 * The AudioPlayer directive names the library executes; the JSON values are the AVS names.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import com.google.gson.annotations.SerializedName

enum class DirectiveName {
    @SerializedName("Play") PLAY,
    @SerializedName("Stop") STOP,
    @SerializedName("ClearQueue") CLEAR_QUEUE,
    @SerializedName("RenderPlayerInfo") RENDER_PLAYER_INFO
}
