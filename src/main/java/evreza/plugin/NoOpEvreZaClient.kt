/*
 * Client for devices without support. Support queries answer false or
 * EVREZA_CREATION_NOT_SUPPORTED, and lifecycle, environment and pairing calls do nothing. Key
 * listing, key lookup and showing a key throw EvreZaException, so the handler's error paths decide
 * what Flutter sees.
 */
package evreza.plugin

import android.app.Activity
import device.pairing.AppBrand
import device.pairing.EvreZaCreationStatus
import device.pairing.EnvironmentMessage

object NoOpEvreZaClient : EvreZaClient {
    override fun getCreationSupport(): EvreZaCreationStatus = EvreZaCreationStatus.EVREZA_CREATION_NOT_SUPPORTED

    override fun getKeyIds(): List<String> {
        // EvreZaHandler.getAllDigitalKeys logs this and rethrows it, and so does getPairingState.
        throw EvreZaException()
    }

    override fun isNfcSupported(): Boolean = false

    override fun setEnvironment(environmentMessage: EnvironmentMessage) {
    }

    override fun releaseActivity() {
    }

    override fun startPairing(password: String, nfcPlacementGraphicsIdentifier: String, carSupportsUwb: Boolean, appBrand: AppBrand) {
    }

    override fun showEvreZa(readerId: String) {
        // EvreZaHandler.showEvreZa catches and logs this, so the call fails quietly.
        throw EvreZaException()
    }

    override fun getKeyData(id: String): EvreZaData? {
        throw EvreZaException()
    }

    override fun attachActivity(activity: Activity) {
    }
}
