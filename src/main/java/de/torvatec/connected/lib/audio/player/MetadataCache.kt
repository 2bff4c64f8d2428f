/*
 * Holds at most capacity metadata entries in insertion order, found by audioItemId, with every
 * access taken under one lock.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.audio.models.IAudioMetadata

class MetadataCache(private val capacity: Int = 10) {
    private val items = mutableListOf<IAudioMetadata>()
    private val cacheLock = Any()

    private fun getItemIndex(id: String): Int = items.indexOfFirst { it.audioItemId == id }

    fun add(item: IAudioMetadata) {
        synchronized(cacheLock) {
            // Adding a new id into a full cache drops the oldest entry first; an id already held
            // is overwritten in place.
            if (items.size >= capacity && getItemIndex(item.audioItemId) == -1) {
                items.removeAt(0)
            }
            getItemIndex(item.audioItemId).let {
                if (it != -1) {
                    items[it] = item // overwrite previous
                } else {
                    items.add(item)
                }
            }
        }
    }

    fun clear() = synchronized(cacheLock) { items.clear() }

    fun get(id: String): IAudioMetadata? {
        synchronized(cacheLock) {
            return getItemIndex(id).let {
                if (it != -1) {
                    items[it]
                } else {
                    null
                }
            }
        }
    }
}
