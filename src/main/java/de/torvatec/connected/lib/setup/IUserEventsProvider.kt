package de.torvatec.connected.lib.setup

import io.reactivex.Observable

/**
 * Provides user lifecycle event streams.
 */
interface IUserEventsProvider {

    /**
     * Emits an event each time the user logs out.
     *
     * @return the stream of events to observe
     */
    fun userLoggedOut(): Observable<Unit>

}
