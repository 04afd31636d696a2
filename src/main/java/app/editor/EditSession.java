/*
 * Holds one photo or video project's edit state and a linear undo history beside it. The edited
 * values are filter, color, HSL, geometry, crop, stickers, portrait presets and curves. Setters
 * check or clamp their input, then write through EditProject or straight into the current recipe's
 * editParameters. Most of them then call recordHistory, which appends a deepCopy of the whole
 * recipe at a new cursor. undo, redo and clearPending put the recipe back from those entries or
 * from the project's initialRecipe. Methods with a record flag leave the entry to the caller, so a
 * run of live changes can end in one entry.
 */
package app.editor;

import android.content.Context;

import app.camera.DoubleRect;
import json.JsonObjects;

import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Editing session over an editor project's recipe and its undo history. */
public final class EditSession {
    /**
     * Allowed values for setFilter, in the order the filter tool steps through with wrap-around;
     * "origin" comes first and is getFilter's default.
     */
    public static final List filterNames = Collections.unmodifiableList(Arrays.asList("origin", "chengshi", "chulian", "chuxin", "fennen", "hupo", "lengku", "meiwei", "naicha", "pailide", "qingxin", "rixi", "riza", "weimei"));
    /**
     * Order that stepCropAspect cycles through, and the set setCropAspect accepts.
     */
    public static final List cropAspects = Collections.unmodifiableList(Arrays.asList("original", "square", "fourThree", "threeFour", "sixteenNine", "nineSixteen", "free"));
    /** Video export formats that EditProject.setExportSettings accepts. */
    public static final List FORMATS = Collections.unmodifiableList(Arrays.asList("mov", "mp4"));
    /**
     * Allowed globalHLS selections, in stepping order for the hslTarget tool.
     */
    public static final List hslTargets = Collections.unmodifiableList(Arrays.asList("red", "orange", "yellow", "green", "cyan", "blue", "purple", "magenta"));
    /**
     * Builds a new unmodifiable list on each call; "origin" is the only name it shares with
     * filterNames.
     */
    public static List filterPresetNames() { return Collections.unmodifiableList(Arrays.asList("origin", "vivid", "warm", "cool", "fade", "monochrome", "film")); }
    /**
     * True only for the non-origin names in filterPresetNames; null and "origin" both give false.
     */
    public static boolean isFilterPresetName(String name) { return !"origin".equals(name) && filterPresetNames().contains(name); }
    /**
     * Project whose root holds the "recipe" and "history" objects every method below reads and
     * replaces.
     */
    public final EditProject document;
    /** The same document, under the name the render tasks use. */
    public final EditProject model;
    /**
     * Non-null only in an editable session; deriveEditable tests it to decide whether a copy is
     * needed.
     */
    public final I1.t_2 params;
    /**
     * Suffix counter for history ids, raised by one before each entry is built.
     */
    public long revision;
    /**
     * Sticker layer the user last picked, or -1 for none; resolveStickerIndex falls back to the
     * last layer when it is out of range.
     */
    public int selectedStickerIndex = -1;

    /**
     * Read-only session: params stays null, so deriveEditable will make an editable copy.
     */
    public EditSession(EditProject document) { this(document, false); }
    /**
     * Builds a photo project from legacy metadata and sets JPEG export at quality .96 in sRGB
     * before the session wraps it.
     */
    public static EditSession forPhoto(String baselineHash, ImageStudioWorkspace workspace) {
        EditProject project = EditProject.fromLegacyMetadata(baselineHash, "photo", workspace); project.setExportSettings(new ExportOptions("jpeg", .96, null, null, "sRGB", true)); return new EditSession(project, false);
    }
    public EditSession(EditProject document, boolean editable) {
        // Rejects any media kind other than photo or video before any field is assigned.
        if (!("photo".equals(document.getMediaKind()) || "video".equals(document.getMediaKind()))) throw new IllegalArgumentException("Unsupported editor media kind");
        // Only an editable session captures the edit parameters object here. getEditParameters
        // reads it from the current recipe on every call, in either kind of session.
        this.document = document; this.model = document; this.params = editable ? document.getRecipe().getObject("editParameters") : null;
        // Continues numbering from the stored cursor: cursor -1 (no entries) gives revision 0,
        // cursor 4 gives 5, so the next id ends in 6.
        revision = Math.max(0L, document.root.getObject("history").get("cursor").asInt() + 1L);
    }


    /**
     * Moves the cursor back one and restores that entry's recipe; stepping from cursor 0 to -1
     * restores the project's initialRecipe instead.
     */
    public boolean undo() {
        // EditProject decides whether a step back exists; without one nothing changes and false is
        // returned.
        if (!document.canUndo()) return false;
        I1.t_2 h = document.root.getObject("history"); int c = h.get("cursor").asInt() - 1;
        h.putNumber("cursor", c);
        // The recipe is replaced by a deepCopy so later edits do not write into the stored history
        // entry.
        document.root.put((c < 0 ? document.initialRecipe.deepCopy() : h.getArray("entries").get(c).asObject().getObject("recipe").deepCopy()), "recipe"); return true;
    }

    /**
     * Moves the cursor forward one and restores that entry's recipe; canRedo gates the index read
     * below.
     */
    public boolean redo() {
        if (!document.canRedo()) return false;
        I1.t_2 h = document.root.getObject("history"); int c = h.get("cursor").asInt() + 1; h.putNumber("cursor", c);
        document.root.put(h.getArray("entries").get(c).asObject().getObject("recipe").deepCopy(), "recipe"); return true;
    }

    /** Drops edits written without a history entry: the recipe returns to the one at the history cursor. */
    public void clearPending() {
        // Same lookup as undo but without moving the cursor, so writes made after the last
        // recordHistory are dropped.
        I1.t_2 h = document.root.getObject("history"); int c = h.get("cursor").asInt();
        document.root.put((c < 0 ? document.initialRecipe.deepCopy() : h.getArray("entries").get(c).asObject().getObject("recipe").deepCopy()), "recipe");
    }

    /**
     * "origin" is reported when no filter selection is stored.
     */
    public String getFilter() { return getSelection("filter", "origin"); }
    /**
     * Rejects names outside filterNames; choosing the current filter again returns without a write
     * or a history entry.
     */
    public void setFilter(String value) {
        if (!filterNames.contains(value)) throw new IllegalArgumentException("Unknown Android editor filter " + value);
        if (value.equals(getFilter())) return; document.setSelection("filter", value, null);
        // A filter with an entry in LutPresets also resets the intensity to that entry's value;
        // "origin" keeps the current intensity.
        FilterEntry p = LutPresets.findPreset(value); if (p != null && !"origin".equals(value)) document.setParameter("filter.intensity", p.intensity, null);
        recordHistory("filter");
    }

