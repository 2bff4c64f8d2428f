/*
 * Reports whether audio output is going to Bluetooth, and exposes a stream that fires when audio
 * is about to become noisy. Each read of the noisy stream builds a new observable from
 * OnSubscribeBroadcastRegister with the ACTION_AUDIO_BECOMING_NOISY filter, and maps every intent
 * to Unit. The Bluetooth check first queries the AudioManager's output devices, then falls back to
 * the manager's Bluetooth A2DP and SCO flags.
 */
package de.torvatec.connected.lib.audio.source

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioDeviceInfo
import android.media.AudioManager

import de.torvatec.connected.lib.logging.Loggers
import de.torvatec.connected.lib.util.OnSubscribeBroadcastRegister

import io.reactivex.Observable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class AudioOutputHandler(private val context: Context) : IAudioOutputHandler {

  private val noisyIntentFilter = IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
  private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)

  /**
   * This is a getter, so every read builds a fresh observable and nothing is shared between
   * subscribers.
   */
  private val becomingNoisyIntentObserver: Observable<Intent>
    get() = Observable.create(OnSubscribeBroadcastRegister(context, noisyIntentFilter))

  override val becomingNoisyObserver: Observable<Unit>
    get() = becomingNoisyIntentObserver.map { Unit }

  /**
   * Returns true on the first match, in this order: an A2DP output device, a SCO output device,
   * isBluetoothA2dpOn, isBluetoothScoOn where SCO is available off call, then isBluetoothScoOn.
   * Returns false if the AudioManager is null or nothing matches.
   */
  override fun isUsingBluetoothAudio(): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager?

    if (audioManager == null) {
      logger.warn("AudioManager was null")
      return false
    }

    val audioDevices = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)

    val isBluetoothA2dpOutputDevice = audioDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP }
    if (isBluetoothA2dpOutputDevice) {
      logger.debug("Connected audio to an A2DP Bluetooth device")
      return true
    }

    val isBluetoothScoOutputDevice = audioDevices.any { it.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO }
    if (isBluetoothScoOutputDevice) {
      logger.debug("Connected audio to a SCO Bluetooth device")
      return true
    }

    // Only reached when no Bluetooth device is listed; the raw type numbers are joined with ", "
    // for the log.
    val audioDeviceTypes = audioDevices.joinToString { "${it.type}" }
    logger.debug("No Bluetooth output device found, found: {}", audioDeviceTypes)

    // The flag checks below can still report Bluetooth even though the device list showed none.
    if (audioManager.isBluetoothA2dpOn) {
      logger.info("Bluetooth A2dpOn, assuming Bluetooth audio")
      return true
    }

    if (audioManager.isBluetoothScoAvailableOffCall && audioManager.isBluetoothScoOn) {
      logger.info("Bluetooth SCO is on and available off call, assuming Bluetooth audio")
      return true
    }

    if (audioManager.isBluetoothScoOn) {
      logger.warn("Bluetooth SCO is on BUT not available off call, assuming Bluetooth audio")
      return true
    }

    logger.info("No Bluetooth output device found")
    return false
  }

}
