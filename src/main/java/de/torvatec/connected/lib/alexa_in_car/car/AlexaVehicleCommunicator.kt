/*
 * Adapts the car-communicator interface to whichever IAlexaVehicle was last passed to highFive,
 * and forwards each call to it. mopUp drops that vehicle and isReady reports whether one is held,
 * so highFive must run before the forwarding calls can reach a car. With no vehicle held, most
 * calls return the value built by error(). reportStreamingFinished and clearUserAuthentication
 * return b_2.f() instead.
 */
package de.torvatec.connected.lib.alexa_in_car.car

import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import de.torvatec.connected.lib.audio.volume.VolumeNotificationType
import de.torvatec.connected.lib.player.LogMessageBuilder
import p.c.b_2
import p.c.n_2
import w.d.c_2
import w.d.d_2

class AlexaVehicleCommunicator : IAlexaCarCommunicator {

    private val logger: c_2 = d_2.i("AlexaInCar")
    @Volatile private var alexaVehicle: IAlexaVehicle? = null

    override fun directivesObservable(): n_2<DirectivePayloadId> {
        if (alexaVehicle == null) logger.a("Alexa vehicle was null")

        // With no vehicle, the error(...) value is passed through y(), because this method returns
        // n_2 rather than b_2.
        return alexaVehicle?.directivesObservable() ?: error("Vehicle not available for directives").y()
    }

    override fun ownerInfoObservable(): n_2<Boolean> {
        return alexaVehicle?.ownerInfoObservable() ?: error("Vehicle not available for owner").y()
    }

    /**
     * Unlike the other senders, a missing vehicle here yields b_2.f() rather than going through
     * error().
     */
    override fun reportStreamingFinished(): b_2 =
            alexaVehicle?.switchAudioSourceForStreaming(false) ?: b_2.f()

    override fun switchAutomaticallyToBluetooth(): b_2 =
            alexaVehicle?.switchAudioSourceForStreaming(true) ?: error("Vehicle not available")

    override fun sendAudioInfo(audioMetadata: IAudioMetadata): b_2 =
            alexaVehicle?.sendAudioInfo(audioMetadata) ?: error("Vehicle not available")

    override fun sendLowVolumeWarning(deviceName: String): b_2 =
            sendVolumeNotification(VolumeNotificationType.VOLUME_LOW, deviceName)

    override fun sendVeryLowVolumeWarning(deviceName: String): b_2 =
            sendVolumeNotification(VolumeNotificationType.VOLUME_VERY_LOW, deviceName)

    override fun resetVolumeWarning(): b_2 =
            sendVolumeNotification(VolumeNotificationType.NO_NOTIFICATION, "")

    override fun sendNoBluetoothAudioFound(): b_2 =
            alexaVehicle?.sendNoBluetoothAudioFound() ?: error("Vehicle not available")

    /**
     * Never touches the vehicle, so the result is b_2.f() whether or not highFive has run.
     */
    override fun clearUserAuthentication(): b_2 {
        return b_2.f()
    }

    override fun ignoreFastForwardCommand(): b_2 =
            alexaVehicle?.ignoreFastForwardCommand() ?: error("Vehicle not available")

    /**
     * Any ICarContext that is not an IAlexaVehicle throws Error and leaves the current vehicle
     * unchanged. A supported context replaces any earlier vehicle without needing a mopUp in
     * between.
     */
    override fun highFive(carContext: ICarContext) {
        if (carContext is IAlexaVehicle) {
            alexaVehicle = carContext
            logger.debug(LogMessageBuilder.start("Alexa vehicle set to ")
                .append(carContext.javaClass.simpleName)
                .toString())
        } else {
            throw Error("Not supported yet")
        }
    }

    override fun mopUp() {
        logger.debug("Setting alexa vehicle to null")
        alexaVehicle = null
    }

    override fun isReady(): Boolean = alexaVehicle != null

    /**
     * Every "not available" fallback comes through here with its own message, so the message text
     * shows which call found no vehicle.
     */
    private fun error(error: String): b_2 = b_2.k(Error(error))

    private fun sendVolumeNotification(type: VolumeNotificationType, name: String): b_2 =
            alexaVehicle?.sendPhoneVolumeNotification(type, name) ?: error("Vehicle not available for notification")

}
