/*
 * Drives the phone's camera app in a loop and turns each photo into a result for the caller. Each
 * shot goes to a new file through a FileProvider URI. onActivityResult decodes the file and then
 * does one of two things: in sealed mode it decodes every barcode in the photo; otherwise it
 * checks the crop's quality and, if readable, runs text recognition on the original and two
 * enhanced copies, one after another. Results pile up in parallel lists, and next() either opens
 * the camera again (bulk) or finishes. A cancelled or undecodable shot ends the loop and returns
 * everything gathered, with RESULT_CANCELED only when nothing was gathered.
 */
package app.ixnenia.collector;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/** Photos from the camera app: number crops read with ML Kit, or sealed items' barcodes; bulk until cancelled. */
public class NativeOcrCameraActivity extends Activity {
  private static final int TAKE_PHOTO = 1;
  /**
   * Matches a slash-separated pair anywhere in the text, up to four digits on each side with
   * optional spaces around the slash, such as 12 / 90 or 123/198; find() does not need the whole
   * text to match.
   */
  private static final Pattern CARD_NUMBER = Pattern.compile("\\d{1,4}\\s*/\\s*\\d{1,4}");

  /** Whether a number crop can be read and, if not, how to retake it. */
  public static final class CropQuality {
    public final boolean readable;
    /**
     * Empty when readable, otherwise the retake advice chosen by assessNumberCrop.
     */
    public final String message;

    CropQuality(boolean readable, String message) {
      this.readable = readable;
      this.message = message;
    }
  }

