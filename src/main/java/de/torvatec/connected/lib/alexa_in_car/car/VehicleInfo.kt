/*
 * Holds the identifying data for one car: its vin, a MappingStatus and the Locale its HMI uses.
 */
package de.torvatec.connected.lib.alexa_in_car.car

import java.util.Locale

data class VehicleInfo(val vin: String, val mapping: MappingStatus, val hmiLanguage: Locale) {
    /**
     * Built with a StringBuilder in the data-class layout, for example VehicleInfo(vin=...,
     * mapping=..., hmiLanguage=de_DE).
     */
    override fun toString(): String = StringBuilder("VehicleInfo(vin=")
            .append(vin)
            .append(", mapping=")
            .append(mapping)
            .append(", hmiLanguage=")
            .append(hmiLanguage)
            .append(')')
            .toString()

}
