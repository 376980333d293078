/*
 * Covers saving files: export through the system picker, the format, size and licence checks
 * before the picker opens, and safety backups. A safety backup goes to the Downloads collection,
 * or on Android 9 and below to a user-picked file. Exports keep their data pending until the
 * picker answers and allow only one pending save at a time. Safety backups run on
 * fileSaver.executor. They are decoded, checked as records, written and then reported with a
 * SHA-256. Only one runs at a time, and any failure is reported as "Nothing was removed".
 */
package com.brilerel.billingoffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.billing.BackupExporter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.util.ReflectionHelpers;

public class SaveTest extends BillingRun {
  /**
   * These are the smallest records the safety backup accepts. A document without "invoices" is
   * refused.
   */
  static final String RECORDS = "{\"settings\":{},\"items\":[],\"invoices\":[]}";

  static String base64(String text) { return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8)); }

  /**
   * Builds a request whose file name follows the safety-backup pattern with the given reason. A
   * plain name such as backup.json is refused before any work is done.
   */
  static String safety(int id, String base64, String reason) throws Exception {
    return new JSONObject().put("id", id).put("base64", base64)
        .put("name", "OnePlusBilling-backup-before-" + reason + "-2026-12-16T00-50-35-123Z-0a1b2c3d.json").toString();
  }

  /**
   * Counts the rows in the shared Downloads collection, showing how many safety backups were
   * actually written. try-with-resources closes the cursor.
   */
  int downloads() {
    try (Cursor rows = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, null, null, null, null)) {
      return rows.getCount();
    }
  }

  @Test public void aBackupNamedFileIsSavedWhereTheUserPicksWithoutALicence() throws Exception {
    // A file with a backup name may be exported without a licence. The picker opens with request
    // code 42, and a space and a slash in the suggested title each become an underscore.
    bridge.saveDocument(base64(RECORDS), "OnePlusBilling-backup-2026 12/16.json", "application/json");
    IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(42, picker.requestCode);
    assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
    assertEquals("application/json", picker.intent.getType());
    assertEquals("OnePlusBilling-backup-2026_12_16.json", picker.intent.getStringExtra(Intent.EXTRA_TITLE));
    // While the first export waits for the picker, another save is refused.
    bridge.saveDocument(base64("{}"), "OnePlusBilling-backup-2.json", "application/json");
    assertEquals("Save the current file first", toast());
    File target = new File(activity.getCacheDir(), "picked.json");
    // The picker's answer writes the pending decoded bytes to the chosen file, so it holds the
    // records text exactly.
    shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
    assertEquals(RECORDS, Files.readString(target.toPath()));
    assertEquals("File saved", toast());
  }

  @Test public void exportsAreCheckedBeforeThePickerOpens() {
    // A single Base64 character cannot decode, so nothing is left pending.
    bridge.saveDocument("A", "OnePlusBilling-backup-1.json", "application/json");
    assertEquals("Could not export file", toast());
    assertNull(activity.pendingSaveData);
    // A name that is not a backup goes through the licence gate, and with no licence it only shows
    // the renew toast.
    bridge.saveDocument(base64("Bill 1"), "bill.txt", "text/plain");
    idle();
    assertTrue(toast().startsWith("Activate or renew your license."));
    // 35,000,004 characters is a valid Base64 length, so this fails on size rather than format. No
    // picker opens for any of the three.
    bridge.saveDocument("A".repeat(35_000_004), "OnePlusBilling-backup-1.json", "application/json");
    assertEquals("Export is too large. Export smaller reports or use Windows.", toast());
    assertNull(shadowOf(activity).getNextStartedActivityForResult());
  }

  @Test public void aSafetyBackupIsWrittenToDownloadsAndReadBack() throws Exception {
    // The reply goes through a script guarded by the reply handler's name, keeps id 3, gives a
    // display location and gives the SHA-256 of the decoded bytes.
    bridge.saveSafetyBackup(safety(3, base64(RECORDS), "demo-removal"));
    settle(activity.fileSaver.executor);
    assertTrue(js().startsWith("window.BillingSafetyBackupReply&&"));
    JSONObject reply = reply();
    assertEquals(3, reply.getInt("id"));
    JSONObject result = reply.getJSONObject("result");
    assertEquals("Downloads/OnePlusBilling", result.getString("location"));
    byte[] records = RECORDS.getBytes(StandardCharsets.UTF_8);
    assertEquals(BackupExporter.sha256Hex(new ByteArrayInputStream(records)), result.getString("sha256"));
    try (Cursor rows = activity.getContentResolver().query(MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        new String[] {MediaStore.Downloads._ID, MediaStore.Downloads.RELATIVE_PATH}, null, null, null)) {
      assertTrue(rows.moveToFirst());
      // The stored relative path starts with the app's folder under Download. The row is then read
      // back byte for byte.
      assertTrue(rows.getString(1).startsWith("Download/OnePlusBilling"));
      Uri saved = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, rows.getString(0));
      try (InputStream in = activity.getContentResolver().openInputStream(saved)) { assertArrayEquals(records, in.readAllBytes()); }
    }
    // The saving flag is released once the backup is done.
    assertFalse(activity.fileSaver.saving.get());
  }

  @Test public void badSafetyBackupsAreRefusedWithNothingWritten() throws Exception {
    // A bad name is refused at once, without the executor. Bad Base64 and records without invoices
    // are refused only after the executor runs. Either way nothing is written to Downloads.
    bridge.saveSafetyBackup(new JSONObject(safety(4, base64(RECORDS), "demo-removal")).put("name", "backup.json").toString());
    assertEquals("Invalid safety backup request.", reply().getString("error"));
    String unsaved = "Backup could not be saved or verified. Nothing was removed. Free device storage and retry.";
    bridge.saveSafetyBackup(safety(5, "not base64!", "demo-removal"));
    settle(activity.fileSaver.executor);
    assertEquals(unsaved, reply().getString("error"));
    bridge.saveSafetyBackup(safety(6, base64("{\"settings\":{},\"items\":[]}"), "business-reset"));
    settle(activity.fileSaver.executor);
    assertEquals(unsaved, reply().getString("error"));
    assertEquals(0, downloads());

    CountDownLatch busy = new CountDownLatch(1);
    // This blocks the executor, so backup 7 stays queued. Backup 8 is refused at once because
    // saving is already marked.
    activity.fileSaver.executor.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) {} });
    bridge.saveSafetyBackup(safety(7, base64(RECORDS), "business-reset"));
    bridge.saveSafetyBackup(safety(8, base64(RECORDS), "business-reset"));
    assertEquals("{\"id\":8,\"ok\":false,\"error\":\"A backup is already being saved. Nothing was removed.\"}", reply().toString());
    busy.countDown();
    settle(activity.fileSaver.executor);
    // After the block is released, backup 7 completes and writes exactly one row.
    assertEquals(7, reply().getInt("id"));
    assertEquals(1, downloads());
  }

  @Test public void belowAndroid10TheSafetyBackupGoesWhereTheUserPicks() throws Exception {
    int sdk = Build.VERSION.SDK_INT;
    // Changing SDK_INT to 28 sends the backup down the picker path. The original value is restored
    // in finally so that later tests in the same JVM are not affected.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    try {
      bridge.saveSafetyBackup(safety(9, base64(RECORDS), "business-reset"));
      settle(activity.fileSaver.executor);
      IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
      // Request code 43 is kept apart from plain exports, and the suggested title keeps the
      // safety-backup name.
      assertEquals(43, picker.requestCode);
      assertTrue(picker.intent.getStringExtra(Intent.EXTRA_TITLE).startsWith("OnePlusBilling-backup-before-business-reset-"));
      File target = new File(activity.getCacheDir(), "chosen.json");
      shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
      settle(activity.fileSaver.executor);
      assertEquals("Chosen backup folder", reply().getJSONObject("result").getString("location"));
      assertEquals(RECORDS, Files.readString(target.toPath()));

      bridge.saveSafetyBackup(safety(10, base64(RECORDS), "demo-removal"));
      settle(activity.fileSaver.executor);
      picker = shadowOf(activity).getNextStartedActivityForResult();
      shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
      // A cancelled picker is a successful reply with saved false, not an error. The saving flag
      // is released, and nothing reaches Downloads.
      assertEquals("{\"id\":10,\"ok\":true,\"result\":{\"saved\":false,\"cancelled\":true}}", reply().toString());
      assertFalse(activity.fileSaver.saving.get());
      assertEquals(0, downloads());
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }
  }
}
