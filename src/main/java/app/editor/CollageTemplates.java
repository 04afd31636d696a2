/*
 * Defines the collage modes, a fixed catalogue of numbered templates per mode, and the geometry
 * each template produces. Lookups first ask TemplateRegistry for a preset and fall back to the
 * static catalogue. Oriented freeform and poster variants are made on demand by adding a suffix to
 * a catalogue id. layoutCells turns a template and a photo count into rectangles in unit
 * coordinates (0 to 1 on both axes). The helpers for shape, page size, palette and spacing read
 * only a template's mode, style, index and orientation.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.util.LayoutMath;

/**
 * Collage mode definitions and layout calculators.
 */
public abstract class CollageTemplates {
    /**
     * Canonical mode keys checked by requireMode; every mode in this array gets catalogue entries
     * in the static block below.
     */
    public static final String[] modeNames = {"smartGrid", "freeform", "poster", "longStitch"};

    /**
     * Returns 1 for poster and 2 for the other valid modes; an unknown mode throws before any
     * weight is chosen.
     */
    public static int modeWeight(String value) {
        requireMode(value);
        return "poster".equals(value) ? 1 : 2;
    }

    /**
     * Scans modeNames linearly; a null value matches nothing and also throws
     * IllegalArgumentException.
     */
    public static void requireMode(String value) {
        for (String candidate : modeNames) {
            if (candidate.equals(value)) {
                return;
            }
        }
        throw new IllegalArgumentException("Unknown collage mode");
    }

    /**
     * Quick-action names differ from mode keys for two modes: "freeformCollage" becomes "freeform"
     * and "posterTemplates" becomes "poster", while "smartGrid" and "longStitch" pass through
     * unchanged; anything else throws.
     */
    public static String modeFromQuickAction(String value) {
        if ("smartGrid".equals(value)
                || "freeformCollage".equals(value)
                || "posterTemplates".equals(value)
                || "longStitch".equals(value)) {
            return "smartGrid".equals(value) ? "smartGrid"
                    : "freeformCollage".equals(value) ? "freeform"
                    : "posterTemplates".equals(value) ? "poster"
                    : "longStitch";
        }
        throw new IllegalArgumentException("Unknown collage quick action");
    }

    /**
     * buildTemplates cycles through these by index, so index 8 gets styleNames[1], "japanese".
     */
    public static final String[] styleNames =
            {"minimal", "japanese", "retroFilm", "magazine", "travel", "food", "festival"};
    /**
     * Unmodifiable list of TemplateInfo, fixed once the class initialises.
     */
    public static final List templates;

    static {
        // Builds 50 grid, 25 freeform, 30 poster and 15 long stitch entries, 120 in all, in that
        // order; within a mode the list order follows the template index.
        ArrayList all = new ArrayList();
        all.addAll(buildTemplates("smartGrid", 50, "grid", 2, 20, "Grid"));
        all.addAll(buildTemplates("freeform", 25, "free", 1, 30, "Collage"));
        all.addAll(buildTemplates("poster", 30, "poster", 1, 12, "Poster"));
        all.addAll(buildTemplates("longStitch", 15, "long", 2, 30, "Long"));
        // Wrapping makes later mutation through the public field throw
        // UnsupportedOperationException.
        templates = Collections.unmodifiableList(all);
    }

    /** The fewest photos any template of the mode takes (grid 2, freeform 1, poster 1, long stitch 2). */
    public static int minimumSources(String mode) {
        requireMode(mode);
        // Because the static block builds templates for every entry of modeNames, a mode that
        // passes requireMode never returns this sentinel.
        int minimum = Integer.MAX_VALUE;
        for (Object item : templates) {
            TemplateInfo template = (TemplateInfo) item;
            if (template.mode.equals(mode)) minimum = Math.min(minimum, template.minCells);
        }
        return minimum;
    }

    /** The most photos any template of the mode takes. */
    public static int maximumSources(String mode) {
        requireMode(mode);
        int maximum = 0;
        for (Object item : templates) {
            TemplateInfo template = (TemplateInfo) item;
            if (template.mode.equals(mode)) maximum = Math.max(maximum, template.maxCells);
        }
        return maximum;
    }

