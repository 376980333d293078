/*
 * Drives the printer helper directly, behind the licence check. It covers info, settings pages and
 * job status; Bluetooth, Wi-Fi and USB discovery; the checks on connect and print; the USB
 * permission round trip; and the life of the system print document, including timeouts and adapter
 * failures. Each request goes to activity.printHelper.handleRequest. After idle, the reply is read
 * with reply(). The tests call later with a millisecond amount before they check replies that
 * depend on time. Shadows of the Bluetooth adapter, the NSD manager and the USB manager supply the
 * devices each search finds.
 */
package com.brilerel.billingoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.provider.Settings;
import android.webkit.WebView;

import app.billing.GuardedPrintAdapter;
import app.billing.PrintPreviewClient;
import app.billing.PrintTask;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowNsdManager;

public class PrinterTest extends BillingRun {
  /**
   * The helper's permission request is compared with assertArrayEquals, so the order of this pair
   * matters.
   */
  static final String[] BLUETOOTH = {Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN};

  /** A request the page makes, from just behind the licence check; the reply it gets, if any. */
  JSONObject printer(String request) throws Exception {
    activity.printHelper.handleRequest(request);
    idle();
    return reply();
  }

  /**
   * Keeps the devices in reply order, so that callers can assert ordering, as in the Bluetooth
   * test.
   */
  static List<String> ids(JSONObject reply) throws Exception {
    JSONArray devices = reply.getJSONObject("result").getJSONArray("devices");
    List<String> ids = new ArrayList<>();
    for (int i = 0; i < devices.length(); i++) ids.add(devices.getJSONObject(i).getString("id"));
    return ids;
  }

