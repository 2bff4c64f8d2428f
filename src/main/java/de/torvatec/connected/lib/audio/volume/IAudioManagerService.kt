/*
 * Raises the music volume to its maximum and tells which audio mode (call, ringtone, normal) the
 * phone is in.
 */
package de.torvatec.connected.lib.audio.volume

interface IAudioManagerService {
  /** True when the music volume ends at its maximum. */
  fun adjustMusicVolume(): Boolean

  fun getAudioMode(): AudioMode

  enum class AudioMode {
    NORMAL,
    IN_PHONE_CALL,
    IN_VOIP_CALL,
    PLAYING_RINGTONE,
    UNKNOWN
  }
}
