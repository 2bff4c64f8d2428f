/*
 * The part of the graph that the library's caller hands in (the AVS API, the context and the
 * analytics) and the collaborators the streaming facade needs, one instance each per graph.
 */
package de.torvatec.connected.lib.setup.di

import android.content.Context
import dagger.Module
import dagger.Provides
import de.torvatec.connected.lib.alexa_in_car.car.AlexaVehicleCommunicator
import de.torvatec.connected.lib.alexa_in_car.car.IAlexaCarCommunicator
import de.torvatec.connected.lib.alexa_in_car.directives.AudioPlayerDirectiveHandler
import de.torvatec.connected.lib.alexa_in_car.directives.IAudioPlayerDirectiveHandler
import de.torvatec.connected.lib.alexa_in_car.events.AvsAudioPlayerEventHandler
import de.torvatec.connected.lib.alexa_in_car.events.AvsEventMessenger
import de.torvatec.connected.lib.alexa_in_car.events.IAvsAudioPlayerEventHandler
import de.torvatec.connected.lib.alexa_in_car.events.IAvsEventMessenger
import de.torvatec.connected.lib.alexa_in_car.events.validation.AudioPlayerStateValidator
import de.torvatec.connected.lib.alexa_in_car.events.validation.IAudioPlayerStateValidator
import de.torvatec.connected.lib.alexa_in_car.speech.AlexaErrorMessageLastSyncStorageService
import de.torvatec.connected.lib.alexa_in_car.speech.AlexaLanguageStorageService
import de.torvatec.connected.lib.alexa_in_car.speech.AlexaPlaybackErrorHandlerService
import de.torvatec.connected.lib.alexa_in_car.speech.IAlexaErrorMessageLastSyncStorageService
import de.torvatec.connected.lib.alexa_in_car.speech.IAlexaLanguageStorageService
import de.torvatec.connected.lib.alexa_in_car.speech.IAlexaPlaybackErrorHandlerService
import de.torvatec.connected.lib.apis.avs.AvsPrerecordedAudioApiProxy
import de.torvatec.connected.lib.apis.avs.IAvsApi
import de.torvatec.connected.lib.apis.avs.IAvsPrerecordedAudioApi
import de.torvatec.connected.lib.apis.avs.models.AudioPlayerItemFactory
import de.torvatec.connected.lib.apis.avs.models.IAudioPlayerItemFactory
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.services.AudioPlayerServiceHandler
import de.torvatec.connected.lib.audio.services.IAudioPlayerServiceHandler
import de.torvatec.connected.lib.audio.source.AudioSourceHandler
import de.torvatec.connected.lib.audio.source.BluetoothDeviceInfoProvider
import de.torvatec.connected.lib.audio.source.IAudioOutputHandler
import de.torvatec.connected.lib.audio.source.IAudioSourceHandler
import de.torvatec.connected.lib.audio.volume.AudioManagerService
import de.torvatec.connected.lib.audio.volume.AudioVolumeChangeHandler
import de.torvatec.connected.lib.audio.volume.AudioVolumeNotificationHandler
import de.torvatec.connected.lib.audio.volume.IAudioManagerService
import de.torvatec.connected.lib.audio.volume.IAudioVolumeChangeHandler
import de.torvatec.connected.lib.audio.volume.IAudioVolumeNotificationHandler
import de.torvatec.connected.lib.logging.IAlexaAnalytics
import de.torvatec.connected.lib.setup.AlexaStreamingFacade
import de.torvatec.connected.lib.setup.IAlexaStreamingFacade
import de.torvatec.connected.lib.setup.IUserEventsProvider
import de.torvatec.connected.lib.setup.mocking.MockFeatureToggle
import de.torvatec.connected.lib.setup.mocking.MockUserEventsProvider
import de.torvatec.connected.lib.util.ConnectivityProvider
import de.torvatec.connected.lib.util.ExponentialBackoffPolicy
import de.torvatec.connected.lib.util.IBackoffPolicy
import de.torvatec.connected.lib.util.IConnectivityProvider
import de.torvatec.connected.lib.util.IDynamicFeatureToggle
import de.torvatec.connected.lib.util.ITimeProvider
import de.torvatec.connected.lib.util.SystemTimeProvider
import io.reactivex.disposables.CompositeDisposable
import javax.inject.Singleton