  /**
   * Builds a device with one configuration holding one interface per given class, with interface
   * ids 0, 1 and so on. This lets a test give one device several interfaces, or none of the USB
   * printer class (7).
   */
  static UsbDevice usb(String name, int vendor, String product, int... interfaceClasses) {
    UsbInterface[] interfaces = new UsbInterface[interfaceClasses.length];
    for (int i = 0; i < interfaces.length; i++) interfaces[i] = new UsbInterface(i, 0, null, interfaceClasses[i], 1, 2);
    UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 50);
    configuration.setInterfaces(interfaces);
    return new UsbDevice.Builder(name, vendor, 1, 0, 0, 0, null, product, "1.0",
        new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
          public String getSerial(String packageName) { return ""; }
        });
  }

  @Test public void infoSettingsPanesAndJobStatus() throws Exception {
    // Each request carries its own printerId, so that every reply can be told apart. Unknown
    // settings kinds, unknown actions and unknown scan transports each get their own error.
    assertEquals("android", printer("{\"printerId\":1,\"action\":\"info\"}").getJSONObject("result").getString("platform"));
    assertEquals("opened", printer("{\"printerId\":2,\"action\":\"settings\",\"kind\":\"bluetooth\"}").getJSONObject("result").getString("status"));
    assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    assertEquals("Unknown printer settings page.", printer("{\"printerId\":3,\"action\":\"settings\",\"kind\":\"camera\"}").getString("error"));
    assertEquals("idle", printer("{\"printerId\":4,\"action\":\"jobs\"}").getJSONObject("result").getString("status"));
    assertEquals("Unknown printer action.", printer("{\"printerId\":5,\"action\":\"format\"}").getString("error"));
    assertEquals("Choose Bluetooth, Wi-Fi or USB search.", printer("{\"printerId\":6,\"action\":\"scan\",\"transport\":\"nfc\"}").getString("error"));
  }

  @Test public void bluetoothSearchAsksPermissionThenListsPairedThenFound() throws Exception {
    BluetoothAdapter adapter = activity.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
    shadowOf(paired).setName("Counter printer");
    shadowOf(adapter).setBondedDevices(Set.of(paired));
    // The bonded device is set before the scan so that it appears in the final list even though
    // the search finds only one more device.
    activity.printHelper.handleRequest("{\"printerId\":7,\"action\":\"scan\",\"transport\":\"bluetooth\"}");
    idle();
    // Request code 73 is the one the test later passes back to onRequestPermissionsResult to
    // resume the scan.
    assertEquals(73, shadowOf(activity).getLastRequestedPermission().requestCode);
    assertArrayEquals(BLUETOOTH, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    // The grant is made in the shadow as well as in the result array, so any later permission
    // check by the helper also passes.
    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
    activity.onRequestPermissionsResult(73, BLUETOOTH, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    idle();
    // A receiver is registered only once permission is given. The broadcast below reaches it as a
    // found device.
    assertNotNull(activity.printHelper.bluetoothReceiver);
    BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
    activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
    idle();
    // Once the search time has passed, the reply lists paired devices first and found devices
    // after them. The found device has no name, so it gets the generic label, and the receiver is
    // unregistered.
    later(10_000);
    JSONObject reply = reply();
    assertEquals(List.of("00:11:22:33:44:55", "66:77:88:99:AA:BB"), ids(reply));
    JSONArray devices = reply.getJSONObject("result").getJSONArray("devices");
    assertEquals("Paired", devices.getJSONObject(0).getString("note"));
    assertEquals("Bluetooth device", devices.getJSONObject(1).getString("name"));
    assertNull(activity.printHelper.bluetoothReceiver);
  }

  @Test public void bluetoothRefusedOrOffIsReported() throws Exception {
    activity.printHelper.handleRequest("{\"printerId\":8,\"action\":\"scan\",\"transport\":\"bluetooth\"}");
    idle();
    // A single denied permission of the two is enough to end the search with the permission error.
    activity.onRequestPermissionsResult(73, BLUETOOTH, new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
    idle();
    assertEquals("Bluetooth permission was not granted. System printing is still available.", reply().getString("error"));
    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH);
    // With both permissions granted, a disabled adapter gives its own error at once.
    shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
    assertEquals("Turn on Bluetooth in phone settings, then search again.",
        printer("{\"printerId\":9,\"action\":\"scan\",\"transport\":\"bluetooth\"}").getString("error"));
  }

  @Test public void wifiSearchResolvesOneAtATimeAndKeepsPrivatePrinters() throws Exception {
    activity.printHelper.handleRequest("{\"printerId\":10,\"action\":\"scan\",\"transport\":\"wifi\"}");
    idle();
    // A second Wi-Fi scan is refused while the first is still running. Its reply arrives now, and
    // the first scan's reply arrives later.
    assertEquals("Wi-Fi search is already running.",
        printer("{\"printerId\":11,\"action\":\"scan\",\"transport\":\"wifi\"}").getString("error"));
    ShadowNsdManager nsd = Shadow.extract(activity.getSystemService(NsdManager.class));
    String[][] services = {{"Office", "_ipp._tcp.", "192.168.1.20", "631"}, {"Lobby", "_pdl-datastream._tcp.", "203.0.113.7", "9100"},
        {"Kitchen", "_pdl-datastream._tcp.", "10.0.0.7", "9100"}};
    List<NsdServiceInfo> found = new ArrayList<>();
    for (String[] service : services) {
      NsdServiceInfo info = new NsdServiceInfo();
      info.setServiceName(service[0]);
      info.setServiceType(service[1]);
      found.add(info);
      // Discovery runs a separate listener for each service type, so each service is delivered to
      // the first listener of its own type.
      nsd.getDiscoveryListeners(service[1]).get(0).onServiceFound(info);
    }
    idle();
    for (int i = 0; i < 3; i++) {
      NsdServiceInfo info = found.get(i);
      // Only the service being resolved has a resolve listener. The next one has none until the
      // current one resolves, which proves the services are resolved one at a time.
      assertEquals(services[i][0], 1, nsd.getResolveListeners(info).size());
      if (i < 2) assertNull(nsd.getResolveListeners(found.get(i + 1)));
      info.setHost(InetAddress.getByName(services[i][2]));
      info.setPort(Integer.parseInt(services[i][3]));
      nsd.getResolveListeners(info).get(0).onServiceResolved(info);
      idle();
    }
    // At 6,000 ms the last reply is still printerId 11, so the search has not ended. By 6,500 ms
    // the search reply for printerId 10 has arrived.
    later(6_000);
    assertEquals(11, reply().getLong("printerId"));
    later(500);
    JSONObject reply = reply();
    assertEquals(10, reply.getLong("printerId"));
    // The service with a public address is dropped. The IPP service is offered as a system
    // printer, and the raw 9100 service is offered as a tcp printer.
    assertEquals(List.of("192.168.1.20", "10.0.0.7"), ids(reply));
    JSONArray devices = reply.getJSONObject("result").getJSONArray("devices");
    assertEquals("system", devices.getJSONObject(0).getString("transport"));
    assertEquals("tcp", devices.getJSONObject(1).getString("transport"));
    assertFalse(activity.printHelper.wifiSearching);
  }

  @Test public void usbListShowsEachPrinterOnce() throws Exception {
    UsbManager manager = activity.getSystemService(UsbManager.class);
    // The first device has two printer-class interfaces but must be listed once. The second has
    // only a vendor-specific interface and no product name, and it is still listed. The keyboard
    // is left out, and so is the last device even though it has a printer-class interface.
    shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/002", 0x1234, "Receipt printer", 7, 7), false);
    shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/003", 1208, null, 255), false);
    shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/004", 0x1234, "Keyboard", 3, 255), false);
    shadowOf(manager).addOrUpdateUsbDevice(usb("/dev/bus/usb/001/005", 0x04a9, "Canon", 7), false);
    JSONObject reply = printer("{\"printerId\":12,\"action\":\"scan\",\"transport\":\"usb\"}");
    List<String> ids = ids(reply);
    // Sorting is needed because the helper's order is not asserted.
    Collections.sort(ids);
    assertEquals(List.of("/dev/bus/usb/001/002", "/dev/bus/usb/001/003"), ids);
    assertTrue(reply.toString().contains("\"name\":\"USB thermal printer\""));
  }

  @Test public void connectAndPrintGoThroughTheirChecks() throws Exception {
    // connect refuses a public address with a hint, and refuses a request without config. A system
    // config opens the print settings screen instead of connecting.
    assertEquals("Enter the printer's private IP address, such as 192.168.1.50.",
        printer("{\"printerId\":13,\"action\":\"connect\",\"config\":{\"transport\":\"tcp\",\"host\":\"8.8.4.4\"}}").getString("error"));
    assertEquals("Printer settings are missing.", printer("{\"printerId\":14,\"action\":\"connect\"}").getString("error"));
    assertEquals("opened", printer("{\"printerId\":15,\"action\":\"connect\",\"config\":{\"transport\":\"system\"}}")
        .getJSONObject("result").getString("status"));
    assertEquals(Settings.ACTION_PRINT_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    // Every job id accepted in these tests is 20 characters long. "short" is refused before
    // anything is sent.
    assertEquals("Invalid print job. Try again.",
        printer("{\"printerId\":16,\"action\":\"print\",\"job\":\"short\",\"config\":{\"transport\":\"tcp\",\"host\":\"10.0.0.9\"}}").getString("error"));

    UsbManager manager = activity.getSystemService(UsbManager.class);
    UsbDevice device = usb("/dev/bus/usb/001/002", 0x1234, "Receipt printer", 7);
    shadowOf(manager).addOrUpdateUsbDevice(device, false);
    String print = "{\"printerId\":17,\"action\":\"print\",\"job\":\"job-usb-000000000001\",\"data\":\"G0A=\","
        + "\"config\":{\"transport\":\"usb\",\"target\":\"/dev/bus/usb/001/002\"}}";
    activity.printHelper.handleRequest(print);
    idle();
    // Without USB permission, the helper registers usbReceiver and waits for the answer broadcast.
    assertNotNull(activity.printHelper.usbReceiver);
    String answer = activity.getPackageName() + ".USB_PRINTER_PERMISSION";
    // The answer action is the package name plus the suffix. setPackage makes the intent explicit
    // so that it reaches the app's receiver. A denial ends the job and removes the receiver.
    activity.sendBroadcast(new Intent(answer).setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
    idle();
    assertEquals("USB permission was not granted.", reply().getString("error"));
    assertNull(activity.printHelper.usbReceiver);

    activity.printHelper.handleRequest(print);
    idle();
    // This grants permission for the device in the shadow, so the granted broadcast can proceed to
    // the write.
    shadowOf(manager).addOrUpdateUsbDevice(device, true);
    activity.sendBroadcast(new Intent(answer).setPackage(activity.getPackageName()).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
    idle();
    settle(activity.printHelper.executor);
    // The write ran on the helper's executor. Its outcome is reported as unconfirmed, with the
    // licence state added.
    assertEquals("Print status is unconfirmed. Check the printer before retrying. License is not active.", reply().getString("error"));
    // A job id that has been attempted is remembered even when the outcome was uncertain, so
    // sending it again cannot print a second copy.
    assertEquals("This job was already attempted. Check the printer before making another copy.", printer(print).getString("error"));
  }

  @Test public void systemPrintOpensOneDocumentThatTheLicenceOrTheTimeoutCloses() throws Exception {
    // A request made before openPrintDocument is refused with the return-to-app message.
    activity.printHelper.handleRequest("{\"printerId\":5,\"action\":\"print\",\"job\":\"job-nofocus-00000001\",\"html\":\"<p>Bill</p>\",\"config\":{\"transport\":\"system\"}}");
    idle();
    assertEquals("Return to Billing, then tap Print again.", reply().getString("error"));
    openPrintDocument("job-print-0000000001");
    WebView document = activity.printHelper.printView;
    assertEquals("<p>Bill</p>", shadowOf(document).getLastLoadDataWithBaseURL().data);
    // The print view answers an asset request with 403, so the document renders only the HTML it
    // was given.
    assertEquals(403, shadowOf(document).getWebViewClient().shouldInterceptRequest(document,
        request("https://appassets.androidplatform.net/assets/logo.png", "GET", false)).getStatusCode());
    // Only one print document may be open. A second one is refused, whether it comes through
    // openPrintDocument or from a PrintTask run directly.
    openPrintDocument("job-print-0000000002");
    assertTrue(reply().getString("error").startsWith("A print document is already open."));
    new PrintTask(activity.printHelper, new JSONObject().put("printerId", 0).put("job", "job-page-00000000001").put("html", "<p>Bill</p>"), 1).run();
    // For printerId 0, the refusal is shown in a dialog, after the notice that the bill is kept.
    assertTrue(message(dialog()).startsWith("Printing could not start. Your saved bill is retained. A print document is already open."));

    // Finishing the page load is what starts printing. Here the licence is inactive, so the job
    // fails, the document is closed and the view is detached.
    shadowOf(document).getWebViewClient().onPageFinished(document, "https://appassets.androidplatform.net/assets/print.html");
    idle();
    assertEquals("Printing could not start. License is not active.", reply().getString("error"));
    assertFalse(activity.printHelper.documentOpen);
    assertNull(document.getParent());
    // Twenty seconds later the reply is unchanged, so closing the document also cancelled its
    // timeout.
    later(20_000);
    assertEquals("Printing could not start. License is not active.", reply().getString("error"));
    openPrintDocument("job-print-0000000001");
    // A job id that was opened once is refused even after its document has closed.
    assertEquals("This print job was already opened.", reply().getString("error"));

    openPrintDocument("job-print-0000000003");
    assertTrue(activity.printHelper.documentOpen);
    // A document left open is closed by the timeout, and the page is told the preview took too
    // long.
    later(20_000);
    assertEquals("Print preview took too long. Your bill is saved. Try again with a shorter document.", reply().getString("error"));
    assertFalse(activity.printHelper.documentOpen);
  }

  @Test public void printAdapterFailuresAreReportedAndFinishClosesTheDocument() {
    openPrintDocument("job-print-0000000009");
    PrintDocumentAdapter failing = new PrintDocumentAdapter() {
      public void onLayout(PrintAttributes old, PrintAttributes next, CancellationSignal cancel, LayoutResultCallback callback, Bundle extras) {
        throw new IllegalStateException();
      }
      public void onWrite(PageRange[] pages, ParcelFileDescriptor out, CancellationSignal cancel, WriteResultCallback callback) {
        throw new IllegalStateException();
      }
      public void onFinish() { throw new IllegalStateException(); }
    };
    // The guard wraps an adapter that throws from every method, together with the print view's own
    // client, so that failures can close this document.
    GuardedPrintAdapter guarded = new GuardedPrintAdapter(
        (PrintPreviewClient) shadowOf(activity.printHelper.printView).getWebViewClient(), failing);
    List<CharSequence> failures = new ArrayList<>();
    guarded.onLayout(null, null, null, new PrintDocumentAdapter.LayoutResultCallback() {
      public void onLayoutFailed(CharSequence error) { failures.add(error); }
    }, null);
    guarded.onWrite(null, null, null, new PrintDocumentAdapter.WriteResultCallback() {
      public void onWriteFailed(CharSequence error) { failures.add(error); }
    });
    guarded.onFinish();
    idle();
    // Exceptions in layout and write become failure callbacks with readable messages. The
    // exception thrown from onFinish is not passed on, and the document is still closed.
    assertEquals(List.of("Could not lay out the bill. Try a smaller report.", "Could not prepare the bill for printing."), failures);
    assertFalse(activity.printHelper.documentOpen);
  }
}
