/*
 * Turns the status text of a digital key into the PairingState sent to the Flutter side; an
 * unknown or missing status counts as not paired.
 */
package app.evreza.gms.state

import device.pairing.PairingState

object EvreZaStateMapper {
    fun map(status: String?): PairingState = when (status) {
        "ACTIVE" -> PairingState.PAIRED
        "PENDING" -> PairingState.PAIRING_IN_PROGRESS
        "SUSPENDED" -> PairingState.SUSPENDED
        else -> PairingState.NOT_PAIRED
    }
}
