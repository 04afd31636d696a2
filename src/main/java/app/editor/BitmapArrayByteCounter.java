/*
 * Reports the total allocation bytes of the wrapped PortraitMasks bitmaps through getTimestamp,
 * and close closes those masks.
 */
package app.editor;

import android.graphics.Bitmap;

public final class BitmapArrayByteCounter implements TimedResource {
    public final PortraitMasks bitmaps;

    public BitmapArrayByteCounter(PortraitMasks portraitMasks) {
        this.bitmaps = portraitMasks;
    }

    @Override
    public final long getTimestamp() {
        // Summed as long, so many large bitmaps cannot overflow the total.
        long total = 0L;
        for(Bitmap bitmap : this.bitmaps.bitmaps){
            total += ((long)bitmap.getAllocationByteCount());
        }

        return total;
    }

    @Override
    public final void close() {
        this.bitmaps.close();
    }
}