    /**
     * Keeps catalogue order, so the first match is the lowest-index template of the mode that fits
     * the count.
     */
    public static List templatesFor(int photoCount, String mode) {
        requireMode(mode);
        ArrayList items = new ArrayList();
        for (Object item : templates) {
            TemplateInfo template = (TemplateInfo) item;
            if (template.mode.equals(mode) && template.fitsCount(photoCount)) {
                items.add(template);
            }
        }
        return Collections.unmodifiableList(items);
    }

    public static List availableTemplates(int photoCount, String mode, String preferredStyle) {
        // Registry presets take precedence for smart grids; freeform and poster
        // modes offer only their first templates, each as a landscape and a
        // portrait variant.
        if ("smartGrid".equals(mode)) {
            // When the registry has presets for this count, they are converted and returned
            // directly, and preferredStyle is not applied to them.
            List legacyFirst = TemplateRegistry.templatesOfKind(photoCount);
            if (!legacyFirst.isEmpty()) {
                ArrayList items = new ArrayList();
                for (Object item : legacyFirst) {
                    items.add(((LayoutTemplate) item).toLayoutConfig());
                }
                return items;
            }
        }
        // Copied into an ArrayList so subList below works on a private list.
        ArrayList catalogue = new ArrayList(templatesFor(photoCount, mode));
        // Freeform keeps at most 5 entries and poster at most 6; the other modes keep the whole
        // fitting catalogue.
        int textureCount = "freeform".equals(mode) ? 5 : "poster".equals(mode) ? 6 : catalogue.size();
        List textural = catalogue.subList(0, Math.min(textureCount, catalogue.size()));
        ArrayList filtered = new ArrayList();
        for (Object item : textural) {
            TemplateInfo template = (TemplateInfo) item;
            // A null preferredStyle disables style filtering.
            if (preferredStyle != null && !preferredStyle.equals(template.style)) {
                continue;
            }
            // Each kept freeform or poster template yields two entries, landscape first, so five
            // freeform templates become ten choices.
            if ("freeform".equals(mode) || "poster".equals(mode)) {
                filtered.add(withOrientation("landscape", template));
                filtered.add(withOrientation("portrait", template));
            } else {
                filtered.add(template);
            }
        }
        return Collections.unmodifiableList(filtered);
    }

    /**
     * The registry is consulted first, even for a null id, so a registry preset wins over a
     * catalogue id with the same text.
     */
    public static TemplateInfo findTemplateById(String id) {
        LayoutTemplate preset = TemplateRegistry.findTemplate(id);
        if (preset != null) {
            return preset.toLayoutConfig();
        }
        // Guard needed before id.equals below.
        if (id == null) {
            return null;
        }
        for (Object item : templates) {
            TemplateInfo template = (TemplateInfo) item;
            if (id.equals(template.id)) {
                return template;
            }
            // Oriented ids are the catalogue id plus ".landscape" or ".portrait", matching what
            // withOrientation builds, so ids from availableTemplates round-trip through this
            // lookup.
            if (("freeform".equals(template.mode) || "poster".equals(template.mode))) {
                if (id.equals(template.id + ".landscape")) {
                    return withOrientation("landscape", template);
                }
                if (id.equals(template.id + ".portrait")) {
                    return withOrientation("portrait", template);
                }
            }
        }
        return null;
    }

    /**
     * Tries the registry preset, then the first available choice, then any catalogue template of
     * the mode regardless of photo count.
     */
    public static TemplateInfo resolveTemplate(int photoCount, String mode) {
        if ("smartGrid".equals(mode)) {
            List presets = TemplateRegistry.templatesOfKind(photoCount);
            if (!presets.isEmpty()) {
                return ((LayoutTemplate) presets.get(0)).toLayoutConfig();
            }
        }
        // For freeform and poster the first available entry is the landscape variant of the
        // lowest-index fitting template.
        List available = availableTemplates(photoCount, mode, null);
        if (!available.isEmpty()) {
            return (TemplateInfo) available.get(0);
        }
        // Reached when no template fits the count, for example a poster request with more photos
        // than any poster template accepts.
        for (Object item : templates) {
            TemplateInfo template = (TemplateInfo) item;
            if (template.mode.equals(mode)) {
                return template;
            }
        }
        // Only a mode with no catalogue entries gets here, which in practice means an invalid
        // mode.
        throw new IllegalArgumentException("Unknown collage mode");
    }

