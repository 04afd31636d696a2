/*
 * Validated, immutable description of one compact editor panel. The constructor rejects a null,
 * blank or padded identifier, wraps the parameters in a read-only list, checks the height against
 * a fixed set, and refuses an empty parameter list.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class CompactPanel {
    public final String identifier;
    public final int height;
    public final List parameters;

    public CompactPanel(String identifier, int height, CompactParameter[] parameters) {
        if (identifier == null || identifier.trim().isEmpty() || !identifier.equals(identifier.trim())) {
            throw new IllegalArgumentException("Invalid compact identifier");
        }
        this.identifier = identifier;
        this.height = height;
        // Arrays.asList is a view of the caller's array, so later writes to that array show
        // through this read-only list; a null array throws NullPointerException.
        this.parameters = Collections.unmodifiableList(Arrays.asList(parameters));
        // Height 0 is accepted only for the three listed identifiers, because && binds tighter
        // than || and groups the three identifier tests; any other height must be one of the nine
        // listed values. For example "textStyle" with height 0 passes, while "foo" with height 0
        // throws.
        if ((height != 0 || !"textStyle".equals(identifier)
                && !"backgroundCutout".equals(identifier)
                && !"transparentBackground".equals(identifier))
                && height != 56 && height != 60 && height != 76 && height != 84
                && height != 88 && height != 104 && height != 108 && height != 124
                && height != 128) throw new IllegalArgumentException("Invalid compact panel height");
        if (this.parameters.isEmpty()) throw new IllegalArgumentException("Compact panel has no typed parameters");
    }
}
