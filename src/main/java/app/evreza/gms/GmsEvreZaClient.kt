/*
 * Implements EvreZaClient on the client from EvreZaClientFactory.getEvreZaClient, turning each asynchronous Task
 * into a blocking Tasks.await call with a 5000 ms limit, so these methods must run off the main
 * thread. A failed or timed-out task throws out of the method uncaught. Every public operation
 * first calls isNfcSupported and returns a neutral result (empty list, false, null or
 * EVREZA_CREATION_NOT_SUPPORTED) when it is false. Pairing and showing a key need an activity
 * set through attachActivity first and cleared with releaseActivity.
 */
package app.evreza.gms

import android.app.Activity
import android.content.Context
import app.evreza.factory.LoggerProvider
import evreza.plugin.EvreZaClient
import evreza.plugin.EvreZaData
import app.evreza.gms.state.EvreZaStateMapper
import com.google.android.gms.dck.EvreZaClientFactory
import com.google.android.gms.tasks.Tasks
import device.pairing.AppBrand
import device.pairing.EvreZaCreationStatus
import device.pairing.EnvironmentMessage
import device.pairing.PairingState
import java.util.concurrent.TimeUnit

@Suppress("TooManyFunctions")
class GmsEvreZaClient(private val context: Context) : EvreZaClient {

    private val logger = LoggerProvider.getLogger()
    /**
     * Non-null only between attachActivity and releaseActivity; while it is null, startPairing
     * throws and showEvreZa silently does nothing.
     */
    private var activity: Activity? = null

    override fun getCreationSupport(): EvreZaCreationStatus {
        return if (isNfcSupported()) {
            val supportValue = Tasks.await(
                EvreZaClientFactory.getEvreZaClient(context).eligibilityStatus,
                5000,
                TimeUnit.MILLISECONDS
            )
            // The raw integer goes through mapFirmwareSupport, so for example 4 becomes
            // NFC_NOT_ON.
            mapFirmwareSupport(supportValue)
        } else {
            logger.debug("EvreZa: Digital key creation not possible, returning EVREZA_CREATION_NOT_SUPPORTED")
            EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED
        }
    }

    override fun getKeyIds(): List<String> {
        if (!isNfcSupported()) {
            logger.debug("EvreZa: Digital key not supported. Returning empty list")
            return emptyList<String>()
        }

        val evreZaIds = Tasks.await(
            EvreZaClientFactory.getEvreZaClient(context).evreZaIds,
            5000,
            TimeUnit.MILLISECONDS
        )

        // Each id costs another blocking getKeyData call, and each of those repeats the support
        // check; ids whose data is null or whose mapped state is NOT_PAIRED are dropped.
        return evreZaIds
            .map { getKeyData(it) }
            .filterNotNull()
            .filter { it.pairingStatus != PairingState.NOT_PAIRED }
            .map(EvreZaData::evreZaId)
    }

    override fun isUwbSupported(): Boolean {
        return if (isNfcSupported()){
            val supportedEvreZaPairingTypes = Tasks.await(
                EvreZaClientFactory.getEvreZaClient(context).supportedAuthenticationPolicies,
                5000,
                TimeUnit.MILLISECONDS
            )
            // True only if both types 1 and 2 are listed, the pair startPairing requests when
            // uwbEnabled is set; a result of {0, 1} gives false.
            supportedEvreZaPairingTypes.containsAll(listOf(2, 1))
        } else {
            logger.debug("EvreZa: Digital key not supported. Returning isUwbPairingPossible = FALSE")
            false
        }
    }

    /**
     * Blocks up to 5000 ms; a failed or timed-out task throws from Tasks.await rather than
     * yielding false.
     */
    override fun isNfcSupported(): Boolean = Tasks.await(
        EvreZaClientFactory.getEvreZaClient(context).isEvreZaEnabled(),
        5000,
        TimeUnit.MILLISECONDS
    )

    override fun setEnvironment(environmentMessage: EnvironmentMessage) {
    }

