/*
 * Returns the name of the default Bluetooth adapter, which is looked up lazily on first use, or
 * an empty name when there is no adapter or name.
 */
package de.torvatec.connected.lib.audio.source

import android.bluetooth.BluetoothAdapter

class BluetoothDeviceInfoProvider : IBluetoothDeviceInfoProvider {

  private val bluetoothAdapter by lazy { BluetoothAdapter.getDefaultAdapter() }

  override fun getDeviceName(): String = bluetoothAdapter?.name.orEmpty()
}
