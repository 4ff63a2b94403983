// Stand-in for ML Kit's TextRecognizer (see README): hands the image to Debian's tesseract command.
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

public class TextRecognizer {
  /**
   * Waits for tesseract and returns a finished Task, whereas ML Kit's process completes its Task
   * later.
   */
  public Task<Text> process(InputImage image) {
    try {
      File png = File.createTempFile("ocr", ".png");
      try (FileOutputStream out = new FileOutputStream(png)) {
        image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      }
      Process tesseract = new ProcessBuilder("tesseract", png.getPath(), "stdout", "--psm", "6")
          .redirectError(ProcessBuilder.Redirect.DISCARD).start();
      String text = new String(tesseract.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
      png.delete();
      if (tesseract.waitFor() != 0) throw new IllegalStateException("tesseract failed");
      return new Task<>(new Text(text), null);
    } catch (Exception e) {
      return new Task<>(null, e);
    }
  }
}
