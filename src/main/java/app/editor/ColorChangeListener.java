/*
 * Takes a picked color and a boolean, and records the boolean in the panel's customSelection under
 * this listener's index. It then dispatches the color under colorKey, taking RGB from the pick and
 * alpha from the current layer's category color.
 */
package app.editor;

import android.graphics.Color;

import java.util.function.BiConsumer;

import app.compat.ui.DisplayCutoutPatch;

/**
 * 自定义调色板监听器.
 */
public final class ColorChangeListener implements BiConsumer {
    public final TextStylePanel owner;
    public final int index;
    public final String colorKey;

    public ColorChangeListener(TextStylePanel owner, int index, String colorKey) {
        this.owner = owner;
        this.index = index;
        this.colorKey = colorKey;
    }

    @Override
    public final void accept(Object p0, Object p1) {
        Integer colorInt = (Integer) p0;
        Boolean isAlpha = (Boolean) p1;

        TextStylePanel panel = owner;
        DisplayCutoutPatch state = panel.state;
        Layer layer = state != null ? (Layer) state.payload : null;
        Integer baseColor = layer != null ? panel.getColorForCategory(layer) : null;

        panel.customSelection.put(index, isAlpha);

        // With no layer or no base color, alpha is 0xFF; e.g. a base of 0x80FF0000 and a pick of
        // 0xFF00FF00 give 0x8000FF00.
        int alpha = (baseColor == null) ? 0xFF : Color.alpha(baseColor);
        int rgb = colorInt & 0xFFFFFF;
        int finalColor = (alpha << 24) | rgb;

        CompactValue value = CompactValue.colorOf(finalColor);
        panel.dispatchStyleValue(colorKey, value);
    }
}
