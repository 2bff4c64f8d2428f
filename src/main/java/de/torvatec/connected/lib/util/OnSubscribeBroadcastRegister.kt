/*
 * Emits the broadcast Intents that match a filter: a receiver is registered when an observer
 * subscribes and unregistered when it disposes.
 */
package de.torvatec.connected.lib.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.core.content.ContextCompat
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe

class OnSubscribeBroadcastRegister(private val context: Context,
                                   private val intentFilter: IntentFilter) : ObservableOnSubscribe<Intent> {

	override fun subscribe(emitter: ObservableEmitter<Intent>) {
		val receiver = object : BroadcastReceiver() {
			override fun onReceive(context: Context, intent: Intent) {
				emitter.onNext(intent)
			}
		}
		ContextCompat.registerReceiver(context, receiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED)
		emitter.setCancellable { context.unregisterReceiver(receiver) }
	}
}
