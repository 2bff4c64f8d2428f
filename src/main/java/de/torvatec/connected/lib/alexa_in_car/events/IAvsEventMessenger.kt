/*
 * Sends AVS events one at a time and republishes the answers: the directives that came back, and
 * the events that got none.
 */
package de.torvatec.connected.lib.alexa_in_car.events

import de.torvatec.connected.lib.alexa_in_car.directives.AvsAudioPlayerDirective
import de.torvatec.connected.lib.util.ISimpleLifecycle
import io.reactivex.Observable

interface IAvsEventMessenger : ISimpleLifecycle {
    val emptyDirectives: Observable<AvsEventRequest>
    val eventDirectives: Observable<AvsAudioPlayerDirective>

    fun scheduleEventForSending(avsEventRequest: AvsEventRequest)
}
