/*
 * Runs one backup write-and-verify and reports it for its request id through the exporter: the
 * verified result, or a fixed message if anything throws. The exporter's saving flag is cleared on
 * every path, so another save can start.
 */
package app.billing;

import android.net.Uri;

public final class BackupVerifyTask implements Runnable {
  public final BackupExporter exporter; public final int requestId; public final Uri uri; public final byte[] data; public final String fileName;
  public BackupVerifyTask(BackupExporter exporter, int requestId, Uri uri, byte[] data, String fileName) { this.exporter = exporter; this.requestId = requestId; this.uri = uri; this.data = data; this.fileName = fileName; }
  @Override public final void run() { try { exporter.respond(requestId, exporter.writeAndVerify(uri, data, fileName, "Chosen backup folder"), null); } catch (Exception exception) { exporter.respond(requestId, null, "Backup could not be verified. Nothing was removed."); } finally { exporter.saving.set(false); } }
}
