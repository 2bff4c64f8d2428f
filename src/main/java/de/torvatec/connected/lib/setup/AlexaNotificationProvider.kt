/*
 * The notification provider AlexaSetup uses when the host app gives none: the library's own
 * channel and id, no custom icon or content intent, and the library's texts for unknown items.
 */
package de.torvatec.connected.lib.setup

import android.app.PendingIntent

open class AlexaNotificationProvider : IAlexaNotificationProvider {
    override fun getNotificationChannelId(): String = "alexa_in_car_playback"

    override fun getNotificationChannelName(): String = "Alexa"

    override fun getNotificationId(): Int = 4701

    override fun getSmallIcon(): Int? = null

    override fun getNotificationContentIntent(): PendingIntent? = null

    override fun getUnknownTitleText(): String? = null

    override fun getUnknownArtistText(): String? = null

    override fun getUnknownAlbumText(): String? = null
}
