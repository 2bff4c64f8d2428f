/*
 * Adds RxJava 2 operators shared by the app's streams: null-dropping maps for each stream type,
 * and shortcuts that move subscription or observation onto the IO pool or the Android main thread.
 * It also adds error tools that log and swallow errors, turn a failed string into an empty one,
 * strip completion events, or retry with exponential delays. Each function only wraps existing
 * operators and returns a new stream, so nothing runs until the result is subscribed. observeOn
 * affects only operators placed after it in the chain.
 */
package de.torvatec.connected.lib.util.kotlin_extensions

import java.util.concurrent.TimeUnit
import kotlin.math.pow

import io.reactivex.Completable
import io.reactivex.Flowable
import io.reactivex.Maybe
import io.reactivex.Notification
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import org.slf4j.Logger

/**
 * An extension function which maps each item with mapper and drops the items that are mapped to null.
 *
 * @param mapper The function that is used to map T to S.
 */
fun <T, S : Any> Observable<T>.mapNotNull(mapper: (T) -> S?): Observable<S> =
        flatMap {
            // flatMap with an empty or single-item inner stream drops null results and keeps the
            // others; the inner streams finish synchronously, so order is preserved.
            when (val result = mapper(it)) {
                // A null result is dropped silently, so downstream sees fewer items than upstream
                // emitted rather than an error.
                null -> Observable.empty()
                else -> Observable.just(result)
            }
        }

/**
 * An extension function which maps the item with mapper and completes empty if it is mapped to null.
 *
 * @param mapper The function that is used to map T to S.
 */
fun <T, S : Any> Maybe<T>.mapNotNull(mapper: (T) -> S?): Maybe<S> =
        flatMap {
            // A null mapping turns a success into plain completion, and an empty source stays
            // empty without calling mapper.
            when (val result = mapper(it)) {
                null -> Maybe.empty()
                else -> Maybe.just(result)
            }
        }

/**
 * An extension function which maps the item with mapper and completes empty if it is mapped to null.
 *
 * @param mapper The function that is used to map T to S.
 */
fun <T, S : Any> Single<T>.mapNotNull(mapper: (T) -> S?): Maybe<S> =
        flatMapMaybe {
            // flatMapMaybe changes the type: a Single that maps to null finishes as an empty
            // Maybe, so callers must handle completion without a value.
            when (val result = mapper(it)) {
                null -> Maybe.empty()
                else -> Maybe.just(result)
            }
        }

/**
 * An extension function which maps each item with mapper and drops the items that are mapped to null.
 *
 * @param mapper The function that is used to map T to S.
 */
fun <T, S : Any> Flowable<T>.mapNotNull(mapper: (T) -> S?): Flowable<S> =
        flatMap {
            // Same null-dropping as the Observable version, for a Flowable.
            when (val result = mapper(it)) {
                null -> Flowable.empty()
                else -> Flowable.just(result)
            }
        }

/**
 * An extension function which logs an error as a warning and replaces it with an empty string.
 */
fun Single<String>.handleErrorForString(
    errorMessage: String,
    logger: Logger
): Single<String> = doOnError { error ->
    logger.warn("$errorMessage, ${error.message}")
}.onErrorReturnItem("")

/**
 * An extension function which emits whether the Maybe has a value.
 */
fun <T : Any> Maybe<T>.isPresent(): Single<Boolean> =
        this.isEmpty.map { isEmpty -> !isEmpty }

/**
 * An extension function which observes on the thread pool for IO operations.
 */
fun Completable.observeOnIO(): Completable =
        observeOn(Schedulers.io())

/**
 * An extension function which observes on the thread pool for IO operations.
 */
fun <T : Any> Maybe<T>.observeOnIO(): Maybe<T> =
        observeOn(Schedulers.io())

/**
 * An extension function which observes on the thread pool for IO operations.
 */
fun <T : Any> Flowable<T>.observeOnIO(): Flowable<T> =
        observeOn(Schedulers.io())

/**
 * An extension function which observes on the thread pool for IO operations.
 */
fun <T : Any> Observable<T>.observeOnIO(): Observable<T> =
        observeOn(Schedulers.io())

/**
 * An extension function which observes on the thread pool for IO operations.
 */
fun <T : Any> Single<T>.observeOnIO(): Single<T> =
        observeOn(Schedulers.io())

/**
 * An extension function which observes on the main thread.
 */
fun Completable.observeOnMain(): Completable =
        observeOn(AndroidSchedulers.mainThread())

/**
 * An extension function which observes on the main thread.
 */
