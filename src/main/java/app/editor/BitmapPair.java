/*
 * Keeps two bitmaps together so that one recycle call releases both of them.
 */
package app.editor;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Holds two bitmaps and releases both.
 */
public final class BitmapPair {

    public final Bitmap first;
    public final Bitmap second;

    public BitmapPair(Bitmap first, Bitmap second, ArrayList<String> detections) {
        this.first = first;
        this.second = second;
        Collections.unmodifiableList(new ArrayList<>(detections));
    }

    public void recycle() {
        // When both fields hold the same bitmap, only the second block frees it, so it is recycled
        // once; null or already recycled bitmaps are skipped.
        if (second != first && second != null && !second.isRecycled()) {
            second.recycle();
        }
        if (first != null && !first.isRecycled()) {
            first.recycle();
        }
    }
}
