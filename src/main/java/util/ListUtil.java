package util;

import android.graphics.RectF;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Small helpers that several classes share: read-only list copies, size scaling, interpolation
 * across a rectangle, texel sizes and byte extents.
 */
public final class ListUtil {
    private ListUtil() {
    }

    /** A read-only copy; later changes to the source don't show. A null source gives an empty list. */
    public static List copyList(List source) {
        return source == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList(source));
    }

    /** side × scale, rounded, and at least minimum. */
    public static int scaleSide(int side, float scale, int minimum) {
        return Math.max(minimum, Math.round(side * scale));
    }

    /** The x at fraction of the rectangle's width, measured from start. */
    public static float lerpAcrossWidth(float fraction, float start, RectF bounds) {
        return start + fraction * bounds.width();
    }

    /** The y at fraction of the rectangle's height, measured from start. */
    public static float lerpAcrossHeight(float fraction, float start, RectF bounds) {
        return start + fraction * bounds.height();
    }

    /** Bytes per texel of a GPU texture format: 1 is RGBA8, 2 is RGBA32F. */
    public static int bytesPerPixel(int format) {
        switch (format) {
            case 1:
                return 4;
            case 2:
                return 16;
            default:
                throw new IllegalArgumentException("Unknown GPU texture format " + format);
        }
    }

    /** The bytes a strided plane spans: lastColumn × pixelStride + lastRowOffset + elementSize. */
    public static long extent(int lastColumn, int pixelStride, long lastRowOffset, long elementSize) {
        return Math.addExact(Math.addExact(Math.multiplyExact((long) lastColumn, (long) pixelStride),
                lastRowOffset), elementSize);
    }

    /** Whether the JSON object has key as a string equal to expected. */
    public static boolean hasStringValue(Object jsonObject, String key, String expected) {
        try {
            JsonElement value = JsonParser.parseString(String.valueOf(jsonObject)).getAsJsonObject().get(key);
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    && expected.equals(value.getAsString());
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The builder's text followed by the two parts, e.g. "Encoder missing [" + key + "]". */
    public static String concatToString(StringBuilder builder, String first, String second) {
        return builder.append(first).append(second).toString();
    }

    /** Appends the four parts in order, e.g. a log's "camera=" id, " ", hash and next label. */
    public static void append(StringBuilder builder, String first, String second, String third, String fourth) {
        builder.append(first).append(second).append(third).append(fourth);
    }

    /** The builder's text followed by the name and its extension. */
    public static String appendName(StringBuilder builder, String name, String extension) {
        return builder.append(name).append(extension).toString();
    }
}
