/*
 * Holds one brush stroke for a mask tool: its tool, mode and effect names, colour, seed, diameter
 * and a list of normalised points. The settings constructor parses and checks a JSON object,
 * toJson writes the same keys back, and render flattens the points into a float array for
 * MMFilterCore.studioBrush, which paints into the caller's colour and count arrays.
 */
package app.editor;

import com.mm.camera.filtercore.MMFilterCore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import util.CoordinateMapper;

/**
 * Immutable once built; points holds ClampedPair entries whose offsetX and offsetY lie in 0..1
 * when built by the settings constructor.
 */
public final class BrushStroke {
    public final String tool;
    public final String mode;
    public final String effect;
    public final long color;
    public final long seed;
    public final double width;
    public final List points;

    /**
     * Direct constructor with no validation; the stored list is whatever CoordinateMapper.copyList
     * returns for the given points.
     */
    public BrushStroke(String tool, String mode, String effect, long color, long seed, double width,
                ArrayList points) {
        this.tool = tool;
        this.mode = mode;
        this.effect = effect;
        this.color = color;
        this.seed = seed;
        this.width = width;
        this.points = CoordinateMapper.copyList(points);
    }

    /**
     * Reads a numeric setting that must be a whole number from 0 to 4294967295, so 7.0 passes but
     * 7.5 or -1 throws. The range lets render's (int) cast keep every bit: 4294967295 becomes -1.
     */
    public static long readBrushValue(I1.t_2 settings, String key) {
        double value = JsonHelper.requireDouble(settings, key, "brush");
        if (value != Math.rint(value) || value < 0 || value > 4294967295.0) {
            throw new IllegalArgumentException("Invalid brush " + key);
        }
        return (long) value;
    }

    public BrushStroke(I1.t_2 settings) {
        tool = JsonHelper.readString(settings, "tool", "brush");
        mode = JsonHelper.readString(settings, "mode", "brush");
        effect = JsonHelper.readString(settings, "effect", "brush");
        // Only tools accepted by BrushEffects.isMaskKey are allowed, with mode exactly "draw" or
        // "erase".
        if (!BrushEffects.isMaskKey(tool) || (!"draw".equals(mode) && !"erase".equals(mode))) {
            throw new IllegalArgumentException("Invalid brush tool/mode");
        }
        int effectId = BrushEffects.indexOfEffect(effect);
        boolean tileMosaic = "mosaicMask".equals(tool);
        boolean effectAllowed = true;
        // For mosaicMask, effect ids 0 and 3 are always accepted; any other id must appear in
        // BrushEffects.mosaicEffectIds.
        if (tileMosaic && effectId != 0 && effectId != 3) {
            effectAllowed = false;
            for (int id : BrushEffects.mosaicEffectIds) {
                if (id == effectId) {
                    effectAllowed = true;
                    break;
                }
            }
        }
        // For brushMask, ids 6 to 11 and 16 to 23 are accepted directly; any other id must appear
        // in BrushEffects.brushEffectIds. Other mask tools skip both checks.
        if ("brushMask".equals(tool) && (effectId < 6 || effectId > 11)
                && (effectId < 16 || effectId > 23)) {
            effectAllowed = false;
            for (int id : BrushEffects.brushEffectIds) {
                if (id == effectId) {
                    effectAllowed = true;
                    break;
                }
            }
        }
        if (!effectAllowed) {
            throw new IllegalArgumentException("Effect belongs to another brush tool");
        }
        width = JsonHelper.requireDouble(settings, "width", "brush");
        // Diameter must be finite, above 0 and at most 128, so 0 and NaN are both rejected.
        if (!Double.isFinite(width) || width <= 0 || width > 128) {
            throw new IllegalArgumentException("Invalid brush diameter");
        }
        color = readBrushValue(settings, "color");
        seed = readBrushValue(settings, "seed");
        ArrayList values = JsonHelper.readArray(settings, "points", "brush").elements;
        // A stroke needs 1 to 4096 points; an empty array is rejected as well as an oversized one.
        if (values.size() < 1 || values.size() > 4096) {
            throw new IllegalArgumentException("Stroke exceeds point budget");
        }
        ArrayList decoded = new ArrayList();
        for (Object value : values) {
            I1.t_2 point = ((I1.q_2) value).asObject();
            double x = JsonHelper.requireDouble(point, "x", "brush.point");
            double y = JsonHelper.requireDouble(point, "y", "brush.point");
            // Each point must lie in the unit square, with both ends included, so (1, 0) is
            // accepted.
            if (x < 0 || x > 1 || y < 0 || y > 1) {
                throw new IllegalArgumentException("Invalid brush coordinates");
            }
            decoded.add(new ClampedPair(x, y));
        }
        points = Collections.unmodifiableList(decoded);
    }

    /**
     * The width and height parameters are the target size; the brush diameter is this.width. Two
     * points (0.1, 0.2) and (0.5, 0.5) become the array [0.1, 0.2, 0.5, 0.5].
     */
    public final void render(int width, int height, int[] layerColors, int[] layerCounts) {
        float[] coordinates = new float[points.size() * 2];
        for (int i = 0; i < points.size(); ++i) {
            coordinates[i * 2] = (float) ((ClampedPair) points.get(i)).offsetX;
            coordinates[i * 2 + 1] = (float) ((ClampedPair) points.get(i)).offsetY;
        }
        MMFilterCore.studioBrush(layerColors, layerCounts, width, height,
                BrushEffects.indexOfEffect(effect), "erase".equals(mode),
                this.width, (int) color, (int) seed, coordinates);
    }

    /**
     * Uses the same keys the settings constructor reads, so its output passes the same parsing
     * path.
     */
    public final I1.t_2 toJson() {
        I1.t_2 settings = new I1.t_2();
        settings.putString("tool", tool);
        settings.putString("mode", mode);
        settings.putString("effect", effect);
        settings.putNumber("color", color);
        settings.putNumber("seed", seed);
        settings.putNumber("width", width);
        I1.p_2 pointArray = new I1.p_2();
        for (Object coordinate : points) {
            I1.t_2 point = new I1.t_2();
            point.putNumber("x", ((ClampedPair) coordinate).offsetX);
            point.putNumber("y", ((ClampedPair) coordinate).offsetY);
            pointArray.add(point);
        }
        settings.putElement(pointArray, "points");
        return settings;
    }
}
