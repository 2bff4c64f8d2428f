/*
 * Runs the Alexa library as a host app would, under Robolectric: sets it up with its own AVS
 * connection and the default analytics, points the error-recordings gateway at a server on this
 * machine (AlexaHost), starts it for a car, and has the car send a payload id whose PLAY directive
 * streams audio from that server. It prints the events sent to AVS and what the car was sent, and
 * ends with destroy. Run it with the README's command.
 */
package alexa.example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AlexaExample {
    @Test
    fun run() = AlexaHost().use { host ->
        host.facade.init(host.car)
        host.waitFor("the library to listen to the car") { host.car.payloadIds.hasObservers() }
        host.avs.payloads["payload-1"] = container(play("song-1", host.audio("song-1")))
        host.car.payloadIds.onNext(payload("payload-1"))
        host.waitFor("playback to start") { "PlaybackStarted" in host.avs.eventNames() }
        println("player state: ${host.facade.getAudioPlayer().currentState}")
        host.facade.destroy()
        println("events sent to AVS: ${host.avs.eventNames()}")
        println("sent to the car: ${host.car.sent}")
    }
}
