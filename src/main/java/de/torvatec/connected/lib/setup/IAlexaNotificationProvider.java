/*
 * What the player notification is built from: its channel, id, small icon and content intent, and
 * the texts shown when an item has no title, artist or album. A null icon or text leaves the
 * library's default in place.
 */
package de.torvatec.connected.lib.setup;

import android.app.PendingIntent;

public interface IAlexaNotificationProvider {
    String getNotificationChannelId();

    String getNotificationChannelName();

    int getNotificationId();

    Integer getSmallIcon();

    PendingIntent getNotificationContentIntent();

    String getUnknownTitleText();

    String getUnknownArtistText();

    String getUnknownAlbumText();
}
