/*
 * Runs blocks on a Handler's looper thread. runOnLooper calls the block at once when already on
 * that thread, otherwise posts it. postBlocking builds on it, waits on a latch and rethrows any
 * failure of the block in the caller.
 */
package de.torvatec.connected.lib.util.kotlin_extensions

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Runs the given block on the looper thread of the given handler and blocks until it completes.
 * @return the result of the given block.
 * @throws Throwable the Throwable that the given block produced when executing it.
 */
fun <R> Handler.postBlocking(
        f: () -> R
): R {
    val latch = CountDownLatch(1)
    val result: AtomicReference<R> = AtomicReference()
    val throwable: AtomicReference<Throwable?> = AtomicReference<Throwable?>(null)

    runOnLooper {
        try {
            result.set(f())
        } catch (t: Throwable) {
            // Catching Throwable and counting down in finally keeps the caller from waiting
            // forever when the block fails.
            throwable.set(t)
        } finally {
            latch.countDown()
        }
    }

    // When called on the looper thread, the block already ran inline, so the count is zero and
    // this returns at once.
    latch.await()
    val thr = throwable.get()
    if(thr != null) {
        throw thr
    }

    return result.get()
}

/**
 * Runs the given block immediately when called on the looper thread associated with the given handler. Or posts
 * the given block if called on a different thread.
 */
fun Handler.runOnLooper(
        f: () -> Unit
) {
    if (looper == Looper.myLooper()) {
        f()
    } else {
        post { f() }
    }
}
