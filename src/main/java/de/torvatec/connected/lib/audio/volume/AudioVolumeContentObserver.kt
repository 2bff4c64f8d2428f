/*
 * Turns system settings change notifications into a stream of one audio stream's volume, expressed
 * as a fraction of that stream's maximum. It reads the volume at construction and pushes it into a
 * BehaviorRelay, so subscribers get a current value immediately. Later notifications re-read the
 * volume and emit only when it differs from the last value.
 */
package de.torvatec.connected.lib.audio.volume

import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler

import com.jakewharton.rxrelay2.BehaviorRelay

import de.torvatec.connected.lib.logging.Loggers
import io.reactivex.Observable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Gets notified when system stream volume changes
 */

class AudioVolumeContentObserver(
    handler: Handler,
    private val audioManager: AudioManager,
    private val streamType: Int
) : ContentObserver(handler) {

  private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
  private val audioVolumeRelay = BehaviorRelay.create<Float>()
  /**
   * The last integer volume emitted; onChange compares against it to suppress duplicate emissions.
   */
  private var lastAudioVolume: Int

  val audioVolume: Observable<Float> = audioVolumeRelay

  init {
    lastAudioVolume = audioManager.getStreamVolume(streamType)
    updateAudioVolume(lastAudioVolume)
  }

  override fun onChange(selfChange: Boolean) {
    super.onChange(selfChange)

    val currentAudioVolume = audioManager.getStreamVolume(streamType)

    // Settings notifications also fire for unrelated settings, so an unchanged volume is skipped
    // here.
    if (lastAudioVolume != currentAudioVolume) {
      lastAudioVolume = currentAudioVolume
      updateAudioVolume(currentAudioVolume)
    }
  }

  private fun updateAudioVolume(currentAudioVolume: Int) {
    val max = audioManager.getStreamMaxVolume(streamType)
    logger.debug("Updating Audio Volume: Current: $currentAudioVolume, Max: $max")
    // For example, volume 5 of a maximum 15 emits about 0.333, and normal values fall between 0.0
    // and 1.0.
    audioVolumeRelay.accept(currentAudioVolume.toFloat() / max)
  }
}