    /**
     * Rejects targets outside hslTargets; the entry is only recorded when record is set.
     */
    public void setHslTarget(String value, boolean record) {
        if (!hslTargets.contains(value)) throw new IllegalArgumentException("Unknown HSL target " + value);
        document.setSelection("globalHLS", value, null); if (record) recordHistory("hsl-target");
    }

    /**
     * Looked up on every call, so it follows the recipe object that undo, redo and resetAll put in
     * place.
     */
    public I1.t_2 getEditParameters() {
        return document.getRecipe().getObject("editParameters"); }
    public I1.t_2 getGeometry() { return getEditParameters().getObject("geometry"); }
    /**
     * The fallback is used only when the key is absent from selections; a present key is returned
     * as stored.
     */
    public String getSelection(String key, String fallback) {
        I1.t_2 s = getEditParameters().getObject("selections"); return s.fields.containsKey(key) ? s.get(key).asString() : fallback;
    }
    /**
     * Takes the fallback first; the fallback is used when the key is missing or its asDouble gives
     * null.
     */
    public double getValueOr(double fallback, String key) {
        I1.q_2 value = document.getEditParameters().getObject("values").get(key); Double result = value == null ? null : value.asDouble();
        return result == null ? fallback : result;
    }

    public double getFilterIntensity() { return getValueOr(.5, "filter.intensity"); }
    /**
     * Maps each tool to its stored value with that tool's neutral default, e.g. contrast and
     * hslSaturation 1, hslSimilarity .8. Geometry tools read the geometry object, known portrait
     * tools use BeautyPresets defaults, and any other name gives 0.
     */
    public double getValue(String tool) {
        if ("filter".equals(tool)) return getFilterIntensity();
        if ("exposure".equals(tool)) return getExposure();
        if ("brightness".equals(tool)) return getBrightness();
        if ("contrast".equals(tool)) return getContrast();
        if ("highlights".equals(tool)) return getHighlights();
        if ("shadows".equals(tool)) return getShadows();
        if ("saturation".equals(tool)) return getSaturation();
        if ("temperature".equals(tool)) return getTemperature();
        if ("hue".equals(tool)) return getHue();
        if ("straighten".equals(tool)) return getStraightenDegrees();
        if ("horizontalCorrection".equals(tool)) return getCorrection("horizontalCorrection");
        if ("verticalCorrection".equals(tool)) return getCorrection("verticalCorrection");
        if ("stretchCorrection".equals(tool)) return getCorrection("stretchCorrection");
        if ("zoom".equals(tool)) return getZoom();
        if ("hslHue".equals(tool)) return getValueOr(0, "hls.hue");
        if ("hslSaturation".equals(tool)) return getValueOr(1, "hls.saturation");
        if ("hslBrightness".equals(tool)) return getValueOr(0, "hls.brightness");
        if ("hslSimilarity".equals(tool)) return getValueOr(.8, "hls.similarity");
        if ("stickerIntensity".equals(tool)) return getValueOr(1, "sticker.intensity");
        if ("stickerScale".equals(tool)) return getValueOr(1, "sticker.userScale");
        if ("stickerX".equals(tool)) return getValueOr(0, "sticker.translationX");
        if ("stickerY".equals(tool)) return getValueOr(0, "sticker.translationY");
        if ("stickerRotation".equals(tool)) return getValueOr(0, "sticker.rotationDegrees");
        String key = BeautyPresets.toKnownKey(tool);
        if (key != null) return getValueOr(BeautyPresets.getDefaultValue(key), key);
        return 0;
    }

    /**
     * Covers filter, color, HSL and sticker tools only; geometry and portrait tools throw here, as
     * does any unknown name.
     */
    public static String toRecipeKey(String tool) {
        if ("filter".equals(tool)) return "filter.intensity"; if ("brightness".equals(tool)) return "color.brightness";
        if ("contrast".equals(tool)) return "color.contrast"; if ("exposure".equals(tool)) return "color.exposure";
        if ("highlights".equals(tool)) return "color.highlights"; if ("shadows".equals(tool)) return "color.shadows";
        if ("saturation".equals(tool)) return "color.saturation"; if ("temperature".equals(tool)) return "color.temperature";
        if ("hue".equals(tool)) return "color.hue"; if ("hslHue".equals(tool)) return "hls.hue";
        if ("hslSaturation".equals(tool)) return "hls.saturation"; if ("hslBrightness".equals(tool)) return "hls.brightness";
        if ("hslSimilarity".equals(tool)) return "hls.similarity";
        if ("stickerIntensity".equals(tool)) return "sticker.intensity"; if ("stickerScale".equals(tool)) return "sticker.userScale";
        if ("stickerX".equals(tool)) return "sticker.translationX"; if ("stickerY".equals(tool)) return "sticker.translationY";
        if ("stickerRotation".equals(tool)) return "sticker.rotationDegrees";
        throw new IllegalArgumentException("Unknown parameter tool " + tool);
    }
    /**
     * The five tools whose values live both in sticker.* parameters and in the selected sticker
     * layer.
     */
    public static boolean isStickerTool(String tool) {
        return "stickerIntensity".equals(tool) || "stickerScale".equals(tool) || "stickerX".equals(tool)
            || "stickerY".equals(tool) || "stickerRotation".equals(tool);
    }
    /**
     * Inclusive [min, max] used by setContinuousValue to clamp. The zoom, straighten and
     * sticker-scale bounds match the checks in writeGeometry and setStickerTransform. Discrete
     * tools such as crop, rotate and flips get null.
     */
    public static double[] rangeOf(String tool) {
        if ("filter".equals(tool) || "hslSimilarity".equals(tool) || "stickerIntensity".equals(tool)) return new double[]{0, 1};
        if ("exposure".equals(tool)) return new double[]{-10, 10};
        if ("brightness".equals(tool) || "highlights".equals(tool) || "shadows".equals(tool)) return new double[]{-1, 1};
        if ("contrast".equals(tool)) return new double[]{0, 4}; if ("saturation".equals(tool)) return new double[]{0, 2};
        if ("temperature".equals(tool)) return new double[]{0, 10000}; if ("hue".equals(tool)) return new double[]{0, 360};
        if ("straighten".equals(tool)) return new double[]{-45, 45};
        if ("horizontalCorrection".equals(tool) || "verticalCorrection".equals(tool)) return new double[]{-45, 45};
        if ("stretchCorrection".equals(tool)) return new double[]{-30, 30};
        if ("zoom".equals(tool)) return new double[]{1, 4}; if ("hslHue".equals(tool)) return new double[]{-.45, .45};
        if ("hslSaturation".equals(tool)) return new double[]{.3, 1.8}; if ("hslBrightness".equals(tool)) return new double[]{-3, 3};
        if ("stickerScale".equals(tool)) return new double[]{.25, 4}; if ("stickerX".equals(tool) || "stickerY".equals(tool)) return new double[]{-1, 1};
        if ("stickerRotation".equals(tool)) return new double[]{-180, 180};
        if (BeautyPresets.toKnownKey(tool) != null) return new double[]{0, 1}; return null;
    }
    /** Width-to-height ratio of a fixed crop aspect, or the fallback for other aspects. */
    public static double aspectRatioOf(double fallback, String aspect) {
        // The ratios are exact fractions: .75 is 3/4 and .5625 is 9/16. "original", "free" and
        // unknown aspects return the fallback.
        if ("square".equals(aspect)) return 1; if ("fourThree".equals(aspect)) return 4.0 / 3.0;
        if ("threeFour".equals(aspect)) return .75; if ("sixteenNine".equals(aspect)) return 16.0 / 9.0;
        return "nineSixteen".equals(aspect) ? .5625 : fallback;
    }
    /**
     * Writes every preset entry as a separate parameter, then clears oneKey. Keys must be Strings
     * and values Doubles, or the casts below throw. Records no history; callers do that.
     */
    public boolean applyBeautyPreset(Map values, ModelPackManifest modelManifest) {
        // Nothing to materialize while no one-key preset is selected.
        if ("off".equals(getSelection("oneKey", "off"))) return false;
        // A selected preset with no values is treated as an error rather than a no-op.
        if (values == null || values.isEmpty()) throw new IllegalStateException("Selected beauty preset has no executable values");
        Iterator iterator = values.entrySet().iterator();
        while (iterator.hasNext()) { Map.Entry entry = (Map.Entry) iterator.next(); document.setParameter((String) entry.getKey(), (Double) entry.getValue(), modelManifest); }
        // The preset now lives in the individual values, so the one-key selection is cleared.
        document.setSelection("oneKey", "off", modelManifest); return true;
    }
    /**
     * Loads the preset named by the current oneKey selection. It applies only for tools whose
     * known key starts with "skin." or "shape.". It records an entry only when applyBeautyPreset
     * reports a change.
     */
    public boolean materializeBeautyPreset(Context context, String tool, ModelPackManifest modelManifest) {
        Map values = BeautyPresets.loadPreset(context, getSelection("oneKey", "off"));
        String key = BeautyPresets.toKnownKey(tool);
        if (key != null && (key.startsWith("skin.") || key.startsWith("shape.")) && applyBeautyPreset(values, modelManifest)) {
            recordHistory("beauty-preset-materialized"); return true;
        }
        return false;
    }

