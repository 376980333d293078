package app.billing;

import android.net.Uri;

import java.util.concurrent.atomic.AtomicBoolean;

public final class BackupVerifyTask implements Runnable {
  public final BackupExporter owner; public final int code; public final Uri folder; public final byte[] data; public final String label;
  public BackupVerifyTask(BackupExporter owner, int code, Uri folder, byte[] data, String label) { this.owner = owner; this.code = code; this.folder = folder; this.data = data; this.label = label; }
  /**
   * saving is cleared in finally, so another backup can start after a failure. Any exception
   * becomes one fixed message.
   */
  @Override public final void run() { int code = this.code; Uri folder = this.folder; byte[] data = this.data; String label = this.label; BackupExporter exporter = owner; AtomicBoolean busy = exporter.saving; try { exporter.respond(code, exporter.writeAndVerify(folder, data, label, "Chosen backup folder"), null); } catch (Exception exception) { exporter.respond(code, null, "Backup could not be verified. Nothing was removed."); } finally { busy.set(false); } }
}
