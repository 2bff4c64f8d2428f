package evreza.plugin

/**
 * Thrown by a client that cannot reach digital keys on this device.
 */
class EvreZaException : IllegalStateException("EvreZa: digital keys are not supported on this device")
