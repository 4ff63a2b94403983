/*
 * Exposes two calls to the web layer. saveToDownloads decodes Base64 data and writes it into the
 * public Downloads collection: on Android 10 and later it goes through MediaStore, and below that
 * it writes the file directly and registers it with DownloadManager. openSaved then hands a URI to
 * whatever installed app can view it. The URI string resolved by the first call is what the second
 * call expects back, together with the same MIME type.
 */
package app.ixnenia.collector;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Writes generated files to the user's public Downloads folder.
 */
@CapacitorPlugin(name = "FileSaver")
public class FileSaverPlugin extends Plugin {
  @PluginMethod
  public void saveToDownloads(PluginCall call) {
    String filename = call.getString("filename");
    String data = call.getString("data");
    // Falls back to a generic binary type when the caller gives none. An empty data string passes
    // the check and produces a zero-byte file.
    String mimeType = call.getString("mimeType", "application/octet-stream");
    if (filename == null || filename.isEmpty() || data == null) {
      call.reject("A filename and file data are required.");
      return;
    }
    try {
      // Malformed Base64 throws here and lands in the catch below, so the call is rejected instead
      // of writing anything.
      byte[] bytes = Base64.decode(data, Base64.DEFAULT);
      Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
          ? saveViaMediaStore(filename, mimeType, bytes)
          : saveLegacy(filename, mimeType, bytes);
      JSObject result = new JSObject();
      result.put("uri", uri == null ? "" : uri.toString());
      result.put("location", "Downloads");
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Could not save to Downloads: " + error.getMessage());
    }
  }

  private Uri saveViaMediaStore(String filename, String mimeType, byte[] bytes) throws Exception {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
    values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
    // Marks the row as pending so it stays hidden from other apps until the bytes are fully
    // written; the flag is cleared after the write succeeds.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    Uri target = getContext().getContentResolver()
        .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
    if (target == null) {
      throw new IllegalStateException("Downloads folder was not writable.");
    }
    try (OutputStream out = getContext().getContentResolver().openOutputStream(target)) {
      if (out == null) throw new IllegalStateException("Could not open the destination file.");
      out.write(bytes);
    } catch (Exception error) {
      // Removes the half-created row on any write failure so no empty pending entry is left
      // behind, then rethrows so saveToDownloads rejects the call.
      getContext().getContentResolver().delete(target, null, null);
      throw error;
    }
    values.clear();
    values.put(MediaStore.Downloads.IS_PENDING, 0);
    getContext().getContentResolver().update(target, values, null, null);
    return target;
  }

  private Uri saveLegacy(String filename, String mimeType, byte[] bytes) throws Exception {
    File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    if (!downloads.exists() && !downloads.mkdirs()) {
      throw new IllegalStateException("Downloads folder is unavailable.");
    }
    File target = new File(downloads, filename);
    // Writes straight into the public folder, overwriting any existing file with the same name.
    try (FileOutputStream out = new FileOutputStream(target)) {
      out.write(bytes);
    }
    DownloadManager manager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
    if (manager != null) {
      // Registers the file so it shows in the system downloads list; this step is skipped if the
      // service lookup returns null.
      manager.addCompletedDownload(filename, filename, true, mimeType, target.getAbsolutePath(), bytes.length, true);
    }
    // Returns a content URI rather than a file path, so openSaved can grant the viewing app read
    // access to it.
    return FileProvider.getUriForFile(getContext(), "app.ixnenia.collector.fileprovider", target);
  }

  @PluginMethod
  public void openSaved(PluginCall call) {
    String uri = call.getString("uri");
    String mimeType = call.getString("mimeType", "*/*");
    if (uri == null || uri.isEmpty()) {
      call.reject("No file to open.");
      return;
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setDataAndType(Uri.parse(uri), mimeType);
      // NEW_TASK is needed because the activity is started from a plain context, not an activity.
      // The read grant lets the viewer open a content URI it does not own.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
      getContext().startActivity(intent);
      call.resolve();
    } catch (Exception e) {
      // startActivity throws when no installed app handles the URI and type, which ends up here.
      call.reject("Nothing on this phone can open that file.");
    }
  }
}
