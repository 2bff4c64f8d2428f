/*
 * Receives the library's usage events (payloads, directives, events sent, commands, playback
 * errors) for the host app's analytics.
 */
package de.torvatec.connected.lib.logging

import de.torvatec.connected.lib.apis.avs.models.PlaybackControllerEvent

interface IAlexaAnalytics {
    fun onPayloadReceived(payloadId: String)
    fun onInvalidPayload(payloadId: String)
    fun onExecuteDirectiveFailed(error: String)
    fun onSendEventSuccess(eventName: String, audioItemId: String?)
    fun onSendEventFailed(eventName: String, errorMessage: String?)
    fun onPlayerCommandIssued(playbackControllerEvent: PlaybackControllerEvent)
    fun onPlaybackError(errorMessage: String)
}