    // Orientation-aware default pick: the first available template whose fixed
    // page matches the requested orientation; falls back to the default template.
    public static TemplateInfo pickTemplate(int photoCount, String mode, boolean majorityLandscape) {
        // Only oriented freeform and poster entries have a page size; grid and long stitch entries
        // always fall through to resolveTemplate.
        List available = availableTemplates(photoCount, mode, null);
        for (Object item : available) {
            TemplateInfo template = (TemplateInfo) item;
            int[] size = pageSizeFor(template);
            // A square page counts as landscape because the test is width >= height.
            if (size != null && (size[0] >= size[1]) == majorityLandscape) {
                return template;
            }
        }
        return resolveTemplate(photoCount, mode);
    }

    /**
     * Each template of a mode shares the same minCells and maxCells; only id, label, style and
     * index vary.
     */
    public static ArrayList buildTemplates(String mode, int count, String idPrefix, int minCells, int maxCells, String label) {
        ArrayList items = new ArrayList();
        for (int index = 0; index < count; index++) {
            // Locale.US keeps the digits ASCII whatever the default locale, so index 0 with prefix
            // "grid" yields "mm.grid.001" and the label "Grid 01".
            String id = String.format(Locale.US, "mm.%s.%03d", idPrefix, index + 1);
            items.add(new TemplateInfo(
                    id,
                    String.format(Locale.US, "%s %02d", label, index + 1),
                    styleNames[index % styleNames.length],
                    mode,
                    minCells,
                    maxCells,
                    index));
        }
        return items;
    }

    /**
     * Keeps label, style, mode, cell limits and index, so index-based layout and shape choices
     * stay the same for both orientations.
     */
    public static TemplateInfo withOrientation(String value, TemplateInfo template) {
        return new TemplateInfo(template.id + "." + value, template.label, template.style, template.mode,
                template.minCells, template.maxCells, template.index);
    }

