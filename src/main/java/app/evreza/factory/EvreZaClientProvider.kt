/*
 * Chooses the EvreZaClient for the plugin: on Android Oreo or later it builds a new
 * GmsEvreZaClient bound to the given context, otherwise it returns the shared
 * NoOpEvreZaClient object, logging which branch was taken.
 */
package app.evreza.factory

import android.content.Context
import app.evreza.gms.GmsEvreZaClient
import evreza.plugin.EvreZaClient
import evreza.plugin.NoOpEvreZaClient
import evreza.plugin.isAndroidOreoOrLater

object EvreZaClientProvider {
    private val logger = LoggerProvider.getLogger()

    /**
     * The context passed here is kept by the GMS client for all of its later service calls.
     */
    fun createClient(context: Context): EvreZaClient {
        return if (isAndroidOreoOrLater()) {
            logger.debug("EvreZa: Plugin: Using GMS implementation of the Digital Key Service")
            GmsEvreZaClient(context)
        } else {
            logger.debug("EvreZa: Plugin: Using NoOpEvreZaClient as no real implementation matched.")
            NoOpEvreZaClient
        }
    }
}