    /**
     * Clamps to rangeOf(tool), then routes the value. Straighten and zoom go through writeGeometry
     * with the other geometry fields re-read. The three corrections go through
     * setGeometryCorrections. Sticker tools update both the sticker value and the resolved layer.
     * Everything else goes through setParameter.
     */
    public void setContinuousValue(String tool, double value, boolean record) {
        // Tools without a range, such as crop or rotate, are rejected before anything is written.
        double[] r = rangeOf(tool); if (r == null) throw new IllegalArgumentException("Tool has no continuous value " + tool);
        // Example: exposure 12 becomes 10, zoom .5 becomes 1.
        double next = clamp(value, r[0], r[1]);
        if ("straighten".equals(tool) || "zoom".equals(tool)) writeGeometry(
            "zoom".equals(tool) ? next : getZoom(), getOffsetX(), getOffsetY(),
            "straighten".equals(tool) ? next : getStraightenDegrees(), getQuarterTurns(), getCropAspect(),
            isHorizontallyFlipped(), isVerticallyFlipped());
        else if ("horizontalCorrection".equals(tool) || "verticalCorrection".equals(tool) || "stretchCorrection".equals(tool))
            setGeometryCorrections("horizontalCorrection".equals(tool) ? next : getCorrection("horizontalCorrection"), "verticalCorrection".equals(tool) ? next : getCorrection("verticalCorrection"), "stretchCorrection".equals(tool) ? next : getCorrection("stretchCorrection"));
        else if (isStickerTool(tool)) {
            // The single-sticker value is written first. With no layers resolveStickerIndex gives
            // -1, and only that value changes.
            String key = toRecipeKey(tool); document.setStickerValue(next, key); java.util.List layers = getStickerLayers();
            java.util.List mutable = new java.util.ArrayList(layers); int idx = resolveStickerIndex();
            if (idx >= 0) {
                StickerState s = (StickerState) mutable.get(idx);
                // Rebuilds the layer with only the field named by key replaced; the axis scales
                // and anchorMode are carried over.
                mutable.set(idx, new StickerState(s.identifier, s.assetRelativePath,
                    "sticker.intensity".equals(key) ? next : s.intensity, "sticker.userScale".equals(key) ? next : s.scale,
                    "sticker.translationX".equals(key) ? next : s.x, "sticker.translationY".equals(key) ? next : s.y,
                    "sticker.rotationDegrees".equals(key) ? next : s.rotation, s.scaleX, s.scaleY, s.anchorMode));
                writeStickerLayers(mutable);
            }
        } else document.setParameter(toRecipeKey(tool), next, null);
        // Without record the change stays pending until a later recordHistory or clearPending.
        if (record) recordHistory(tool);
    }
    /**
     * Moves a tool one step in the given direction. Steps are .1 for exposure, 50 for temperature,
     * 1 for hue and straighten, .05 for zoom, and .01 for the rest, each clamped to the tool's
     * range. Branches that return early record their own entry, or none for crop, whose entry
     * comes from setCropAspect. The other branches fall through to one entry under the tool name.
     */
    public void adjustTool(int direction, String tool) {
        // Zero and any positive direction count as a forward step.
        int sign = direction < 0 ? -1 : 1;
        if ("exposure".equals(tool)) stepValue("color.exposure", getExposure(), .1, -10, 10, sign);
        else if ("brightness".equals(tool)) stepValue("color.brightness", getBrightness(), .01, -1, 1, sign);
        else if ("contrast".equals(tool)) stepValue("color.contrast", getContrast(), .01, 0, 4, sign);
        else if ("highlights".equals(tool)) stepValue("color.highlights", getHighlights(), .01, -1, 1, sign);
        else if ("shadows".equals(tool)) stepValue("color.shadows", getShadows(), .01, -1, 1, sign);
        else if ("saturation".equals(tool)) stepValue("color.saturation", getSaturation(), .01, 0, 2, sign);
        else if ("temperature".equals(tool)) stepValue("color.temperature", getTemperature(), 50, 0, 10000, sign);
        else if ("hue".equals(tool)) stepValue("color.hue", getHue(), 1, 0, 360, sign);
        else if ("straighten".equals(tool)) writeGeometry(getZoom(), getOffsetX(), getOffsetY(), clamp(getStraightenDegrees() + sign, -45, 45), getQuarterTurns(), getCropAspect(), isHorizontallyFlipped(), isVerticallyFlipped());
        else if ("zoom".equals(tool)) writeGeometry(clamp(getZoom() + .05 * sign, 1, 4), getOffsetX(), getOffsetY(), getStraightenDegrees(), getQuarterTurns(), getCropAspect(), isHorizontallyFlipped(), isVerticallyFlipped());
        else if ("hslHue".equals(tool)) stepValue("hls.hue", getValueOr(0, "hls.hue"), .01, -.45, .45, sign);
        else if ("hslSaturation".equals(tool)) stepValue("hls.saturation", getValueOr(1, "hls.saturation"), .01, .3, 1.8, sign);
        else if ("hslBrightness".equals(tool)) stepValue("hls.brightness", getValueOr(0, "hls.brightness"), .01, -3, 3, sign);
        else if ("hslSimilarity".equals(tool)) stepValue("hls.similarity", getValueOr(.8, "hls.similarity"), .01, 0, 1, sign);
        else if ("crop".equals(tool)) { stepCropAspect(sign); return; }
        else if ("filter".equals(tool)) {
            // Unlike setFilter, stepping the filter changes only the selection and leaves the
            // intensity as it is.
            List values = filterNames; int index = values.indexOf(getFilter());
            // Wraps both ways: stepping back from index 0 gives -1 % 14 = -1, then +14 = 13, the
            // last name. An unknown current name counts as index 0.
            int next = ((index < 0 ? 0 : index) + (sign < 0 ? -1 : 1)) % values.size(); if (next < 0) next += values.size();
            document.setSelection("filter", (String) values.get(next), null);
        } else if ("rotateCounterclockwise".equals(tool)) { writeGeometry(getZoom(), getOffsetX(), getOffsetY(),
            getStraightenDegrees(), (getQuarterTurns() + 3) % 4, getCropAspect(), isHorizontallyFlipped(), isVerticallyFlipped()); recordHistory("rotate-counterclockwise"); return; }
        else if ("rotate".equals(tool)) { rotateClockwise(); return; }
        else if ("flipHorizontal".equals(tool)) { flipHorizontal(); return; }
        else if ("flipVertical".equals(tool)) { flipVertical(); return; }
        else if ("geometryReset".equals(tool)) { resetGeometry(); return; }
        else if ("hslTarget".equals(tool)) {
            // Same wrap as the filter; "red" is assumed when no target is stored.
            int index = hslTargets.indexOf(getSelection("globalHLS", "red")); int next = ((index < 0 ? 0 : index) + (sign < 0 ? -1 : 1)) % hslTargets.size(); if (next < 0) next += hslTargets.size();
            document.setSelection("globalHLS", (String) hslTargets.get(next), null); recordHistory("hsl-target"); return;
        } else throw new IllegalArgumentException("Unsupported Android editor tool " + tool); recordHistory(tool);
    }
    /**
     * Writes the clamped step without recording history; adjustTool records afterwards.
     */
    public void stepValue(String key, double current, double step, double min, double max, int sign) {
        document.setParameter(key, clamp(current + step * sign, min, max), null);
    }
    /**
     * Builds the label shown for a tool. Number formats use Locale.US, so the decimal separator is
     * always a point.
     */
    public String getDisplayValue(String tool) {
        if ("crop".equals(tool)) {
            String aspect = getCropAspect(); if ("square".equals(aspect)) return "1:1";
            if ("fourThree".equals(aspect)) return "4:3"; if ("threeFour".equals(aspect)) return "3:4";
            if ("sixteenNine".equals(aspect)) return "16:9"; if ("nineSixteen".equals(aspect)) return "9:16";
            // "original" and unknown aspects show an empty label.
            if ("free".equals(aspect)) return "Free"; return "";
        }
        // Example: quarterTurns 3 shows "270°".
        if ("rotateCounterclockwise".equals(tool) || "rotate".equals(tool)) return getQuarterTurns() * 90 + "°";
        if ("flipHorizontal".equals(tool)) return isHorizontallyFlipped() ? "ON" : "OFF";
        if ("flipVertical".equals(tool)) return isVerticallyFlipped() ? "ON" : "OFF";
        // Example: intensity .5 shows "50%".
        if ("filter".equals(tool)) return Math.round(getFilterIntensity() * 100) + "%";
        if ("hslTarget".equals(tool)) return getSelection("globalHLS", "red");
        if ("temperature".equals(tool)) return Long.toString(Math.round(getTemperature())) + "K";
        if ("hue".equals(tool)) return Math.round(getHue()) + "°";
        if ("stickerRotation".equals(tool)) return Math.round(getValueOr(0, "sticker.rotationDegrees")) + "°";
        if ("stickerIntensity".equals(tool) || "stickerScale".equals(tool)) return Math.round(getValue(tool) * 100) + "%";
        // The + flag gives an explicit sign: 3 shows "+3.0°", -2.3 shows "-2.3°".
        if ("straighten".equals(tool)) return String.format(java.util.Locale.US, "%+.1f°", getStraightenDegrees());
        if ("horizontalCorrection".equals(tool) || "verticalCorrection".equals(tool)) return String.format(java.util.Locale.US, "%+.1f°", getValue(tool));
        // Example: zoom 1.5 shows "1.50x".
        if ("zoom".equals(tool)) return String.format(java.util.Locale.US, "%.2fx", getZoom());
        if ("contrast".equals(tool) || "saturation".equals(tool) || "hslSaturation".equals(tool)) {
            // Shown as percent change from the neutral 1: contrast 1.25 shows "+25", .9 shows
            // "-10", 1 shows "0".
            long round = Math.round((getValue(tool) - 1) * 100); return round > 0 ? "+" + round : Long.toString(round);
        }
        // Portrait values show two decimals without a sign.
        if (BeautyPresets.toKnownKey(tool) != null) return String.format(java.util.Locale.US, "%.2f", getValue(tool));
        // Remaining tools get two decimals and a plus sign only above zero: .3 shows "+0.30", 0
        // shows "0.00".
        String value = String.format(java.util.Locale.US, "%.2f", getValue(tool)); return getValue(tool) > 0 ? "+" + value : value;
    }