    /**
     * Result rectangles use fractions of the canvas; colWeights affects only the default grid
     * branch and long stitch.
     */
    public static ArrayList layoutCells(TemplateInfo template, int photoCount, ArrayList colWeights) {
        if (template == null) {
            throw new NullPointerException("template");
        }
        // The photo count is raised to minCells and then capped at maxCells, so a grid template (2
        // to 20) asked for 1 photo lays out 2 cells and one asked for 25 lays out 20.
        int upper = Math.max(template.minCells, photoCount);
        int count = Math.min(template.maxCells, upper);
        // A registry preset returns its own slots unchanged, ignoring count and colWeights.
        LayoutTemplate preset = TemplateRegistry.findTemplate(template.id);
        if (preset != null) {
            return preset.slots;
        }
        String mode = template.mode;
        int seed = template.index;
        // Each smart grid branch below has a minimum count; when the count is too small the
        // template falls through to the proportional grid at the end.
        if ("smartGrid".equals(mode)) {
            // Ten layout presets, selected by the template index.
            int preset2 = seed % 10;
            ArrayList cells = new ArrayList();
            // Hero takes the left 58 percent, and the rest fill two 0.21-wide columns ending at
            // 1.0; for count 5 the four others form two rows of height 0.5.
            if (count >= 3 && preset2 == 1) { // hero cell + grid
                int rest = count - 1;
                int restColumns = 2;
                // Rounding up leaves the last row with one cell when rest is odd, and that cell
                // does not widen to fill the gap.
                int restRows = (int) Math.ceil(rest / (double) restColumns);
                cells.add(new NormalizedRect(0, 0, 0.58, 1));
                for (int index = 0; index < rest; index++) {
                    int column = index % restColumns;
                    int row = index / restColumns;
                    cells.add(new NormalizedRect(0.58 + column * 0.21, row / (double) restRows, 0.21, 1.0 / restRows));
                }
            } else if (count >= 3 && (preset2 == 2 || preset2 == 3)) { // hero band top/bottom + row
                boolean heroOnTop = preset2 == 2;
                double heroHeight = 0.6;
                double lowerTop = heroOnTop ? heroHeight : 0;
                double lowerHeight = 1 - heroHeight;
                cells.add(new NormalizedRect(0, heroOnTop ? 0 : lowerHeight, 1, heroHeight));
                int rest = count - 1;
                for (int index = 0; index < rest; index++) {
                    cells.add(new NormalizedRect(index / (double) rest, lowerTop, 1.0 / rest, lowerHeight));
                }
            } else if (preset2 == 4 || preset2 == 5) {
                for (int index = 0; index < count; index++) {
                    if (preset2 == 4) {
                        cells.add(new NormalizedRect(index / (double) count, 0, 1.0 / count, 1));
                    } else {
                        cells.add(new NormalizedRect(0, index / (double) count, 1, 1.0 / count));
                    }
                }
            } else if (count >= 3 && preset2 == 6) { // hero right
                cells.add(new NormalizedRect(0, 0, 0.64, 1));
                int rest = count - 1;
                for (int index = 0; index < rest; index++) {
                    cells.add(new NormalizedRect(0.64, index / (double) rest, 0.36, 1.0 / rest));
                }
            } else if (count >= 4 && preset2 == 7) { // wide split
                // Top row gets 45 percent of the cells rounded up: count 5 gives 3 cells in the
                // 0.42-high top band and 2 in the 0.58-high bottom band.
                int topCount = Math.max(1, (int) Math.ceil(count * 0.45));
                int bottomCount = count - topCount;
                double topHeight = 0.42;
                for (int index = 0; index < topCount; index++) {
                    cells.add(new NormalizedRect(index / (double) topCount, 0, 1.0 / topCount, topHeight));
                }
                for (int index = 0; index < bottomCount; index++) {
                    cells.add(new NormalizedRect(index / (double) bottomCount, topHeight, 1.0 / bottomCount, 0.58));
                }
            } else if (count >= 5 && preset2 == 8) { // hero center band
                int flank = count - 1;
                int top = flank / 2;
                int bottom = flank - top;
                double bandTop = 0.25;
                double bandHeight = 0.5;
                cells.add(new NormalizedRect(0, bandTop, 1, bandHeight));
                for (int index = 0; index < top; index++) {
                    cells.add(new NormalizedRect(index / (double) top, 0, 1.0 / top, bandTop));
                }
                for (int index = 0; index < bottom; index++) {
                    cells.add(new NormalizedRect(index / (double) bottom, bandTop + bandHeight, 1.0 / bottom, 1 - bandTop - bandHeight));
                }
            } else { // 9 / default — proportional grid sized by weights
                // Null or non-finite weights become 1 and the rest are clamped to [0.125, 8]
                // before averaging; with no weights the average stays 1.
                ArrayList clamped = clampAll(colWeights);
                double average = 1;
                if (!clamped.isEmpty()) {
                    double sum = 0;
                    for (Object item : clamped) {
                        sum += (Double) item;
                    }
                    average = sum / clamped.size();
                }
                int columnCount;
                // Preset 9 fixes two rows' worth of columns, for example 7 cells give 4 columns.
                if (preset2 == 9) {
                    columnCount = Math.max(1, (int) Math.ceil(count / 2.0));
                } else {
                    // The average weight is clamped to [0.7, 1.4] and widens or narrows the grid;
                    // count 5 with average 1 gives ceil(sqrt 5) = 3 columns and 2 rows.
                    double aspect = clamp(average, 0.7, 1.4);
                    columnCount = Math.max(1, (int) Math.ceil(Math.sqrt(count * aspect)));
                }
                // Never zero, which keeps the height division below finite.
                int rowCount = Math.max(1, (int) Math.ceil(count / (double) columnCount));
                for (int index = 0; index < count; index++) {
                    int column = index % columnCount;
                    int row = index / columnCount;
                    // Only the last row can be short; for 5 cells in 3 columns it holds 2, so
                    // offset is (1 - 2/3) / 2 = 1/6.
                    int itemsInRow = row == rowCount - 1 ? count - (row * columnCount) : columnCount;
                    // Center a short final row.
                    double offset = (1 - (itemsInRow / (double) columnCount)) / 2.0;
                    // Cells keep the full column width even in the centered short row; only x is
                    // shifted.
                    cells.add(new NormalizedRect(column / (double) columnCount + offset,
                            row / (double) rowCount, 1.0 / columnCount, 1.0 / rowCount));
                }
            }
            return cells;
        }
        // The generator state depends only on count and template index, so the same template and
        // count always give the same overlapping layout.
        if ("freeform".equals(mode)) {
            // Overlapping cells placed on a seeded spiral so the design is stable.
            long state = count * 97L + (seed + 1);
            // Emphasis is 0.46 up to 4 photos, then 0.68 / sqrt(count) with a floor of 0.22; 9
            // photos give about 0.227 and 16 photos hit the floor.
            ArrayList cells = new ArrayList();
            for (int index = 0; index < count; index++) {
                // Bigger, more overlapping images for small counts.
                double emphasis = count <= 4 ? 0.46 : Math.max(0.22, 0.68 / Math.sqrt(count));
                // Linear congruential step masked to 32 bits; dividing by 2^32 gives a value in
                // [0, 1).
                state = (state * 1664525L + 1013904223L) & 0xffffffffL;
                double random1 = state / 4294967296.0;
                // Width varies between 0.84 and 1.16 times emphasis and never exceeds 0.7, so 1 -
                // width stays at least 0.3 in the clamp below.
                double width = Math.min(0.7, (0.84 + random1 * 0.32) * emphasis);
                state = (state * 1664525L + 1013904223L) & 0xffffffffL;
                double random2 = state / 4294967296.0;
                double height = Math.min(0.7, (0.88 + random2 * 0.28) * emphasis);
                // Spiral placement around the center with a growing radius.
                double angle = index * 2.399963; // golden angle
                // Radius grows by 0.025 per cell from 0.08 and stops growing at 0.38, which index
                // 12 reaches.
                double spread = Math.min(0.38, 0.08 + index * 0.025);
                // Centers are kept within [0.12, 0.88] before the rectangle itself is kept inside
                // the unit square.
                double cx = clamp(0.5 + Math.cos(angle) * spread, 0.12, 0.88);
                double cy = clamp(0.5 + Math.sin(angle) * spread, 0.12, 0.88);
                // Clamping the corner rather than the center keeps each cell wholly on the canvas.
                double x = clamp(cx - width / 2.0, 0, 1 - width);
                double y = clamp(cy - height / 2.0, 0, 1 - height);
                cells.add(new NormalizedRect(x, y, width, height));
            }
            return cells;
        }
        // Photos occupy a block 0.76 high starting at 0.18 for even indices or 0.05 for odd ones,
        // leaving room for text above or below.
        if ("poster".equals(mode)) {
            double photoTop = seed % 2 == 0 ? 0.18 : 0.05;
            double photoWidth = 0.88;
            double photoHeight = 0.76;
            ArrayList cells = new ArrayList();
            // A single photo uses the whole block whatever the preset.
            if (count == 1) {
                cells.add(new NormalizedRect(0.06, photoTop, photoWidth, photoHeight));
                return cells;
            }
            // Six poster presets chosen by the template index; shapeFor makes preset 5 circular.
            int preset2 = seed % 6;
            if (preset2 == 0) { // hero + side stack
                // With two photos the side photo is a smaller cell shifted down by 0.24; with
                // more, the side cells split the block height equally.
                if (count == 2) {
                    cells.add(new NormalizedRect(0.06, photoTop, 0.58, photoHeight));
                    cells.add(new NormalizedRect(0.67, photoTop + 0.24, 0.27, 0.38));
                } else {
                    cells.add(new NormalizedRect(0.05, photoTop, 0.62, photoHeight));
                    int flank = count - 1;
                    for (int index = 0; index < flank; index++) {
                        // Cell top is the slice start plus photoTop, so the side stack lines up
                        // with the hero's top and bottom.
                        cells.add(new NormalizedRect(0.7, index * photoHeight / (double) flank + photoTop,
                                0.25, photoHeight / flank));
                    }
                }
            } else if (preset2 == 1) { // stacked rows
                for (int index = 0; index < count; index++) {
                    cells.add(new NormalizedRect(0.06, index * photoHeight / (double) count + photoTop,
                            photoWidth, photoHeight / count));
                }
            } else if (preset2 == 2) { // grid of up to three columns
                // Columns are ceil(sqrt(count)) capped at 3: 5 photos give 3 columns and 2 rows,
                // 10 photos give 3 columns and 4 rows.
                int columnCount = Math.min(3, Math.max(1, (int) Math.ceil(Math.sqrt(count))));
                int rowCount = (int) Math.ceil(count / (double) columnCount);
                for (int index = 0; index < count; index++) {
                    // index / columnCount is integer division, so the vertical term is the row
                    // number times the row height.
                    cells.add(new NormalizedRect(LayoutMath.scaledOffset(index % columnCount, photoWidth, columnCount, 0.06),
                            index / columnCount * photoHeight / rowCount + photoTop,
                            photoWidth / columnCount, photoHeight / rowCount));
                }
            } else if (preset2 == 3) { // wide top photo + row beneath
                // Top photo and row heights, 0.5016 and 0.2356, plus the 0.0228 gap between them
                // add up to the full 0.76 block.
                cells.add(new NormalizedRect(0.06, photoTop, photoWidth, 0.5016));
                int rest = count - 1;
                for (int index = 0; index < rest; index++) {
                    // Requires count of at least 2, which holds here because count 1 returned
                    // earlier.
                    cells.add(new NormalizedRect(index * photoWidth / (double) rest + 0.06, photoTop + 0.5244,
                            photoWidth / rest, 0.2356));
                }
            } else if (preset2 == 4) { // side-by-side columns
                for (int index = 0; index < count; index++) {
                    // Equal columns span 0.05 to 0.95 across the page, all with the full block
                    // height.
                    cells.add(new NormalizedRect(index * 0.9 / (double) count + 0.05, photoTop, 0.9 / count, photoHeight));
                }
            } else { // preset 5: two-column grid
                // At most two columns within a 0.76-wide area; three photos give 2 columns and 2
                // rows, leaving the second row half empty.
                int columnCount = Math.min(2, count);
                int rowCount = (int) Math.ceil(count / (double) columnCount);
                for (int index = 0; index < count; index++) {
                    cells.add(new NormalizedRect(LayoutMath.scaledOffset(index % columnCount, 0.76, columnCount, 0.12),
                            index / columnCount * photoHeight / rowCount + photoTop,
                            0.76 / columnCount, photoHeight / rowCount));
                }
            }
            return cells;
        }
        // longStitch: cells run down a column, except variants with index % 5 == 4,
        // which run along a row.
        boolean alongRow = seed % 5 == 4;
        // Null, non-finite or non-positive weights become 1, and cells past the end of the list
        // also get weight 1.
        ArrayList rawWeights = toDoubles(colWeights);
        double[] lengths = new double[count];
        double total = 0;
        for (int index = 0; index < count; index++) {
            double length = index < rawWeights.size() ? (Double) rawWeights.get(index) : 1.0;
            // In a column a larger weight gives a smaller share: weights [2, 1] give lengths 0.5
            // and 1, so shares of 1/3 and 2/3.
            if (!alongRow) {
                length = 1.0 / length; // inverted for stacking down the column
            }
            lengths[index] = length;
            total += length;
        }
        ArrayList cells = new ArrayList();
        double offset = 0;
        for (int index = 0; index < count; index++) {
            // Shares sum to 1, so the last cell ends at the edge; the 0.001 floor only guards the
            // division.
            double share = lengths[index] / Math.max(0.001, total);
            NormalizedRect rect;
            if (alongRow) {
                // Cells touch with no gaps; spacing is not applied inside this layout.
                rect = new NormalizedRect(offset, 0, share, 1);
            } else {
                rect = new NormalizedRect(0, offset, 1, share);
            }
            cells.add(rect);
            offset += share;
        }
        return cells;
    }

