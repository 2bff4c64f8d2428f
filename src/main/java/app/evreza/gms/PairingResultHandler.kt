/*
 * Turns the activity result of the pairing flow into messages on the Flutter channel.
 * onActivityResult ignores every request code except 50000, then splits on the result code:
 * RESULT_OK reads the key data parcel and sends it as a PairingInfo, RESULT_CANCELED sends a
 * user-canceled error, and any other code reads an integer error extra and maps it to a
 * PairingError. With a null channel every branch still runs and logs but sends nothing.
 */
package app.evreza.gms

import android.app.Activity
import android.content.Intent
import app.evreza.factory.LoggerProvider
import app.evreza.gms.state.EvreZaStateMapper
import evreza.plugin.ActivityResultForwarder
import com.google.android.gms.dck.EvreZaData
import device.pairing.FlutterPairingChannel
import device.pairing.PairingError
import device.pairing.PairingErrorResult
import device.pairing.PairingInfo
import org.slf4j.Logger

internal class PairingResultHandler(
    private val flutterCallback: FlutterPairingChannel? = null,
    private val logger: Logger = LoggerProvider.getLogger()
) : ActivityResultForwarder {

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Must equal GmsEvreZaClient.CONTACTLESS_PAIRING_REQUEST_CODE; the two constants are
        // defined separately, so changing only one makes every pairing result be dropped here.
        if (requestCode != CONTACTLESS_PAIRING_REQUEST_CODE) return

        when (resultCode) {
            Activity.RESULT_OK -> {
                handlePairingResult(data)
            }
            Activity.RESULT_CANCELED -> {
                logger.debug("EvreZa: User canceled the pairing flow")
                flutterCallback?.sendPairingError(PairingErrorResult.newBuilder().setPairingError(PairingError.ACCESS_PASS_PROVISIONING_USER_CANCELED_ERROR).build()) {
                    logger.debug("EvreZa: Pairing error sent to the caller")
                }
            }
            else -> {
                // A missing extra defaults to 21012, which mapPairingError turns into
                // ACCESS_PASS_PROVISIONING_UNKNOWN_ERROR; only a null Intent leads to
                // UNKNOWN_PAIRING_ERROR.
                val errorCode = data?.getIntExtra("EXTRA_ERROR_MESSAGE", 21012)
                val pairingError = if(errorCode != null) {
                    mapPairingError(errorCode)
                } else PairingError.UNKNOWN_PAIRING_ERROR
                logger.debug("EvreZa: Unknown digital key pairing error")
                flutterCallback?.sendPairingError(PairingErrorResult.newBuilder().setPairingError(pairingError).build()) {
                    logger.debug("EvreZa: Unknown pairing error message passed to the flutter layer")
                }
            }
        }
    }

    private fun handlePairingResult(intent: Intent?) {
        // No intent, no extras or no parcel under the key all leave received null, which is
        // reported below as UNKNOWN_PAIRING_ERROR.
        val received = intent?.extras?.getParcelable<EvreZaData>(DIGITAL_KEY_DATA_EXTRA)

        logger.debug("EvreZa: KeyId ${received?.evreZaId} VehicleId: ${received?.vehicleId} PairingState: ${received?.status}")
        val response = received?.let {
            PairingInfo.newBuilder()
                .setKeyId(it.evreZaId)
                .setReaderId(it.vehicleId)
                .setPairingState(EvreZaStateMapper.map(it.status))
                .build()
        }

        // response is null exactly when received is null, so a success message is only sent with a
        // key id, reader id and mapped state present.
        if (response == null) {
            logger.debug("EvreZa: No data received from the pairing flow")
            flutterCallback?.sendPairingError(PairingErrorResult.newBuilder().setPairingError(PairingError.UNKNOWN_PAIRING_ERROR).build()) {
                logger.debug("EvreZa: Pairing error message passed to the flutter layer")
            }
        } else {
            flutterCallback?.sendPairingInfo(response) {
                logger.debug("EvreZa: Pairing success message passed to the flutter layer")
            }
        }
    }

    /**
     * For example 21009 becomes NFC_OFF, while a code outside the listed set, such as 21006,
     * becomes UNKNOWN_PAIRING_ERROR; every mapping is logged with both the input code and the
     * result.
     */
    private fun mapPairingError(errorCode: Int): PairingError {
        val error = when (errorCode) {
            21004 -> PairingError.ACCESS_PASS_PROVISIONING_USER_CANCELED_ERROR
            21007 -> PairingError.NO_SCREEN_LOCK
            21010 ->  PairingError.BLE_OFF
            21009 -> PairingError.NFC_OFF
            21002 ->  PairingError.VEHICLE_INCOMPATIBLE
            21008 ->  PairingError.KEY_SERVER_UNREACHABLE
            21001 -> PairingError.OWNER_PAIRING_ALREADY_IN_PROGRESS
            21012 ->  PairingError.ACCESS_PASS_PROVISIONING_UNKNOWN_ERROR
            21003 ->  PairingError.RETRYABLE_ERROR
            21005 -> PairingError.NON_RETRYABLE_TRACK_KEY_ERROR
            21011 -> PairingError.UWB_OFF
            else -> PairingError.UNKNOWN_PAIRING_ERROR
        }
        logger.warn("EvreZa: Digital Key creation failed with error code: $errorCode. Value mapped to $error")
        return error
    }

    companion object {
        /**
         * Intent extra key holding the digital key data of the pairing result
         */
        private const val DIGITAL_KEY_DATA_EXTRA = "EXTRA_DIGITAL_KEY_DATA"

        /**
         * A request code required by the digital key api to start the pairing flow
         */
        const val CONTACTLESS_PAIRING_REQUEST_CODE = 50000

    }
}
