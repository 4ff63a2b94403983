/*
 * Bridges the web layer to a native camera screen and to ML Kit text recognition. capture launches
 * NativeOcrCameraActivity with bulk and sealed flags. When that screen finishes,
 * nativeOcrCaptureResult turns its extras into one response holding either barcodes or image
 * captures. recognizeFile reads a crop already saved under the app's external files folder,
 * screens it with the activity's static quality check, and runs three OCR passes before the
 * activity's helper picks the text. One recogniser is created on first use and kept for later
 * calls.
 */
package app.ixnenia.collector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import java.io.File;
import java.io.IOException;

@CapacitorPlugin(name = "NativeOcrCamera")
public class NativeOcrCameraPlugin extends Plugin {
  private TextRecognizer fileRecognizer;

  @PluginMethod
  public void capture(PluginCall call) {
    Intent intent = new Intent(getActivity(), NativeOcrCameraActivity.class);
    // Boolean.TRUE.equals turns a missing or null option into false instead of risking an unboxing
    // error.
    intent.putExtra("bulk", Boolean.TRUE.equals(call.getBoolean("bulk", false)));
    intent.putExtra("sealed", Boolean.TRUE.equals(call.getBoolean("sealed", false)));
    // The last argument names the callback method below; Capacitor routes the camera screen's
    // result there by that name.
    startActivityForResult(call, intent, "nativeOcrCaptureResult");
  }

  /**
   * Reads a number from a crop that is already on disk, using the same ML Kit
   * pipeline as the live camera.
   */
  @PluginMethod
  public void recognizeFile(PluginCall call) {
    String path = call.getString("path");
    if (path == null || path.isEmpty()) { call.reject("path is required"); return; }
    // Only files this app wrote may be read - never let a JS caller point
    // the recogniser at an arbitrary path.
    File ownDir = getContext().getExternalFilesDir(null);
    File file = new File(path);
    try {
      // Canonical paths resolve .. segments and symlinks. The appended separator stops a sibling
      // folder whose name merely starts with the same text from passing the prefix test, and also
      // rejects the directory itself.
      if (ownDir == null || !file.getCanonicalPath().startsWith(ownDir.getCanonicalPath() + File.separator)) {
        call.reject("Only files inside the app's own files directory can be recognised."); return;
      }
    } catch (IOException e) { call.reject("Could not resolve the path."); return; }
    Bitmap source = BitmapFactory.decodeFile(file.getAbsolutePath());
    if (source == null) { call.reject("Could not decode the image."); return; }
    // Reject crops that fail the readability check before running OCR.
    NativeOcrCameraActivity.CropQuality quality = NativeOcrCameraActivity.assessNumberCrop(source);
    // An unreadable crop resolves rather than rejects, with empty text and the quality message, so
    // the caller can tell it apart from an error.
    if (!quality.readable) {
      source.recycle();
      JSObject unreadable = new JSObject();
      unreadable.put("ocrText", "");
      unreadable.put("qualityMessage", quality.message);
      call.resolve(unreadable);
      return;
    }
    if (fileRecognizer == null) fileRecognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
    // Recognise the original plus contrast and black-and-white renditions.
    Bitmap contrast = NativeOcrCameraActivity.enhanceForOcr(source, false);
    Bitmap binary = NativeOcrCameraActivity.enhanceForOcr(source, true);
    Runnable recycleAll = () -> {
      if (!contrast.isRecycled()) contrast.recycle();
      if (!binary.isRecycled()) binary.recycle();
      if (!source.isRecycled()) source.recycle();
    };
    // The passes run one after another, each started from the previous one's success. A failure at
    // any stage recycles all three bitmaps and rejects, and later stages never start, so
    // recycleAll runs exactly once on every path.
    fileRecognizer.process(InputImage.fromBitmap(source, 0)).addOnSuccessListener(original ->
      fileRecognizer.process(InputImage.fromBitmap(contrast, 0)).addOnSuccessListener(contrastResult ->
        fileRecognizer.process(InputImage.fromBitmap(binary, 0)).addOnSuccessListener(binaryResult -> {
          String ocrText = NativeOcrCameraActivity.chooseNumberText(
            original.getText(), contrastResult.getText(), binaryResult.getText());
          JSObject result = new JSObject();
          // The prefix marks the text as a number read.
          result.put("ocrText", "[[NUMBER]]" + ocrText);
          result.put("qualityMessage", "");
          result.put("original", original.getText());
          result.put("enhanced", contrastResult.getText());
          result.put("binary", binaryResult.getText());
          recycleAll.run();
          call.resolve(result);
        }).addOnFailureListener(error -> { recycleAll.run(); call.reject(String.valueOf(error.getMessage())); })
      ).addOnFailureListener(error -> { recycleAll.run(); call.reject(String.valueOf(error.getMessage())); })
    ).addOnFailureListener(error -> { recycleAll.run(); call.reject(String.valueOf(error.getMessage())); });
  }

  @ActivityCallback
  private void nativeOcrCaptureResult(PluginCall call, ActivityResult result) {
    // Without a saved call there is nothing to resolve or reject.
    if (call == null) return;
    // Backing out of the camera and a missing result intent both reject with the fixed text
    // cancelled.
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
      call.reject("cancelled");
      return;
    }
    Intent data = result.getData();
    JSObject response = new JSObject();
    response.put("source", "android-camerax");

    // A barcode list takes precedence over a single barcode, which takes precedence over images;
    // the first match answers the call. With a list, barcode repeats the first entry for callers
    // that read only one value.
    String[] barcodes = data.getStringArrayExtra("barcodes");
    if (barcodes != null && barcodes.length > 0) {
      JSArray values = new JSArray();
      for (String value : barcodes) values.put(value);
      response.put("barcodes", values);
      response.put("barcode", barcodes[0]);
      call.resolve(response);
      return;
    }
    String barcode = data.getStringExtra("barcode");
    if (barcode != null && !barcode.isEmpty()) {
      response.put("barcode", barcode);
      call.resolve(response);
      return;
    }

    String[] paths = data.getStringArrayExtra("imagePaths");
    String[] texts = data.getStringArrayExtra("ocrTexts");
    String[] qualityMessages = data.getStringArrayExtra("qualityMessages");
    if (paths == null || paths.length == 0) {
      call.reject("Native camera did not return an image.");
      return;
    }
    JSArray captures = new JSArray();
    for (int index = 0; index < paths.length; index++) {
      JSObject entry = new JSObject();
      entry.put("imagePath", paths[index]);
      // The text and message arrays may be missing or shorter than paths. For example, with two
      // paths and one text, the second entry gets an empty string instead of an out-of-range
      // error.
      entry.put("ocrText", texts != null && index < texts.length ? texts[index] : "");
      entry.put("qualityMessage", qualityMessages != null && index < qualityMessages.length ? qualityMessages[index] : "");
      captures.put(entry);
    }
    response.put("captures", captures);
    // The first capture is also copied to top-level fields so single-shot callers need not read
    // the captures array.
    response.put("imagePath", paths[0]);
    response.put("ocrText", texts != null && texts.length > 0 ? texts[0] : "");
    response.put("qualityMessage", qualityMessages != null && qualityMessages.length > 0 ? qualityMessages[0] : "");
    call.resolve(response);
  }
}
