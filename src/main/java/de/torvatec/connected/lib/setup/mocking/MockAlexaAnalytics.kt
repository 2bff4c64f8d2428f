/*
 * Stands in for the analytics tracker by writing each event as a debug line to the "AlexaInCar"
 * logger instead of reporting it anywhere. Every callback formats its arguments into a short
 * message and hands it to one helper, which adds the "Analytics event: " prefix.
 */
package de.torvatec.connected.lib.setup.mocking

import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerEvent
import de.torvatec.connected.lib.logging.IAlexaAnalytics
import de.torvatec.connected.lib.logging.Loggers
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class MockAlexaAnalytics: IAlexaAnalytics {
    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

    private fun log(msg: String) {
        logger.debug("Analytics event: $msg")
    }

    override fun onPlayerCommandIssued(playbackControllerEvent: PlaybackControllerEvent) {
        log("player command issued: ${playbackControllerEvent.name}")
    }

    override fun onExecuteDirectiveFailed(error: String) {
        log("failed executing directive: $error")
    }

    /**
     * A null item id is printed as the text "null", for example "sending event success: X for item
     * id null".
     */
    override fun onSendEventSuccess(eventName: String, audioItemId: String?) {
        log("sending event success: $eventName for item id $audioItemId")
    }

    override fun onSendEventFailed(eventName: String, errorMessage: String?) {
        log("sending event FAILED: $eventName: $errorMessage")
    }

    override fun onPayloadReceived(payloadId: String) {
        log("payload received: $payloadId")
    }

    override fun onInvalidPayload(payloadId: String) {
        log("invalid payload: $payloadId")
    }

    override fun onPlaybackError(errorMessage: String) {
        log("playback error: $errorMessage")
    }

}
