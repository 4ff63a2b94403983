/*
 * Exercises the FileSaver and NativeOcrCamera plug-ins through the same JSON message path the web
 * page uses. call posts a message to the bridge's androidBridge interface, and answer parses the
 * last script the bridge evaluated. This works because runOnUiThread runs at once on the
 * Robolectric main thread. capture also plays the camera app: it builds NativeOcrCameraActivity
 * from the plug-in's intent, writes a JPEG into each requested output URI and hands the activity's
 * result back to MainActivity. Test images are drawn with java.awt.
 */
package app.ixnenia.collector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import com.getcapacitor.Bridge;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

/** The plug-ins, called as the page calls them. */
@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
  /**
   * Options for openSaved; org.json accepts the single quotes and unquoted keys used in all these
   * option strings.
   */
  private static final String SAVED = "{uri: 'content://media/external/downloads/7', mimeType: 'text/csv'}";
  /**
   * JUnit makes a new instance for each test, so each test gets its own activity and page.
   */
  private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
  private final ShadowWebView page = shadowOf(main.getBridge().getWebView());

  /** FileProvider keeps its roots in a static map; Robolectric gives each test new folders. */
  @Before
  public void forgetFileProviderRoots() throws Exception {
    // getDeclaredField throws if the library has no private field by this name.
    Field roots = FileProvider.class.getDeclaredField("sCache");
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
  }

  private JSONObject call(String plugin, String method, String options) throws Exception {
    ((Bridge) page.getJavascriptInterface("androidBridge")).postMessage(new JSONObject().put("callbackId", "1")
        .put("pluginId", plugin).put("methodName", method).put("options", new JSONObject(options)).toString());
    return answer();
  }

  /** The last message the bridge sent to the page. */
  private JSONObject answer() throws Exception {
    String script = page.getLastEvaluatedJavascript();
    // Keeps the text between the first ( and the last ), which is the JSON passed to
    // window.Capacitor.fromNative; null when no script has run.
    return script == null ? null : new JSONObject(script.substring(script.indexOf('(') + 1, script.lastIndexOf(')')));
  }

  private String error(String plugin, String method, String options) throws Exception {
    return call(plugin, method, options).getJSONObject("error").getString("message");
  }

  @Test
  public void saveToDownloadsWritesTheDecodedBytes() throws Exception {
    // The base64 data must read back from the saved uri as the bytes of 123/198.
    JSONObject answer = call("FileSaver", "saveToDownloads",
        "{filename: 'cards.csv', data: 'MTIzLzE5OA==', mimeType: 'text/csv'}").getJSONObject("data");
    assertEquals("Downloads", answer.getString("location"));
    assertTrue(answer.getString("uri").startsWith("content://media/external/downloads/"));
    try (InputStream in = main.getContentResolver().openInputStream(Uri.parse(answer.getString("uri")))) {
      assertEquals("123/198", new String(in.readAllBytes()));
    }
    // API 24-28: a uri that other apps can open.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
    ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
    assertTrue(call("FileSaver", "saveToDownloads", "{filename: 'a', data: ''}").getJSONObject("data")
        .getString("uri").startsWith("content://app.ixnenia.collector.fileprovider/"));
  }

  @Test
  public void saveToDownloadsRejectsAMissingFilenameAndMalformedBase64() throws Exception {
    // A missing filename is rejected before the data is looked at.
    assertEquals("A filename and file data are required.", error("FileSaver", "saveToDownloads", "{data: 'AA=='}"));
    // A single base64 character cannot be decoded, and the rejection begins with Could not save
    // to.
    assertTrue(error("FileSaver", "saveToDownloads", "{filename: 'a', data: 'A'}").startsWith("Could not save to"));
  }

  @Test
  public void openSavedStartsAViewer() throws Exception {
    assertTrue(call("FileSaver", "openSaved", SAVED).getBoolean("success"));
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    // The whole intent is compared through toUri(0): data, MIME type and launch flags together.
    assertEquals("content://media/external/downloads/7#Intent;type=text/csv;launchFlags=0x10000001;end", started.toUri(0));
  }

  @Test
  public void openSavedRejectsAnEmptyUriAndAUriNothingCanOpen() throws Exception {
    assertEquals("No file to open.", error("FileSaver", "openSaved", "{uri: ''}"));
    // With activity checking on, starting an activity that nothing handles throws, and the plug-in
    // answers with this rejection.
    shadowOf(main.getApplication()).checkActivities(true);
    assertEquals("Nothing on this phone can open that file.", error("FileSaver", "openSaved", SAVED));
  }

  private static BufferedImage card(String text) {
    // A 400×100 white card: the default paint of a new Graphics2D on a BufferedImage is white, so
    // fillRect whitens it before the black text is drawn.
    BufferedImage image = new BufferedImage(400, 100, BufferedImage.TYPE_INT_RGB);
    Graphics2D graphics = image.createGraphics();
    graphics.fillRect(0, 0, 400, 100);
    graphics.setColor(java.awt.Color.BLACK);
    graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 56));
    graphics.drawString(text, 30, 72);
    return image;
  }

  private JSONObject recognize(BufferedImage crop) throws Exception {
    // The file sits inside getExternalFilesDir, which recognizeFile accepts, unlike /etc/hosts
    // below.
    File file = new File(main.getExternalFilesDir(null), "crop.png");
    ImageIO.write(crop, "png", file);
    return call("NativeOcrCamera", "recognizeFile", new JSONObject().put("path", file.getPath()).toString());
  }

  /** Calls capture and plays the camera app for each photo (null cancels); returns the page's answer. */
  private JSONObject capture(String options, BufferedImage... photos) throws Exception {
    call("NativeOcrCamera", "capture", options);
    // The plug-in's intent, which carries the bulk and sealed options to the camera activity.
    Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
    // setup runs onCreate, which launches the first camera intent.
    Activity camera = Robolectric.buildActivity(NativeOcrCameraActivity.class, started).setup().get();
    for (BufferedImage photo : photos) {
      Intent shot = shadowOf(camera).getNextStartedActivityForResult().intent;
      if (photo != null) {
        // The photo is written where the activity asked the camera to write it, through its
        // FileProvider uri.
        Uri output = shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = camera.getContentResolver().openOutputStream(output)) {
          ImageIO.write(photo, "jpg", out);
        }
      }
      // Each result makes the activity either open the camera again or finish, so the photos
      // passed in must match the shots it asks for.
      shadowOf(camera).receiveResult(shot, photo == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, null);
    }
    // MainActivity receives whatever the camera activity set, as the system would deliver it.
    shadowOf(main).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    return answer();
  }

  @Test
  public void recognizeFileReadsTheNumberOnACrop() throws Exception {
    // The marker prefix shows that the text went through chooseNumberText.
    assertEquals("[[NUMBER]]123/198", recognize(card("123/198")).getJSONObject("data").getString("ocrText"));
  }

  @Test
  public void recognizeFileRejectsOutsidePathsAndAnswersUnreadableCrops() throws Exception {
    assertEquals("Only files inside the app's own files directory can be recognised.",
        error("NativeOcrCamera", "recognizeFile", "{path: '/etc/hosts'}"));
    // An all-white card has a darkest level of 255, over 190, so it is rejected as washed out and
    // never recognised.
    JSONObject blank = recognize(card("")).getJSONObject("data");
    assertEquals("", blank.getString("ocrText"));
    assertTrue(blank.getString("qualityMessage").startsWith("Washed out"));
  }

  @Test
  public void captureReadsTheNumberOnACardPhoto() throws Exception {
    JSONObject answer = capture("{}", card("45/102")).getJSONObject("data");
    assertEquals("[[NUMBER]]45/102", answer.getString("ocrText"));
  }

  @Test
  public void captureCollectsBulkPhotosReadsSealedBarcodesAndRejectsACancel() throws Exception {
    // Two bulk shots and then a cancel: both captures come back, in order.
    JSONObject bulk = capture("{bulk: true}", card("1/50"), card("2/50"), null).getJSONObject("data");
    assertEquals("[[NUMBER]]2/50", bulk.getJSONArray("captures").getJSONObject(1).getString("ocrText"));
    // The first photo has no barcode, so the activity retakes without recording it; the QR code in
    // the second photo comes back as the single barcode.
    JSONObject sealed = capture("{sealed: true}", card("no code"), MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode("SEALED-0042", BarcodeFormat.QR_CODE, 240, 240))).getJSONObject("data");
    assertEquals("SEALED-0042", sealed.getString("barcode"));
    // Cancelling the only shot returns RESULT_CANCELED, which the plug-in rejects as cancelled.
    assertEquals("cancelled", capture("{}", (BufferedImage) null).getJSONObject("error").getString("message"));
  }

  /** The quality of a crop whose left half has one colour and right half another. */
  private static NativeOcrCameraActivity.CropQuality quality(int width, int left, int right) {
    // The crop is 40 pixels high, so only the width decides the size check.
    int[] pixels = new int[width * 40];
    for (int i = 0; i < pixels.length; i++) pixels[i] = i % width < width / 2 ? left : right;
    return NativeOcrCameraActivity.assessNumberCrop(Bitmap.createBitmap(pixels, width, 40, Bitmap.Config.ARGB_8888));
  }

  @Test
  public void numberCropRules() {
    // 60 pixels wide is under the 80 minimum.
    assertTrue(quality(60, Color.BLACK, Color.WHITE).message.startsWith("Too small"));
    // The brightest level is 0, under 60.
    assertTrue(quality(200, Color.BLACK, Color.BLACK).message.startsWith("Too dark"));
    // LTGRAY is grey level 204, so the darkest level is over 190.
    assertTrue(quality(200, Color.WHITE, Color.LTGRAY).message.startsWith("Washed out"));
    // GRAY is level 136 throughout: a spread of 0, but neither too dark nor washed out.
    assertTrue(quality(200, Color.GRAY, Color.GRAY).message.startsWith("No contrast"));
    // Levels 0 and 255 pass every rule.
    assertTrue(quality(200, Color.BLACK, Color.WHITE).readable);
    assertEquals("No. 12/90", NativeOcrCameraActivity.chooseNumberText("1234567", " No. 12/90 ", "12/9O"));
    assertEquals("0123", NativeOcrCameraActivity.chooseNumberText("12", "0123", "Ol23"));
    assertEquals("", NativeOcrCameraActivity.chooseNumberText("", "none", null));
  }
}