@Module
class AlexaModule(private val avsApi: IAvsApi, private val context: Context, private val analytics: IAlexaAnalytics) {

    /**
     * The three constructor values enter the graph unchanged. These providers are unscoped, but
     * each one always returns the same object the module was built with.
     */
    @Provides
    fun providesAvsApi(): IAvsApi = avsApi

    @Provides
    fun providesContext(): Context = context

    @Provides
    fun providesAnalytics(): IAlexaAnalytics = analytics

    /**
     * This provider is unscoped, so the event handler, the event messenger and the volume
     * notification handler each get their own CompositeDisposable. Clearing one of them leaves the
     * other two subscriptions running.
     */
    @Provides
    fun providesDisposables(): CompositeDisposable = CompositeDisposable()

    /**
     * AlexaComponent.streamingFacade returns this binding, so repeated calls on one component give
     * the same facade and the same collaborators. A new component, as built by a second
     * AlexaSetup.setup, has a fresh facade with its own player.
     */
    @Provides
    @Singleton
    fun providesStreamingFacade(featureToggle: IDynamicFeatureToggle<Boolean>, carCommunicator: IAlexaCarCommunicator,
                                directiveHandler: IAudioPlayerDirectiveHandler, serviceHandler: IAudioPlayerServiceHandler,
                                eventHandler: IAvsAudioPlayerEventHandler, errorHandler: IAlexaPlaybackErrorHandlerService,
                                volumeNotificationHandler: IAudioVolumeNotificationHandler, eventsProvider: IUserEventsProvider,
                                audioSourceHandler: IAudioSourceHandler): IAlexaStreamingFacade =
        AlexaStreamingFacade(featureToggle, carCommunicator, directiveHandler, serviceHandler, eventHandler, errorHandler,
            volumeNotificationHandler, eventsProvider, audioSourceHandler)

    @Provides
    @Singleton
    fun providesFeatureToggle(): IDynamicFeatureToggle<Boolean> = MockFeatureToggle()

    @Provides
    @Singleton
    fun providesUserEventsProvider(): IUserEventsProvider = MockUserEventsProvider()

    /**
     * A single communicator is shared by the facade, the directive handler, the playback error
     * handler, the volume notification handler and the audio source handler. Whatever one of them
     * sends to or hears from the car goes through the same object.
     */
    @Provides
    @Singleton
    fun providesCarCommunicator(): IAlexaCarCommunicator = AlexaVehicleCommunicator()

    /**
     * The service handler wraps the graph's single IAudioPlayer together with the context. It is
     * the shared entry to playback for the directive handler, the event handler, the messenger,
     * the error handler, the volume handler and the source handler.
     */
    @Provides
    @Singleton
    fun providesServiceHandler(audioPlayer: IAudioPlayer): IAudioPlayerServiceHandler = AudioPlayerServiceHandler(context, audioPlayer)

    /**
     * Two arguments come from the module's fields rather than from parameters: avsApi and
     * analytics. This gives the same objects as providesAvsApi and providesAnalytics, because
     * those return the same fields.
     */
    @Provides
    @Singleton
    fun providesDirectiveHandler(carCommunicator: IAlexaCarCommunicator, serviceHandler: IAudioPlayerServiceHandler,
                                 itemFactory: IAudioPlayerItemFactory, validator: IAudioPlayerStateValidator,
                                 languageStorage: IAlexaLanguageStorageService, outputHandler: IAudioOutputHandler): IAudioPlayerDirectiveHandler =
        AudioPlayerDirectiveHandler(carCommunicator, avsApi, serviceHandler, itemFactory, validator, languageStorage, analytics, outputHandler)

    @Provides
    @Singleton
    fun providesItemFactory(): IAudioPlayerItemFactory = AudioPlayerItemFactory()

    /**
     * The event handler and the messenger are both singletons, so the event handler sends through
     * the one messenger that also reports events for the directive handler's playback.
     */
    @Provides
    @Singleton
    fun providesEventHandler(serviceHandler: IAudioPlayerServiceHandler, messenger: IAvsEventMessenger,
                             directiveHandler: IAudioPlayerDirectiveHandler, disposables: CompositeDisposable): IAvsAudioPlayerEventHandler =
        AvsAudioPlayerEventHandler(serviceHandler, messenger, directiveHandler, disposables)

