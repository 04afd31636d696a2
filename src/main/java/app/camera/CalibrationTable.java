/*
 * Parses JSON from a reader into an immutable, insertion-ordered map from camera identifier to
 * WhiteBalanceSettings. parse walks the "cameras" array and skips any entry that is not an object
 * or has no usable identifier. Temperature and tint are filled through readNumber, whose defaults
 * match DEFAULT_CALIBRATION. A later entry with the same identifier replaces the earlier value but
 * keeps the earlier position in the map.
 */
package app.camera;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CalibrationTable {
    /**
     * 5500 temperature, zero tint and no temperature lock; these are the same values parse falls
     * back to field by field.
     */
    public static final WhiteBalanceSettings DEFAULT_CALIBRATION = new WhiteBalanceSettings(5500.0d, 0.0d, false);
    public final Map calibrations;

    public CalibrationTable(Map map) {
        // The map is copied so that later changes to the argument don't show through, then wrapped
        // read-only.
        this.calibrations = Collections.unmodifiableMap(new LinkedHashMap(map));
    }

    /**
     * Returns the field only when the key exists, its element is not an s_2, and the double is
     * finite. For example, a tint stored as NaN or infinity yields the fallback 0.0.
     */
    public static double readNumber(I1.t_2 record, String key, double fallback) {
        if (record.fields.containsKey(key)) {
            I1.q_2 jsonElement = record.get(key);
            if (!(jsonElement instanceof I1.s_2)) {
                double value = record.get(key).asDouble();
                if (Double.isFinite(value)) {
                    return value;
                }
            }
        }
        return fallback;
    }

    public static CalibrationTable parse(InputStreamReader inputStreamReader) {
        I1.t_2 root = w0.a_2.p(inputStreamReader).asObject();
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        I1.p_2 cameras = root.getArray("cameras");
        if (cameras != null) {
            ArrayList elements = cameras.elements;
            int size = elements.size();
            int i = 0;
            while (i < size) {
                Object element = elements.get(i);
                i++;
                I1.q_2 jsonElement = (I1.q_2) element;
                if (jsonElement instanceof I1.t_2) {
                    I1.t_2 record = jsonElement.asObject();
                    K1.o_2 fields = record.fields;
                    if (fields.containsKey("identifier")) {
                        I1.q_2 identifierElement = record.get("identifier");
                        if (!(identifierElement instanceof I1.s_2)) {
                            String identifier = record.get("identifier").asString();
                            // A null identifier or a whitespace-only one such as "  " makes the
                            // entry be skipped.
                            if (identifier != null && !identifier.trim().isEmpty()) {
                                // This is true only when the key is present, its element is not an
                                // s_2, and it reads as true; every other case gives false.
                                boolean lockTemperature = fields.containsKey("lockTemperature") && !(record.get("lockTemperature") instanceof I1.s_2) && record.get("lockTemperature").asBoolean();
                                linkedHashMap.put(identifier, new WhiteBalanceSettings(readNumber(record, "temperature", 5500.0d), readNumber(record, "tint", 0.0d), lockTemperature));
                            }
                        }
                    }
                }
            }
        }
        return new CalibrationTable(linkedHashMap);
    }
}
