/*
 * Declares what the Alexa feature needs from the car: two Observable streams to observe, Completable-returning
 * commands to send, and highFive, mopUp and isReady to attach a car context, drop it and test for
 * it.
 */
package de.torvatec.connected.lib.alexa_in_car.car

import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import io.reactivex.Completable
import io.reactivex.Observable

interface IAlexaCarCommunicator {

    fun directivesObservable(): Observable<DirectivePayloadId>

    fun ownerInfoObservable(): Observable<Boolean>

    fun reportStreamingFinished(): Completable

    fun switchAutomaticallyToBluetooth(): Completable

    fun sendAudioInfo(audioMetadata: IAudioMetadata): Completable

    fun sendLowVolumeWarning(deviceName: String): Completable

    fun sendVeryLowVolumeWarning(deviceName: String): Completable

    fun resetVolumeWarning(): Completable

    fun sendNoBluetoothAudioFound(): Completable

    fun clearUserAuthentication(): Completable

    fun ignoreFastForwardCommand(): Completable

    /**
     * Takes the general ICarContext. The implementation shown accepts only IAlexaVehicle and
     * throws on any other kind.
     */
    fun highFive(carContext: ICarContext)

    fun mopUp()

    fun isReady(): Boolean
}
