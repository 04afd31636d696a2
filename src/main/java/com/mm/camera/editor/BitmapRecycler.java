/*
 * Holds bitmaps in insertion order and recycles them in one pass. recycleAll skips any bitmap
 * already recycled, then empties the map so no recycled bitmap stays reachable through it.
 */
package com.mm.camera.editor;

import android.graphics.Bitmap;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class BitmapRecycler {

    public final LinkedHashMap bitmaps = new LinkedHashMap();

    public final void recycleAll() {
        Map cache = bitmaps;
        Collection values = cache.values();

        Iterator iterator = values.iterator();

        while (iterator.hasNext()) {
            Bitmap bitmap = (Bitmap) iterator.next();
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        cache.clear();
    }
}
