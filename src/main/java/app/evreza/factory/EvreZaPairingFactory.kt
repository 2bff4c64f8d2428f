/*
 * Supplies the activity-result listener for pairing: on Oreo or later a PairingResultHandler
 * reporting to the given Flutter channel, otherwise null.
 */
package app.evreza.factory

import app.evreza.gms.PairingResultHandler
import evreza.plugin.ActivityResultForwarder
import evreza.plugin.isAndroidOreoOrLater
import device.pairing.FlutterPairingChannel

object EvreZaPairingFactory {
    fun createPairingFlow(flutterCallback: FlutterPairingChannel?): ActivityResultForwarder? {
        return if (isAndroidOreoOrLater()) {
            // The channel may be null; the handler then still consumes and logs results but sends
            // nothing.
            PairingResultHandler(flutterCallback)
        }else{
            null
        }
    }
}
