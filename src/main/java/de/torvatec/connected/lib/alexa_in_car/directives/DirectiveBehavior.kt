/*
 * How a Play directive treats the queue (REPLACE_ALL, ENQUEUE, REPLACE_ENQUEUED) and how a
 * ClearQueue directive clears it (CLEAR_ALL, CLEAR_ENQUEUED), named as in AVS.
 */
package de.torvatec.connected.lib.alexa_in_car.directives

enum class DirectiveBehavior {
    REPLACE_ALL,
    ENQUEUE,
    REPLACE_ENQUEUED,
    CLEAR_ALL,
    CLEAR_ENQUEUED
}
