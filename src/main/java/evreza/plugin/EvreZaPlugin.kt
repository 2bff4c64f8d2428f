/*
 * Flutter plugin that wires the pairing stack together when it attaches to the engine. It creates
 * the client, then the service, then the channel, then the result forwarder, and hands the channel
 * back to the handler. Activity lifecycle callbacks attach and release the client's Activity and
 * register this object for activity results. Matching results go to the forwarder. Detaching from
 * the engine drops every reference.
 */
package evreza.plugin

import android.content.Intent
import app.evreza.factory.EvreZaClientProvider
import app.evreza.factory.EvreZaPairingFactory
import app.evreza.factory.EvreZaServiceFactory
import app.evreza.gms.GmsEvreZaClient
import device.pairing.EvreZaService
import device.pairing.FlutterPairingChannel
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.PluginRegistry

class EvreZaPlugin : FlutterPlugin, ActivityAware, PluginRegistry.ActivityResultListener {

    /**
     * All four references are set by initialize and cleared together in onDetachedFromEngine.
     */
    private var flutterApi: FlutterPairingChannel? = null
    private var handler: EvreZaService? = null
    private var client: EvreZaClient? = null

    private var resultDelegate: ActivityResultForwarder? = null

    /**
     * Each step runs only if the previous one produced a non-null value. If the client provider
     * returns null, no service, channel or forwarder is created.
     */
    private fun initialize(binding: FlutterPlugin.FlutterPluginBinding) {
        val context = binding.applicationContext

        client = EvreZaClientProvider.createClient(context)
        client?.let { client ->
            handler = EvreZaServiceFactory.createService(client)

            handler?.let { handler ->
                flutterApi = FlutterPairingChannel(binding.binaryMessenger, handler)

                flutterApi?.let {
                    (handler as? EvreZaHandler)?.flutterApi = it
                    resultDelegate = EvreZaPairingFactory.createPairingFlow(it)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Claims the Oreo-or-later contactless pairing request code, or request code 0 on known
        // vendors. Returning true marks the result as handled, even when resultDelegate is null.
        if ((isAndroidOreoOrLater() && requestCode == GmsEvreZaClient.CONTACTLESS_PAIRING_REQUEST_CODE) || (isKnownVendor() && requestCode == 0)) {
            resultDelegate?.onActivityResult(requestCode, resultCode, data)
            return true
        }
        return false
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        client?.attachActivity(binding.activity)
        // The listener is added on every attach and reattach.
        binding.addActivityResultListener(this)
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        initialize(flutterPluginBinding)
    }

    /**
     * Both detach paths release the Activity so the client does not hold it across configuration
     * changes or removal.
     */
    override fun onDetachedFromActivity() {
        client?.releaseActivity()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        client?.releaseActivity()
    }

    /**
     * After this, lifecycle callbacks reach no client until onAttachedToEngine runs initialize
     * again.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        flutterApi = null
        handler = null
        client = null
        resultDelegate = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        client?.attachActivity(binding.activity)
        binding.addActivityResultListener(this)
    }
}
