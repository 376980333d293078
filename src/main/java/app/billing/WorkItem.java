/*
 * Runs one of four small jobs chosen by kind, with its inputs passed as four untyped objects that
 * each branch casts. Kind 0 decodes a Base64 document into activity.pendingSaveData and opens a
 * create-document picker under REQ_SAVE. Kind 1 ends a Wi-Fi service search by marking it done and
 * stopping every discovery listener. Kind 2 ends a Bluetooth search, unregisters its receiver and
 * replies with the devices found. Any other kind adds one discovered service to a shared list and
 * calls a notifier. What first to fourth hold depends entirely on kind, so mismatched objects fail
 * with ClassCastException.
 */
package app.billing;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.util.Base64;
import android.widget.Toast;

import com.brilerel.billingoffline.MainActivity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

// Small tasks posted by the web and printer bridges; the kind selects which one runs.
public final class WorkItem implements Runnable {
  public final int kind;
  public final Object first;
  public final Object second;
  public final Object third;
  public final Object fourth;

  public WorkItem(Object first, Object second, Object third, Object fourth, int kind) {
    this.kind = kind;
    this.first = first;
    this.second = second;
    this.third = third;
    this.fourth = fourth;
  }

  @Override public void run() {
    switch (kind) {
        case 0: {
          final WebBridge bridge = (WebBridge) first;
          final String encoded = (String) second;
          final String mime = (String) third;
          final String name = (String) fourth;
          final MainActivity activity = bridge.activity;

          // The decoded bytes are held until the user picks where the document is created.
          String error;
          // Only one save can be pending; while bytes are held, a new request is refused with a
          // toast.
          if (activity.pendingSaveData != null) {
            error = "Save the current file first";
          } else {
            try {
              activity.pendingSaveData = Base64.decode(encoded, Base64.DEFAULT);
              Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
              intent.addCategory(Intent.CATEGORY_OPENABLE);
              // A null or empty MIME type falls back to application/octet-stream.
              intent.setType(mime == null || mime.isEmpty() ? "application/octet-stream" : mime);
              // Characters other than letters, digits, dot, underscore and hyphen become
              // underscores, so "bill 1/2.pdf" becomes "bill_1_2.pdf". A null name throws and is
              // caught below.
              intent.putExtra(Intent.EXTRA_TITLE, name.replaceAll("[^A-Za-z0-9._-]", "_"));
              activity.startActivityForResult(intent, MainActivity.REQ_SAVE);
              // Returning here skips the toast, and the decoded bytes stay in pendingSaveData for
              // the picker result.
              return;
            } catch (Exception e) {
              // Clearing the bytes keeps a failed decode or launch from blocking later saves with
              // "Save the current file first".
              activity.pendingSaveData = null;
              error = "Could not export file";
            }
          }
          Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
          return;
        }
        case 1: {
          PrinterBridge bridge = (PrinterBridge) first;
          AtomicBoolean done = (AtomicBoolean) second;
          List listeners = (List) third;
          NsdManager manager = (NsdManager) fourth;
          // The flag is set before the listeners stop, so a default-kind item holding the same
          // flag no longer adds services.
          done.set(true);
          bridge.wifiSearching = false;
          for (Object item : listeners) {
            // Each listener is stopped in its own try, so one failure does not leave the others
            // running.
            try { manager.stopServiceDiscovery((NsdManager.DiscoveryListener) item); } catch (Exception ignored) {}
          }
          return;
        }
        case 2: {
          PrinterBridge bridge = (PrinterBridge) first;
          BluetoothAdapter adapter = (BluetoothAdapter) second;
          LinkedHashMap devices = (LinkedHashMap) third;
          JSONObject message = (JSONObject) fourth;
          try {
            // Cleanup errors are ignored so the device list is still sent.
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            if (bridge.bluetoothReceiver != null) {
              try { bridge.activity.unregisterReceiver(bridge.bluetoothReceiver); }
              catch (Exception ignored) {}
            }
            bridge.bluetoothReceiver = null;
            bridge.bluetoothTimeout = null;
            JSONArray list = new JSONArray();
            // LinkedHashMap keeps insertion order, so devices are listed in the order they were
            // stored, and each value must be a JSONObject.
            for (Object item : devices.values()) {
              list.put((JSONObject) item);
            }
            JSONObject result = new JSONObject().put("devices", list);
            bridge.sendResult(message, result, null);
          } catch (Exception e) {
            bridge.sendResult(message, null, PrinterBridge.errorMessage(e));
          }
          return;
        }
        default: {
          AtomicBoolean finished = (AtomicBoolean) first;
          List devices = (List) second;
          NsdServiceInfo service = (NsdServiceInfo) third;
          Runnable[] notify = (Runnable[]) fourth;
          // At most 40 services are kept, and results arriving after the search is finished are
          // dropped. The notifier is the callback held in the one-element array.
          if (!finished.get() && devices.size() < 40) {
            devices.add(service);
            notify[0].run();
          }
          return;
        }
    }
  }
}
