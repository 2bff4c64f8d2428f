/*
 * Runs the digital-key plug-in as a Flutter app would, under Robolectric: attaches it to the
 * engine and an activity, asks about the device, pairs a key, returns the pairing result to the
 * activity, then lists the keys, shows the key and signs. Run it with the README's command.
 */
package evreza.example

import android.app.Activity
import com.google.protobuf.ByteString
import device.pairing.AppBrand
import device.pairing.CarReaderIdMessage
import device.pairing.EvreZaListResponse
import device.pairing.EvreZaSigningInputMessage
import device.pairing.FirmwareSupportRequestMessage
import device.pairing.FirmwareSupportResponse
import device.pairing.NfcSupportResponse
import device.pairing.PairingInfo
import device.pairing.PairingStartMessage
import device.pairing.PairingStateResponse
import evreza.plugin.EvreZaPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PairingExample {
    @Test
    fun run() {
        // setup() drives the activity through its start-up, and the plug-in starts its screens
        // from it; shadowOf(activity) later reads which screens were started for a result.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val host = FlutterHost(activity)
        val plugin = EvreZaPlugin()
        // The plug-in registers its handlers on the host here; host.call looks them up by
        // SERVICE_CHANNEL plus the name, so this must run before any host.ok.
        plugin.onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, host))
        // Only listeners the plug-in adds through this binding are reached by returnResult.
        plugin.onAttachedToActivity(host)

        // host.ok fails unless the reply's first byte is OK (0) and strips that byte, so parseFrom
        // sees only the payload.
        println(NfcSupportResponse.parseFrom(host.ok("getNfcSupport")))
        println(FirmwareSupportResponse.parseFrom(host.ok("getFirmwareSupport", FirmwareSupportRequestMessage.getDefaultInstance())))

        host.ok("startPairing", PairingStartMessage.newBuilder().setPassword("0815").setNfcPlacementGraphicsIdentifier("GRAPHICS0001")
            .setAppBrand(AppBrand.BMW).build())
        // The pairing screen's intent and request code; reading it takes it from the shadow's
        // queue.
        val pairing = shadowOf(activity).nextStartedActivityForResult
        println("pairing screen opened with request code ${pairing.requestCode}")
        // Hands the started intent back as the result data; the Boolean from returnResult is not
        // checked.
        host.returnResult(pairing.requestCode, Activity.RESULT_OK, pairing.intent)
        // Reads the latest message the plug-in sent on any channel as PairingInfo, so that message
        // must be the pairing result.
        println(PairingInfo.parseFrom(host.sent.last().second))

        val keys = EvreZaListResponse.parseFrom(host.ok("getAllDigitalKeys"))
        println(keys)
        // getKeys(0) needs at least one key in the list.
        val reader = CarReaderIdMessage.newBuilder().setCarReaderID(keys.getKeys(0).carReaderID).build()
        println(PairingStateResponse.parseFrom(host.ok("getPairingState", reader)))
        host.ok("showEvreZa", reader)
        // The pairing screen was taken earlier, so this is the key screen showEvreZa opened.
        println("key screen opened with request code ${shadowOf(activity).nextStartedActivityForResult.requestCode}")

        host.ok("sign", EvreZaSigningInputMessage.newBuilder().setKeyID(keys.getKeys(0).keyID).setDataToBeSigned(ByteString.copyFromUtf8("hi")).build())
        // Runs work still queued on the main looper after the sign reply, before the plug-in is
        // detached.
        ShadowLooper.idleMainLooper()
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding(activity.applicationContext, host))
    }
}
