package app.editor;

import java.util.HashSet;

/**
 * The stages of the editor's render pipeline, in the order a recipe's processingOrder lists them:
 * upright (decode and filter base), skin beauty, portrait colour, skin detail, face shape,
 * stickers, body, filter LUT and colour adjustments.
 */
public final class StageConfig {
    public static final String[] defaults = {"upright", "beauty", "portraitColor", "detail", "faceShape", "stickers",
            "body", "filter", "color"};
    /** Stage names a version 1 recipe may list; it is rewritten to defaults on upgrade. */
    public static final String[] keys = defaults;

    private StageConfig() {
    }

    /**
     * The order must name every allowed stage exactly once, as strings; any order of them is
     * accepted.
     */
    public static void validateOrder(I1.p_2 order, String[] allowed, String path) {
        if (order.a.size() != allowed.length) {
            throw new EditorArgumentException(path, "processing order must list " + allowed.length + " stages");
        }
        HashSet<String> known = new HashSet<>(java.util.Arrays.asList(allowed));
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; i < order.a.size(); i++) {
            I1.q_2 item = order.p(i);
            if (!(item instanceof I1.v_2)) {
                throw JsonHelper.typeError(path + "[" + i + "]", "string");
            }
            String stage = item.k();
            if (!known.contains(stage) || !seen.add(stage)) {
                throw new EditorArgumentException(path + "[" + i + "]", "unknown or repeated stage " + stage);
            }
        }
    }
}
