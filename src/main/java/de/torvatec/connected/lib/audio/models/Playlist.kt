/*
 * Keeps an ordered list of player items with one cursor index and publishes both the list and the
 * selected item through two relays. Every method that changes state is synchronized on the
 * instance and updates the list or the index before it pushes to a relay. add, clear and
 * clearRange push the list. next, prev, setCurrentItemIndex, clearRange and the first add into an
 * empty list push the selection. After clear, or after a removal that empties the list, the cursor
 * sits at 0 with no item, and currentItem is null.
 */
package de.torvatec.connected.lib.audio.models


import com.jakewharton.rxrelay2.BehaviorRelay

import de.torvatec.connected.lib.logging.Loggers
import java.util.ArrayList

import io.reactivex.Observable

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A class that models list of playable items. At any given point of time one, and only one of the
 * [IPlayerItem]s is the *selected* item. This item is the *current* item – it changes when
 * [next] or [prev] are called.
 */

class Playlist {

    private val logger: Logger = LoggerFactory.getLogger(Loggers.ALEXA_LOGGER_NAME)
    /**
     * Indicates the current position in playList
     */
    private var playListIndex: Int = 0

    /**
     * List of PlayerItem which represent current playlist
     */
    private val playList = mutableListOf<IPlayerItem>()

    /**
     * Seeded with an empty list; add, clear and clearRange push into it.
     */
    private val playlistRelay = BehaviorRelay.createDefault(emptyList<IPlayerItem>())

    /**
     * The observable that emits the playlist once it has changed.
     */
    val playlistObservable: Observable<List<IPlayerItem>> = playlistRelay.distinctUntilChanged()

    /**
     * Fed only by fireSelectionChangedEvent.
     */
    private val selectionRelay: BehaviorRelay<PlaylistItem> = BehaviorRelay.create()

    /**
     * The observable that emits once there is a new selection in the playlist
     */
    val selectionObservable: Observable<PlaylistItem> = selectionRelay.distinctUntilChanged()

    /**
     * The playlist item consisting of the [item] and the [index]
     */
    data class PlaylistItem(val item: IPlayerItem, val index: Int) {

    }

    /**
     * Returns the current item or throws an exception with details on the playlist.
     */
    private fun getCurrentItemOrException(): IPlayerItem {
        // currentItem is null whenever the index is at or beyond the size, so this throws for an
        // empty list or for a cursor past the end.
        return currentItem ?: throw IndexOutOfBoundsException(
            StringBuilder("Invalid index: ").append(playListIndex).append(" (playlist size: ").append(playList.size).toString()
        )
    }

    /**
     * Remove entries from the playlist from index [fromIndex] to [toIndexExclusive] (excluding)
     */
    @Synchronized
    fun clearRange(fromIndex: Int, toIndexExclusive: Int) {
        logger.debug("Removing range [$fromIndex, $toIndexExclusive) from the playlist, current selection at $playListIndex")
        // Returning here skips both the removal and the playlist emission, even for an empty
        // range.
        if (playList.isEmpty()) {
            logger.warn("Could not remove that range because the playlist was empty!")
            return
        }
        // subList throws IndexOutOfBoundsException for a negative start, an end beyond the size or
        // a start after the end, so the index update below runs only after a successful removal.
        playList.subList(fromIndex, toIndexExclusive).clear()

        // update the playListIndex if needed
        // take care of different scenarios
        if (playListIndex >= fromIndex) {
            if (playListIndex >= toIndexExclusive) {
                // just jump back behind the range
                playListIndex -= toIndexExclusive - fromIndex
            } else {
                // jump to the item that now sits at index [fromIndex], or to the last item when
                // the range was the tail
                playListIndex = minOf(fromIndex, maxOf(playList.lastIndex, 0))
            }

            logger.debug(
                StringBuilder("New selection index is ").append(playListIndex).append(" in a playlist of ").append(playList.size).append(" entries").toString()
            )

            // If the removal emptied the list, no selection fires, because
            // getCurrentItemOrException would throw.
            if (!playList.isEmpty()) fireSelectionChangedEvent()
        }
        playlistRelay.accept(ArrayList(playList))
    }

