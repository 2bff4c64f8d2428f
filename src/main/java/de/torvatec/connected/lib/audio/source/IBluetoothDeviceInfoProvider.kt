/*
 * Names this phone's Bluetooth device, as the car shows it in volume warnings.
 */
package de.torvatec.connected.lib.audio.source

interface IBluetoothDeviceInfoProvider {
  fun getDeviceName(): String
}
