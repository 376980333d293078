/*
 * Runs one printer request, chosen by kind, against a shared PrinterBridge. Kind 0 reads the JSON
 * message's "action" and does one of several things: reports capabilities, opens a settings or
 * store screen, starts a Bluetooth, Wi-Fi or USB search, reports the recorded print job, or
 * connects and prints through the bridge. Every reply, including any thrown error, goes back
 * through printer.sendResult with the same message. Any other kind opens the payload as a document
 * on A4 paper and shows an alert dialog if that fails. The task keeps no state of its own and
 * reads the bridge's closed, activity and printJob fields.
 */
package app.billing;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.print.PrintJobInfo;
import android.provider.Settings;

import java.util.Arrays;

import org.json.JSONObject;

public final class PrintTask implements Runnable {
  /**
   * Selects the branch: 0 dispatches a printer message, and any other value prints the payload
   * directly (WebBridge.printDocument posts kind 1).
   */
  public final int kind;
  public final PrinterBridge printer;
  public final JSONObject payload;

  public PrintTask(PrinterBridge printer, JSONObject payload, int kind) {
    this.kind = kind;
    this.printer = printer;
    this.payload = payload;
  }

  @Override public void run() {
    switch (this.kind) {
        case 0: {
          JSONObject message = this.payload;
          // Once the bridge is closed, every kind-0 request gets this error and nothing else runs.
          if (printer.closed) {
            printer.sendResult(message, null, "Printing is closed.");
            return;
          }
          try {
            // optString returns "" for a missing action, which matches no branch and ends at
            // "Unknown printer action."
            String action = message.optString("action");
            if (action.equals("info")) {
              printer.sendResult(message, new JSONObject()
                  .put("platform", "android").put("system", true).put("bluetooth", true)
                  .put("tcp", true).put("usb", true).put("copiesInSystemDialog", true), null);
              return;
            }
            if (action.equals("settings")) {
              String pane = message.optString("kind");
              // Only these four panes are accepted; any other value, including a missing kind
              // (""), throws and is answered by the catch below.
              if (!Arrays.asList("printing", "bluetooth", "wifi", "canon-service").contains(pane)) {
                throw new Exception("Unknown printer settings page.");
              }
              Intent settings;
              if (pane.equals("canon-service")) {
                Uri store = Uri.parse("https://play.google.com/store/apps/details?id=jp.co.canon.android.printservice.plugin");
                settings = new Intent(Intent.ACTION_VIEW, store);
              } else {
                // Panes other than the store page map to a system settings screen, and "printing"
                // falls through to the print settings screen.
                String intentAction = pane.equals("bluetooth")
                    ? Settings.ACTION_BLUETOOTH_SETTINGS
                    : pane.equals("wifi") ? Settings.ACTION_WIFI_SETTINGS
                        : Settings.ACTION_PRINT_SETTINGS;
                settings = new Intent(intentAction);
              }
              printer.activity.startActivity(settings);
              printer.sendResult(message, PrinterBridge.statusJson("opened"), null);
              return;
            }
            if (action.equals("scan")) {
              String transport = message.optString("transport");
              if (transport.equals("bluetooth")) {
                // When ensureBluetoothReady returns false, no search is started and this branch
                // sends nothing further itself.
                if (printer.ensureBluetoothReady(message, true)) { printer.startBluetoothSearch(message); }
              }
              else if (transport.equals("wifi")) { printer.startWifiSearch(message); }
              else if (transport.equals("usb")) { printer.listUsbPrinters(message); }
              else { printer.sendResult(message, null, "Choose Bluetooth, Wi-Fi or USB search."); }
              return;
            }
            if (action.equals("jobs")) {
              JSONObject status = PrinterBridge.statusJson("idle");
              // With no recorded job the reply keeps status "idle". Otherwise the checks run in
              // order, so the first state that matches wins and "queued" is used when none do.
              if (printer.printJob != null) {
                PrintJobInfo info = printer.printJob.getInfo();
                status.put("status", printer.printJob.isCompleted() ? "completed"
                    : printer.printJob.isCancelled() ? "cancelled"
                    : printer.printJob.isFailed() ? "failed"
                    : printer.printJob.isBlocked() ? "blocked" : "queued");
                status.put("label", info.getLabel());
              }
              printer.sendResult(message, status, null);
              return;
            }
            // Only connect and print go on to the configuration path below.
            if (!action.equals("connect") && !action.equals("print")) {
              throw new Exception("Unknown printer action.");
            }
            JSONObject config = message.optJSONObject("config");
            if (config == null) { throw new Exception("Printer settings are missing."); }
            // The "system" transport uses the platform print framework: connect opens print
            // settings rather than a device, print goes to openPrintDocument, and the licence
            // check below is never reached.
            if (config.optString("transport").equals("system")) {
              if (action.equals("connect")) {
                printer.activity.startActivity(new Intent(Settings.ACTION_PRINT_SETTINGS));
                printer.sendResult(message, PrinterBridge.statusJson("opened"), null);
              } else { printer.openPrintDocument(message, config); }
              return;
            }
            // Direct transports are checked by BillingLicense before anything is opened, and a
            // thrown exception becomes the error reply.
            BillingLicense.validatePrinter(config);
            if (config.optString("transport").equals("bluetooth")
                && !printer.ensureBluetoothReady(message, false)) { return; }
            if (config.optString("transport").equals("usb")) {
              UsbDevice device = printer.findUsbDevice(config);
              UsbManager usb = (UsbManager) printer.activity.getSystemService(Context.USB_SERVICE);
              // Without USB permission the message is handed to requestUsbPermission and this run
              // ends without submitting the job.
              if (!usb.hasPermission(device)) { printer.requestUsbPermission(message, device, usb); return; }
            }
            printer.submitPrintJob(message, config);
          } catch (Exception e) { printer.sendResult(message, null, PrinterBridge.errorMessage(e)); }
          return;
        }
        default: {
          try {
            // The payload is already a complete print message, such as the one built by
            // printDocument, and the config fixes the paper to A4.
            printer.openPrintDocument(payload, new JSONObject().put("paper", "A4"));
          } catch (Exception e) {
            // This branch has no reply channel, so a failure is shown to the user as a dialog on
            // the bridge's activity.
            new AlertDialog.Builder(printer.activity)
                .setMessage("Printing could not start. Your saved bill is retained. " + PrinterBridge.errorMessage(e))
                .setPositiveButton("OK", null).show();
          }
          return;
        }
    }
  }
}
