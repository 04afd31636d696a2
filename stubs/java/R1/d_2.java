// Stand-in under the minified name the code uses for ZXing's DecodeHintType (com.google.zxing:core 3.5.4, served).
package R1;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public enum d_2 {
    POSSIBLE_FORMATS(DecodeHintType.POSSIBLE_FORMATS),
    TRY_HARDER(DecodeHintType.TRY_HARDER);

    public final DecodeHintType type;

    d_2(DecodeHintType type) {
        this.type = type;
    }

    /** The same hints under ZXing's types. */
    static Map<DecodeHintType, Object> toZxing(Map<d_2, ?> hints) {
        Map<DecodeHintType, Object> result = new EnumMap<>(DecodeHintType.class);
        if (hints == null) {
            return result;
        }
        for (Map.Entry<d_2, ?> entry : hints.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof List) {
                List<Object> converted = new ArrayList<>();
                for (Object item : (List<?>) value) {
                    converted.add(item instanceof a_2 ? ((a_2) item).format : item);
                }
                value = converted;
            }
            result.put(entry.getKey().type, value);
        }
        return result;
    }
}
