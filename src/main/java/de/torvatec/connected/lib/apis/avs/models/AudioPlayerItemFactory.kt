/*
 * The item factory of the graph: each AudioItem becomes an IpaPlayerItem; a directive without an
 * AudioItem can't be queued.
 */
package de.torvatec.connected.lib.apis.avs.models

import de.torvatec.connected.lib.audio.models.IPlayerItem
import de.torvatec.connected.lib.audio.models.IpaPlayerItem

class AudioPlayerItemFactory : IAudioPlayerItemFactory {
    override fun make(audioItem: AudioItem?): IPlayerItem =
        IpaPlayerItem(requireNotNull(audioItem) { "The directive has no audio item" })
}
