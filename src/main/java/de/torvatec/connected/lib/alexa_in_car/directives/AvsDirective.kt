/*
 * Any directive the handler can execute, tied to the payload id it was fetched for; a directive of
 * a payload that is only being prepared is not played yet.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

interface AvsDirective {
    val directivePayloadId: DirectivePayloadId?

    fun isPreparing(): Boolean = directivePayloadId?.preparing == true
}
