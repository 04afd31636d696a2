/*
 * Thin static wrappers around newer Android and java.nio calls that pass their arguments through,
 * adding fixed flag or unit values where a call needs them.
 */
package app.editor;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.ColorSpace;
import android.text.TextPaint;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;

public abstract class PlatformHelpers {
    public static void writeBytes(Path filePath, byte[] content, OpenOption[] symbols) throws IOException {
        // With no options given, Files.write creates the file or truncates an existing one.
        Files.write(filePath, content, symbols);
    }

    public static void setAutoSizePresets(TextView target, int[] sizes) {
        // The 2 is the unit argument, TypedValue.COMPLEX_UNIT_SP, so the preset sizes are read as
        // sp.
        target.setAutoSizeTextTypeUniformWithPresetSizes(sizes, 2);
    }

    public static void setAutoSizeRange(TextView target, int minimum, int maximum) {
        // Uses step granularity 1 and unit 2 (COMPLEX_UNIT_SP), so minimum and maximum are in sp.
        target.setAutoSizeTextTypeUniformWithConfiguration(minimum, maximum, 1, 2);
    }

    public static void setFontVariations(TextPaint paint, String settings) {
        paint.setFontVariationSettings(settings);
    }

    public static void clearFontVariations(TextPaint paint) {
        paint.setFontVariationSettings(null);
    }

    public static ColorSpace displayP3ColorSpace() {
        return ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
    }

    public static Intent registerExportedReceiver(Context context, IntentFilter filter) {
        // With a null receiver nothing stays registered, and the call returns the current sticky
        // broadcast matching the filter, or null. Flag 2 is Context.RECEIVER_EXPORTED.
        return context.registerReceiver(null, filter, 2);
    }
}
