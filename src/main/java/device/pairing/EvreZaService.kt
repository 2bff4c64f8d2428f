/*
 * Declares ten operations. The four without a return value (setEnvironment, sign, showEvreZa and
 * startPairing) are answered on the channel with status byte 0 and no body. The other six return a
 * protobuf message, and its bytes follow that status byte.
 */
package device.pairing

/**
 * The calls the Flutter side makes on the plug-in; FlutterPairingChannel registers each one.
 */
interface EvreZaService {
    fun setEnvironment(environmentMessage: EnvironmentMessage)

    fun sign(evreZaSigningInputMessage: EvreZaSigningInputMessage)

    fun getAllDigitalKeys(): EvreZaListResponse

    fun getFirmwareSupport(evreZaFirmwareSupportRequestMessage: FirmwareSupportRequestMessage): FirmwareSupportResponse

    fun getUwbSupport(): UwbSupportResponse

    fun getNfcSupport(): NfcSupportResponse

    fun checkRequiredOsVersion(requiredOSVersionMessage: RequiredOsVersionMessage): RequiredOsVersionResponse

    fun showEvreZa(carReaderIDMessage: CarReaderIdMessage)

    fun startPairing(evreZaPairingStartMessage: PairingStartMessage)

    fun getPairingState(carReaderIDMessage: CarReaderIdMessage): PairingStateResponse
}
