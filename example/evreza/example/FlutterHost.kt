/*
 * The Flutter host's part, for the example and the tests, under Robolectric: the engine's
 * messenger, which calls the plug-in's channels and keeps what the plug-in sends, and the
 * activity binding, which hands activity results to the plug-in. Every reply and message is
 * printed.
 */
package evreza.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.google.protobuf.MessageLite
import device.pairing.FlutterPairingChannel
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer

class FlutterHost(private val hostActivity: Activity) : BinaryMessenger, ActivityPluginBinding {
    val handlers = HashMap<String, BinaryMessenger.BinaryMessageHandler>()
    val sent = ArrayList<Pair<String, ByteArray>>()
    private val listeners = ArrayList<PluginRegistry.ActivityResultListener>()

    override fun send(channel: String, message: ByteBuffer?, callback: BinaryMessenger.BinaryReply?) {
        val bytes = bytes(message)
        println("plug-in sent $channel: ${bytes.size} bytes")
        sent += channel.removePrefix(FlutterPairingChannel.FLUTTER_CHANNEL) to bytes
        callback?.reply(ByteBuffer.allocateDirect(0))
    }

    override fun setMessageHandler(channel: String, handler: BinaryMessenger.BinaryMessageHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun getActivity(): Activity = hostActivity

    override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) {
        listeners += listener
    }

    /** Hands an activity result to the listeners, as the activity does; true when one took it. */
    fun returnResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean =
        listeners.any { it.onActivityResult(requestCode, resultCode, data) }

    /** Calls a service channel and waits for the reply: its status byte, then the payload. */
    fun call(name: String, request: MessageLite? = null): ByteArray {
        var answer: ByteArray? = null
        val message = ByteBuffer.wrap(request?.toByteArray() ?: ByteArray(0))
        handlers.getValue(FlutterPairingChannel.SERVICE_CHANNEL + name).onMessage(message) { answer = bytes(it) }
        val deadline = System.currentTimeMillis() + 10_000
        while (answer == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(2)
            shadowOf(Looper.getMainLooper()).idle()
        }
        val reply = checkNotNull(answer) { "no reply to $name" }
        println("reply to $name: " + if (reply[0] == OK) "${reply.size - 1} bytes" else "error " + String(reply, 1, reply.size - 1))
        return reply
    }

    /** The payload of a successful reply. */
    fun ok(name: String, request: MessageLite? = null): ByteArray = call(name, request).let {
        check(it[0] == OK) { String(it, 1, it.size - 1) }
        it.copyOfRange(1, it.size)
    }

    private fun bytes(buffer: ByteBuffer?) = ByteArray(buffer?.remaining() ?: 0).also { buffer?.get(it) }

    companion object {
        const val OK: Byte = 0
    }
}
