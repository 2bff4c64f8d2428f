/*
 * Marks whatever the host app hands to the library as "the car" on init; IAlexaVehicle is the kind
 * the library knows how to talk to.
 */
package de.torvatec.connected.lib.alexa_in_car.car

interface ICarContext
