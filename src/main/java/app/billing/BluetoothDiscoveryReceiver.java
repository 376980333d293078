/*
 * Handles Bluetooth broadcasts by taking the device extra from the intent and passing it to
 * PrinterBridge.addBluetoothDevice, together with the shared device map and whether the device is
 * bonded.
 */
package app.billing;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.LinkedHashMap;

public final class BluetoothDiscoveryReceiver extends BroadcastReceiver {
  public final LinkedHashMap devices;
  public final PrinterBridge bridge;
  public BluetoothDiscoveryReceiver(PrinterBridge bridge, LinkedHashMap devices) {
    this.bridge = bridge;
    this.devices = devices;
  }
  @Override public void onReceive(Context context, Intent intent) {
    try {
      // Broadcasts that carry no device extra give null and are skipped, and any exception is
      // swallowed.
      BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
      if (device != null) {
        PrinterBridge.addBluetoothDevice(this.devices, device, device.getBondState() == BluetoothDevice.BOND_BONDED);
      }
    } catch (Exception e) { }
  }
}
