/*
 * Wraps a EvreZaClient in a EvreZaHandler and returns it as a EvreZaService.
 */
package app.evreza.factory

import evreza.plugin.EvreZaClient
import evreza.plugin.EvreZaHandler
import device.pairing.EvreZaService

object EvreZaServiceFactory {

    fun createService(evreZaClient: EvreZaClient): EvreZaService {
        return EvreZaHandler(
            evreZaClient
        )
    }

}