    /**
     * Returns {width, height} in pixels; horizontal puts the summed length on width, otherwise on
     * height.
     */
    public static int[] canvasSize(ArrayList rawWeights, boolean horizontal, int photoCount, double spacing) {
        double bodyWeight = 0;
        for (Object item : toDoubles(rawWeights)) {
            bodyWeight += horizontal ? (Double) item : 1.0 / (Double) item;
        }
        // Spacing is clamped to [0, 0.09] of the cross size.
        double normalizedSpacing = Math.max(0, Math.min(0.09, spacing));
        // One gap per weight plus one more, covering the gaps between cells and at both ends.
        double spacingBudget = (rawWeights.size() + 1) * normalizedSpacing;
        double invertedWeight = bodyWeight + spacingBudget;
        // The cross axis is one unit plus a margin on each side.
        double crossSize = 1 + (2 * normalizedSpacing);
        double longLength = Math.max(0.001, invertedWeight);
        double maxCross = 16384;
        double maxLong = 16384;
        // Scale is the smallest of three bounds: the cross side fitting 16384, the photo count (at
        // least 1), and the long side fitting 16384.
        double scale = Math.min(Math.min(maxCross / crossSize, Math.max(1, photoCount)), maxLong / longLength);
        int longSide = Math.max(1, (int) Math.round(longLength * scale));
        int crossSide = Math.max(1, (int) Math.round(crossSize * scale));
        // Both sides are rounded and kept at least 1 pixel.
        return horizontal ? new int[]{longSide, crossSide} : new int[]{crossSide, longSide};
    }

