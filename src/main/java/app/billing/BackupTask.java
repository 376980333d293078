/*
 * Runs as a job that checks a base64 backup string and saves the decoded JSON to Downloads. It
 * checks the encoding, decodes it, caps the size, checks the JSON shape, then checks for a cancel.
 * On API 29 and up it inserts a pending MediaStore entry, writes and verifies it, clears the
 * pending flag, and replies. Below API 29 it hands the bytes to TrialTask on the UI thread.
 */
package app.billing;

import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.IOException;

import org.json.JSONObject;

public final class BackupTask implements Runnable {
    public final BackupExporter manager;
    public final String data;
    public final String fileName;
    public final int requestId;

    public BackupTask(BackupExporter manager, String data, String fileName, int requestId) {
        this.manager = manager;
        this.data = data;
        this.fileName = fileName;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // Stays true on every path except the older-Android handoff.
        boolean releaseSaving = true;
        // Stays null until the insert succeeds, so the catch deletes only an entry that exists.
        Uri uri = null;
        try {
            // Allows only the standard alphabet, with at most two trailing '=' and a length that
            // is a multiple of 4. For example, "QUJD" passes but "QUJ" fails.
            if (!data.matches("[A-Za-z0-9+/]*={0,2}") || data.length() % 4 != 0) {
                throw new Exception("Invalid backup encoding.");
            }
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            // The limit applies to the decoded bytes, not to the base64 text.
            if (bytes.length > 25_000_000) throw new Exception("Backup is too large. Nothing was removed.");
            JSONObject parsed = new JSONObject(new String(bytes, "UTF-8"));
            // Each getter throws if its key is missing or has the wrong type, so these three calls
            // act as shape checks and their results are not used.
            parsed.getJSONObject("settings");
            parsed.getJSONArray("items");
            parsed.getJSONArray("invoices");
            // Cancel is checked only here. Nothing has been written at this point, so stopping
            // leaves storage untouched.
            if (manager.cancelled) throw new Exception("Backup stopped. Nothing was removed.");
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues v = new ContentValues();
                v.put(MediaStore.Downloads.DISPLAY_NAME, fileName);
                v.put(MediaStore.Downloads.MIME_TYPE, "application/json");
                v.put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/OnePlusBilling");
                v.put(MediaStore.Downloads.IS_PENDING, 1);
                uri = manager.activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v);
                if (uri == null) throw new IOException();
                JSONObject result = manager.writeAndVerify(uri, bytes, fileName, "Downloads/OnePlusBilling");
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                // The update must report exactly one row changed, or the save counts as failed.
                if (manager.activity.getContentResolver().update(uri, done, null, null) != 1) throw new IOException();
                manager.respond(requestId, result, null);
            } else {
                // Parks the save on the manager for the UI-thread task to pick up.
                manager.pendingBytes = bytes;
                manager.pendingName = fileName;
                manager.pendingId = requestId;
                // Older Android versions continue on the UI thread, which keeps the save flag set.
                releaseSaving = false;
                manager.activity.runOnUiThread(new TrialTask(manager, fileName, requestId));
            }
        } catch (Exception exception) {
            if (uri != null) {
                try {
                    manager.activity.getContentResolver().delete(uri, null, null);
                } catch (Exception ignored) { }
            }
            // Every failure gets the same message, and the exception's own text is not passed on.
            manager.respond(requestId, null, "Backup could not be saved or verified. Nothing was removed. Free device storage and retry.");
        } finally {
            if (releaseSaving) manager.saving.set(false);
        }
    }
}
