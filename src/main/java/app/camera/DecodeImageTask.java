/*
 * Decodes a PageSlot's bytes into an ARGB_8888 bitmap off the view's thread, then posts a
 * BitmapLoadTask to the RenderHost carrying that bitmap with the frame index and target size. A
 * null bitmap is still posted when decoding is skipped or fails, so the receiver always hears back
 * for the frame.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class DecodeImageTask implements Runnable {
    public final RenderHost view;
    public final PageSlot payload;
    public final int frameIndex;
    public final int width;
    public final int height;

    public DecodeImageTask(RenderHost view, PageSlot payload, int frameIndex, int width, int height) {
        this.view = view;
        this.payload = payload;
        this.frameIndex = frameIndex;
        this.width = width;
        this.height = height;
    }

    @Override
    public void run() {
        byte[] data = payload.data;
        Bitmap bitmap = null;
        // Payloads shorter than four bytes skip decoding entirely, so the posted bitmap is null.
        if (data.length >= 4) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            if (bitmap != null) {
                bitmap.prepareToDraw();
            }
        }
        // When post returns false the task is not queued and nothing else holds this bitmap, so it
        // is recycled here to release its pixels.
        if (!view.post(new BitmapLoadTask(view, payload, frameIndex, width, height, bitmap)) && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
