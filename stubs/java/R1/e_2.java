// Stand-in under the minified name the code uses for ZXing's EncodeHintType (com.google.zxing:core 3.5.4, served).
package R1;

import com.google.zxing.EncodeHintType;

import java.util.EnumMap;
import java.util.Map;

public enum e_2 {
    CHARACTER_SET(EncodeHintType.CHARACTER_SET),
    ERROR_CORRECTION(EncodeHintType.ERROR_CORRECTION),
    MARGIN(EncodeHintType.MARGIN);

    public final EncodeHintType type;

    e_2(EncodeHintType type) {
        this.type = type;
    }

    /** The same hints under ZXing's types. */
    public static Map<EncodeHintType, Object> toZxing(Map<e_2, ?> hints) {
        Map<EncodeHintType, Object> result = new EnumMap<>(EncodeHintType.class);
        if (hints == null) {
            return result;
        }
        for (Map.Entry<e_2, ?> entry : hints.entrySet()) {
            Object value = entry.getValue();
            result.put(entry.getKey().type, value instanceof m2.c_2 ? ((m2.c_2) value).level : value);
        }
        return result;
    }
}
