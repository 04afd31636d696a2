package messages;

/**
 * String builders for tags and messages.
 */
public final class ShapeFactory {
    private ShapeFactory() {
    }

    /** A tag for the index-th item: prefix followed by the index, e.g. "row." and 2 give "row.2". */
    public static String indexedKey(int index, String prefix) {
        return prefix + index;
    }

    /** A message ending in a hexadecimal code, e.g. 1282 and "x 0x" give "x 0x502". */
    public static String withHexCode(int code, String message) {
        return message + Integer.toHexString(code);
    }
}
