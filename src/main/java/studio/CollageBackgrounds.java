package studio;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.editor.CompactPanelView;

/** The collage background palette, and colours read from the background JSON. */
public final class CollageBackgrounds {
    /** The preset background colours (ARGB), in palette order. */
    public static final List<Integer> PRESETS;

    static {
        ArrayList<Integer> presets = new ArrayList<>();
        for (int color : CompactPanelView.presetColors) presets.add(color);
        PRESETS = Collections.unmodifiableList(presets);
    }

    private CollageBackgrounds() {
    }

    /**
     * ARGB from {red, green, blue[, alpha]} in 0..1; a missing alpha is opaque and a missing
     * colour is white.
     */
    public static int colorOf(I1.t_2 color) {
        if (color == null) return 0xFFFFFFFF;
        double alpha = color.members.containsKey("alpha") ? color.get("alpha").asDouble() : 1.0;
        return channel(alpha) << 24 | channel(color.get("red").asDouble()) << 16
                | channel(color.get("green").asDouble()) << 8 | channel(color.get("blue").asDouble());
    }

    private static int channel(double value) {
        return (int) Math.round(Math.max(0.0, Math.min(1.0, value)) * 255.0);
    }
}
