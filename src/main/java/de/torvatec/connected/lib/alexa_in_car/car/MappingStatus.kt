/*
 * Whether the car is mapped to the signed-in user's account.
 */
package de.torvatec.connected.lib.alexa_in_car.car

enum class MappingStatus {
    MAPPED,
    NOT_MAPPED,
    UNKNOWN
}
