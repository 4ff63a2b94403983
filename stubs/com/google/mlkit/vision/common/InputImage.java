// Stand-in for ML Kit's InputImage (see README).
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
  public final Bitmap bitmap;

  private InputImage(Bitmap bitmap) {
    this.bitmap = bitmap;
  }

  public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
    return new InputImage(bitmap);
  }
}
