/*
 * Holds one typed editor setting whose int code (1 SELECTION, 2 NUMBER, 3 TOGGLE, 4 COLOR, 5 TEXT,
 * 6 ACTION, as the name tables map them) says which single payload field matters. The static
 * factories set that field and leave the others at null, 0 or false. The as-accessors call
 * requireType first, so reading a value as the wrong kind throws IllegalArgumentException instead
 * of returning a default.
 */
package app.editor;

import java.util.Locale;

import kotlin.jvm.internal.Intrinsics;

public final class CompactValue {
    public final int type;
    public final String text;
    public final double number;
    public final boolean toggle;
    public final int intValue;

    public CompactValue(int type, String text, double number, boolean toggle, int intValue) {
        this.type = type;
        this.text = text;
        this.number = number;
        this.toggle = toggle;
        this.intValue = intValue;
    }

    public static CompactValue colorOf(int color) {
        return new CompactValue(4, null, 0.0, false, color);
    }

    public static CompactValue numberOf(double value) {
        // NaN and both infinities are rejected, so a NUMBER value built here always holds a finite
        // double.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("number is not finite");
        }
        return new CompactValue(2, null, value, false, 0);
    }

    /**
     * Builds a value of any of the six codes carrying only the text field; number, toggle and
     * intValue stay at their defaults even for NUMBER, TOGGLE or COLOR.
     */
    public static CompactValue ofOption(int type, String value) {
        String typeName;
        switch (type) {
            default: {
                // Codes outside 1 to 6 throw NullPointerException, since throwing null does so.
                throw null;
            }
            case 1: {
                typeName = "SELECTION";
                break;
            }
            case 2: {
                typeName = "NUMBER";
                break;
            }
            case 3: {
                typeName = "TOGGLE";
                break;
            }
            case 4: {
                typeName = "COLOR";
                break;
            }
            case 5: {
                typeName = "TEXT";
                break;
            }
            case 6: {
                typeName = "ACTION";
            }
        }
        // A null value throws NullPointerException naming the lower-case type, as textOf does.
        Intrinsics.checkNotNullParameter(value, typeName.toLowerCase(Locale.ROOT));
        return new CompactValue(type, value, 0.0, false, 0);
    }

    public static CompactValue textOf(String value) {
        if (value == null) {
            throw new NullPointerException("text");
        }
        return new CompactValue(5, value, 0.0, false, 0);
    }

    public static CompactValue toggleOf(boolean value) {
        return new CompactValue(3, null, 0.0, value, 0);
    }

    public final int asColor() {
        this.requireType(4);
        return this.intValue;
    }

    public final double asNumber() {
        this.requireType(2);
        return this.number;
    }

    public final void requireType(int expected) {
        if (this.type == expected) {
            return;
        }
        // An expected code outside 1 to 6 is named "null"; for example a TEXT value (type 5) read
        // through asNumber throws "Expected NUMBER compact value".
        String typeName = expected != 1 ? (expected != 2 ? (expected != 3 ? (expected != 4 ? (expected != 5 ? (expected != 6 ? "null" : "ACTION") : "TEXT") : "COLOR") : "TOGGLE") : "NUMBER") : "SELECTION";
        throw new IllegalArgumentException("Expected " + typeName + " compact value");
    }

    public final boolean asToggle() {
        this.requireType(3);
        return this.toggle;
    }
}
