package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The portrait stages' region masks for one photo: one ALPHA_8 bitmap per face region (face, left
 * eye, right eye, left brow, right brow, nose, nose bridge, mouth, the order of
 * ImageStudioWorkspace.packFaceGeometry), each holding a soft-edged ellipse per detected face.
 */
public final class PortraitMasks implements AutoCloseable {
    /** Longer side of the masks at most. */
    public static final int MAX_SIZE = 512;
    public static final int REGION_COUNT = 8;

    public final Bitmap[] bitmaps;
    public final int width;
    public final int height;

    public PortraitMasks(Bitmap[] bitmaps, int width, int height) {
        this.bitmaps = bitmaps;
        this.width = width;
        this.height = height;
    }

    /** Mask size for a width by height photo: the same shape, longer side at most MAX_SIZE. */
    public static int[] computeMaskSize(int width, int height) {
        double scale = Math.min(1.0, (double) MAX_SIZE / Math.max(1, Math.max(width, height)));
        return new int[]{Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale))};
    }

    public static PortraitMasks create(ImageStudioWorkspace workspace, int width, int height) {
        int[] size = computeMaskSize(width, height);
        float[] regions = workspace.packFaceGeometry();
        int faces = regions.length / (REGION_COUNT * 4);
        Bitmap[] masks = new Bitmap[REGION_COUNT];
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        try {
            for (int region = 0; region < REGION_COUNT; region++) {
                masks[region] = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ALPHA_8);
                Canvas canvas = new Canvas(masks[region]);
                for (int face = 0; face < faces; face++) {
                    int offset = face * REGION_COUNT * 4 + region * 4;
                    float left = regions[offset] * size[0];
                    float top = regions[offset + 1] * size[1];
                    float right = left + regions[offset + 2] * size[0];
                    float bottom = top + regions[offset + 3] * size[1];
                    // A faint outer ellipse softens the edge of the full-strength inner one.
                    float insetX = (right - left) * 0.1f;
                    float insetY = (bottom - top) * 0.1f;
                    paint.setAlpha(96);
                    canvas.drawOval(new RectF(left, top, right, bottom), paint);
                    paint.setAlpha(255);
                    canvas.drawOval(new RectF(left + insetX, top + insetY, right - insetX, bottom - insetY), paint);
                }
            }
        } catch (RuntimeException | OutOfMemoryError failed) {
            for (Bitmap mask : masks) {
                if (mask != null) mask.recycle();
            }
            throw failed;
        }
        return new PortraitMasks(masks, size[0], size[1]);
    }

    @Override
    public void close() {
        for (Bitmap mask : bitmaps) {
            if (mask != null && !mask.isRecycled()) mask.recycle();
        }
    }
}
