/*
 * Keeps the fixed brush effect catalogue as matching arrays of internal names and display names,
 * lists the effect ids each mask tool offers, and turns a layer's privacy mask operations into an
 * unmodifiable list of strokes that all share one tool.
 */
package app.editor;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


/** Studio brush effect names, their display names and the effect ids offered per mask tool. */
public abstract class BrushEffects {
    public static final String[] effectNames = {
            "soft_blocks", "hard_blocks", "pencil_grain", "glass_tiles", "strong_blur",
            "pixel_grid", "solid", "pencil", "airbrush", "chalk", "dashed", "arrow",
            "triangles", "hexagons", "perler_beads", "bubble_wrap", "tapered_ink",
            "glow_ink", "grain_pencil", "thin_arrow", "fine_chalk", "jitter_ink",
            "rough_chalk", "ribbon_ink"
    };
    /**
     * Matches effectNames entry for entry; both arrays hold 24 names.
     */
    public static final String[] displayNames = {
            "柔边方块", "硬边方块", "铅笔颗粒", "方块玻璃", "强效模糊",
            "像素格", "圆头实线", "铅笔", "喷枪", "粉笔", "虚线", "箭头",
            "三角形", "六边形", "拼豆", "泡泡纸", "粗细变化实线", "发光笔",
            "颗粒铅笔", "箭头", "细颗粒粉笔", "抖抖笔", "粗砾粉笔",
            "多线描边"
    };
    /**
     * Every id here and in brushEffectIds is below 24, so each can index effectNames;
     * effectNames[1], for example, is hard_blocks.
     */
    public static final int[] mosaicEffectIds = {1, 12, 13, 14, 15, 2, 4, 5};
    public static final int[] brushEffectIds = {6, 18, 17, 10, 19, 20, 21, 23};
    public static final Bitmap[] effectBitmaps = new Bitmap[effectNames.length];

    public static int indexOfEffect(String name) {
        for (int i = 0; i < effectNames.length; i++) {
            if (effectNames[i].equals(name)) return i;
        }
        // Reached for any unlisted name, null included, since equals(null) is false.
        throw new IllegalArgumentException("Unknown Studio brush effect: " + name);
    }

    public static boolean isMaskKey(String key) {
        return "mosaicMask".equals(key) || "brushMask".equals(key);
    }

    public static List<BrushStroke> parsePrivacyStrokes(I1.t_2 effect) {
        // A missing key or an I1.s_2 value yields no strokes rather than an error.
        if (!effect.fields.containsKey("privacyMaskOperations")
                || effect.get("privacyMaskOperations") instanceof I1.s_2) {
            return Collections.emptyList();
        }
        ArrayList<?> values = JsonHelper.getArray(effect, "privacyMaskOperations", "layer").items;
        if (values.size() > 256)
            throw new IllegalArgumentException("Too many Studio strokes");
        List<BrushStroke> strokes = new ArrayList<>();
        String layerTool = null;
        for (Object value : values) {
            BrushStroke stroke = new BrushStroke(((I1.q_2) value).asObject());
            // Each stroke must carry the same tool as the one before it, so one stroke with a
            // different tool aborts the whole layer.
            if (layerTool != null && !layerTool.equals(stroke.tool))
                throw new IllegalArgumentException("Mixed tool ownership in privacy layer");
            layerTool = stroke.tool;
            strokes.add(stroke);
        }
        return Collections.unmodifiableList(strokes);
    }

    public static int[] effectIdsFor(String tool) {
        // Any tool but mosaicMask, null included, gets the brush ids; cloning keeps callers from
        // altering the shared arrays.
        return ("mosaicMask".equals(tool) ? mosaicEffectIds : brushEffectIds).clone();
    }
}
