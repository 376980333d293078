/*
 * Holds the shared state of a backup save and the helpers BackupTask calls: a SHA-256 hex digest
 * of a stream, a write-then-read-back check on a content URI, and a JSON reply sent to the UI
 * thread. The reply carries the request id, an ok flag, and either a result or an error.
 * BackupTask checks the cancelled flag before it writes anything. It clears the saving flag when
 * it ends, except on older Android, where it fills the pending fields instead.
 */
package app.billing;

import android.net.Uri;

import com.brilerel.billingoffline.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Saves backup JSON files to Android Downloads through MediaStore.
 */
public final class BackupExporter {
    public final MainActivity activity;
    /**
     * A single worker thread runs the submitted jobs one after another, in the order they were
     * given.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean saving = new AtomicBoolean(false);
    /**
     * Volatile, so a cancel set on another thread is seen by the worker thread.
     */
    public volatile boolean cancelled;
    public byte[] pendingBytes;
    public String pendingName;
    public int pendingId;

    public BackupExporter(MainActivity activity) {
        this.activity = activity;
    }

    public static String sha256Hex(InputStream in) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) digest.update(buffer, 0, n);
        StringBuilder out = new StringBuilder();
        // Masking gives 0 to 255, so each of the 32 digest bytes becomes exactly two hex digits,
        // 64 characters in all.
        for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return out.toString();
    }

    /**
     * A null error marks success, and the reply then holds result. Otherwise it holds only error,
     * and any exception while building or posting the reply is dropped.
     */
    public final void respond(int id, JSONObject result, String error) {
        try {
            JSONObject response = new JSONObject().put("id", id).put("ok", error == null);
            if (error == null) response.put("result", result); else response.put("error", error);
            activity.runOnUiThread(new UiTask(activity, response.toString(), 1));
        } catch (Exception ignored) { }
    }

    public final JSONObject writeAndVerify(Uri uri, byte[] bytes, String fileName, String location) throws Exception {
        // Try-with-resources closes the stream before the read-back below. A null stream is turned
        // into an IOException.
        try (OutputStream out = activity.getContentResolver().openOutputStream(uri, "w")) {
            if (out == null) throw new IOException();
            out.write(bytes);
            out.flush();
        }
        // The in-memory hash is compared with a hash of what storage returns. A mismatch throws,
        // so the caller deletes the entry.
        String sha256 = sha256Hex(new ByteArrayInputStream(bytes));
        String actual;
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException();
            actual = sha256Hex(in);
        }
        if (!sha256.equals(actual)) throw new IOException("Backup verification failed.");
        return new JSONObject().put("saved", true).put("bytes", bytes.length)
            .put("sha256", actual).put("name", fileName).put("location", location);
    }
}
