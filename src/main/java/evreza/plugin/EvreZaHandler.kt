/*
 * Bridges the Flutter pairing channel to an EvreZaClient. Each EvreZaService call is forwarded to
 * the client and the result is wrapped in a protobuf response. Support queries turn any failure
 * into a "not supported" answer. Listing keys logs a failure and rethrows it, and showing a key
 * only logs it. Signing is not carried out: sign builds a diagnostic result and sends it back
 * asynchronously through flutterApi. EvreZaPlugin sets flutterApi after construction.
 */
package evreza.plugin

import android.os.Build
import android.os.Handler
import android.os.Looper
import app.evreza.factory.LoggerProvider
import com.google.protobuf.ByteString
import device.pairing.CarReaderIdMessage
import device.pairing.EvreZaCreationStatus
import device.pairing.EvreZaInfo
import device.pairing.EvreZaListResponse
import device.pairing.EvreZaSigningInputMessage
import device.pairing.EvreZaSigningResultMessage
import device.pairing.EvreZaService
import device.pairing.EnvironmentMessage
import device.pairing.FirmwareSupportRequestMessage
import device.pairing.FirmwareSupportResponse
import device.pairing.FlutterPairingChannel
import device.pairing.NfcSupportResponse
import device.pairing.PairingStartMessage
import device.pairing.PairingState
import device.pairing.PairingStateResponse
import device.pairing.RequiredOsVersionMessage
import device.pairing.RequiredOsVersionResponse
import device.pairing.UwbSupportResponse
import org.slf4j.Logger

/**
 * flutterApi starts as null and is assigned by EvreZaPlugin; while it is null, signing results are
 * dropped.
 */
