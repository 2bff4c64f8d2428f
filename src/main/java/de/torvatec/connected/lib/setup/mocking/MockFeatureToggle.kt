/*
 * A toggle that is always on: the current value is true, and the observable emits true once and
 * then completes.
 */
package de.torvatec.connected.lib.setup.mocking

import de.torvatec.connected.lib.util.IDynamicFeatureToggle
import io.reactivex.Observable

class MockFeatureToggle: IDynamicFeatureToggle<Boolean> {
    override val currentValue: Boolean = true

    override val valueObservable: Observable<Boolean> = Observable.just(true)
}
