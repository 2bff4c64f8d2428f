/*
 * Extends ICarContext with the calls that AlexaVehicleCommunicator forwards once highFive has
 * accepted the car. All volume warnings go through sendPhoneVolumeNotification with a
 * VolumeNotificationType. switchAudioSourceForStreaming receives false when streaming finishes and
 * true for the automatic Bluetooth switch.
 */
package de.torvatec.connected.lib.alexa_in_car.car

import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import de.torvatec.connected.lib.audio.volume.VolumeNotificationType
import io.reactivex.Completable
import io.reactivex.Observable

interface IAlexaVehicle : ICarContext {

    fun ignoreFastForwardCommand(): Completable

    fun sendAudioInfo(audioMetadata: IAudioMetadata): Completable

    fun sendPhoneVolumeNotification(notification: VolumeNotificationType, deviceName: String): Completable

    fun sendNoBluetoothAudioFound(): Completable

    fun ownerInfoObservable(): Observable<Boolean>

    fun switchAudioSourceForStreaming(automatically: Boolean): Completable

    fun directivesObservable(): Observable<DirectivePayloadId>

    var vehicleInfo: VehicleInfo?
}
