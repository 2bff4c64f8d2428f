/*
 * Adapts the car-communicator interface to whichever IAlexaVehicle was last passed to highFive,
 * and forwards each call to it. mopUp drops that vehicle and isReady reports whether one is held,
 * so highFive must run before the forwarding calls can reach a car. With no vehicle held, most
 * calls return the value built by error(). reportStreamingFinished and clearUserAuthentication
 * return Completable.complete() instead.
 */
package de.torvatec.connected.lib.alexa_in_car.car

import de.torvatec.connected.lib.alexa_in_car.directives.DirectivePayloadId
import de.torvatec.connected.lib.audio.models.IAudioMetadata
import de.torvatec.connected.lib.audio.volume.VolumeNotificationType
import de.torvatec.connected.lib.logging.Loggers
import io.reactivex.Completable
import io.reactivex.Observable
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AlexaVehicleCommunicator : IAlexaCarCommunicator {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
    @Volatile private var alexaVehicle: IAlexaVehicle? = null

    override fun directivesObservable(): Observable<DirectivePayloadId> {
        if (alexaVehicle == null) logger.warn("Alexa vehicle was null")

        // With no vehicle, the error(...) value is passed through toObservable(), because this method returns
        // Observable rather than Completable.
        return alexaVehicle?.directivesObservable() ?: error("Vehicle not available for directives").toObservable()
    }

    override fun ownerInfoObservable(): Observable<Boolean> {
        return alexaVehicle?.ownerInfoObservable() ?: error("Vehicle not available for owner").toObservable()
    }

    /**
     * Unlike the other senders, a missing vehicle here yields Completable.complete() rather than going through
     * error().
     */
    override fun reportStreamingFinished(): Completable =
            alexaVehicle?.switchAudioSourceForStreaming(false) ?: Completable.complete()

    override fun switchAutomaticallyToBluetooth(): Completable =
            alexaVehicle?.switchAudioSourceForStreaming(true) ?: error("Vehicle not available")

    override fun sendAudioInfo(audioMetadata: IAudioMetadata): Completable =
            alexaVehicle?.sendAudioInfo(audioMetadata) ?: error("Vehicle not available")

    override fun sendLowVolumeWarning(deviceName: String): Completable =
            sendVolumeNotification(VolumeNotificationType.VOLUME_LOW, deviceName)

    override fun sendVeryLowVolumeWarning(deviceName: String): Completable =
            sendVolumeNotification(VolumeNotificationType.VOLUME_VERY_LOW, deviceName)

    override fun resetVolumeWarning(): Completable =
            sendVolumeNotification(VolumeNotificationType.NO_NOTIFICATION, "")

    override fun sendNoBluetoothAudioFound(): Completable =
            alexaVehicle?.sendNoBluetoothAudioFound() ?: error("Vehicle not available")

    /**
     * Never touches the vehicle, so the result is Completable.complete() whether or not highFive has run.
     */
    override fun clearUserAuthentication(): Completable {
        return Completable.complete()
    }

    override fun ignoreFastForwardCommand(): Completable =
            alexaVehicle?.ignoreFastForwardCommand() ?: error("Vehicle not available")

    /**
     * Any ICarContext that is not an IAlexaVehicle throws Error and leaves the current vehicle
     * unchanged. A supported context replaces any earlier vehicle without needing a mopUp in
     * between.
     */
    override fun highFive(carContext: ICarContext) {
        if (carContext is IAlexaVehicle) {
            alexaVehicle = carContext
            logger.debug(StringBuilder("Alexa vehicle set to ")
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
    private fun error(error: String): Completable = Completable.error(Error(error))

    private fun sendVolumeNotification(type: VolumeNotificationType, name: String): Completable =
            alexaVehicle?.sendPhoneVolumeNotification(type, name) ?: error("Vehicle not available for notification")

}
