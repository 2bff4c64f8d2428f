/*
 * Holds the library's process-wide entry points. setup stores the context and notification
 * provider, builds the Dagger graph and returns its streaming facade. setOmcGatewayUrl and
 * setupLogging configure the audio API proxy and file logging on their own and do not depend on
 * setup. The lateinit fields throw UninitializedPropertyAccessException if they are read before
 * setup has run, and each later setup call replaces all three with new values.
 */
package de.torvatec.connected.lib.setup

import android.content.Context
import android.os.Build
import de.torvatec.connected.lib.apis.avs.AvsPrerecordedAudioApiProxy
import de.torvatec.connected.lib.apis.avs.IAvsApi
import de.torvatec.connected.lib.logging.IAlexaAnalytics
import de.torvatec.connected.lib.logging.LogConfigurator
import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.setup.di.AlexaComponent
import de.torvatec.connected.lib.setup.di.AlexaModule
import de.torvatec.connected.lib.setup.di.DaggerAlexaComponent
import de.torvatec.connected.lib.setup.di.StreamingModule
import de.torvatec.connected.lib.setup.mocking.MockAlexaAnalytics
import org.slf4j.Logger

/** Kotlin lib
 *
 * Setup class
 */
object AlexaSetup {

    lateinit var applicationContext: Context
    lateinit var alexaComponent: AlexaComponent
    lateinit var alexaNotificationProvider: IAlexaNotificationProvider

    /**
     * Debug output appears in files only after setupLogging has attached appenders to this
     * logger's name.
     */
    private val logger: Logger = Loggers.getAlexaLogger()

    /**
     * @return the semantic library version name without leading "v".
     */
    val versionName = "1.9.5-hotfix"

    /**
     * Initializes the Alexa dependency graph.
     *
     * @param context used as [Context] and Android stuff in general
     * @param avsApi which does the actual AVS communication
     * @param alexaNotificationProvider (optional) provides custom notification if needed
     * @param analytics (optional) the analytics module used to report feature usage
     * @return the facade for the streaming capabilities of this library
     */
    fun setup(context: Context,
              avsApi: IAvsApi,
              alexaNotificationProvider: IAlexaNotificationProvider? = null,
              analytics: IAlexaAnalytics = MockAlexaAnalytics()): IAlexaStreamingFacade {
        this.applicationContext = context
        // A null argument is replaced by the default provider. This field, not the parameter, is
        // handed to StreamingModule, so the graph never sees null.
        this.alexaNotificationProvider = alexaNotificationProvider ?: AlexaNotificationProvider()
        // A new component is built on every call, so a repeated setup yields a facade with fresh
        // dependencies rather than reusing the earlier ones.
        alexaComponent = DaggerAlexaComponent
                .builder()
                .streamingModule(StreamingModule(this.alexaNotificationProvider))
                .alexaModule(AlexaModule(avsApi, applicationContext, analytics))
                .build()
        // Records the library version, process id and Android release together in a single line at
        // setup time.
        logger.debug("Setup Alexa library ($versionName@8549993 in PID ${android.os
                .Process.myPid()} on Android ${Build.VERSION.RELEASE})")
        return alexaComponent.streamingFacade()
    }

    /**
     * Initializes the [AvsPrerecordedAudioApiProxy] to use the given URL for all Alexa API calls
     * @param omcGatewayUrl the URL to use
     * @param apiKey (optional) the api key to use
     */
    fun setOmcGatewayUrl(omcGatewayUrl: String, apiKey: String? = null) {
        AvsPrerecordedAudioApiProxy.initOmcGateway(omcGatewayUrl, apiKey)
        // At most the first three characters of the key are logged, followed by an ellipsis. A
        // null key is logged as null.
        logger.debug("Set gateway URL to $omcGatewayUrl with apiKey ${apiKey?.take(3)?.plus("…")}")
    }

    /**
     * Initializes logging to files in a folder named after the app's package
     * @param context Application context
     */
    fun setupLogging(context: Context) {
        // The package name becomes the appId folder, for example <external
        // storage>/connected_app/<package>/.
        LogConfigurator.configureLogger(context.packageName)
    }

}