class EvreZaHandler(private val evreZaClient: EvreZaClient, private val logger: Logger = LoggerProvider.getLogger(), var flutterApi: FlutterPairingChannel? = null) :
    EvreZaService {
    override fun setEnvironment(environmentMessage: EnvironmentMessage) = evreZaClient.setEnvironment(environmentMessage)

    /**
     * Returns at once and sends the result later. The error message lists the key id, byte count,
     * each byte and a UTF-8 reading, and the signature and signed data are empty.
     */
    override fun sign(evreZaSigningInputMessage: EvreZaSigningInputMessage) {
        val messageBuilder = StringBuilder()
        messageBuilder.append("> SIGN command not supported by Android.")
        messageBuilder.append("\n> Should sign with key: " + evreZaSigningInputMessage.keyID)

        val dataToSign = evreZaSigningInputMessage.dataToBeSigned.toByteArray()
        messageBuilder.append("\n> DataToSign.size = " + dataToSign.size)
        messageBuilder.append("\n> DataToSign: ")
        for (aDataToSign in dataToSign) {
            // Masking with 255 turns the signed byte into its unsigned value, so a byte of -1 is
            // written as "255,".
            messageBuilder.append((aDataToSign.toInt() and 255).toString() + ",")
        }
        // decodeToString with its default settings replaces malformed UTF-8 sequences instead of
        // throwing, so arbitrary bytes still produce a string.
        messageBuilder.append("\n> UTF8 decode: '" + dataToSign.decodeToString() + "'")
        messageBuilder.append("\n> Signature and SignedData are DUMMY values.")

        val signature = ByteString.copyFrom(ByteArray(0))
        val signedData = ByteString.copyFrom(ByteArray(0))

        val signedMessage =
            EvreZaSigningResultMessage.newBuilder().setErrorMessage(messageBuilder.toString()).setSignature(signature).setSignedData(signedData).build()

        // Posting to the main looper delivers the result on the main thread, where Flutter
        // platform channel messages must be sent. sign itself has already returned by then.
        Handler(Looper.getMainLooper()).post {
            sendSigningResult(signedMessage)
        }
    }

    override fun getAllDigitalKeys(): EvreZaListResponse {
        val digitalKeys = try {
            // Ids whose getKeyData returns null are removed before the protobuf objects are built.
            // vehicleId is sent as the car reader ID.
            evreZaClient.getKeyIds().map { evreZaClient.getKeyData(it) }.filterNotNull()
                .map {
                    EvreZaInfo.newBuilder()
                        .setKeyID(it.evreZaId).setCarReaderID(it.vehicleId)
                        .build()
                }
        } catch (e: Exception) {
            logger.error("EvreZa: Exception while getting the digital keys", e)
            // The exception is rethrown after logging, so the caller sees the failure, as it does
            // with NoOpEvreZaClient.getKeyIds.
            throw e
        }
        return EvreZaListResponse.newBuilder()
            .addAllKeys(digitalKeys).build()
    }

    override fun getFirmwareSupport(evreZaFirmwareSupportRequestMessage: FirmwareSupportRequestMessage): FirmwareSupportResponse {
        // Any Throwable, including an Error, is reported as EVREZA_CREATION_NOT_SUPPORTED instead
        // of propagating.
        return FirmwareSupportResponse.newBuilder().setFirmwareSupport(try {
            evreZaClient.getCreationSupport()
        } catch (e: Throwable) {
            logger.error("EvreZa: Exception while getting the support. Returning EVREZA_CREATION_NOT_SUPPORTED ", e)
            EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED
        }).build()
    }

    override fun getUwbSupport(): UwbSupportResponse {
        val isSupported = try {
            evreZaClient.isUwbSupported()
        } catch (e: Throwable) {
            logger.error("EvreZa: Exception while getting the UWB support", e)
            false
        }
        return UwbSupportResponse.newBuilder().setSupported(isSupported).build()
    }

    override fun getNfcSupport(): NfcSupportResponse {
        val isSupported = try {
            evreZaClient.isNfcSupported()
        } catch (e: Throwable) {
            logger.error("EvreZa: Exception while getting the NFC support", e)
            false
        }
        return NfcSupportResponse.newBuilder().setSupported(isSupported).build()
    }

    /**
     * Compares the API level with the major field. For example, major 26 on an API 28 device gives
     * valid = true.
     */
    override fun checkRequiredOsVersion(requiredOSVersionMessage: RequiredOsVersionMessage): RequiredOsVersionResponse =
        RequiredOsVersionResponse.newBuilder().setValid(Build.VERSION.SDK_INT >= requiredOSVersionMessage.major).build()

    /**
     * Failures are only logged, so Flutter gets no signal that the key was not shown.
     */
    override fun showEvreZa(carReaderIDMessage: CarReaderIdMessage) {
        try {
            evreZaClient.showEvreZa(carReaderIDMessage.carReaderID)
        } catch (e: Exception) {
            logger.error("EvreZa: Exception while trying to show the digital key", e)
        }
    }

    /**
     * No try/catch here, so exceptions from the client propagate to the channel.
     */
    override fun startPairing(evreZaPairingStartMessage: PairingStartMessage) {
        val password = evreZaPairingStartMessage.password
        val nfcPlacementGraphics = evreZaPairingStartMessage.nfcPlacementGraphicsIdentifier
        val carSupportsUwb = evreZaPairingStartMessage.carSupportsUwb
        val appBrand = evreZaPairingStartMessage.appBrand
        evreZaClient.startPairing(password, nfcPlacementGraphics, carSupportsUwb, appBrand)
    }

    /**
     * Errors from getAllDigitalKeys propagate. When several keys share a reader ID, the first in
     * list order is used.
     */
    override fun getPairingState(carReaderIDMessage: CarReaderIdMessage): PairingStateResponse {
        val keyId =
            getAllDigitalKeys().keysList.firstOrNull { t -> t.carReaderID == carReaderIDMessage.carReaderID }?.keyID

        // The key data is fetched again for the state. A missing reader ID match or null key data
        // both yield KEY_NOT_FOUND_ON_THIS_DEVICE.
        val pairingState =
            keyId?.let {
                evreZaClient.getKeyData(it)?.pairingStatus
            } ?: PairingState.KEY_NOT_FOUND_ON_THIS_DEVICE

        return PairingStateResponse.newBuilder().setPairingState(pairingState).build()
    }

    /**
     * This does nothing while flutterApi is null. Success and failure callbacks are only logged.
     */
    private fun sendSigningResult(signingResultMessage: EvreZaSigningResultMessage) {
        flutterApi?.sendSigningFinished(signingResultMessage, { logger.debug("signingFinished() message sent to flutter") },
            {
                logger.debug("Error sending signingFinished message to the Flutter layer")
            })
    }
}
