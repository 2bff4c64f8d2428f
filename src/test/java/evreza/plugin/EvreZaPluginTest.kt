/*
 * Robolectric tests that drive EvreZaPlugin end to end through FlutterHost: each test attaches the
 * plugin to an engine and an activity, invokes channel methods by name with protobuf requests, and
 * checks the reply bytes, the activities started for a result and the messages the plugin pushes
 * back, which host.sent records as channel and bytes pairs. The client's behaviour is steered by
 * static fields on EvreZaClientImpl, which are set before the calls that read them. Pairing and
 * showing go through startActivityForResult, and their outcomes are fed back with
 * host.returnResult.
 */
package evreza.plugin

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Parcel
import app.evreza.gms.GmsEvreZaClient
import com.google.android.gms.dck.EvreZaAccessProfile
import com.google.android.gms.dck.EvreZaData
import com.google.protobuf.ByteString
import device.pairing.AppBrand
import device.pairing.CarReaderIdMessage
import device.pairing.EvreZaCreationStatus
import device.pairing.EvreZaListResponse
import device.pairing.EvreZaSigningInputMessage
import device.pairing.EvreZaSigningResultMessage
import device.pairing.FirmwareSupportRequestMessage
import device.pairing.FirmwareSupportResponse
import device.pairing.NfcSupportResponse
import device.pairing.PairingError
import device.pairing.PairingErrorResult
import device.pairing.PairingInfo
import device.pairing.PairingStartMessage
import device.pairing.PairingState
import device.pairing.PairingStateResponse
import device.pairing.RequiredOsVersionMessage
import device.pairing.RequiredOsVersionResponse
import device.pairing.UwbSupportResponse
import evreza.example.FlutterHost
import com.google.android.gms.internal.dck.EvreZaClientImpl
import io.flutter.embedding.engine.plugins.FlutterPlugin
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EvreZaPluginTest {
    /**
     * JUnit builds a new instance per test method, so the activity, host, plugin and binding are
     * fresh for every test.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val host = FlutterHost(activity)
    private val plugin = EvreZaPlugin()
    private val binding = FlutterPlugin.FlutterPluginBinding(activity.applicationContext, host)

    @Before
    fun attach() {
        // EvreZaClientImpl's fields are static, so they outlive a single test; each test resets
        // them here before the plugin attaches.
        EvreZaClientImpl.putKey(null)
        EvreZaClientImpl.enabled = true
        EvreZaClientImpl.eligibilityStatus = 0
        EvreZaClientImpl.authenticationPolicies = listOf(0)
        // Engine attach must come before activity attach; the attach test counts the handlers this
        // step registers on the host.
        plugin.onAttachedToEngine(binding)
        plugin.onAttachedToActivity(host)
    }

    /**
     * Builds key data with the given status and id, the reader id in the vehicle-id slot, and an
     * access profile of type 1 and standard profile 1.
     */
    private fun key(id: String, reader: String, status: String) = EvreZaData(status, id, arrayOf("s1", "s2"), EvreZaAccessProfile(1, 1, byteArrayOf(1, -1)),
        "My car", "2026-01-01T10:30:00", "2027-01-01T10:30", reader, "0", "BMW", "i4", "art", "oem", "value", null)

    private fun reader(id: String) = CarReaderIdMessage.newBuilder().setCarReaderID(id).build()

    /**
     * Sends startPairing and asserts that an activity was started with the pairing request code;
     * the returned intent is what the result tests feed back.
     */
    private fun pair(graphics: String = "ABCDEFGHIJKL", uwb: Boolean = false, brand: AppBrand = AppBrand.BMW): Intent {
        host.ok("startPairing", PairingStartMessage.newBuilder().setPassword("pw").setNfcPlacementGraphicsIdentifier(graphics)
            .setCarSupportsUwb(uwb).setAppBrand(brand).build())
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GmsEvreZaClient.CONTACTLESS_PAIRING_REQUEST_CODE, started.requestCode)
        return started.intent
    }

    /**
     * Reads the latest pushed message as a PairingErrorResult, so each call checks only the error
     * sent by the step just before it.
     */
    private fun sentError() = PairingErrorResult.parseFrom(host.sent.last().second).pairingError

    @Test
    fun attachRegistersTheChannelsAndActivityChangesReachTheClient() {
        // Attaching to the engine registers exactly ten method handlers on the host.
        assertEquals(10, host.handlers.size)
        plugin.onDetachedFromActivityForConfigChanges()
        // With the activity detached for a config change, startPairing fails; host.call returns
        // the raw reply, and a first byte of 1 marks the error.
        assertEquals(1, host.call("startPairing", PairingStartMessage.getDefaultInstance())[0].toInt())
        plugin.onReattachedToActivityForConfigChanges(host)
        pair()
        plugin.onDetachedFromEngine(binding)
        // After engine detach the result is still claimed (true) but nothing reaches the Flutter
        // side.
        assertTrue(host.returnResult(50000, Activity.RESULT_CANCELED, null))
        assertTrue(host.sent.isEmpty())
    }

    @Test
    fun beforeOreoTheNoOpClientAnswers() {
        // SDK 25 is below Oreo, so a plugin attached now gets the client that answers "not
        // supported" everywhere; the finally block restores the level for the other tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 25)
        try {
            val old = FlutterHost(activity)
            EvreZaPlugin().onAttachedToEngine(FlutterPlugin.FlutterPluginBinding(activity, old))
            assertFalse(NfcSupportResponse.parseFrom(old.ok("getNfcSupport")).supported)
            assertEquals(EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED,
                FirmwareSupportResponse.parseFrom(old.ok("getFirmwareSupport", FirmwareSupportRequestMessage.getDefaultInstance())).firmwareSupport)
            // On that client, listing keys fails outright rather than returning an empty list.
            assertEquals(1, old.call("getAllDigitalKeys")[0].toInt())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }

    @Test
    fun listsPairedKeysAndThePairingStateOfAReader() {
        EvreZaClientImpl.putKey(key("k1", "r1", "ACTIVE"))
        EvreZaClientImpl.putKey(key("k2", "r2", "PENDING"))
        EvreZaClientImpl.putKey(key("k3", "r3", "TERMINATED"))
        val keys = EvreZaListResponse.parseFrom(host.ok("getAllDigitalKeys")).keysList
        // The TERMINATED key is left out of the list, while the ACTIVE and PENDING ones appear in
        // insertion order.
        assertEquals(listOf("k1" to "r1", "k2" to "r2"), keys.map { it.keyID to it.carReaderID })
        fun state(id: String) = PairingStateResponse.parseFrom(host.ok("getPairingState", reader(id))).pairingState
        assertEquals(PairingState.PAIRED, state("r1"))
        assertEquals(PairingState.PAIRING_IN_PROGRESS, state("r2"))
        // ACTIVE maps to PAIRED, PENDING to PAIRING_IN_PROGRESS and TERMINATED to
        // KEY_NOT_FOUND_ON_THIS_DEVICE.
        assertEquals(PairingState.KEY_NOT_FOUND_ON_THIS_DEVICE, state("r3"))
        EvreZaClientImpl.enabled = false
        // A disabled client yields an empty key list, not an error.
        assertEquals(0, EvreZaListResponse.parseFrom(host.ok("getAllDigitalKeys")).keysCount)
    }

    @Test
    fun answersTheDeviceSupport() {
        fun creation() = FirmwareSupportResponse.parseFrom(host.ok("getFirmwareSupport", FirmwareSupportRequestMessage.getDefaultInstance())).firmwareSupport
        val expected = listOf(EvreZaCreationStatus.SUPPORTED, EvreZaCreationStatus.SYSTEM_UPDATE_REQUIRED, EvreZaCreationStatus.DEVICE_NOT_PROTECTED,
            EvreZaCreationStatus.DISCONNECTED_FROM_NETWORK, EvreZaCreationStatus.NFC_NOT_ON, EvreZaCreationStatus.SECURE_NFC_ON,
            EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED)
        // Eligibility status 0 through 6 maps one to one, in order, onto the listed creation
        // statuses, e.g. 4 gives NFC_NOT_ON.
        assertEquals(expected, (0..6).map { EvreZaClientImpl.eligibilityStatus = it; creation() })
        fun uwb() = UwbSupportResponse.parseFrom(host.ok("getUwbSupport")).supported
        EvreZaClientImpl.authenticationPolicies = listOf(0, 1)
        // With policies 0 and 1, UWB is reported unsupported; adding policy 2 turns it on.
        assertFalse(uwb())
        EvreZaClientImpl.authenticationPolicies = listOf(0, 1, 2)
        assertTrue(uwb())
        fun os(major: Int) = RequiredOsVersionResponse.parseFrom(host.ok("checkRequiredOsVersion", RequiredOsVersionMessage.newBuilder().setMajor(major).build())).valid
        // Major 35 passes and 36 fails, against the SDK level of 35 that the pre-Oreo test
        // restores.
        assertTrue(os(35))
        assertFalse(os(36))
        EvreZaClientImpl.enabled = false
        assertFalse(NfcSupportResponse.parseFrom(host.ok("getNfcSupport")).supported)
        assertEquals(EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED, creation())
        assertFalse(uwb())
    }

    @Test
    fun startPairingPassesTheRequestToTheClient() {
        val first = pair(uwb = true).getParcelableExtra<EvreZaData>("EXTRA_DIGITAL_KEY_DATA")!!
        // A 12-character graphics id becomes the card art, UWB support gives the policy string
        // "1,2", and this brand becomes "0002".
        assertEquals(listOf("ABCDEFGHIJKL", "1,2", "0002"), listOf(first.keyCardArt, first.userAuthenticationPolicy, first.vehicleBrand))
        val second = pair(graphics = "ABCDEFGHIJK", brand = AppBrand.MINI).getParcelableExtra<EvreZaData>("EXTRA_DIGITAL_KEY_DATA")!!
        // An 11-character graphics id gives no card art, no UWB gives policy "0", and the second
        // brand maps to "0004".
        assertEquals(listOf(null, "0", "0004"), listOf(second.keyCardArt, second.userAuthenticationPolicy, second.vehicleBrand))
        assertEquals("", pair(brand = AppBrand.UNKNOWN_BRAND).getParcelableExtra<EvreZaData>("EXTRA_DIGITAL_KEY_DATA")!!.vehicleBrand)
        plugin.onDetachedFromActivity()
        val reply = host.call("startPairing", PairingStartMessage.getDefaultInstance())
        assertEquals(1, reply[0].toInt())
        // Once fully detached from the activity, startPairing replies with an error whose text
        // names the missing activity.
        assertTrue(String(reply).contains("Cannot start the pairing without an active activity"))
    }

    @Test
    fun pairingResultsReachTheFlutterSide() {
        val data = pair()
        // Code 1234 is not claimed and returns false; code 0 is claimed but sends nothing; only
        // 50000 forwards a result.
        assertFalse(host.returnResult(1234, Activity.RESULT_OK, data))
        assertTrue(host.returnResult(0, Activity.RESULT_OK, data))
        assertTrue(host.sent.isEmpty())
        assertTrue(host.returnResult(50000, Activity.RESULT_OK, data))
        // A successful pairing pushes a single PairingInfo message, whose key and reader ids the
        // test checks.
        val info = PairingInfo.parseFrom(host.sent.single().second)
        assertEquals(listOf("key-1", "vehicle-1", PairingState.PAIRED), listOf(info.keyId, info.readerId, info.pairingState))
        // RESULT_OK with an intent lacking key data is reported as UNKNOWN_PAIRING_ERROR.
        host.returnResult(50000, Activity.RESULT_OK, Intent())
        assertEquals(PairingError.UNKNOWN_PAIRING_ERROR, sentError())
        // RESULT_CANCELED is reported as a user cancellation, even with valid data in the intent.
        host.returnResult(50000, Activity.RESULT_CANCELED, data)
        assertEquals(PairingError.ACCESS_PASS_PROVISIONING_USER_CANCELED_ERROR, sentError())
    }

    @Test
    fun pairingErrorCodesAreMapped() {
        // Each error code from 21001 to 21012 carried in EXTRA_ERROR_MESSAGE maps to its own
        // PairingError; 21006 maps to the generic unknown error.
        val codes = mapOf(21004 to PairingError.ACCESS_PASS_PROVISIONING_USER_CANCELED_ERROR, 21007 to PairingError.NO_SCREEN_LOCK,
            21010 to PairingError.BLE_OFF, 21009 to PairingError.NFC_OFF, 21002 to PairingError.VEHICLE_INCOMPATIBLE,
            21008 to PairingError.KEY_SERVER_UNREACHABLE, 21001 to PairingError.OWNER_PAIRING_ALREADY_IN_PROGRESS,
            21012 to PairingError.ACCESS_PASS_PROVISIONING_UNKNOWN_ERROR, 21003 to PairingError.RETRYABLE_ERROR,
            21005 to PairingError.NON_RETRYABLE_TRACK_KEY_ERROR, 21011 to PairingError.UWB_OFF, 21006 to PairingError.UNKNOWN_PAIRING_ERROR)
        // Result code 7 is neither OK nor CANCELED, so the mapping is taken from the intent's
        // error extra.
        codes.forEach { (code, error) ->
            host.returnResult(50000, 7, Intent().putExtra("EXTRA_ERROR_MESSAGE", code))
            assertEquals(error, sentError())
        }
        host.returnResult(50000, 7, Intent())
        // An intent without the error extra maps to ACCESS_PASS_PROVISIONING_UNKNOWN_ERROR, unlike
        // a null intent, which gives UNKNOWN_PAIRING_ERROR.
        assertEquals(PairingError.ACCESS_PASS_PROVISIONING_UNKNOWN_ERROR, sentError())
        host.returnResult(50000, 7, null)
        assertEquals(PairingError.UNKNOWN_PAIRING_ERROR, sentError())
    }

    @Test
    fun showsTheKeyOfAReader() {
        EvreZaClientImpl.putKey(key("k1", "r1", "ACTIVE"))
        host.ok("showEvreZa", reader("r1"))
        val shown = shadowOf(activity).nextStartedActivityForResult
        assertEquals(GmsEvreZaClient.CONTACTLESS_SHOW_REQUEST_CODE, shown.requestCode)
        assertEquals("k1", shown.intent.getParcelableExtra<EvreZaData>("EXTRA_DIGITAL_KEY_DATA")!!.evreZaId)
        // An unknown reader id starts no activity, yet the call still answers successfully.
        host.ok("showEvreZa", reader("unknown"))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun signingResultIsPostedToTheFlutterSide() {
        host.ok("sign", EvreZaSigningInputMessage.newBuilder().setKeyID("k1").setDataToBeSigned(ByteString.copyFrom(byteArrayOf(104, -1))).build())
        // The signing result reaches host.sent only once the main looper runs, so the test drains
        // it before reading.
        ShadowLooper.idleMainLooper()
        val (channel, bytes) = host.sent.single()
        val result = EvreZaSigningResultMessage.parseFrom(bytes)
        assertEquals("signingFinished", channel)
        assertTrue(result.signature.isEmpty && result.signedData.isEmpty)
        // With no signature, the error text lists the key and the data bytes as unsigned values,
        // each followed by a comma: 104 and -1 show as "104,255,".
        assertTrue(result.errorMessage.contains("key: k1") && result.errorMessage.contains("DataToSign: 104,255,"))
    }

    @Test
    fun keyDataCrossesAParcel() {
        val parcel = Parcel.obtain()
        key("k1", "r1", "ACTIVE").writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val back = EvreZaData.CREATOR.createFromParcel(parcel)
        // After the parcel round trip the not-before time comes back without its seconds part,
        // while the other fields match the input.
        assertEquals(listOf("k1", "r1", "2026-01-01T10:30", "2027-01-01T10:30", "oem", "value"),
            listOf(back.evreZaId, back.vehicleId, back.notBeforeTime, back.notAfterTime, back.vehicleOemId, back.vehicleOemValue))
        assertEquals(listOf("s1", "s2"), back.sharedEvreZaIds.toList())
        assertEquals(listOf(1, 1), listOf(back.accessProfile.profileType, back.accessProfile.standardAccessProfile))
        val text = back.toString().lines()
        // toString prints one line per field, eighteen in all, with the access profile's three
        // fields indented under its header.
        assertEquals(18, text.size)
        assertEquals(listOf("Status: ACTIVE", "EvreZaId: k1", "SharedEvreZaIds: [s1, s2]", "EvreZaAccessProfile:",
            "  ProfileType: TYPE_PROPRIETARY", "  StandardAccessProfile: STD_ACCESSONLY", "  ProprietaryAccessProfile: [1, -1]"), text.take(7))
        assertEquals("SuspendReason; null", text.last())
        val empty = Parcel.obtain()
        EvreZaAccessProfile(2, 2, null).writeToParcel(empty, 0)
        empty.setDataPosition(0)
        // Profile and standard values of 2 have no name and print as Unknown, and a null
        // proprietary profile prints as null.
        assertEquals("ProfileType: Unknown\nStandardAccessProfile: Unknown\nProprietaryAccessProfile: null",
            EvreZaAccessProfile.CREATOR.createFromParcel(empty).toString())
    }
}
