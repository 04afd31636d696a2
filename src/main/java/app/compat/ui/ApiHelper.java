/*
 * Static pass-through helpers that call newer Android APIs directly: uniform text autosizing in
 * three size ranges, ARGB_8888 bitmaps with an explicit color space, a decode color-space
 * preference, SurfaceTexture creation, foreground service start, inverse clipping and autofill
 * importance. The helpers keep no state and do not depend on each other.
 */
package app.compat.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

public abstract class ApiHelper {

    /**
     * Autosizes from 17 to 24 in steps of 1. The last argument 2 is TypedValue.COMPLEX_UNIT_SP, so
     * sizes are in scaled pixels, as in the small and extra-large variants.
     */
    public static void applyAutoSizeLarge(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(17, 24, 1, 2);
    }

    public static void applyAutoSizeSmall(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(10, 12, 1, 2);
    }

    /**
     * Always uses ARGB_8888. hasAlpha and colorSpace go straight to the platform factory.
     */
    public static Bitmap createBitmap(int width, int height, boolean hasAlpha, ColorSpace colorSpace) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888, hasAlpha, colorSpace);
    }

    public static ColorSpace getSrgbColorSpace() {
        return ColorSpace.get(ColorSpace.Named.SRGB);
    }

    public static SurfaceTexture createSurfaceTexture() {
        // false selects the normal buffer-queue mode rather than single-buffer mode.
        return new SurfaceTexture(false);
    }

    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace colorSpace) {
        options.inPreferredColorSpace = colorSpace;
    }

    /**
     * Removes rectF from the current clip, so later drawing skips that area.
     */
    public static void clipOutRect(Canvas canvas, RectF rectF) {
        canvas.clipOutRect(rectF);
    }

    public static void applyAutoSizeXLarge(TextView textView) {
        textView.setAutoSizeTextTypeUniformWithConfiguration(22, 31, 1, 2);
    }

    public static void makeImportantForAutofill(TextInputLayout textInputLayout) {
        // 1 is View.IMPORTANT_FOR_AUTOFILL_YES.
        textInputLayout.setImportantForAutofill(1);
    }
}
