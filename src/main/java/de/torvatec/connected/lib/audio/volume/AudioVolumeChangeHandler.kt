/*
 * Publishes the music stream volume as a fraction of its maximum by registering an
 * AudioVolumeContentObserver on the system settings URI. init registers the observer and deinit
 * unregisters it. getAudioVolume also creates the observer if needed, but volume changes arrive
 * only between init and deinit.
 */
package de.torvatec.connected.lib.audio.volume

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import io.reactivex.Observable

class AudioVolumeChangeHandler(private val context: Context) : IAudioVolumeChangeHandler {

  /**
   * Created on first use by any method; its change callbacks are delivered on the main looper.
   */
  private val audioVolumeContentObserver: AudioVolumeContentObserver by lazy {
    val handler = Handler(Looper.getMainLooper())
    val audioManager = context
        .getSystemService(Context.AUDIO_SERVICE) as AudioManager

    AudioVolumeContentObserver(
        handler, audioManager, AudioManager.STREAM_MUSIC)
  }

  private fun registerAudioVolumeObserver() {
    // Passing true also watches descendant URIs, so a change anywhere under system settings
    // triggers onChange.
    context.contentResolver.registerContentObserver(
        Settings.System.CONTENT_URI, true,
        audioVolumeContentObserver)
  }

  private fun unregisterAudioVolumeObserver() {
    context.contentResolver.unregisterContentObserver(
        audioVolumeContentObserver)
  }

  override fun init() {
    registerAudioVolumeObserver()
  }

  override fun deinit() {
    unregisterAudioVolumeObserver()
  }

  override fun getAudioVolume(): Observable<Float> = audioVolumeContentObserver.audioVolume
}
