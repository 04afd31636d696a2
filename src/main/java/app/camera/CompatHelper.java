/*
 * Wraps single platform calls for font weight, image decoding, the navigation bar and
 * accessibility headings. Each call exists only from API level 28, so these methods must run only
 * on such devices.
 */
package app.camera;

import android.graphics.ImageDecoder;
import android.graphics.Typeface;
import android.view.Window;
import android.widget.TextView;

public abstract class CompatHelper {
    public static Typeface getBoldTypeface() {
        return Typeface.create(Typeface.DEFAULT, 600, false);
    }

    public static void useSoftwareAllocator(ImageDecoder decoder) {
        decoder.setAllocator(1);
    }

    public static void clearNavigationBarDivider(Window window) {
        window.setNavigationBarDividerColor(0);
    }

    public static void markAsAccessibilityHeading(TextView textView) {
        textView.setAccessibilityHeading(true);
    }
}
