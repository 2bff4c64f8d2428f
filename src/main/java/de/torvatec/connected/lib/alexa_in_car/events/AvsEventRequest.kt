/*
 * An event to send to AVS: its AVS name and the id of the audio item it concerns, if any.
 */
package de.torvatec.connected.lib.alexa_in_car.events

interface AvsEventRequest {
    val eventName: String
    val playerItemId: String?
}