    /**
     * Defaults are the neutral settings: 0 for offsets, 1 for contrast and saturation, 5000 for
     * temperature.
     */
    public double getExposure() { return getValueOr(0, "color.exposure"); }
    public double getBrightness() { return getValueOr(0, "color.brightness"); }
    public double getContrast() { return getValueOr(1, "color.contrast"); }
    public double getHighlights() { return getValueOr(0, "color.highlights"); }
    public double getShadows() { return getValueOr(0, "color.shadows"); }
    public double getSaturation() { return getValueOr(1, "color.saturation"); }
    public double getTemperature() { return getValueOr(5000, "color.temperature"); }
    public double getHue() { return getValueOr(0, "color.hue"); }

    /**
     * Unlike getCorrection, these geometry reads have no fallback for a missing field.
     */
    public double getStraightenDegrees() { return getGeometry().get("straightenDegrees").asDouble(); }
    public String getCropAspect() { return getGeometry().get("cropAspect").asString(); }
    public double getZoom() { return getGeometry().get("zoom").asDouble(); }
    public double getOffsetX() { return getGeometry().get("offsetX").asDouble(); }
    public double getOffsetY() { return getGeometry().get("offsetY").asDouble(); }
    public double getCropLeft() { return getGeometry().get("cropLeft").asDouble(); }
    public double getCropTop() { return getGeometry().get("cropTop").asDouble(); }
    public int getQuarterTurns() { return getGeometry().get("quarterTurns").asInt(); }
    public boolean isHorizontallyFlipped() { return getGeometry().get("isHorizontallyFlipped").asBoolean(); }
    public boolean isVerticallyFlipped() { return getGeometry().get("isVerticallyFlipped").asBoolean(); }
    public boolean isFreeCrop() { return "free".equals(getCropAspect()); }
    /**
     * Corrections may be absent from older geometry objects, which count as 0.
     */
    public double getCorrection(String key) {
        I1.t_2 g = getGeometry(); return g.fields.containsKey(key) ? g.get(key).asDouble() : 0;
    }