    /**
     * Elements are cast to Double, so any other element type throws ClassCastException.
     */
    public static ArrayList toDoubles(ArrayList weights) {
        ArrayList result = new ArrayList();
        if (weights == null) {
            return result;
        }
        for (Object item : weights) {
            Double value = (Double) item;
            // Values that are null, NaN, infinite, zero or negative become 1.0, which keeps the
            // reciprocals used elsewhere finite.
            result.add(value == null || !Double.isFinite(value) || value <= 0 ? 1.0 : value.doubleValue());
        }
        return result;
    }

    public static ArrayList clampAll(ArrayList weights) {
        ArrayList result = new ArrayList();
        if (weights == null) {
            return result;
        }
        for (Object item : weights) {
            Double rawValue = (Double) item;
            // Null or non-finite values become 1 before clamping to [0.125, 8].
            double value = rawValue == null || !Double.isFinite(rawValue) ? 1.0 : rawValue;
            result.add(clamp(value, 0.125, 8));
        }
        return result;
    }

    /**
     * If min exceeds max, min wins because Math.max is applied last.
     */
    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Returns vertices in unit-square coordinates; any shape name other than "polygon" or
     * "irregular" gives an empty list.
     */
    public static List shapePoints(int photoCount, int index, String shapeName) {
        ArrayList points = new ArrayList();
        if ("polygon".equals(shapeName)) {
            // Sides cycle through 5, 6 and 7 with photoCount + index; 3 photos at index 0 give a
            // pentagon.
            int sides = 5 + ((photoCount + index) % 3);
            for (int side = 0; side < sides; side++) {
                // Subtracting pi/2 puts the first vertex at the top center, on a circle of radius
                // 0.5 around (0.5, 0.5).
                double angle = ((Math.PI * 2 * side) / sides) - (Math.PI / 2);
                points.add(new double[]{
                        clamp(0.5 + Math.cos(angle) * 0.5, 0, 1),
                        clamp(0.5 + Math.sin(angle) * 0.5, 0, 1)
                });
            }
        } else if ("irregular".equals(shapeName)) {
            // Wobble takes one of the values 0, 0.008, 0.016 or 0.024 and nudges several of the 14
            // fixed outline points, so neighbouring cells get slightly different edges.
            double wobble = ((photoCount + index) % 4) * 0.008;
            Collections.addAll(points,
                    new double[]{0.02 + wobble, 0.08},
                    new double[]{0.22, 0.01 + wobble},
                    new double[]{0.48, 0.06},
                    new double[]{0.73, wobble},
                    new double[]{0.98 - wobble, 0.09},
                    new double[]{0.94, 0.34},
                    new double[]{1, 0.62 - wobble},
                    new double[]{0.95, 0.94},
                    new double[]{0.70, 1 - wobble},
                    new double[]{0.44, 0.93},
                    new double[]{0.18, 1},
                    new double[]{0.01 + wobble, 0.88},
                    new double[]{0.07, 0.58},
                    new double[]{0, 0.30 + wobble});
        }
        // Read-only, though the double arrays inside can still be changed by callers.
        return Collections.unmodifiableList(points);
    }

