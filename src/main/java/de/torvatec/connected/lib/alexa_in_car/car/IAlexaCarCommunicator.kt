/*
 * Declares what the Alexa feature needs from the car: two n_2 streams to observe, b_2-returning
 * commands to send, and highFive, mopUp and isReady to attach a car context, drop it and test for
 * it.
 */
package de.torvatec.connected.lib.alexa_in_car.car

import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import p.c.b_2
import p.c.n_2

interface IAlexaCarCommunicator {

    fun directivesObservable(): n_2<DirectivePayloadId>

    fun ownerInfoObservable(): n_2<Boolean>

    fun reportStreamingFinished(): b_2

    fun switchAutomaticallyToBluetooth(): b_2

    fun sendAudioInfo(audioMetadata: IAudioMetadata): b_2

    fun sendLowVolumeWarning(deviceName: String): b_2

    fun sendVeryLowVolumeWarning(deviceName: String): b_2

    fun resetVolumeWarning(): b_2

    fun sendNoBluetoothAudioFound(): b_2

    fun clearUserAuthentication(): b_2

    fun ignoreFastForwardCommand(): b_2

    /**
     * Takes the general ICarContext. The implementation shown accepts only IAlexaVehicle and
     * throws on any other kind.
     */
    fun highFive(carContext: ICarContext)

    fun mopUp()

    fun isReady(): Boolean
}
