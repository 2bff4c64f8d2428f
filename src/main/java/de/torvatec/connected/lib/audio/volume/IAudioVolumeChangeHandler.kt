/*
 * Publishes the music volume as a fraction of its maximum while initialised.
 */
package de.torvatec.connected.lib.audio.volume

import de.torvatec.connected.lib.util.ISimpleLifecycle
import io.reactivex.Observable

interface IAudioVolumeChangeHandler : ISimpleLifecycle {
  fun getAudioVolume(): Observable<Float>
}
