/*
 * Describes a player failure by error kind, the stage where it happened, an optional cause and,
 * optionally, the player state at that time.
 */
package de.torvatec.connected.lib.audio.player

import de.torvatec.connected.lib.audio.models.PlayerState

data class PlayerError(val errorType: ErrorType,
                       val failurePoint: FailurePoint,
                       val throwable: Throwable?,
                       val originalPlayerState: PlayerState? = null) {

    /** List of type of errors that could occur */
    enum class ErrorType {
        /** Invalid request error type, like for a http error */
        INVALID_REQUEST,
        /** Service unavailable error type, like for a http error */
        SERVICE_UNAVAILABLE,
        /** Internal client error type, like for a http error */
        INTERNAL_CLIENT_ERROR,
        /** Server error type, like for a http error */
        SERVER_ERROR,
        /** Unknown error type, because we don't know or the server doesn't tell us */
        UNKNOWN
    }

    /**
     * Every error names exactly one stage; unlike ErrorType, there is no UNKNOWN here.
     */
    enum class FailurePoint {
        /** Error while fetching directives via ACL */
        FETCHING_DIRECTIVES,
        /** Error while playing stream via content url */
        PLAYING_STREAM,
        /** Error while sending events to alexa */
        REPORTING_EVENTS,
    }

    /**
     * Prints like "INVALID_REQUEST at PLAYING_STREAM: null" when there is no throwable;
     * originalPlayerState is left out.
     */
    override fun toString(): String = "$errorType at $failurePoint: $throwable"
}
