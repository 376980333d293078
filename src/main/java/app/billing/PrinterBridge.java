/*
 * Takes JSON requests from the app and dispatches them. Printer commands run on one background
 * thread. WebView printing, Bluetooth and Wi-Fi discovery and USB permission run on the main
 * thread through mainHandler. Each kind of search or permission request is allowed once at a time,
 * guarded by fields that the helper classes also read or clear. Results return as printer-result
 * events through sendResult. Job ids are format-checked and remembered so one job is not attempted
 * or opened twice.
 */
package app.billing;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.net.nsd.NsdManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintJob;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.brilerel.billingoffline.MainActivity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PrinterBridge {
  /**
   * Request code sent with the runtime Bluetooth permission request in ensureBluetoothReady.
   */
  private static final int REQ_BT = 73;
  /**
   * Appended to the package name to form the broadcast action used only for USB permission
   * replies.
   */
  private static final String USB_ACTION_SUFFIX = ".USB_PRINTER_PERMISSION";
  public final MainActivity activity; public final Handler mainHandler = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so printer commands run one at a time in the order they were submitted.
   */
  public final ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Checked by submitPrintJob before queuing; volatile so a write on one thread is seen by others.
   */
  public volatile boolean closed = false;
  /**
   * Non-null while a Bluetooth discovery is running; startBluetoothSearch refuses a second search
   * until this is cleared.
   */
  public BluetoothDiscoveryReceiver bluetoothReceiver; public WorkItem bluetoothTimeout;
  /**
   * Cancel work items for Wi-Fi searches that have been started.
   */
  public final ArrayList pendingSearches = new ArrayList();
  public boolean wifiSearching = false;
  /**
   * usbReceiver is non-null while a USB permission reply is awaited. pendingPermissionRequest
   * holds the request waiting on the Bluetooth permission dialog.
   */
  public BroadcastReceiver usbReceiver; public JSONObject pendingPermissionRequest;
  /**
   * The job-id sets keep insertion order, so the first id from the iterator is the oldest and is
   * dropped first when a set passes 100. documentOpen allows one print document at a time.
   */
  public final LinkedHashSet attemptedJobs = new LinkedHashSet(); public boolean documentOpen = false; public PrintJob printJob; public WebView printView; public final LinkedHashSet openedJobs = new LinkedHashSet();
  public PrinterBridge(MainActivity activity) { this.activity = activity; }

  /**
   * Input over 3,000,000 characters or not valid JSON is dropped without any reply. Valid requests
   * are posted to the main thread as PrintTask mode 0.
   */
  public void handleRequest(String raw) { JSONObject request; try { if (raw.length() > 3_000_000) throw new Exception("Print request is too large."); request = new JSONObject(raw); } catch (Exception ignored) { return; } mainHandler.post(new PrintTask(this, request, 0)); }

  public void submitPrintJob(JSONObject request, JSONObject print) throws Exception {
    if (closed) throw new Exception("Printing is closed.");
    // Only the "print" action is checked and recorded; other actions go straight to the executor.
    // An id must be 16 to 80 letters, digits or hyphens. A repeated id is refused even when the
    // earlier attempt failed, so a new copy needs a new id.
    boolean mayPrint = request.optString("action").equals("print"); String jobId = request.optString("job");
    // only the most recent 100 job ids are remembered
    if (mayPrint) { if (jobId == null || !jobId.matches("[A-Za-z0-9-]{16,80}")) throw new Exception("Invalid print job. Try again."); if (!attemptedJobs.add(jobId)) throw new Exception("This job was already attempted. Check the printer before making another copy."); while (attemptedJobs.size() > 100) { Object old = attemptedJobs.iterator().next(); attemptedJobs.remove(old); } }
    // Queued behind any earlier commands on the single executor thread.
    executor.execute(new PrinterCommandTask(this, mayPrint, request, print));
  }
  /**
   * Seeds the map with bonded devices marked paired, then listens for ACTION_FOUND. The receiver
   * is exported on API 33+ because that broadcast comes from the system. The timeout, WorkItem
   * mode 2, runs after 10,000 ms. It runs at once if startDiscovery returns false.
   */
  public void startBluetoothSearch(JSONObject request) throws Exception { if (bluetoothReceiver != null) throw new Exception("Bluetooth search is already running."); BluetoothAdapter adapter = getBluetoothAdapter(); LinkedHashMap devices = new LinkedHashMap(); for (BluetoothDevice device : adapter.getBondedDevices()) addBluetoothDevice(devices, device, true); bluetoothReceiver = new BluetoothDiscoveryReceiver(this, devices); IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND); if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(bluetoothReceiver, filter, Context.RECEIVER_EXPORTED); else activity.registerReceiver(bluetoothReceiver, filter); bluetoothTimeout = new WorkItem(this, adapter, devices, request, 2); if (!adapter.startDiscovery()) { bluetoothTimeout.run(); return; } mainHandler.postDelayed(bluetoothTimeout, 10000); }
  /**
   * Searches DNS-SD for IPP and raw PDL printers. Found services are resolved through
   * ResolveNextService and collected into printers. DiscoveryFinisher reports them after 6.5 s.
   * The finished and resolving flags, the found list and the seen set are shared by every
   * listener, resolver and finisher of this one search.
   */
  public void startWifiSearch(JSONObject request) throws Exception {
    if (wifiSearching) throw new Exception("Wi-Fi search is already running.");
    NsdManager manager = (NsdManager) activity.getSystemService(Context.NSD_SERVICE);
    if (manager == null) throw new Exception("Network printer discovery is unavailable.");
    wifiSearching = true;
    ArrayList discoveryListeners = new ArrayList();
    ArrayList foundServices = new ArrayList();
    JSONArray printers = new JSONArray();
    HashSet seen = new HashSet();
    AtomicBoolean finished = new AtomicBoolean(false);
    AtomicBoolean resolving = new AtomicBoolean(false);
    Runnable[] resolveNext = new Runnable[1];
    // resolveNext is passed its own holder array so it can refer to itself.
    resolveNext[0] = new ResolveNextService(this, finished, resolving, foundServices, manager, resolveNext, seen, printers);
    // WorkItem mode 1 holds both discovery listeners and the manager; it is kept in
    // pendingSearches and also given to the finisher.
    WorkItem cancel = new WorkItem(this, finished, discoveryListeners, manager, 1);
    pendingSearches.add(cancel);
    for (String serviceType : new String[] {"_ipp._tcp.", "_pdl-datastream._tcp."}) {
      ServiceDiscoveryListener listener = new ServiceDiscoveryListener(this, finished, foundServices, resolveNext);
      discoveryListeners.add(listener);
      // A service type whose discovery throws is skipped, and the other type and the finisher
      // still run.
      try { manager.discoverServices(serviceType, NsdManager.PROTOCOL_DNS_SD, listener); } catch (Exception ignored) {}
    }
    // After 6,500 ms the finisher reports whatever printers have been resolved by then.
    mainHandler.postDelayed(new DiscoveryFinisher(this, finished, cancel, request, printers), 6500);
  }
  /**
   * The target is a USB device name, the same value listUsbPrinters returns as id.
   */
  public UsbDevice findUsbDevice(JSONObject request) throws Exception { UsbDevice device = ((UsbManager) activity.getSystemService(Context.USB_SERVICE)).getDeviceList().get(request.optString("target")); if (device == null) throw new Exception("USB printer was disconnected. Search and select it again."); return device; }
  /**
   * One request at a time. The reply action is unique to this package and the intent is addressed
   * to it, with the receiver not exported on API 33+. FLAG_MUTABLE on API 31+ lets the system add
   * EXTRA_PERMISSION_GRANTED to the broadcast.
   */
  public void requestUsbPermission(JSONObject request, UsbDevice device, UsbManager manager) throws Exception { if (usbReceiver != null) throw new Exception("Finish the current USB permission request first."); final String action = activity.getPackageName() + USB_ACTION_SUFFIX; usbReceiver = new UsbPermissionReceiver(this, action, request); IntentFilter filter = new IntentFilter(action); if (Build.VERSION.SDK_INT >= 33) activity.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED); else activity.registerReceiver(usbReceiver, filter); int flags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0; PendingIntent intent = PendingIntent.getBroadcast(activity, 74, new Intent(action).setPackage(activity.getPackageName()), flags | PendingIntent.FLAG_UPDATE_CURRENT); manager.requestPermission(device, intent); }
  /**
   * API 31+ needs BLUETOOTH_CONNECT, plus BLUETOOTH_SCAN for searches; older versions need fine
   * location only for searches. For example, on API 30 without search nothing is asked. If
   * anything is missing, it stores the request, shows the dialog and returns false. True means an
   * adapter exists and is on.
   */
  public boolean ensureBluetoothReady(JSONObject request, boolean search) throws Exception { List<String> permissions = new ArrayList<>(); if (Build.VERSION.SDK_INT >= 31) { permissions.add(Manifest.permission.BLUETOOTH_CONNECT); if (search) permissions.add(Manifest.permission.BLUETOOTH_SCAN); } else if (search) permissions.add(Manifest.permission.ACCESS_FINE_LOCATION); List<String> missing = new ArrayList<>(); for (String permission : permissions) if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) missing.add(permission); if (!missing.isEmpty()) { if (pendingPermissionRequest != null) throw new Exception("Finish the current Bluetooth permission request first."); pendingPermissionRequest = request; activity.requestPermissions(missing.toArray(new String[0]), REQ_BT); return false; } BluetoothAdapter adapter = getBluetoothAdapter(); if (adapter == null) throw new Exception("Bluetooth is not available on this device."); if (!adapter.isEnabled()) throw new Exception("Turn on Bluetooth in phone settings, then search again."); return true; }
  /**
   * Null when the Bluetooth system service is unavailable.
   */
  public BluetoothAdapter getBluetoothAdapter() { BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE); return manager == null ? null : manager.getAdapter(); }
  /**
   * The break lists each device once, at its first printer-like interface; the device name is used
   * as id.
   */
  public void listUsbPrinters(JSONObject request) throws JSONException { UsbManager manager = (UsbManager) activity.getSystemService(Context.USB_SERVICE); JSONArray printers = new JSONArray(); for (UsbDevice device : manager.getDeviceList().values()) for (int i = 0; i < device.getInterfaceCount(); i++) if (isPrinterInterface(device, device.getInterface(i))) { printers.put(new JSONObject().put("id", device.getDeviceName()).put("name", device.getProductName() == null ? "USB thermal printer" : device.getProductName()).put("transport", "usb").put("note", "USB / OTG permission is requested when connecting")); break; } sendResult(request, new JSONObject().put("devices", printers), null); }
  /**
   * Keyed by address, so a later call for the same address replaces the entry, paired flag
   * included. Once 80 entries exist, no call changes the map, not even for an address already
   * present.
   */
  public static void addBluetoothDevice(LinkedHashMap devices, BluetoothDevice device, boolean paired) throws JSONException { if (devices.size() >= 80) return; boolean bleOnly = device.getType() == BluetoothDevice.DEVICE_TYPE_LE; devices.put(device.getAddress(), new JSONObject().put("id", device.getAddress()).put("name", device.getName() == null ? "Bluetooth device" : device.getName()).put("paired", paired).put("transport", bleOnly ? "ble" : "bluetooth").put("note", bleOnly ? "BLE-only: manufacturer support required" : paired ? "Paired" : "Pair in Bluetooth settings before printing")); }
  // printer-class interfaces, or vendor-specific ones from the listed vendor ids; vendor 0x04a9 is never offered
  public static boolean isPrinterInterface(UsbDevice device, UsbInterface usbInterface) { int usbClass = usbInterface.getInterfaceClass(); if (device.getVendorId() == 0x04a9) return false; return usbClass == UsbConstants.USB_CLASS_PRINTER || (usbClass == UsbConstants.USB_CLASS_VENDOR_SPEC && (device.getVendorId() == 1046 || device.getVendorId() == 1208 || device.getVendorId() == 4070 || device.getVendorId() == 5380)); }

  /**
   * ok is true only when error is null. A null result is sent as an empty object. A missing
   * printerId becomes 0. Any exception while building is swallowed, so callers never see one.
   */
  public void sendResult(JSONObject request, JSONObject result, String error) { try { JSONObject response = new JSONObject().put("event","printer-result").put("printerId",request.optLong("printerId")).put("ok",error == null); if (error == null) response.put("result", result == null ? new JSONObject() : result); else response.put("error", error); activity.runOnUiThread(new UiTask(activity, response, 0)); } catch (Exception ignored) {} }

  /**
   * Checks run in order: no open document, HTML of 1 to 2,000,000 characters, a well-formed unseen
   * job id, then window focus. The id is recorded before the focus check. documentOpen is set only
   * after every check passes.
   */
  public void openPrintDocument(JSONObject request, JSONObject print) throws Exception {
    if (documentOpen) throw new Exception("A print document is already open. Finish or cancel it before printing again.");
    String html = request.optString("html");
    if (html.isEmpty() || html.length() > 2_000_000) throw new Exception("This print document is too large. Use a smaller report or Windows.");
    String jobId = request.optString("job"); if (jobId == null || !jobId.matches("[A-Za-z0-9-]{16,80}")) throw new Exception("Invalid print job. Try again."); if (!openedJobs.add(jobId)) throw new Exception("This print job was already opened."); while (openedJobs.size() > 100) openedJobs.remove(openedJobs.iterator().next());
    if (!activity.hasWindowFocus()) throw new Exception("Return to Billing, then tap Print again.");
    documentOpen = true;
    // Shared by PrintPreviewClient and the 20 s ReplyTask, so only the first of them reports.
    final AtomicBoolean done = new AtomicBoolean(false);
    try {
      // hidden 1x1 WebView that renders the document for the system print dialog
      printView = new WebView(activity); printView.setVisibility(View.INVISIBLE); activity.rootLayout.addView(printView, new LinearLayout.LayoutParams(1, 1));
      // JavaScript, file and content access are off, so the bill is rendered as static HTML.
      printView.getSettings().setJavaScriptEnabled(false); printView.getSettings().setAllowFileAccess(false); printView.getSettings().setAllowContentAccess(false);
      printView.setWebViewClient(new PrintPreviewClient(this, request, done, print));
      // The timeout is queued before loading starts, so it covers the whole load.
      mainHandler.postDelayed(new ReplyTask(this, done, request, 1), 20000);
      // The https base URL only names the page's origin. Every resource it asks for is refused by
      // PrintPreviewClient.
      printView.loadDataWithBaseURL("https://appassets.androidplatform.net/assets/print.html", html, "text/html", "UTF-8", null);
    } catch (Exception ex) { closeDocument(); throw ex; }
  }

  /**
   * Can be called repeatedly. The document-closed event is sent only if a document was open.
   * printView is cleared before the view is removed and destroyed, so a second call does nothing
   * there. Each step swallows its own failure so the later steps still run.
   */
  public void closeDocument() { boolean wasOpen = documentOpen; documentOpen = false; if (wasOpen) { try { activity.runOnUiThread(new UiTask(activity, new JSONObject().put("event","printer-state").put("status","document-closed").put("ok",true), 0)); } catch (Exception ignored) {} } if (printView != null) { WebView view = printView; printView = null; try { ViewGroup parent = (ViewGroup) view.getParent(); parent.removeView(view); } catch (Exception ignored) {} try { view.destroy(); } catch (Exception ignored) {} } }
  /**
   * A null message, or one over 240 characters, becomes the generic message; a 30-character reason
   * is returned as is.
   */
  public static String errorMessage(Exception ex) { String reason = ex.getMessage(); return reason == null || reason.length() > 240 ? "Printer is unavailable. Check its power and connection, then retry." : reason; }
  public static JSONObject statusJson(String status) throws JSONException { return new JSONObject().put("status", status); }
}