    private fun fireSelectionChangedEvent() {
        // Throws if the cursor is past the end, so it is called only after the index has been
        // checked or set to an existing item.
        selectionRelay.accept(PlaylistItem(getCurrentItemOrException(), playListIndex))
    }

    /**
     * Add item to playlist
     * @return `PlaylistItem` containing `playItem` and index in playlist
     */
    @Synchronized
    fun add(playItem: IPlayerItem): PlaylistItem {

        playList.add(playItem)
        // Pushes a copy, so later changes to playList don't alter the list subscribers already
        // received.
        playlistRelay.accept(ArrayList(playList))

        val index = playList.size
        // A size of 1 means the list was empty before, and the cursor is 0 in that case, so the
        // new item becomes selected. Later adds leave the selection unchanged.
        if (index == 1) {
            // the first added item becomes the current selection
            fireSelectionChangedEvent()
        }

        // Zero-based position of the appended item.
        return PlaylistItem(playItem, index - 1)
    }

    /**
     * Clear playlist
     */
    @Synchronized
    fun clear() {
        playList.clear()
        // Resets the cursor without a selection event; the next add selects item 0 again.
        playListIndex = 0
        playlistRelay.accept(emptyList())
    }

    /**
     * Clears all items that's currently enqueued but not played (yet). Does not affect currently playing item
     * or any item's that come before the current item
     */
    @Synchronized
    fun clearEnqueued() {
        // Example: 5 items with the cursor at 1 removes [2,5) and leaves 2 items. The cursor is
        // always before the range, so no selection event fires. With the cursor on the last item,
        // the range is empty.
        clearRange(playListIndex + 1, playList.size)
    }

    /**
     * Get current item
     * @return `IPlayerItem`
     */
    @get:Synchronized
    val currentItem: IPlayerItem?
        get() = if (playListIndex < playList.size) playList[playListIndex] else null

    /**
     * Get index of current item
     * @return `Int`
     */
    val currentItemIndex: Int
        get() = playListIndex

    /**
     * Get list of items in queue from 0
     * @return List<IPlayerItem>
     */
    @get:Synchronized
    val items: List<IPlayerItem>
        get() = playList.toList()

    /**
     * Are there any items left in the playlist after the current item?
     */
    @Synchronized
    fun hasNext(): Boolean {
        // False for an empty list and when the cursor is on the last item.
        return playListIndex + 1 < playList.size
    }

    /**
     * Are there any items left in the playlist before the current item?
     */
    @Synchronized
    fun hasPrev(): Boolean {
        return playListIndex > 0
    }

    /**
     * Go to next item in playlist
     */
    @Synchronized
    fun next(): Boolean {
        return if (!hasNext()) {
            false

        } else {
            // Changed only after the bounds check, so the new index always points at an existing
            // item.
            playListIndex++
            fireSelectionChangedEvent()
            true
        }
    }

    /**
     * Go to previous item in playlist
     */
    @Synchronized
    fun prev(): Boolean {
        return if (!hasPrev()) {
            false
        } else {
            playListIndex--
            fireSelectionChangedEvent()
            true
        }
    }

    /**
     * Set playlist index so that [IPlayerItem] in [index] is defined as current
     */
    @Synchronized
    fun setCurrentItemIndex(index: Int) {
        // Rejects the value before changing anything, so a failed call leaves the cursor as it was
        // and emits nothing.
        if (index < 0 || index >= playList.size) {
            throw IndexOutOfBoundsException("index: $index (size: ${playList.size})")
        }
        this.playListIndex = index
        // Fires even when index equals the current one.
        fireSelectionChangedEvent()
    }
}
