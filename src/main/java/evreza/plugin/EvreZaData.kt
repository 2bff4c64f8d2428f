/*
 * Holds one key's id, vehicle id and pairing state.
 */
package evreza.plugin

import device.pairing.PairingState

data class EvreZaData(val evreZaId: String, val vehicleId: String, val pairingStatus: PairingState)
