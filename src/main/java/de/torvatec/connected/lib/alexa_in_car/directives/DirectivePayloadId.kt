/*
 * Identifies a directive payload by id, with an optional Alexa language and a preparing flag. It
 * is the element type of the directives streams and the key passed to getDirectives.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

import java.util.Locale

data class DirectivePayloadId(val id: String, val alexaLanguage: Locale?, val preparing: Boolean) {
    /**
     * Uses the data-class layout, for example DirectivePayloadId(id=a1, alexaLanguage=en_US,
     * preparing=false).
     */
    override fun toString(): String {
        return StringBuilder("DirectivePayloadId(id=").append(id)
                .append(", alexaLanguage=").append(alexaLanguage)
                .append(", preparing=").append(preparing)
                .append(')')
                .toString()

    }
}
