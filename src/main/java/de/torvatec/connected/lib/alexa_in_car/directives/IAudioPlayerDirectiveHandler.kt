/*
 * Handles audio-player directives under ISimpleLifecycle. getDirectives yields an
 * AvsAudioPlayerDirective stream for one DirectivePayloadId, while enqueueDirective accepts any
 * AvsDirective and eventWithoutDirectives takes an AvsEventRequest, both returning b_2.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import de.torvatec.connected.lib.alexa_in_car.events.AvsEventRequest
import de.torvatec.connected.lib.util.ISimpleLifecycle
import p.c.b_2
import p.c.n_2

interface IAudioPlayerDirectiveHandler : ISimpleLifecycle {
    fun getDirectives(launcherEntry: DirectivePayloadId): n_2<AvsAudioPlayerDirective>
    fun enqueueDirective(directive: AvsDirective): b_2
    fun eventWithoutDirectives(event: AvsEventRequest): b_2
}
