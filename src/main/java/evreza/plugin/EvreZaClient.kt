/*
 * Declares the platform operations that EvreZaHandler delegates to: support queries, key lookup,
 * pairing and display. The Activity is attached and released by the plugin lifecycle.
 */
package evreza.plugin

import android.app.Activity
import device.pairing.AppBrand
import device.pairing.EvreZaCreationStatus
import device.pairing.EnvironmentMessage

interface EvreZaClient {
    /**
     * The default of false lets implementations without UWB skip this method; NoOpEvreZaClient
     * relies on it.
     */
    fun isUwbSupported(): Boolean = false

    fun getCreationSupport(): EvreZaCreationStatus

    fun getKeyIds(): List<String>

    /**
     * A null result makes EvreZaHandler leave that id out of the key list.
     */
    fun getKeyData(id: String): EvreZaData?

    fun isNfcSupported(): Boolean

    fun setEnvironment(environmentMessage: EnvironmentMessage)

    fun releaseActivity()

    fun startPairing(password: String, nfcPlacementGraphicsIdentifier: String, carSupportsUwb: Boolean, appBrand: AppBrand)

    fun showEvreZa(readerId: String)

    fun attachActivity(activity: Activity)
}
