/*
 * Builds the objects of the streaming audio stack by hand: two OkHttp clients, a response cache
 * and a dispatcher, the prerecorded-audio API proxy, the base player, the audio player with its
 * cover art and output helpers, and the notification pieces. Each method takes its dependencies as
 * arguments, so a caller wires them in order. The cache and dispatcher go into the 30/60-second
 * client. The 8-second client and the playlist parsers go into the base player. The base player,
 * cover art loader, output handler and a disposables container go into the audio player, which
 * then feeds the metadata adapter and the notification manager. The only state held is the
 * notification provider given to the constructor.
 */
package de.torvatec.connected.lib.setup.di

import android.content.Context
import de.torvatec.connected.lib.apis.avs.AvsPrerecordedAudioApiProxy
import de.torvatec.connected.lib.audio.formats.IPlaylistParsersProvider
import de.torvatec.connected.lib.audio.formats.PlaylistParsersProvider
import de.torvatec.connected.lib.audio.player.AudioPlayer
import de.torvatec.connected.lib.audio.player.ExoBasePlayer
import de.torvatec.connected.lib.audio.player.IAudioPlayer
import de.torvatec.connected.lib.audio.player.IBasePlayer
import de.torvatec.connected.lib.audio.services.AudioPlayerNotificationManager
import de.torvatec.connected.lib.audio.services.CoverArtLoaderService
import de.torvatec.connected.lib.audio.services.ICoverArtLoaderService
import de.torvatec.connected.lib.audio.services.MediaDescriptionMetadataAdapter
import de.torvatec.connected.lib.audio.source.AudioOutputHandler
import de.torvatec.connected.lib.audio.source.IAudioOutputHandler
import de.torvatec.connected.lib.setup.IAlexaNotificationProvider
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import okhttp3.Protocol
import dagger.Module
import dagger.Provides
import javax.inject.Named
import javax.inject.Singleton

@Module
class StreamingModule(private val notificationProvider: IAlexaNotificationProvider) {

    /**
     * Shares the given cache and dispatcher with whoever else receives them: connections may take
     * 30 s to open and reads may stall up to 60 s before failing.
     */
    @Provides
    @Singleton
    @Named(ERROR_FILES_CLIENT)
    fun provideErrorFilesHttpClient(cache: Cache, dispatcher: Dispatcher): OkHttpClient {
        return OkHttpClient.Builder()
                .cache(cache)
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .dispatcher(dispatcher)
                .build()
    }

    @Provides
    @Singleton
    fun provideAvsPrerecordedAudioApi(@Named(ERROR_FILES_CLIENT) httpClient: OkHttpClient
    ): AvsPrerecordedAudioApiProxy {
        return AvsPrerecordedAudioApiProxy(httpClient)
    }

    /**
     * Both connect and read give up after 8000 ms, only HTTP/1.1 is offered, and redirects are
     * followed, including ones that switch between HTTP and HTTPS.
     */
    @Provides
    @Singleton
    @Named(AUDIO_CLIENT)
    fun providesAudioHttpClient(): OkHttpClient {
        return OkHttpClient.Builder()
                .connectTimeout(8000, TimeUnit.MILLISECONDS)
                .readTimeout(8000, TimeUnit.MILLISECONDS)
                // idle connections are evicted right away, so no connection is reused
                .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
                .protocols(listOf(Protocol.HTTP_1_1))
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
    }

    /**
     * Channel id, channel name and notification id are read from the notificationProvider
     * argument, not from the provider held by the module.
     */
    @Provides
    @Singleton
    fun providesAudioPlayerNotificationManager(context: Context,
                                               mediaDescriptionMetadataAdapter: MediaDescriptionMetadataAdapter,
                                               notificationProvider: IAlexaNotificationProvider,
                                               audioPlayer: IAudioPlayer
    ): AudioPlayerNotificationManager {
        return AudioPlayerNotificationManager(
                context,
                notificationProvider.getNotificationChannelId(),
                notificationProvider.getNotificationChannelName(),
                notificationProvider.getNotificationId(),
                mediaDescriptionMetadataAdapter,
                audioPlayer)
    }

    @Provides
    @Singleton
    fun providesAudioOutputHandler(context: Context): IAudioOutputHandler {
        return AudioOutputHandler(context)
    }

    @Provides
    @Singleton
    fun providesAudioPlayer(player: IBasePlayer, coverArtLoaderService: ICoverArtLoaderService, audioOutputHandler: IAudioOutputHandler, disposables: CompositeDisposable): IAudioPlayer {
        return AudioPlayer(player, coverArtLoaderService, audioOutputHandler, disposables)
    }

    @Provides
    @Singleton
    fun providesMediaDescriptionMetadataAdapter(context: Context, audioPlayer: IAudioPlayer, notificationProvider: IAlexaNotificationProvider): MediaDescriptionMetadataAdapter {
        return MediaDescriptionMetadataAdapter(audioPlayer, context, notificationProvider)
    }

    @Provides
    @Singleton
    fun providesCache(context: Context): Cache {
        // Responses are kept under the app's cache directory, limited to 1024 * 1024 = 1,048,576
        // bytes.
        return Cache(context.cacheDir, (1024 * 1024).toLong())
    }

    @Provides
    @Singleton
    fun providesCoverArtLoaderService(context: Context): ICoverArtLoaderService {
        return CoverArtLoaderService(context)
    }

    @Provides
    @Singleton
    fun providesDispatcher(): Dispatcher {
        return Dispatcher()
    }

    /**
     * Returns the instance passed to the constructor, so every caller gets that same provider.
     */
    @Provides
    @Singleton
    fun providesNotificationProvider(): IAlexaNotificationProvider {
        return notificationProvider
    }

    @Provides
    @Singleton
    fun providesPlaylistParsers(): IPlaylistParsersProvider {
        return PlaylistParsersProvider()
    }

    /**
     * The client passed here is the one the player streams through, so its timeouts and redirect
     * rules apply to playback requests.
     */
    @Provides
    @Singleton
    fun providesBasePlayer(context: Context,
                           @Named(AUDIO_CLIENT) httpClient: OkHttpClient,
                           playlistParsersProvider: IPlaylistParsersProvider): IBasePlayer {
        return ExoBasePlayer(context, httpClient, playlistParsersProvider)
    }

    companion object {
        const val ERROR_FILES_CLIENT = "errorFiles"
        const val AUDIO_CLIENT = "audio"
    }
}
