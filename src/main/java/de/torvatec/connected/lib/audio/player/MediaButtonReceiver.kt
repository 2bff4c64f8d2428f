/*
 * Receives broadcast intents and acts on none of them; the branches differ only in the text passed
 * to logger.
 */
package de.torvatec.connected.lib.audio.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import de.torvatec.connected.lib.logging.Loggers

import org.slf4j.Logger

class MediaButtonReceiver : BroadcastReceiver() {

    private val logger: Logger = Loggers.getAlexaLogger()

    override fun onReceive(
        context: Context,
        intent: Intent,
    ) {
        // Both the action and the key-event extra are required; a media-button intent without the
        // extra takes the other branch.
        if (Intent.ACTION_MEDIA_BUTTON == intent.action && intent.hasExtra(Intent.EXTRA_KEY_EVENT)) {
            logger.debug("MEDIA_BUTTON received, but ignoring processing: $intent, extras: ${intent.extras}")
        } else {
            logger.debug("Ignore unsupported intent: $intent")
        }
    }
}