    /**
     * Only shrinks: a 4000x3000 image with longEdge 2000 gets scale 0.5 and becomes 2000x1500,
     * while a 1200x800 image keeps its size because the scale is capped at 1.
     */
    public static int[] scaledSize(int width, int height, int longEdge) {
        // Computed in double so the ratio is not truncated by integer division.
        double scale = Math.min(1.0, (double) longEdge / Math.max(width, height));
        return new int[]{Math.max(1, (int) Math.round(width * scale)), Math.max(1, (int) Math.round(height * scale))};
    }

    /**
     * Shape name consumed by shapePoints or by the cell renderer.
     */
    public static String shapeFor(TemplateInfo template, int photoCount) {
        if ("freeform".equals(template.mode)) {
            // Freeform index 7 gives preset 2: a circle when the photo count is a multiple of 3
            // (say 6), otherwise a rounded rectangle.
            int preset = template.index % 5;
            return preset == 2 && photoCount % 3 == 0 ? "circle"
                    : preset == 3 ? "polygon"
                    : preset == 4 ? "irregular"
                    : preset == 1 || preset == 2 ? "roundedRectangle"
                    : "rectangle";
        }
        // Poster circles need preset 5 and at least one photo; every other case, including grid
        // and long stitch, is a rectangle.
        return "poster".equals(template.mode) && photoCount > 0 && template.index % 6 == 5 ? "circle" : "rectangle";
    }

