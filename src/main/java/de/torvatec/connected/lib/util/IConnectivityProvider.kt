/*
 * Contract for a stream of retry numbers paced by backoff delays and network availability.
 */
package de.torvatec.connected.lib.util

import io.reactivex.Flowable

interface IConnectivityProvider {
	fun backoffWithNetwork(backoffPolicy: ExponentialBackoffPolicy, retries: Int): Flowable<Int>
}