    /**
     * Maps a frame dragged on the preview into the recipe. A free crop stores the rectangle as is.
     * A fixed aspect turns it into zoom and offsets relative to the unzoomed crop frame. One
     * history entry is recorded either way.
     */
    public void cropToFrame(double l, double t, double r, double b) {
        DoubleRect frame = BoundsMath.rectOf(l, t, r, b);
        if (isFreeCrop()) document.setCrop(frame.left, frame.top, frame.right, frame.bottom);
        else {
            EditProject document = this.document;
            DoubleRect displayed = BoundsMath.cropFrameRect(document.getSourceWidth(), document.getSourceHeight(), getQuarterTurns(), getStraightenDegrees(), getCropAspect(), 1, 0, 0);
            // Zoom is the unzoomed crop width over the frame width: .8 / .4 gives 2. The .01 floor
            // keeps a zero-width frame from dividing by zero, and such a frame ends at zoom 4.
            double z = BoundsMath.clampTo(displayed.width() / Math.max(.01, frame.width()), 1, 4);
            // With w = .4 the frame can travel mx = .3 each side of center; a frame centered at x
            // .65 then gives offsetX (.65 - .5) / .3 = .5. mx or my is 0 when the crop fills that
            // axis, and that offset is then 0.
            double w = displayed.width() / z, h = displayed.height() / z, mx = Math.max(0, (1 - w) * .5), my = Math.max(0, (1 - h) * .5);
            // Offsets are normalized to the free travel on each axis.
            writeGeometry(z, mx > 0 ? BoundsMath.clampTo((frame.centerX() - .5) / mx, -1, 1) : 0,
                my > 0 ? BoundsMath.clampTo((frame.centerY() - .5) / my, -1, 1) : 0,
                getStraightenDegrees(), getQuarterTurns(), getCropAspect(), isHorizontallyFlipped(), isVerticallyFlipped());
        } recordHistory("crop-frame");
    }
    /**
     * Zoom is multiplied by scale and offsets are shifted by the deltas. Each result is clamped to
     * the range writeGeometry checks. Every call records an entry.
     */
    public void applyGeometryGesture(double scale, double deltaX, double deltaY) {
        writeGeometry(clamp(getZoom() * scale, 1, 4), clamp(getOffsetX() + deltaX, -1, 1),
            clamp(getOffsetY() + deltaY, -1, 1), getStraightenDegrees(), getQuarterTurns(), getCropAspect(),
            isHorizontallyFlipped(), isVerticallyFlipped()); recordHistory("geometry-gesture");
    }
    /**
     * Changing aspect resets zoom to 1 and offsets to 0. Choosing "free" also resets the crop
     * rectangle to the full frame (0, 0, 1, 1).
     */
    public void setCropAspect(String aspect) {
        if (!cropAspects.contains(aspect)) throw new IllegalArgumentException("Unknown crop aspect " + aspect);
        if ("free".equals(aspect)) document.setCrop(0, 0, 1, 1);
        writeGeometry(1, 0, 0, getStraightenDegrees(), getQuarterTurns(), aspect, isHorizontallyFlipped(), isVerticallyFlipped());
        recordHistory("crop");
    }
    /**
     * Same wrap-around stepping as the filter tool. An unknown current aspect counts as index 0,
     * and the entry is recorded by setCropAspect.
     */
    public void stepCropAspect(int direction) {
        String current = getCropAspect(); int index = cropAspects.indexOf(current); int next = ((index < 0 ? 0 : index) + (direction < 0 ? -1 : 1)) % cropAspects.size(); if (next < 0) next += cropAspects.size();
        setCropAspect((String) cropAspects.get(next));
    }
    /**
     * Returns every geometry field, including the three corrections, to identity under a single
     * history entry.
     */
    public void resetGeometry() { writeGeometry(1, 0, 0, 0, 0, "original", false, false); setGeometryCorrections(0, 0, 0);
        recordHistory("geometry-reset"); }
    /**
     * quarterTurns steps 0, 1, 2, 3 and wraps back to 0.
     */
    public void rotateClockwise() { writeGeometry(getZoom(), getOffsetX(), getOffsetY(), getStraightenDegrees(),
        (getQuarterTurns() + 1) % 4, getCropAspect(), isHorizontallyFlipped(), isVerticallyFlipped()); recordHistory("rotate"); }
    public void flipHorizontal() { writeGeometry(getZoom(), getOffsetX(), getOffsetY(), getStraightenDegrees(), getQuarterTurns(),
        getCropAspect(), !isHorizontallyFlipped(), isVerticallyFlipped()); recordHistory("flip-horizontal"); }
    public void flipVertical() { writeGeometry(getZoom(), getOffsetX(), getOffsetY(), getStraightenDegrees(), getQuarterTurns(),
        getCropAspect(), isHorizontallyFlipped(), !isVerticallyFlipped()); recordHistory("flip-vertical"); }

    // Skin and shape values first materialize the selected one-key preset.
    public void setPortraitValue(Context context, String tool, double value, boolean record, ModelPackManifest modelManifest) {
        // The preset is loaded before the tool is checked, so the loading cost is paid even for a
        // rejected tool.
        Map values = BeautyPresets.loadPreset(context, getSelection("oneKey", "off"));
        String key = BeautyPresets.toKnownKey(tool); if (key == null) throw new IllegalArgumentException("Tool has no portrait value " + tool);
        String group = BeautyPresets.toKnownKey(tool);
        // Selecting a skin or shape value while a one-key preset is active first spreads that
        // preset into individual values. This throws IllegalStateException if the preset loads
        // empty.
        if (group != null && (group.startsWith("skin.") || group.startsWith("shape."))) applyBeautyPreset(values, modelManifest);
        // Portrait values are clamped to 0..1 whatever the caller passes.
        document.setParameter(key, clamp(value, 0, 1), modelManifest); if (record) recordHistory(tool);
    }

