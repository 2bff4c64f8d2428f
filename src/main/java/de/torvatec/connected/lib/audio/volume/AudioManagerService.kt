/*
 * Wraps the system AudioManager in order to raise the music stream to its maximum volume and to
 * translate the current audio mode into AudioMode values. The manager is fetched lazily once and
 * may be null. In that case adjustMusicVolume returns false and getAudioMode returns UNKNOWN.
 */
package de.torvatec.connected.lib.audio.volume

import android.content.Context
import android.media.AudioManager
import de.torvatec.connected.lib.audio.volume.IAudioManagerService.AudioMode

import de.torvatec.connected.lib.logging.Loggers
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AudioManagerService(context: Context) : IAudioManagerService {

  private val audioManager: AudioManager? by lazy {
    context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
  }

  private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

  /**
   * Returns true only when music volume ends at its maximum, either because it already was or
   * because it was set and read back as the maximum. For example, with max 15 and current 7 on a
   * volume that is not fixed, it sets 15 and succeeds only if the read-back is 15. Returns false
   * for a null manager, fixed volume, a differing read-back, or any exception.
   */
  override fun adjustMusicVolume(): Boolean {
    val audioManager = audioManager

    if (audioManager == null) {
      logger.warn("No audio manager")
      return false
    }

    try {
      val maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

      when {
        currentVolume >= maxVolume -> {
          logger.debug("The current volume $currentVolume was already at the max level $maxVolume")
          return true
        }
        // Checked after the max test, so a fixed volume that is already at its maximum still
        // counts as success.
        audioManager.isVolumeFixed -> {
          logger.warn("Volume is fixed and cannot be changed from volume $currentVolume to $maxVolume")
          return false
        }
        else -> {
          logger.info("Adjusting volume from $currentVolume to $maxVolume")
          // Passes no flags, so no volume UI or sound is requested.
          audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume, 0)

          // The value is read back because the system may not apply the requested level.
          val newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

          if (newVolume != maxVolume) {
            logger.warn("Could not adjust volume to $maxVolume, ended at $newVolume")
            return false
          }

          return true
        }
      }
    } catch (e: Exception) {
      logger.error("Could not adjust music volume", e)
      return false
    }
  }

  override fun getAudioMode(): AudioMode {
    // This is null when the manager is missing, which falls through to the else branch and returns
    // UNKNOWN.
    val mode = audioManager?.mode

    return when (mode) {
      AudioManager.MODE_NORMAL -> {
        AudioMode.NORMAL
      }
      AudioManager.MODE_IN_CALL -> {
        AudioMode.IN_PHONE_CALL
      }
      AudioManager.MODE_RINGTONE -> {
        AudioMode.PLAYING_RINGTONE
      }
      AudioManager.MODE_IN_COMMUNICATION -> {
        AudioMode.IN_VOIP_CALL
      }
      else -> {
        logger.warn("Unknown audio mode: $mode")
        AudioMode.UNKNOWN
      }
    }
  }
}
