/*
 * Immutable description of one typed control in a compact panel; the constructor checks the
 * identifier and the row, and for type 3 also checks the range and value.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompactParameter {
    public final String identifier;
    public final int type;
    public final double minimum;
    public final double maximum;
    public final double value;
    public final List options;
    public final String label;
    public final int row;

    public CompactParameter(String identifier, int type, double minimum, double maximum, double value, String fallbackLabel, int row, String[] options) {
        if (identifier == null || identifier.trim().isEmpty() || !identifier.equals(identifier.trim())) {
            throw new IllegalArgumentException("Invalid compact identifier");
        }
        this.identifier = identifier;
        this.type = type;
        this.minimum = minimum;
        this.maximum = maximum;
        this.value = value;
        this.options = Collections.unmodifiableList(Arrays.asList(options));
        this.label = fallbackLabel;
        this.row = row;
        // Only rows 0 and 1 are allowed; the fields are already set when this throws, but the
        // object is never handed back.
        if (row < 0 || row > 1) throw new IllegalArgumentException("Invalid compact parameter row");
        // Only type 3 gets range checks. For example minimum 0, maximum 1, value 1.5 throws, and
        // minimum 1, maximum 1 throws because the range must be strictly increasing.
        if (type == 3 && (!Double.isFinite(minimum) || !Double.isFinite(maximum)
                || minimum >= maximum || value < minimum || value > maximum)) {
            throw new IllegalArgumentException("Invalid compact slider " + identifier);
        }
    }
}