    // Appends the canvas orientation to the id of one of the first freeform or
    // poster templates when the id carries no orientation yet.
    public static String orientedId(int width, int height, String templateId) {
        // Lookup goes through findTemplateById, so registry presets can be returned here too, and
        // they are passed through unchanged unless they are freeform or poster.
        TemplateInfo template = findTemplateById(templateId);
        if (template == null || template.orientation != null
                || (!"freeform".equals(template.mode) && !"poster".equals(template.mode))) {
            return templateId;
        }
        // The limits 5 and 6 match the counts kept per mode in availableTemplates.
        int limit = "freeform".equals(template.mode) ? 5 : 6;
        if (template.index >= limit) {
            return templateId;
        }
        // A square canvas gets ".landscape", matching the width >= height rule in pickTemplate.
        return templateId + (width >= height ? ".landscape" : ".portrait");
    }

    // Fixed page in pixels for oriented freeform and poster templates: long
    // edge 2400px, short edge 1800px. Null for every other template.
    public static int[] pageSizeFor(TemplateInfo template) {
        // Unoriented freeform and poster templates have no fixed page and return null.
        if ("freeform".equals(template.mode) || "poster".equals(template.mode)) {
            if (template.orientation == null) {
                return null;
            }
            return "portrait".equals(template.orientation)
                    ? new int[]{1800, 2400} : new int[]{2400, 1800};
        }
        return null;
    }

    // Default background as [top, bottom] ARGB colors: a per-style palette for
    // freeform and poster templates, plain white for the other modes.
    public static int[] paletteFor(TemplateInfo template) {
        // Grid and long stitch templates always get -1 for both stops.
        if (!"freeform".equals(template.mode) && !"poster".equals(template.mode)) {
            return new int[]{-1, -1};
        }
        // Styles without a case fall to default, which covers "minimal".
        switch (template.style) {
            case "japanese":
                return new int[]{-1510675, -1510675};
            case "retroFilm":
                return new int[]{-14935529, -14935529};
            case "magazine":
                return new int[]{-1036252, -342226};
            case "festival":
                return new int[]{-3075041, -351457};
            case "travel":
                return new int[]{-2823950, -2823950};
            case "food":
                return new int[]{-661290, -661290};
            default:
                return new int[]{-526350, -526350};
        }
    }

    // Inter-cell gap fraction: 1.2% for poster templates, zero for the other modes.
    public static double spacingFor(TemplateInfo template) {
        // Returns 0.012 only for poster; freeform, smart grid and long stitch get 0.
        if ("freeform".equals(template.mode) || "smartGrid".equals(template.mode)) {
            return 0;
        }
        // Any mode other than the four known ones also gets 0.012.
        return "longStitch".equals(template.mode) ? 0 : 0.012;
    }
}
