/*
 * Names the cause of a player state change. The fixed singletons are client-side sources with
 * clientRelated true. AvsDirective carries an optional directive name and is the only case with
 * clientRelated false.
 */
package de.torvatec.connected.lib.audio.models

import de.torvatec.connected.lib.alexa_in_car.directives.DirectiveName

sealed class PlayerStateTrigger(val clientRelated: Boolean, private val name: String) {
    object Internal : PlayerStateTrigger(true, "internal trigger")
    object InApp : PlayerStateTrigger(true, "in-app UI")
    object Notification : PlayerStateTrigger(true, "notification")

    /**
     * The player state change was triggered through the media session.
     */
    object MediaSession : PlayerStateTrigger(true, "media session")

    /**
     * The player state change was triggered by a directive.
     */
    data class AvsDirective(val directiveName: DirectiveName?) : PlayerStateTrigger(false, "$directiveName directive") {
        override fun toString(): String {
            return StringBuilder("AvsDirective(directiveName=")
                    .append(directiveName)
                    .append(")")
                    .toString()
        }
    }

    /**
     * Returns the constructor label, such as "notification". AvsDirective overrides this with its
     * own field listing, so its built label never appears here.
     */
    override fun toString() = name
}
