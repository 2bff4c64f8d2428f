/*
 * Handles audio-player directives under ISimpleLifecycle. getDirectives yields an
 * AvsAudioPlayerDirective stream for one DirectivePayloadId, while enqueueDirective accepts any
 * AvsDirective and eventWithoutDirectives takes an AvsEventRequest, both returning Completable.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import de.torvatec.connected.lib.alexa_in_car.events.AvsEventRequest
import de.torvatec.connected.lib.util.ISimpleLifecycle
import io.reactivex.Completable
import io.reactivex.Observable

interface IAudioPlayerDirectiveHandler : ISimpleLifecycle {
    fun getDirectives(payloadId: DirectivePayloadId): Observable<AvsAudioPlayerDirective>
    fun enqueueDirective(directive: AvsDirective): Completable
    fun eventWithoutDirectives(event: AvsEventRequest): Completable
}