    /**
     * The validator is a singleton, so the messenger and the directive handler check playback
     * state against the same instance and the same clock.
     */
    @Provides
    @Singleton
    fun providesEventMessenger(backoffPolicy: IBackoffPolicy, serviceHandler: IAudioPlayerServiceHandler,
                               validator: IAudioPlayerStateValidator, disposables: CompositeDisposable): IAvsEventMessenger =
        AvsEventMessenger(avsApi, backoffPolicy, serviceHandler, validator, disposables, analytics)

    /**
     * This provider is unscoped, so each injection gets a new ExponentialBackoffPolicy. In this
     * module only the messenger asks for one.
     */
    @Provides
    fun providesBackoffPolicy(): IBackoffPolicy = ExponentialBackoffPolicy()

    /**
     * The validator reads time only through ITimeProvider, so replacing providesClock changes
     * every time-dependent check.
     */
    @Provides
    @Singleton
    fun providesStateValidator(clock: ITimeProvider): IAudioPlayerStateValidator = AudioPlayerStateValidator(clock)

    @Provides
    @Singleton
    fun providesClock(): ITimeProvider = SystemTimeProvider()

    /**
     * context.filesDir is read when the error handler is first built. That file directory and the
     * prerecorded audio API are what the error handler is given to work with.
     */
    @Provides
    @Singleton
    fun providesPlaybackErrorHandler(prerecordedAudioApi: IAvsPrerecordedAudioApi, serviceHandler: IAudioPlayerServiceHandler,
                                     carCommunicator: IAlexaCarCommunicator, lastSyncStorage: IAlexaErrorMessageLastSyncStorageService,
                                     languageStorage: IAlexaLanguageStorageService,
                                     connectivityProvider: IConnectivityProvider): IAlexaPlaybackErrorHandlerService =
        AlexaPlaybackErrorHandlerService(context.filesDir, prerecordedAudioApi, serviceHandler, carCommunicator, context,
            lastSyncStorage, languageStorage, analytics, connectivityProvider)

    /**
     * This binding adds no scope of its own. Whether the proxy is shared therefore depends only on
     * how AvsPrerecordedAudioApiProxy itself is annotated.
     */
    @Provides
    fun providesPrerecordedAudioApi(proxy: AvsPrerecordedAudioApiProxy): IAvsPrerecordedAudioApi = proxy

    @Provides
    @Singleton
    fun providesConnectivityProvider(): IConnectivityProvider = ConnectivityProvider(context)

    @Provides
    @Singleton
    fun providesLanguageStorage(): IAlexaLanguageStorageService = AlexaLanguageStorageService(context)

    @Provides
    @Singleton
    fun providesLastSyncStorage(): IAlexaErrorMessageLastSyncStorageService = AlexaErrorMessageLastSyncStorageService(context)

    /**
     * BluetoothDeviceInfoProvider is created directly here rather than taken from the graph. It
     * therefore belongs to this one volume notification handler and cannot be replaced through the
     * module.
     */
    @Provides
    @Singleton
    fun providesVolumeNotificationHandler(volumeChangeHandler: IAudioVolumeChangeHandler, serviceHandler: IAudioPlayerServiceHandler,
                                          carCommunicator: IAlexaCarCommunicator, audioManagerService: IAudioManagerService,
                                          disposables: CompositeDisposable): IAudioVolumeNotificationHandler =
        AudioVolumeNotificationHandler(volumeChangeHandler, BluetoothDeviceInfoProvider(), serviceHandler, carCommunicator,
            audioManagerService, disposables)

    @Provides
    @Singleton
    fun providesVolumeChangeHandler(): IAudioVolumeChangeHandler = AudioVolumeChangeHandler(context)

    @Provides
    @Singleton
    fun providesAudioManagerService(): IAudioManagerService = AudioManagerService(context)

    /**
     * The source handler uses the same car communicator and service handler as the directive
     * handler, so source switches and playback act on the same player.
     */
    @Provides
    @Singleton
    fun providesAudioSourceHandler(carCommunicator: IAlexaCarCommunicator, serviceHandler: IAudioPlayerServiceHandler): IAudioSourceHandler =
        AudioSourceHandler(carCommunicator, serviceHandler)
}
