/*
 * Sends raw printer bytes over TCP, Bluetooth RFCOMM or USB bulk transfer, and reports the outcome
 * through the PrinterBridge it was built with. run moves through three stages, each with its own
 * catch: the licence check and decoding, the option checks, then transport I/O. A failing stage
 * calls bridge.sendResult with a null status and the error text, prefixed with the
 * unconfirmed-print warning for receipts; success sends a status JSON instead. TCP and Bluetooth
 * sockets are guarded by a watchdog posted on the bridge's main handler, which is removed before
 * the branch ends.
 */
package app.billing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.util.Base64;

import com.brilerel.billingoffline.MainActivity;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Runs one print job, or a connection test when withReceipt is false; the test sends an empty
 * payload and reports "connected" instead of "sent".
 */
public final class PrinterCommandTask implements Runnable {
  /**
   * The page's request; its data field holds the Base64 receipt bytes, and the same object is
   * passed back to sendResult with the outcome.
   */
  public final JSONObject command;
  /**
   * Printer settings read here: transport, host, port, target and copies.
   */
  public final JSONObject options;
  public final boolean withReceipt;
  public final PrinterBridge bridge;
  public PrinterCommandTask(PrinterBridge bridge, boolean withReceipt, JSONObject command, JSONObject options) {
    this.bridge = bridge;
    this.withReceipt = withReceipt;
    this.command = command;
    this.options = options;
  }
  @Override public void run() {
    // Both active and isAllowed are read from the activity that the bridge holds.
    MainActivity activity = bridge.activity;
    final byte[] data;
    try {
      // The license is checked before anything is decoded or opened, so an inactive license never
      // reaches a printer.
      if (!activity.active || !activity.isAllowed()) throw new Exception("License is not active.");
      // A connection test writes zero bytes, so it only opens and closes the transport.
      byte[] raw = withReceipt ? Base64.decode(command.optString("data"), Base64.DEFAULT) : new byte[0];
      // The cap is 1,048,576 bytes (1 MiB) of decoded data, checked after Base64 decoding.
      if (raw.length > 1048576) throw new Exception("Receipt is too large. Use System print instead.");
      // Assigned once, outside the try, so the final local is definitely set when this stage
      // completes.
      data = raw;
    } catch (Exception e) {
      // Receipt failures always carry this prefix, so the user checks the printer before printing
      // again.
      String unsure = withReceipt ? "Print status is unconfirmed. Check the printer before retrying. " : "";
      bridge.sendResult(command, null, unsure.concat(PrinterBridge.errorMessage(e)));
      return;
    }
    // Declared before the try so the values chosen there are usable in the I/O stage.
    int copies;
    String transport;
    boolean tcp;
    try {
      // Only receipts read "copies"; a test always uses 1. The accepted range is 1 to 9, both
      // included.
      int count = withReceipt ? options.optInt("copies", 1) : 1;
      if (count < 1 || count > 9) throw new Exception("Choose between 1 and 9 copies.");
      copies = count;
      // optString gives an empty string when transport is absent, which ends in the unsupported
      // branch.
      transport = options.optString("transport");
      tcp = transport.equals("tcp");
    } catch (Exception e) {
      String unsure = withReceipt ? "Print status is unconfirmed. Check the printer before retrying. " : "";
      bridge.sendResult(command, null, unsure.concat(PrinterBridge.errorMessage(e)));
      return;
    }
    Handler handler = bridge.mainHandler;
    try {
      if (tcp) {
        // Created unconnected so the watchdog already holds it while connect may still block.
        Socket socket = new Socket();
        // The watchdog is posted for 30 seconds to close the socket and end a blocked write. It is
        // removed on both the success and the failure path.
        UiAction watchdog = new UiAction(socket, 3);
        handler.postDelayed(watchdog, 30000L);
        try {
          // Port 9100 is used when none is given; connect waits at most 8 seconds.
          socket.connect(new InetSocketAddress(options.getString("host"), options.optInt("port", 9100)), 8000);
          // Copies go back to back on one connection; 3 copies of 500 bytes put 1,500 bytes on the
          // socket before the flush.
          for (int i = 0; i < copies; i++) socket.getOutputStream().write(data);
          socket.getOutputStream().flush();
        } catch (Throwable t) {
          handler.removeCallbacks(watchdog);
          try { socket.close(); } catch (Exception ex) { }
          // Rethrown after cleanup so the outer catch reports the failure.
          throw t;
        }
        handler.removeCallbacks(watchdog);
        try { socket.close(); } catch (Exception ex) { }
      } else if (transport.equals("bluetooth")) {
        BluetoothAdapter adapter = bridge.getBluetoothAdapter();
        // Bluetooth discovery is cancelled first because it slows RFCOMM connections.
        try { adapter.cancelDiscovery(); } catch (Exception e) { }
        // The fixed UUID is the well-known Serial Port Profile service UUID used for RFCOMM serial
        // links.
        BluetoothSocket socket = adapter.getRemoteDevice(options.getString("target"))
          .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        UiAction watchdog = new UiAction(socket, 4);
        handler.postDelayed(watchdog, 30000L);
        try {
          socket.connect();
          for (int i = 0; i < copies; i++) socket.getOutputStream().write(data);
          socket.getOutputStream().flush();
        } catch (Throwable t) {
          handler.removeCallbacks(watchdog);
          try { socket.close(); } catch (Exception e) { }
          throw t;
        }
        handler.removeCallbacks(watchdog);
        try { socket.close(); } catch (Exception e) { }
      } else if (transport.equals("usb")) {
        UsbDevice device = bridge.findUsbDevice(options);
        UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDeviceConnection connection = usb.openDevice(device);
        // openDevice gives null when the device cannot be opened, for example without USB
        // permission.
        if (connection == null) throw new Exception("USB printer could not open. Reconnect it and grant permission.");
        try {
          UsbInterface iface = null;
          UsbEndpoint out = null;
          // First bulk OUT endpoint on an interface that looks like a printer
          for (int i = 0; i < device.getInterfaceCount() && out == null; i++) {
            UsbInterface candidate = device.getInterface(i);
            if (!PrinterBridge.isPrinterInterface(device, candidate)) continue;
            for (int e = 0; e < candidate.getEndpointCount(); e++) {
              UsbEndpoint endpoint = candidate.getEndpoint(e);
              if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT && endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                iface = candidate;
                out = endpoint;
                break;
              }
            }
          }
          // Passing true forces the claim, detaching any kernel driver bound to the interface.
          if (iface == null || !connection.claimInterface(iface, true)) throw new Exception("This USB device is not a supported thermal printer.");
          for (int c = 0; c < copies; c++) {
            int offset = 0;
            // An empty receipt skips this loop, so a zero-length copy sends nothing.
            while (offset < data.length) {
              // Data goes out in chunks of at most 4096 bytes. For example, 10,000 bytes are sent
              // as 4096, 4096 and 1808. A short write resumes from the new offset.
              int written = connection.bulkTransfer(out, data, offset, Math.min(4096, data.length - offset), 5000);
              // A result of zero or below means the transfer stalled or failed; the loop stops
              // instead of retrying forever.
              if (written <= 0) throw new Exception("USB printing stopped. Check the printer before retrying.");
              offset += written;
            }
          }
          connection.releaseInterface(iface);
        } finally {
          // The connection is closed even on failure; the interface is released only after every
          // copy is written.
          connection.close();
        }
      } else {
        // Any transport other than tcp, bluetooth or usb ends here, after the licence and copy
        // checks have passed.
        throw new Exception("This printer connection is not supported on Android.");
      }
      // Reached only when every copy was written without an exception.
      bridge.sendResult(command, PrinterBridge.statusJson(withReceipt ? "sent" : "connected"), null);
    } catch (Exception e) {
      // Socket, Bluetooth and USB failures all end here with the same optional prefix.
      String unsure = withReceipt ? "Print status is unconfirmed. Check the printer before retrying. " : "";
      bridge.sendResult(command, null, unsure.concat(PrinterBridge.errorMessage(e)));
    }
  }
}
