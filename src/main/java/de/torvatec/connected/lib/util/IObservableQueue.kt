/*
 * A first-in, first-out queue that reports each new head and each popped element as streams.
 */
package de.torvatec.connected.lib.util

import io.reactivex.Observable

interface IObservableQueue<E : Any> {
	fun pop(): E
	/** Returns the queue size after the push. */
	fun push(e: E): Int
	fun replaceFirst(e: E)
	fun clear()
	fun getSize(): Int
	/** Emits the current head on subscription, if any, and then every new head. */
	fun getPeekingObservable(): Observable<E>
	fun getPopObservable(): Observable<E>
}