  /**
   * Parallel lists: collect adds one entry to each of imagePaths, ocrTexts and qualityMessages, so
   * index i of all three describes the same photo.
   */
  private final ArrayList<String> imagePaths = new ArrayList<>();
  private final ArrayList<String> ocrTexts = new ArrayList<>();
  private final ArrayList<String> qualityMessages = new ArrayList<>();
  /**
   * Text of every barcode decoded in sealed mode, in the order found; filled apart from the three
   * lists above.
   */
  private final ArrayList<String> barcodes = new ArrayList<>();
  /**
   * Created on the first number photo and reused for later shots in the same activity.
   */
  private TextRecognizer recognizer;
  /**
   * The file the current shot is written to; replaced by each openCamera call.
   */
  private File photo;
  /**
   * Counts camera launches, so two files made in the same millisecond still get different names.
   */
  private int shots;
  /**
   * Both flags come from the launching intent and default to false: bulk keeps reopening the
   * camera after each result, and sealed reads barcodes instead of a number.
   */
  private boolean bulk;
  private boolean sealed;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    bulk = getIntent().getBooleanExtra("bulk", false);
    sealed = getIntent().getBooleanExtra("sealed", false);
    // The camera opens at once; this activity sets no layout of its own.
    openCamera();
  }

  private void openCamera() {
    // shots starts at 0 and is incremented after use, so the third launch writes
    // capture-<millis>-2.jpg.
    photo = new File(getExternalFilesDir(null), "capture-" + System.currentTimeMillis() + "-" + shots++ + ".jpg");
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    // The camera app writes the full-size photo to this content URI. getUriForFile throws if the
    // authority matches no FileProvider or if the file lies outside its roots.
    intent.putExtra(MediaStore.EXTRA_OUTPUT,
        FileProvider.getUriForFile(this, "app.ixnenia.collector.fileprovider", photo));
    // Without write permission on the URI, the camera app cannot save into the app's file.
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    startActivityForResult(intent, TAKE_PHOTO);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // A cancel, or a file the camera left empty or unreadable, gives null here, because decodeFile
    // returns null when it cannot decode.
    Bitmap image = resultCode == RESULT_OK ? BitmapFactory.decodeFile(photo.getPath()) : null;
    // Sealed photos are deleted once decoded into memory, since only their barcode text is kept;
    // number photos stay because their path is returned.
    if (image == null || sealed) photo.delete();
    if (image == null) {
      finishWithResults();
    } else if (sealed) {
      readBarcodes(image);
    } else {
      // An unreadable crop is still recorded, with empty text and the retake advice, and the loop
      // moves on without running recognition.
      CropQuality quality = assessNumberCrop(image);
      if (!quality.readable) {
        collect(photo.getPath(), "", quality.message);
        return;
      }
      if (recognizer == null) recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
      // Three passes: the photo as taken, a contrast-stretched grey copy and a black-and-white
      // copy; chooseNumberText later picks among their texts.
      Bitmap[] passes = {image, enhanceForOcr(image, false), enhanceForOcr(image, true)};
      // texts is filled by index as each pass finishes.
      readNumber(photo.getPath(), passes, new String[passes.length], 0);
    }
  }

  private void readBarcodes(Bitmap image) {
    // ZXing reads luminance: RGBLuminanceSource converts the ARGB pixels and HybridBinarizer
    // thresholds them.
    BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(
        new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels(image))));
    try {
      // decodeMultiple returns every code it finds, so one photo can add several entries.
      for (Result result : new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(bitmap)) {
        barcodes.add(result.getText());
      }
    } catch (NotFoundException e) {
      openCamera(); // No barcode on this photo: take it again.
      return;
    }
    next();
  }

  /** Reads the passes in turn, then keeps the text that reads as the number. */
  private void readNumber(String path, Bitmap[] passes, String[] texts, int index) {
    // All passes are done once index reaches 3, so texts holds one string per pass. The [[NUMBER]]
    // marker is prefixed even when the chosen text is empty.
    if (index == passes.length) {
      collect(path, "[[NUMBER]]" + chooseNumberText(texts[0], texts[1], texts[2]), "");
      return;
    }
    // Rotation 0 reads the bitmap as stored. The next pass starts only from this pass's success
    // listener, so passes never overlap.
    recognizer.process(InputImage.fromBitmap(passes[index], 0))
        .addOnSuccessListener(text -> {
          texts[index] = text.getText();
          readNumber(path, passes, texts, index + 1);
        })
        .addOnFailureListener(error -> collect(path, "", String.valueOf(error.getMessage())));
  }

  private void collect(String path, String ocrText, String qualityMessage) {
    imagePaths.add(path);
    ocrTexts.add(ocrText);
    qualityMessages.add(qualityMessage);
    next();
  }

  private void next() {
    // In bulk mode, only a cancelled or undecodable shot, through onActivityResult, ends the loop.
    if (bulk) openCamera();
    else finishWithResults();
  }

  private void finishWithResults() {
    Intent data = new Intent();
    // Bulk returns every barcode as an array; single mode returns just the first one decoded.
    if (!barcodes.isEmpty()) {
      if (bulk) data.putExtra("barcodes", barcodes.toArray(new String[0]));
      else data.putExtra("barcode", barcodes.get(0));
    }
    data.putExtra("imagePaths", imagePaths.toArray(new String[0]));
    data.putExtra("ocrTexts", ocrTexts.toArray(new String[0]));
    data.putExtra("qualityMessages", qualityMessages.toArray(new String[0]));
    // The three arrays are always attached, empty if nothing was read. Cancelling the first shot
    // gives RESULT_CANCELED, while two bulk photos followed by a cancel give RESULT_OK.
    setResult(imagePaths.isEmpty() && barcodes.isEmpty() ? RESULT_CANCELED : RESULT_OK, data);
    finish();
  }

  /**
   * Checks run in order and the first failure wins: size, then brightest level under 60, then
   * darkest level over 190, then a spread under 60. A 200×40 crop, left half black and right half
   * white, keeps levels 0 and 255 after the 1% cut and passes; the same crop 60 pixels wide fails
   * as too small before levels matter.
   */
  public static CropQuality assessNumberCrop(Bitmap crop) {
    int[] range = levelRange(luminance(crop));
    String retake = crop.getWidth() < 80 || crop.getHeight() < 20 ? "Too small: move closer and retake."
        : range[1] < 60 ? "Too dark: add light and retake."
        : range[0] > 190 ? "Washed out: avoid glare and retake."
        : range[1] - range[0] < 60 ? "No contrast: retake in even light, in focus." : "";
    return new CropQuality(retake.isEmpty(), retake);
  }

  /** A new greyscale copy with its contrast stretched; black and white when binary. */
  public static Bitmap enhanceForOcr(Bitmap source, boolean binary) {
    int[] levels = luminance(source);
    int[] range = levelRange(levels);
    // span is at least 1, so a flat image does not divide by zero; with every level equal, each
    // one maps to 0.
    int span = Math.max(1, range[1] - range[0]);
    for (int i = 0; i < levels.length; i++) {
      // Maps the kept range onto 0–255 and clamps the cut tails. With range 40 to 200, span is
      // 160: level 120 becomes 80·255/160 = 127, which is 0 in binary mode, while 121 becomes 129,
      // which is 255.
      int level = Math.min(255, Math.max(0, (levels[i] - range[0]) * 255 / span));
      if (binary) level = level < 128 ? 0 : 255;
      // levels is reused to hold opaque grey ARGB colours for the new bitmap; source is only read,
      // never modified.
      levels[i] = Color.rgb(level, level, level);
    }
    return Bitmap.createBitmap(levels, source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
  }

  /** The first text that holds a card number such as 123/198, else the one with most digits. */
  public static String chooseNumberText(String original, String contrast, String binary) {
    // Texts are tried original first, so an earlier match wins. For 1234567, No. 12/90 and 12/9O
    // the result is No. 12/90, the first text with a slash pair. For 12, 0123 and Ol23 there is no
    // pair, and 0123 wins with four digits. Ties keep the earlier text because the count must be
    // strictly greater; nulls are skipped, and with no digits anywhere the result is empty.
    String best = "";
    int mostDigits = 0;
    for (String text : new String[] {original, contrast, binary}) {
      if (text == null) continue;
      if (CARD_NUMBER.matcher(text).find()) return text.trim();
      int digits = text.replaceAll("\\D", "").length();
      if (digits > mostDigits) {
        best = text.trim();
        mostDigits = digits;
      }
    }
    return best;
  }

  private static int[] pixels(Bitmap bitmap) {
    // One ARGB int per pixel, row by row, with a stride equal to the width.
    int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
    bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
    return pixels;
  }

  private static int[] luminance(Bitmap bitmap) {
    int[] pixels = pixels(bitmap);
    for (int i = 0; i < pixels.length; i++) {
      int color = pixels[i];
      // Weighted sum with integer weights totalling 1000, so white stays 255 and pure red gives
      // 299·255/1000 = 76, the division truncating.
      pixels[i] = (299 * Color.red(color) + 587 * Color.green(color) + 114 * Color.blue(color)) / 1000;
    }
    return pixels;
  }

  /** The darkest and brightest levels, leaving out 1% at each end as noise. */
  private static int[] levelRange(int[] levels) {
    int[] sorted = levels.clone();
    Arrays.sort(sorted);
    // 1% of the pixel count, rounded down. A 200×40 crop has 8000 levels and drops 80 at each end;
    // under 100 pixels, nothing is dropped.
    int cut = sorted.length / 100;
    // Returns {darkest, brightest}; callers read index 0 as the low level and index 1 as the high
    // one.
    return new int[] {sorted[cut], sorted[sorted.length - 1 - cut]};
  }
}
