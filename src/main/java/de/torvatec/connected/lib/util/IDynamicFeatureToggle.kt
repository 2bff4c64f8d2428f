/*
 * A feature switch whose value can be read now or followed as it changes.
 */
package de.torvatec.connected.lib.util

import io.reactivex.Observable

interface IDynamicFeatureToggle<T> {
	val currentValue: T
	val valueObservable: Observable<T>
}
