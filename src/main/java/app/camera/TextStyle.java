/*
 * Immutable value made of a name, three float dimensions, a label and a copied item list, compared
 * by content. The floats are stored as Float.floatToIntBits results, so equality follows bit
 * patterns: every NaN equals every other NaN, while 0.0 and -0.0 differ.
 */
package app.camera;

import util.ListUtil;

import java.util.List;
import java.util.Objects;

/**
 * Value type; the float dimensions are kept as their bit patterns.
 */
public final class TextStyle {
    public final String name;
    public final int widthBits;
    public final int heightBits;
    public final int spacingBits;
    public final String label;
    public final List items;

    public TextStyle(String name, float width, float height, float spacing, String label, List items) {
        super();
        this.name = name;
        this.widthBits = Float.floatToIntBits(width);
        this.heightBits = Float.floatToIntBits(height);
        this.spacingBits = Float.floatToIntBits(spacing);
        this.label = label;
        this.items = ListUtil.copyList(items);
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TextStyle)) {
            return false;
        }
        TextStyle rhs = (TextStyle) other;
        // The int fields are compared first because it is cheap. name, label and items must be
        // non-null on this side, or the equals calls throw.
        return this.widthBits == rhs.widthBits
                && this.heightBits == rhs.heightBits
                && this.spacingBits == rhs.spacingBits
                && this.name.equals(rhs.name)
                && this.label.equals(rhs.label)
                && this.items.equals(rhs.items);
    }

    @Override
    public final int hashCode() {
        // The hash uses the same six fields as equals, so equal styles always get equal hashes.
        return Objects.hash(new Object[]{this.name, this.widthBits, this.heightBits, this.spacingBits, this.label, this.items});
    }
}
