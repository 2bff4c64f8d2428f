/*
 * The message channels between the plug-in and its Flutter side. Each EvreZaService call is
 * registered on the messenger as "device.pairing.EvreZaService.<call>": its request bytes are
 * decoded, the call runs on a background thread (the GMS client blocks on its tasks) and the
 * reply goes back on the main thread as one status byte, 0 followed by the response bytes or 1
 * followed by the error text. Pairing results and signing results go to the Flutter side on
 * "device.pairing.FlutterPairingApi.<message>".
 */
package device.pairing

import android.os.Handler
import android.os.Looper
import app.evreza.factory.LoggerProvider
import com.google.protobuf.MessageLite
import io.flutter.plugin.common.BinaryMessenger
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class FlutterPairingChannel(
    private val messenger: BinaryMessenger,
    private val service: EvreZaService,
    private val executor: Executor = Executors.newSingleThreadExecutor()
) {
    private val logger = LoggerProvider.getLogger()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        register("setEnvironment") { service.setEnvironment(EnvironmentMessage.parseFrom(it)); null }
        register("sign") { service.sign(EvreZaSigningInputMessage.parseFrom(it)); null }
        register("getAllDigitalKeys") { service.getAllDigitalKeys() }
        register("getFirmwareSupport") { service.getFirmwareSupport(FirmwareSupportRequestMessage.parseFrom(it)) }
        register("getUwbSupport") { service.getUwbSupport() }
        register("getNfcSupport") { service.getNfcSupport() }
        register("checkRequiredOsVersion") { service.checkRequiredOsVersion(RequiredOsVersionMessage.parseFrom(it)) }
        register("showEvreZa") { service.showEvreZa(CarReaderIdMessage.parseFrom(it)); null }
        register("startPairing") { service.startPairing(PairingStartMessage.parseFrom(it)); null }
        register("getPairingState") { service.getPairingState(CarReaderIdMessage.parseFrom(it)) }
    }

    private fun register(call: String, body: (ByteArray) -> MessageLite?) {
        messenger.setMessageHandler(SERVICE_CHANNEL + call) { message, reply ->
            val request = ByteArray(message?.remaining() ?: 0).also { message?.get(it) }
            executor.execute {
                val answer = try {
                    byteArrayOf(0) + (body(request)?.toByteArray() ?: ByteArray(0))
                } catch (e: Exception) {
                    logger.error("EvreZa: $call failed", e)
                    byteArrayOf(1) + e.toString().toByteArray()
                }
                mainHandler.post { reply.reply(buffer(answer)) }
            }
        }
    }

    fun sendPairingInfo(pairingInfo: PairingInfo, callback: () -> Unit) =
        messenger.send(FLUTTER_CHANNEL + "pairingInfo", buffer(pairingInfo.toByteArray())) { callback() }

    fun sendPairingError(pairingErrorResult: PairingErrorResult, callback: () -> Unit) =
        messenger.send(FLUTTER_CHANNEL + "pairingError", buffer(pairingErrorResult.toByteArray())) { callback() }

    fun sendSigningFinished(signingResult: EvreZaSigningResultMessage, onSuccess: () -> Unit, onError: () -> Unit) =
        messenger.send(FLUTTER_CHANNEL + "signingFinished", buffer(signingResult.toByteArray())) { reply ->
            if (reply != null) onSuccess() else onError()
        }

    private fun buffer(bytes: ByteArray): ByteBuffer =
        ByteBuffer.allocateDirect(bytes.size).put(bytes).apply { flip() }

    companion object {
        const val SERVICE_CHANNEL = "device.pairing.EvreZaService."
        const val FLUTTER_CHANNEL = "device.pairing.FlutterPairingApi."
    }
}