    /**
     * All three ranges are checked before the first write. centerCorrection is set to 0 on every
     * call. No history entry is recorded.
     */
    public void setGeometryCorrections(double horizontal, double vertical, double stretch) {
        JsonHelper.requireDoubleRange(horizontal, -45, 45, "editor.recipe.editParameters.geometry.horizontalCorrection");
        JsonHelper.requireDoubleRange(vertical, -45, 45, "editor.recipe.editParameters.geometry.verticalCorrection");
        JsonHelper.requireDoubleRange(stretch, -30, 30, "editor.recipe.editParameters.geometry.stretchCorrection");
        I1.t_2 geometry = document.getEditParameters().getObject("geometry");
        geometry.putNumber("horizontalCorrection", horizontal); geometry.putNumber("verticalCorrection", vertical);
        geometry.putNumber("stretchCorrection", stretch); geometry.putNumber("centerCorrection", 0);
    }
    public void writeGeometry(double zoom, double offsetX, double offsetY, double straighten, int quarterTurns,
                              String aspect, boolean horizontallyFlipped, boolean verticallyFlipped) {
        // All checks run before the first write, so a rejected call leaves the geometry untouched.
        // The aspect is checked against EditProject.aspectRatios, so cropAspects must
        // stay within it. No history entry is recorded here.
        if (!EditProject.aspectRatios.contains(aspect))
            throw new EditorArgumentException("editor.recipe.editParameters.geometry.cropAspect", "unsupported crop aspect");
        JsonHelper.requireDoubleRange(zoom, 1, 4, "editor.recipe.editParameters.geometry.zoom");
        JsonHelper.requireDoubleRange(offsetX, -1, 1, "editor.recipe.editParameters.geometry.offsetX");
        JsonHelper.requireDoubleRange(offsetY, -1, 1, "editor.recipe.editParameters.geometry.offsetY");
        // Only 0 to 3 is accepted, matching the % 4 stepping in the rotate methods.
        JsonHelper.requireIntRange(quarterTurns, 0, 3, "editor.recipe.editParameters.geometry.quarterTurns");
        JsonHelper.requireDoubleRange(straighten, -45, 45, "editor.recipe.editParameters.geometry.straightenDegrees");
        I1.t_2 geometry = document.getEditParameters().getObject("geometry");
        geometry.putString("cropAspect", aspect); geometry.putNumber("zoom", zoom);
        geometry.putNumber("offsetX", offsetX); geometry.putNumber("offsetY", offsetY);
        geometry.putNumber("quarterTurns", quarterTurns); geometry.putNumber("straightenDegrees", straighten);
        geometry.putBoolean("isHorizontallyFlipped", horizontallyFlipped); geometry.putBoolean("isVerticallyFlipped", verticallyFlipped);
    }
    /**
     * Appends a snapshot of the current recipe and points the cursor at it. The id has the form
     * "android-<action>-<revision>", e.g. "android-crop-7".
     */
    public void recordHistory(String action) {
        revision += 1L;
        String id = "android-" + action + "-" + revision;
        JsonHelper.requireOneOf("edit", "history.stage", "develop", "edit");
        I1.t_2 root = document.root;
        I1.t_2 history = root.getObject("history");
        I1.p_2 entries = history.getArray("entries");
        int cursor = history.get("cursor").asInt();
        // Drop redo entries past the cursor, then the oldest entry once the history is full.
        while (entries.items.size() > cursor + 1) entries.remove(entries.items.size() - 1);
        // At the 200-entry cap the oldest entry is removed before the append, so the count stays
        // at 200 and the cursor ends at 199.
        if (entries.items.size() == 200) entries.remove(0);
        I1.t_2 entry = JsonObjects.objectOf("id", id, "stage", "edit");
        // The snapshot includes any pending writes made since the last entry.
        entry.put(root.getObject("recipe").deepCopy(), "recipe");
        entries.add(entry);
        history.putNumber("cursor", entries.items.size() - 1);
    }
    /**
     * Prefers the picked index while it is in range, otherwise the top (last) layer, and -1 when
     * there are no layers.
     */
    public int resolveStickerIndex() {
        java.util.List layers = getStickerLayers(); if (layers.isEmpty()) return -1;
        if (selectedStickerIndex >= 0 && selectedStickerIndex < layers.size()) return selectedStickerIndex;
        return layers.size() - 1;
    }
    // A history entry is only recorded when record is set.
    public void setStickerTransform(int index, double s, double x, double y, double rotation,
                                     double scaleX, double scaleY, boolean record) {
        // Index out of range throws before anything is written.
        java.util.List layers = getStickerLayers(); java.util.List mutable = new java.util.ArrayList(layers);
        if (index < 0 || index >= mutable.size()) throw new IllegalArgumentException("Sticker index");
        StickerState p = (StickerState) mutable.get(index);
        // Rotation is folded into -180..180: 350 becomes -10, -190 becomes 170, and 540 becomes
        // 180.
        double rn = rotation % 360; if (rn > 180) rn -= 360; if (rn < -180) rn += 360;
        mutable.set(index, new StickerState(p.identifier, p.assetRelativePath, p.intensity,
            clamp(s, .25, 4), clamp(x, -1, 1), clamp(y, -1, 1), rn,
            clamp(scaleX, .25, 4), clamp(scaleY, .25, 4), p.anchorMode));
        // The edited layer becomes the selected one, and its values are mirrored into the
        // single-sticker parameters.
        writeStickerLayers(mutable); selectedStickerIndex = index; applyStickerLayer((StickerState) mutable.get(index));
        if (record) recordHistory("sticker-transform");
    }
    public void deleteSticker(int index) {
        // Example: deleting index 2 of 3 layers moves the selection to index 1; deleting the last
        // layer turns the sticker selection off.
        java.util.List mutable = new java.util.ArrayList(getStickerLayers()); if (index < 0 || index >= mutable.size()) throw new IllegalArgumentException("Sticker index");
        mutable.remove(index); writeStickerLayers(mutable);
        selectedStickerIndex = mutable.isEmpty() ? -1 : Math.min(index, mutable.size() - 1);
        if (mutable.isEmpty()) document.setStickerSelection("off", null);
        else applyStickerLayer((StickerState) mutable.get(selectedStickerIndex));
        recordHistory("sticker-delete");
    }
    /**
     * Steps one of the three portrait selections and records an entry under the tool name; other
     * tools throw before any write.
     */
    public void adjustPortraitPreset(String tool, int direction, ModelPackManifest modelManifest) {
        int sign = direction < 0 ? -1 : 1; if ("portraitBeautyPreset".equals(tool)) stepSelection("oneKey", BeautyPresets.beautyPresetIds, sign, modelManifest);
        else if ("portraitMakeupPreset".equals(tool)) stepSelection("makeup", BeautyPresets.makeupPresetIds, sign, modelManifest);
        else if ("portraitSkinTonePreset".equals(tool)) stepSelection("skinTone", BeautyPresets.skinTonePresetIds, sign, modelManifest);
        else throw new IllegalArgumentException("Portrait tool is not stepped: " + tool); recordHistory(tool);
    }
    /**
     * step is added as given, not reduced to ±1. A missing or unknown selection counts as index 0,
     * and the result wraps into the list. No history is recorded.
     */
    public void stepSelection(String key, List values, int step, ModelPackManifest modelManifest) {
        int index = values.indexOf(getSelection(key, "off")); int next = ((index < 0 ? 0 : index) + step) % values.size(); if (next < 0) next += values.size();
        document.setSelection(key, (String) values.get(next), modelManifest);
    }
    /**
     * The tool picks both the allowed ids and the selection key. An entry "<tool>-selection" is
     * recorded only when the value changes.
     */
    public void setPortraitPreset(String tool, String value, ModelPackManifest modelManifest) {
        java.util.List values; String key;
        if ("portraitBeautyPreset".equals(tool)) { values = BeautyPresets.beautyPresetIds; key = "oneKey"; }
        else if ("portraitMakeupPreset".equals(tool)) { values = BeautyPresets.makeupPresetIds; key = "makeup"; }
        else if ("portraitSkinTonePreset".equals(tool)) { values = BeautyPresets.skinTonePresetIds; key = "skinTone"; }
        else throw new IllegalArgumentException("Tool has no portrait presets " + tool);
        if (!values.contains(value)) throw new IllegalArgumentException("Unknown portrait preset " + value);
        if (!value.equals(getSelection(key, "off"))) { document.setSelection(key, value, modelManifest); recordHistory(tool + "-selection"); }
    }

