/*
 * Contract for observing becoming-noisy events and checking whether audio is routed to Bluetooth.
 */
package de.torvatec.connected.lib.audio.source

import io.reactivex.Observable

interface IAudioOutputHandler {
  val becomingNoisyObserver: Observable<Unit>
  fun isUsingBluetoothAudio(): Boolean
}
