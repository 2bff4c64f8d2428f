/*
 * A first-in, first-out queue guarded by a lock on the deque that reports changes through two
 * relays: one emits each new head, the other each popped element. Every mutation and its emissions
 * happen inside the same synchronized block, so subscribers see events in mutation order and run
 * while the lock is held.
 */
package de.torvatec.connected.lib.util

import com.jakewharton.rxrelay2.PublishRelay
import io.reactivex.Observable
import java.util.Deque
import java.util.LinkedList

class ObservableQueue<E : Any>: IObservableQueue<E> {

	private val queue: Deque<E> = LinkedList<E>()
	private val peekRelay: PublishRelay<E> = PublishRelay.create()
	private val popRelay: PublishRelay<E> = PublishRelay.create()

	override fun pop(): E {
		return synchronized(queue) {
			// Throws when the queue is empty.
			val popped = queue.pop()
			popRelay.accept(popped)
			queue.peekFirst()?.let {
				peekRelay.accept(it)
			}
			popped
		}
	}

	override fun push(e: E): Int {
		return synchronized(queue) {
			queue.add(e)
			val size = queue.size
			// Only a push into an empty queue changes the head, so only then is the peek relay
			// notified.
			if (size == 1) {
				peekRelay.accept(e)
			}
			size
		}
	}

	override fun replaceFirst(e: E) {
		synchronized(queue) {
			queue.pop()
			queue.addFirst(e)
			peekRelay.accept(e)
		}
	}

	override fun clear() {
		synchronized(queue) {
			// Nothing is emitted here, so peek subscribers keep the last head they saw.
			queue.clear()
		}
	}

	override fun getSize(): Int {
		return synchronized(queue) {
			queue.size
		}
	}

	// new subscribers first get the current head, if any
	override fun getPeekingObservable(): Observable<E> {
		return peekRelay
			.startWith { observer ->
				synchronized(queue) {
					if (queue.isNotEmpty()) {
						observer.onNext(queue.first)
					}
				}
				observer.onComplete()
			}
	}

	override fun getPopObservable(): Observable<E> {
		return popRelay
	}
}