    override fun startPairing(
        password: String,
        nfcPlacementGraphicsIdentifier: String,
        uwbEnabled: Boolean,
        appBrand: AppBrand
    ) {
        if (!isNfcSupported()){
            logger.debug("EvreZa: Digital Key not supported, canceling key creation")
            return
        }

        // The identifier is passed on only when it is exactly 12 characters long; any other length
        // sends null instead.
        val graphicIdentifier = if(nfcPlacementGraphicsIdentifier.count() == 12){
            nfcPlacementGraphicsIdentifier
        } else {
            logger.debug("EvreZa: Unexpected value for nfcPlacementGraphicsIdentifier (must be 12 characters): $nfcPlacementGraphicsIdentifier")
            null
        }

        val supportedTypesOfEvreZaPairing: MutableSet<Int> = mutableSetOf()

        // uwbEnabled requests types 1 and 2 together, otherwise only type 0, so the set never
        // mixes the two cases.
        if (uwbEnabled) {
            supportedTypesOfEvreZaPairing.add(1)
            supportedTypesOfEvreZaPairing.add(2)
        } else {
            supportedTypesOfEvreZaPairing.add(0)
        }

        // The call to shareEvreZa is not awaited; PairingResultHandler reacts only to activity
        // results carrying this same request code, 50000.
        activity?.let {
            EvreZaClientFactory.getEvreZaClient(context)
                .shareEvreZa(
                    password,
                    mapAppBrand(appBrand),
                    supportedTypesOfEvreZaPairing,
                    graphicIdentifier,
                    it,
                    CONTACTLESS_PAIRING_REQUEST_CODE
                )
        } ?: throw IllegalStateException("Cannot start the pairing without an active activity")
    }

    /**
     * Only two brands have a code string; every other AppBrand falls through to the else branch.
     */
    private fun mapAppBrand(appBrand: AppBrand): String {
        return when(appBrand) {
            AppBrand.BMW -> "0002"
            AppBrand.MINI -> "0004"
            else -> ""
        }
    }

    override fun showEvreZa(readerId: String) {
        if (!isNfcSupported()){
            logger.debug("EvreZa: Cannot show digital key")
            return
        }

        // Matches readerId against each paired key's vehicleId, fetching every key's data a second
        // time after getKeyIds already did; the first match wins.
        val matchingKey = getKeyIds()
            .map { getKeyData(it) }
            .firstOrNull { it?.vehicleId == readerId }

        val evreZaId = matchingKey?.evreZaId

        if (evreZaId != null) {
            // With no attached activity nothing is shown and nothing is logged.
            activity?.let {
                Tasks.await(
                    EvreZaClientFactory.getEvreZaClient(context).provisionEvreZa(evreZaId, it, CONTACTLESS_SHOW_REQUEST_CODE),
                    5000,
                    TimeUnit.MILLISECONDS
                )
            }
        } else {
            logger.warn("EvreZa: Digital Key with specified reader id $readerId cannot be found")
        }
    }

    override fun getKeyData(id: String): EvreZaData? {
        if (!isNfcSupported()){
            logger.info("EvreZa: Cannot fetch digital key on the unsupported platform")
            return null
        }
        val keyData = Tasks.await(
            EvreZaClientFactory.getEvreZaClient(context).getEvreZa(id),
            5000,
            TimeUnit.MILLISECONDS
        )

        // The raw status is translated by EvreZaStateMapper, the same mapping
        // PairingResultHandler uses, which lets getKeyIds filter on NOT_PAIRED.
        return EvreZaData(keyData.evreZaId, keyData.vehicleId, EvreZaStateMapper.map(keyData.status))
    }

    override fun attachActivity(activity: Activity) {
        this.activity = activity
    }

    override fun releaseActivity() {
        activity = null
    }

    /**
     * Only codes 0 through 5 are recognized; anything else, such as 6 or -1, is logged and
     * reported as EVREZA_CREATION_NOT_SUPPORTED.
     */
    private fun mapFirmwareSupport(status: Int): EvreZaCreationStatus {
        return when (status) {
            0 -> EvreZaCreationStatus.SUPPORTED
            1 -> EvreZaCreationStatus.SYSTEM_UPDATE_REQUIRED
            2 -> EvreZaCreationStatus.DEVICE_NOT_PROTECTED
            3 -> EvreZaCreationStatus.DISCONNECTED_FROM_NETWORK
            4 -> EvreZaCreationStatus.NFC_NOT_ON
            5 -> EvreZaCreationStatus.SECURE_NFC_ON
            else -> {
                logger.debug("EvreZa: Unknown firmware support value: $status")
                EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED
            }
        }
    }

    companion object {

        /**
         * A request code required by the digital key api to start the pairing flow
         */
        const val CONTACTLESS_PAIRING_REQUEST_CODE = 50000

        /**
         * A request code required by the digital key api to show the key
         */
        const val CONTACTLESS_SHOW_REQUEST_CODE = 50001
    }
}
