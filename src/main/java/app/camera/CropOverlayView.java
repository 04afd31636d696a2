/*
 * Darkens the preview outside a centered crop rectangle of the selected aspect ratio and outlines
 * that rectangle. The crop is fitted inside visibleRect, or inside the whole view when visibleRect
 * is too small. Nothing is drawn when the crop matches those bounds to within a pixel, or when the
 * ratio string fails to parse.
 */
package app.camera;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.mm.camera.MainActivity;

import java.io.IOException;

public final class CropOverlayView extends View {

    public final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public final RectF visibleRect = new RectF();
    public String aspectRatio = "4:3";
    /**
     * NaN means the ratio is derived from aspectRatio on each draw; setAspectRatio resets it to
     * NaN whenever the ratio string changes.
     */
    public double aspectValue = Double.NaN;

    public CropOverlayView(MainActivity activity) {
        super(activity);
        setClickable(false);
        setFocusable(false);

        shadePaint.setColor(Color.argb(155, 0, 0, 0));

        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(getResources().getDisplayMetrics().density);
        framePaint.setColor(Color.argb(150, 255, 255, 255));
    }

    public final void setAspectRatio(String aspectRatio) {
        if (aspectRatio != null && !aspectRatio.equals(this.aspectRatio)) {
            this.aspectRatio = aspectRatio;
            this.aspectValue = Double.NaN;
            invalidate();
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        final RectF visibleBounds = new RectF(visibleRect);
        // The negated comparisons also treat NaN sizes as too small.
        if (!(visibleBounds.width() > 1f) || !(visibleBounds.height() > 1f)) {
            visibleBounds.set(0f, 0f, getWidth(), getHeight());
        }

        RectF crop;
        try {
            double ratio;
            if (Double.isFinite(aspectValue)) {
                ratio = aspectValue;
            } else {
                int boundsWidth = Math.round(visibleBounds.width());
                int boundsHeight = Math.round(visibleBounds.height());
                double parsed = CameraMediaUtils.parseAspectRatio(aspectRatio);
                ratio = 1.0;
                // A landscape ratio is inverted when the bounds are taller than wide
                if (!(Math.abs(parsed - 1.0) < 1e-06)) {
                    // For example, a parsed 1.778 in 1080x1920 bounds becomes 0.5625. A parsed
                    // ratio already below 1 is kept as is, and one within 1e-06 of 1 becomes
                    // exactly 1.
                    ratio = parsed < 1.0 || boundsWidth >= boundsHeight ? parsed : 1.0 / parsed;
                }
            }
            // The crop first takes the full width and shrinks to the full height if too tall:
            // 1000x1000 bounds with ratio 0.75 give a height of 1333, so the crop becomes
            // 750x1000.
            float cropWidth = visibleBounds.width();
            float cropHeight = (float) (cropWidth / ratio);
            if (cropHeight > visibleBounds.height()) {
                cropHeight = visibleBounds.height();
                cropWidth = (float) (cropHeight * ratio);
            }
            crop = new RectF(
                    visibleBounds.centerX() - cropWidth / 2f,
                    visibleBounds.centerY() - cropHeight / 2f,
                    visibleBounds.centerX() + cropWidth / 2f,
                    visibleBounds.centerY() + cropHeight / 2f);
        } catch (IOException invalidRatio) {
            crop = new RectF(visibleBounds);
        }

        if (Math.abs(crop.left - visibleBounds.left) < 1f
                && Math.abs(crop.top - visibleBounds.top) < 1f
                && Math.abs(crop.right - visibleBounds.right) < 1f
                && Math.abs(crop.bottom - visibleBounds.bottom) < 1f) {
            return;
        }

        // The top and bottom bands span the full width, while the side bands span only from
        // crop.top to crop.bottom, so the corners are not darkened twice.
        canvas.drawRect(visibleBounds.left, visibleBounds.top, visibleBounds.right, crop.top, shadePaint);
        canvas.drawRect(visibleBounds.left, crop.bottom, visibleBounds.right, visibleBounds.bottom, shadePaint);
        canvas.drawRect(visibleBounds.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, visibleBounds.right, crop.bottom, shadePaint);
        canvas.drawRect(crop, framePaint);
    }
}