    /** Immutable list of sticker layers; falls back to the single selected sticker. */
    public java.util.List<StickerState> getStickerLayers() {
        // The stickerLayers array wins when present. Missing scaleX or scaleY read as 1 and a
        // missing anchorMode as "face", matching what writeStickerLayers omits.
        I1.p_2 array = document.getEditParameters().fields.containsKey("stickerLayers")
            ? JsonHelper.requireArray(document.getEditParameters(), "stickerLayers", "editor.recipe.editParameters") : null;
        array = array == null ? null : array.deepCopy();
        java.util.List out = new java.util.ArrayList();
        if (array != null) for (int i = 0; i < array.items.size(); i++) {
            I1.t_2 item = array.get(i).asObject();
            out.add(new StickerState(item.get("identifier").asString(), item.get("assetRelativePath").asString(),
                item.get("intensity").asDouble(), item.get("scale").asDouble(), item.get("x").asDouble(),
                item.get("y").asDouble(), item.get("rotation").asDouble(),
                item.fields.containsKey("scaleX") ? item.get("scaleX").asDouble() : 1,
                item.fields.containsKey("scaleY") ? item.get("scaleY").asDouble() : 1,
                item.fields.containsKey("anchorMode") ? item.get("anchorMode").asString() : "face"));
        } else if (!"off".equals(getStickerAsset())) {
            I1.q_2 asset = document.getEditParameters().getObject("assetIdentifiers").get("sticker");
            // Without an array, a sticker selection with an asset path yields one layer built from
            // the sticker.* values, with unit axis scales and a "face" anchor.
            if ((asset == null ? null : asset.asString()) != null) out.add(new StickerState(getStickerAsset(),
                document.getEditParameters().getObject("assetIdentifiers").get("sticker") == null ? null : document.getEditParameters().getObject("assetIdentifiers").get("sticker").asString(),
                getValueOr(1, "sticker.intensity"), getValueOr(1, "sticker.userScale"), getValueOr(0, "sticker.translationX"), getValueOr(0, "sticker.translationY"), getValueOr(0, "sticker.rotationDegrees"), 1, 1, "face"));
        }
        return Collections.unmodifiableList(out);
    }

    /**
     * Serializes the layers and validates the whole array before it replaces stickerLayers. scaleX
     * and scaleY are written only when not 1, because reads treat a missing value as 1.
     */
    public void writeStickerLayers(java.util.List layers) {
        I1.p_2 array = new I1.p_2();
        for (Object lo : layers) {
            StickerState layer = (StickerState) lo;
            I1.t_2 item = new I1.t_2();
            item.putString("identifier", layer.identifier); item.putString("assetRelativePath", layer.assetRelativePath);
            item.putNumber("intensity", layer.intensity); item.putNumber("scale", layer.scale); item.putNumber("x", layer.x);
            item.putNumber("y", layer.y); item.putNumber("rotation", layer.rotation);
            if (layer.scaleX != 1) item.putNumber("scaleX", layer.scaleX);
            if (layer.scaleY != 1) item.putNumber("scaleY", layer.scaleY);
            item.putString("anchorMode", layer.anchorMode); array.add(item);
        }
        EditProject.validateStickerLayers(array, "editor.recipe.editParameters.stickerLayers");
        document.getEditParameters().put(array.deepCopy(), "stickerLayers");
    }
    public void applyStickerLayer(StickerState layer) {
        // Mirrors the layer into the single-sticker selection and values.
        document.setStickerSelection(layer.identifier, layer.assetRelativePath);
        // Only the shared fields are mirrored; axis scales and anchorMode stay in the layer alone.
        document.setStickerValue(layer.intensity, "sticker.intensity");
        document.setStickerValue(layer.scale, "sticker.userScale");
        document.setStickerValue(layer.x, "sticker.translationX");
        document.setStickerValue(layer.y, "sticker.translationY");
        document.setStickerValue(layer.rotation, "sticker.rotationDegrees");
    }

    public String getStickerAsset() { return getSelection("sticker", "off"); }
    /**
     * null clears every layer and the selection. An item appends a "manual" layer at identity
     * transform and selects it. Video sessions throw first.
     */
    public void setSticker(FilterItem item) {
        if (isVideo()) throw new IllegalStateException("Manual stickers are photo-only");
        if (item == null) { writeStickerLayers(Collections.emptyList()); document.setStickerSelection("off", null); }
        else { java.util.List next = new java.util.ArrayList(getStickerLayers());
            // At 64 layers the call returns without a write or a history entry.
            if (next.size() >= 64) return; next.add(new StickerState(item.identifier, item.assetRelativePath,1,1,0,0,0,1,1,"manual")); writeStickerLayers(next); selectedStickerIndex = next.size()-1; applyStickerLayer((StickerState) next.get(selectedStickerIndex)); }
        if (item == null) selectedStickerIndex = -1; recordHistory("sticker-selection");
    }

