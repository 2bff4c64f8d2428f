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
import p.c.b_2
import p.c.n_2

interface IAlexaVehicle : ICarContext {

    fun ignoreFastForwardCommand(): b_2

    fun sendAudioInfo(audioMetadata: IAudioMetadata): b_2

    fun sendPhoneVolumeNotification(notification: VolumeNotificationType, deviceName: String): b_2

    fun sendNoBluetoothAudioFound(): b_2

    fun ownerInfoObservable(): n_2<Boolean>

    fun switchAudioSourceForStreaming(automatically: Boolean): b_2

    fun directivesObservable(): n_2<DirectivePayloadId>

    var vehicleInfo: VehicleInfo?
}
