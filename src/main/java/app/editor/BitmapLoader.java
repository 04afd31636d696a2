/*
 * Single-method contract that loads a Bitmap from a string argument and may throw IOException.
 */
package app.editor;

import android.graphics.Bitmap;

import java.io.IOException;

public interface BitmapLoader {
    Bitmap loadBitmap(String str) throws IOException;
}
