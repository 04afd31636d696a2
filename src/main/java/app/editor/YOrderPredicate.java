/*
 * Predicate over Layer objects that accepts a candidate whose zIndex is strictly greater than the
 * reference layer's; every mode value applies this same comparison.
 */
package app.editor;

import java.util.function.Predicate;

public final class YOrderPredicate implements Predicate {

    public final int mode;

    public final app.editor.Layer reference;

    public YOrderPredicate(app.editor.Layer reference, int mode) {
        this.mode = mode;
        this.reference = reference;
    }

    @Override
    public final boolean test(Object candidate) {
        int mode = this.mode;
        app.editor.Layer layer = (app.editor.Layer) candidate;
        return switch (mode) {
            case 0 -> layer.zIndex > this.reference.zIndex;
            default -> layer.zIndex > this.reference.zIndex;
        };
    }
}
