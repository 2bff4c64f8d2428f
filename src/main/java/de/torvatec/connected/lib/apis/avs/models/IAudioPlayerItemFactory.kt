/*
 * Turns the AudioItem of a directive into the item the audio player queues.
 */
package de.torvatec.connected.lib.apis.avs.models

import de.torvatec.connected.lib.audio.models.IPlayerItem

interface IAudioPlayerItemFactory {
    fun make(audioItem: AudioItem?): IPlayerItem
}
