/*
 * Static helpers for reading optional doubles from a map and converting unit values to bytes.
 */
package com.mm.camera.editor;

import java.util.Map;

public abstract class ColorUtils {
    public static double getDoubleOr(Map values, String key, double fallback) {
        Double value = (Double) values.get(key);
        return value == null ? fallback : value;
    }

    public static int unitToByte(double value) {
        // Clamps first: 0.5 gives 128, -0.2 gives 0.
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }
}
