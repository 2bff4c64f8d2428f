/*
 * Switches the car's audio source to Bluetooth on play commands and back when streaming ends.
 */
package de.torvatec.connected.lib.audio.source

import io.reactivex.Completable

interface IAudioSourceHandler {
  fun switchAudioBackAfterFinish(): Completable
  fun switchAudioOnPlayCommands(): Completable
}