    public String getCurveMode() { return getEditParameters().get("curveMode").asString(); }
    /**
     * The first channel in each list is the composite one that toggleCurveMode selects.
     */
    public java.util.List getCurveChannels() { return "CMYK".equals(getCurveMode()) ? java.util.Arrays.asList("cmyk", "cyan", "magenta", "yellow", "black") : java.util.Arrays.asList("rgb", "red", "green", "blue"); }
    /**
     * Returns a copy, so setCurvePoint can edit points freely until it hands the array to
     * setCurve.
     */
    public I1.p_2 getCurvePoints(String channel) {
        String collection = "CMYK".equals(getCurveMode()) ? "cmykCurves" : "rgbCurves";
        I1.p_2 points = getEditParameters().getObject(collection).getArray(channel);
        if (points == null) throw new IllegalArgumentException("Unknown curve channel " + channel);
        return points.deepCopy();
    }
    /**
     * Switches mode and passes setCurve the target mode's composite channel with its stored
     * points.
     */
    public void toggleCurveMode() {
        String mode = "RGB".equals(getCurveMode()) ? "CMYK" : "RGB";
        String channel = "RGB".equals(mode) ? "rgb" : "cmyk";
        String collection = "RGB".equals(mode) ? "rgbCurves" : "cmykCurves";
        I1.p_2 points = getEditParameters().getObject(collection).getArray(channel).deepCopy();
        document.setCurve(mode, channel, points); recordHistory("curve-mode");
    }
    /**
     * With selected >= 0 that point is moved. Otherwise the point nearest in x is chosen, or a new
     * one is inserted. The returned index lets the caller keep dragging the same point.
     */
    public int setCurvePoint(String channel, int selected, double x, double y, boolean record) {
        I1.p_2 allPoints = getCurvePoints(channel); double px = clamp(x, 0, 1), py = clamp(y, 0, 1); int found = selected;
        // Example with points at x 0, .5, 1: a touch at .45 is .05 away and moves point 1; a touch
        // at .3 is .2 away, beyond .075, so a point is inserted.
        if (found < 0) { double bestDistance = Double.MAX_VALUE; found = -1; for (int i = 0; i < allPoints.items.size(); i++) { double distance = Math.abs(allPoints.get(i).asObject().get("x").asDouble() - px); if (distance < bestDistance) { bestDistance = distance; found = i; } }
            // Insert a new point unless one is near enough; a full channel keeps the nearest point.
            if ((found < 0 || bestDistance > .075) && allPoints.items.size() < 13) {
                    // insertAt is the first point whose x is not below px, which keeps the points
                    // sorted by x.
                    int insertAt = 0; while (insertAt < allPoints.items.size() && allPoints.get(insertAt).asObject().get("x").asDouble() < px) insertAt++;
                    I1.t_2 inserted = new I1.t_2(); inserted.putNumber("x", px); inserted.putNumber("y", py); I1.p_2 expanded = new I1.p_2();
                    for (int i = 0; i <= allPoints.items.size(); i++) { if (i == insertAt) expanded.add(inserted); if (i < allPoints.items.size()) expanded.add(allPoints.get(i).deepCopy()); }
                    allPoints = expanded; found = insertAt;
                } }
        // A selected index outside the channel throws.
        if (found < 0 || found >= allPoints.items.size()) throw new IllegalArgumentException("Curve point index is outside the channel");
        I1.t_2 point = allPoints.get(found).asObject(); double cx;
        // The end points keep x at 0 and 1, and only their y moves.
        if (found == 0) cx = 0; else if (found == allPoints.items.size() - 1) cx = 1;
        else cx = clamp(px, allPoints.get(found - 1).asObject().get("x").asDouble() + .001, allPoints.get(found + 1).asObject().get("x").asDouble() - .001);
        point.putNumber("x", cx); point.putNumber("y", py); document.setCurve(getCurveMode(), channel, allPoints); if (record) recordHistory("curve-" + channel); return found;
    }
    /**
     * Replaces the channel with the straight line from (0, 0) to (1, 1) and records an entry.
     */
    public void resetCurve(String channel) {
        String mode = getCurveMode(); I1.p_2 points = new I1.p_2();
        I1.t_2 p0 = new I1.t_2(); p0.putNumber("x", 0); p0.putNumber("y", 0);
        I1.t_2 p1 = new I1.t_2(); p1.putNumber("x", 1); p1.putNumber("y", 1);
        points.add(p0); points.add(p1); document.setCurve(mode, channel, points); recordHistory("curve-reset-" + channel);
    }

    public boolean resetAll() {
        I1.t_2 recipe = document.root.getObject("recipe");
        // A recipe already equal to the initial one returns false without an entry.
        if (recipe.equals(document.initialRecipe)) return false;
        // The reset is recorded, so undo can bring the earlier edits back.
        document.root.put(document.initialRecipe.deepCopy(), "recipe"); selectedStickerIndex = -1; recordHistory("reset-all"); return true;
    }

    public EditSession deriveEditable() {
        // An editable session returns itself; a read-only one wraps a copy(false) of the project
        // in a new editable session.
        if (params != null) return this; return new EditSession(document.copy(false), true);
    }

    public boolean isVideo() { return "video".equals(document.getMediaKind()); }

    // Other callers use these names for the same session operations.
    public java.util.List getStickers() { return getStickerLayers(); }
    public void setStickers(java.util.List layers) { writeStickerLayers(layers); }
    /** A filter preset chosen by name, at the preset's own intensity. */
    public void applyPreset(String name) { setFilter(name); }
    public void focusSticker(StickerState layer) { applyStickerLayer(layer); }
    public void setPortraitLevel(String tool, int direction, ModelPackManifest modelManifest) { adjustPortraitPreset(tool, direction, modelManifest); }
    public boolean clearPortraitValue(Context context, String tool, ModelPackManifest modelManifest) { return materializeBeautyPreset(context, tool, modelManifest); }
    /** A positive direction turns clockwise, any other counterclockwise; each records its entry. */
    public void rotate(int direction) { if (direction > 0) rotateClockwise(); else adjustTool(1, "rotateCounterclockwise"); }
    /** The preview pan and zoom gesture: zoom factor and offsets as applyGeometryGesture takes them. */
    public void setColorValues(double scale, double deltaX, double deltaY) { applyGeometryGesture(scale, deltaX, deltaY); }
    /**
     * Records an entry named "straighten".
     */
    public void resetStraighten() { setContinuousValue("straighten", 0, true); }
    public void resetTransform() { resetGeometry(); }
    /**
     * Not a copy when the session is already editable; see deriveEditable.
     */
    public EditSession snapshot() { return deriveEditable(); }
    public double getCropRight() { return getGeometry().get("cropRight").asDouble(); }
    public double getCropBottom() { return getGeometry().get("cropBottom").asDouble(); }
    /**
     * Example: quarterTurns 2 gives 180.
     */
    public int getRotationDegrees() { return getQuarterTurns() * 90; }
    public double getStraightenAngle() { return getStraightenDegrees(); }
    public boolean getFlipHorizontal() { return isHorizontallyFlipped(); }
    public boolean getFlipVertical() { return isVerticallyFlipped(); }
    /** The compact editor's presets (vivid, warm, ...) are applied in the first, upright stage. */
    public static boolean isUprightFilter(String name) { return isFilterPresetName(name); }

    /**
     * When min exceeds max the result is min, and NaN comes back as NaN.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
