/*
 * A user-events source in which logout never happens: the observable never emits, completes or
 * fails.
 */
package de.torvatec.connected.lib.setup.mocking

import de.torvatec.connected.lib.setup.IUserEventsProvider
import io.reactivex.Observable

class MockUserEventsProvider : IUserEventsProvider {
    override fun userLoggedOut(): Observable<Unit> = Observable.never()
}
