package app.compat.ui;

/**
 * A cursor over text that reads the bidirectional type of each character, forwards through
 * index and lastChar (BidiFormatter does that itself) or backwards with previousDirectionality.
 */
public final class BidiCharCursor {
    /** Character.getDirectionality of the first 1792 chars, read often enough to cache. */
    public static final byte[] DIRECTIONALITY_CACHE = new byte[1792];

    static {
        for (int c = 0; c < DIRECTIONALITY_CACHE.length; c++) {
            DIRECTIONALITY_CACHE[c] = Character.getDirectionality(c);
        }
    }

    public final CharSequence text;
    public final int length;
    public int index;
    public char lastChar;

    public BidiCharCursor(CharSequence text) {
        this.text = text;
        this.length = text.length();
    }

    /** Steps back over one code point and returns its bidirectional type. */
    public byte previousDirectionality() {
        lastChar = text.charAt(index - 1);
        if (Character.isLowSurrogate(lastChar)) {
            int codePoint = Character.codePointBefore(text, index);
            index -= Character.charCount(codePoint);
            return Character.getDirectionality(codePoint);
        }
        index--;
        return lastChar < DIRECTIONALITY_CACHE.length ? DIRECTIONALITY_CACHE[lastChar] : Character.getDirectionality(lastChar);
    }
}