fun <T : Any> Maybe<T>.observeOnMain(): Maybe<T> =
        observeOn(AndroidSchedulers.mainThread())

/**
 * An extension function which observes on the main thread.
 */
fun <T : Any> Flowable<T>.observeOnMain(): Flowable<T> =
        observeOn(AndroidSchedulers.mainThread())

/**
 * An extension function which observes on the main thread.
 */
fun <T : Any> Observable<T>.observeOnMain(): Observable<T> =
        observeOn(AndroidSchedulers.mainThread())

/**
 * An extension function which observes on the main thread.
 */
fun <T : Any> Single<T>.observeOnMain(): Single<T> =
    observeOn(AndroidSchedulers.mainThread())

/**
 * An extension function that removes the onComplete event.
 */
fun <T : Any> Observable<T>.removeOnCompleteEvents(): Observable<T> =
    materialize()
        .filter { notification: Notification<T> ->
            !notification.isOnComplete()
        }
        .dematerialize()

/**
 * An extension function that retries when the error occurs with exponential backoff.
 * Delay time on the i'th retry is calculated by base^i. For example if base is 2 on second retry,
 * retry will occur after power(2, 2) = 4 units of timeUnit.
 *
 * @param base Base of the exponential delay.
 * @param timeUnit Time unit of the delay.
 * @param maxRetries Maximum number of retries.
 * @param retryCondition Condition to determine which errors should be retried.
 */
fun <T : Any> Single<T>.retryWithExponentialBackoff(
    base: Int,
    timeUnit: TimeUnit,
    maxRetries: Int = Int.MAX_VALUE,
    retryCondition: (Throwable) -> Boolean = { true }
): Single<T> =
    retryWhen { errors: Flowable<Throwable> ->
        errors.zipWith(Flowable.range(1, maxRetries)) { error: Throwable,
                                                        i: Int ->
            Pair(error, i)
        }.flatMap { pair: Pair<Throwable, Int> ->
            val error = pair.first
            // zipWith pairs each upstream error with a counter from 1 to maxRetries. After
            // maxRetries errors the range runs out, the zip completes, and no further
            // resubscription happens. With the default Int.MAX_VALUE this is effectively
            // unlimited.
            val retry = pair.second

            // Errors rejected by retryCondition are re-emitted as errors, which ends retrying and
            // fails the Single with that error.
            if (retryCondition(error)) {
                // The timer's single emission triggers the resubscription. The delay is base
                // raised to the attempt number, truncated to Long: base 2 with seconds waits 2, 4,
                // then 8 seconds. Base 1 always waits 1 unit, and base 0 retries at once. Huge
                // powers clamp to Long.MAX_VALUE because Double.toLong saturates.
                Flowable.timer(
                    base.toDouble().pow(retry.toDouble()).toLong(),
                    timeUnit
                )
            } else Flowable.error(error)
        }
    }

/**
 * An extension function with a generic consumer to handle errors. Primarily intended for side
 * effects such as logging.
 *
 * @param consumer A consumer which handles the throwable.
 */
fun <T : Any> Observable<T>.handleError(
    consumer: Consumer<Throwable>
): Observable<T> = onErrorResumeNext { error: Throwable ->
    consumer.accept(error)
    // Replacing the error with an empty Observable ends the stream with a normal completion after
    // the items already emitted, so subscribers never see onError. The consumer runs on whichever
    // thread delivered the error.
    Observable.empty()
}

/**
 * An extension function subscribes on the thread pool for IO operations.
 */
fun Completable.subscribeOnIO(): Completable =
        subscribeOn(Schedulers.io())

/**
 * An extension function subscribes on the thread pool for IO operations.
 */
fun <T : Any> Maybe<T>.subscribeOnIO(): Maybe<T> =
        subscribeOn(Schedulers.io())

/**
 * An extension function subscribes on the thread pool for IO operations.
 */
fun <T : Any> Flowable<T>.subscribeOnIO(): Flowable<T> =
        subscribeOn(Schedulers.io())

/**
 * An extension function subscribes on the thread pool for IO operations.
 */
fun <T : Any> Observable<T>.subscribeOnIO(): Observable<T> =
        subscribeOn(Schedulers.io())

/**
 * An extension function subscribes on the thread pool for IO operations.
 */
fun <T : Any> Single<T>.subscribeOnIO(): Single<T> =
        subscribeOn(Schedulers.io())

/**
 * An extension function subscribes on MainThread.
 */
fun <T : Any> Single<T>.subscribeOnMain(): Single<T> =
    subscribeOn(AndroidSchedulers.mainThread())
