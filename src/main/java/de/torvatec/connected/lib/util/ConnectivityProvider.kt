/*
 * Produces numbered retry signals that fire only when the device has a usable network connection,
 * with each number held back by a backoff delay.
 */
package de.torvatec.connected.lib.util

import android.content.Context
import android.net.NetworkInfo
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity
import com.github.pwittchen.reactivenetwork.library.rx2.ConnectivityPredicate
import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.Observable
import io.reactivex.functions.BiFunction
import java.util.concurrent.TimeUnit

class ConnectivityProvider(private val context: Context): IConnectivityProvider {
	override fun backoffWithNetwork(backoffPolicy: ExponentialBackoffPolicy, retries: Int): Flowable<Int> {
		// All delays start at subscription, because flatMap subscribes to every delayed item at
		// once. With the default policy and retries = 3, numbers 1, 2 and 3 become ready after 1
		// s, 4 s and 9 s. A count of 0 gives an empty stream.
		val backoff = Observable.range(1, retries).flatMap {
			val backoffTime = backoffPolicy.calculateBackoff(it)
			Observable.just(it).delay(backoffTime.time, backoffTime.unit)
		}

		// each connected network state is paired with the next delayed retry number
		return ReactiveNetwork.observeNetworkConnectivity(context)
			.filter(ConnectivityPredicate.hasState(NetworkInfo.State.CONNECTED))
			.filter { it.available() }
			.delay(3, TimeUnit.SECONDS)
			.zipWith(backoff, BiFunction<Connectivity, Int, Int> { _: Connectivity, i: Int -> i })
			.toFlowable(BackpressureStrategy.LATEST)
		}
}
