package app.editor;

import app.editor.EffectSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static app.editor.Validation.clampFiniteValue;
import static app.editor.Validation.equalsNullSafe;
import static app.editor.Validation.fontNames;
import static app.editor.Validation.isNearlyEqual;
import static app.editor.Validation.maskShapes;
import static app.editor.Validation.requireAllowedValue;
import static app.editor.Validation.requireSafeId;
import static app.editor.Validation.shapeIds;
import static app.editor.Validation.stickerIds;
import static app.editor.Validation.validateFrameIdentifier;

/** One layer in the composition. */
public final class Layer {

    public Layer(String layerId, String kind, String graphicId, String text, double size,
                 int color, double offsetX, double offsetY, double width, double height, int order) {
        // Text layers default to a shadow colour of 0, and every other kind uses the layer colour.
        this(layerId, kind, graphicId, text, size, color, offsetX, offsetY, width, height, order,
                null, "text".equals(kind) ? 0 : color);
    }

    public Layer(String layerId, String kind, String graphicId, String text, double size,
                 int color, double offsetX, double offsetY, double width, double height, int order,
                 String assetId, int shadowColor) {
        // The defaults are: centre alignment, indent 4, full opacity, fill content mode, mask
        // centred at 0.5, a rectangle mask with no points, normal blending, no filter, and an
        // override that sets nothing.
        this(layerId, kind, graphicId, text, "HelveticaNeue-Bold", size, color, null, 0, null,
                0, "center", 4, offsetX, offsetY, width, height, 0, 1, order, assetId,
                null, false, false, false, false, "fill", .5, .5, 0, 0, shadowColor,
                0, 0, "rectangle", Collections.emptyList(), "normal", null, 0, new TextStyle(null));
    }

    /**
     * This is the canonical constructor. Identifiers and enumerated values are checked, and
     * numeric values are clamped into their ranges instead of rejected.
     */
    public Layer(String layerId, String kind, String graphicId,
                 String text, String fontName, double size, int color, Integer fillColor,
                 double letterSpacing, Integer strokeColor, double lineSpacing,
                 String alignment, double indent, double offsetX, double offsetY, double width, double height,
                 double rotation, double opacity, int order, String assetId,
                 String secondaryAssetId, boolean flippedX, boolean flippedY, boolean locked,
                 boolean hidden, String contentMode, double maskX, double maskY, double cornerRadius,
                 double shadowOffset, int shadowColor, double shadowBlur, double shadowOpacity,
                 String maskShape, List<NormalizedPoint> brushPoints, String blendMode,
                 String filterIdentifier, double filterStrength, TextStyle fontOverride) {
        // fontOverride is dereferenced without a check in isBold, isItalic and equals, so it must
        // not be null.
        this.fontOverride = fontOverride;
        requireSafeId(layerId, "layer.id");
        requireAllowedValue(kind, "layer.kind", "image", "cutout", "text", "sticker", "shape");
        this.kind = kind;
        this.layerId = layerId;
        // A shape id matching a built-in definition is taken as is. Text layers never keep a
        // graphic id. Image and cutout ids go through validateFrameIdentifier. The final branch is
        // reached only by a shape that is not a definition or a sticker that fails the path check,
        // and such an id must appear in the matching id list.
        if ("shape".equals(kind) && graphicId != null && isShapeDefinition(graphicId))
            this.graphicId = graphicId;
        else if ("text".equals(kind))
            this.graphicId = null;
        else if ("image".equals(kind) || "cutout".equals(kind))
            this.graphicId = validateFrameIdentifier(graphicId);
        else if ("sticker".equals(kind) && isValidSticker(graphicId)) {
            StickerCatalog.validatePath(graphicId);
            this.graphicId = graphicId;
        } else {
            String[] ids = "shape".equals(kind) ? shapeIds : stickerIds;
            if (!containsGraphicId(ids, graphicId))
                throw new IllegalArgumentException("graphic identifier is invalid");
            this.graphicId = graphicId;
        }
        String safeText = text != null ? text : "";
        // The text is capped at 2000 UTF-16 chars, not code points. A null text becomes empty.
        this.text = safeText.length() > 2000 ? safeText.substring(0, 2000) : safeText;
        // A font that is not allowed is replaced with the default rather than rejected.
        fontName = isAllowedFont(fontName) ? fontName : "HelveticaNeue-Bold";
        this.fontName = fontName;
        this.size = clampFiniteValue(size, 1e-6, 65536);
        this.color = color;
        this.fillColor = fillColor;
        this.letterSpacing = clampFiniteValue(letterSpacing, 0, 20);
        this.strokeColor = strokeColor;
        this.lineSpacing = clampFiniteValue(lineSpacing, 0, 60);
        requireAllowedValue(alignment, "text.alignment", "left", "center", "right");
        this.alignment = alignment;
        this.indent = clampFiniteValue(indent, 0, 80);
        // Items may extend past the canvas, images may overflow it, other kinds stay inside it.
        boolean item = "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind);
        // Width and height must be clamped before the offsets, because the offset ranges below
        // read this.width and this.height. Items range from 1e-6 to 1024, images from 0.02 to 8,
        // and cutouts from 0.04 to 1.
        this.width = clampFiniteValue(width, item ? 1e-6 : "image".equals(kind) ? 0.02 : 0.04,
                item ? 1024 : "image".equals(kind) ? 8 : 1);
        this.height = clampFiniteValue(height, item ? 1e-6 : "image".equals(kind) ? 0.02 : 0.04,
                item ? 1024 : "image".equals(kind) ? 8 : 1);
        // Items may sit anywhere from fully left of the canvas up to its right edge: a width of
        // 0.36 gives [-0.36, 1]. An image wider than the canvas is kept covering it: a width of 2
        // gives [-1, 0]. A narrower image stays inside: a width of 0.5 gives [0, 0.5]. A cutout
        // always gets [0, 1 - width].
        this.offsetX = clampFiniteValue(offsetX,
                item ? -this.width : "image".equals(kind) ? Math.min(0, 1 - this.width) : 0,
                item ? 1 : "image".equals(kind) ? Math.max(0, 1 - this.width) : 1 - this.width);
        this.offsetY = clampFiniteValue(offsetY,
                item ? -this.height : "image".equals(kind) ? Math.min(0, 1 - this.height) : 0,
                item ? 1 : "image".equals(kind) ? Math.max(0, 1 - this.height) : 1 - this.height);
        // Rotation is kept within one turn either way, [-360, 360].
        this.rotation = clampFiniteValue(rotation, -360, 360);
        this.opacity = clampFiniteValue(opacity, 0, 1);
        this.order = order;
        this.assetId = assetId;
        this.secondaryAssetId = secondaryAssetId;
        this.flippedX = flippedX;
        this.flippedY = flippedY;
        this.locked = locked;
        this.hidden = hidden;
        // contentMode must be "fill" or "fit", and null is not turned into a default here.
        requireAllowedValue(contentMode, "layer.contentMode", "fill", "fit");
        this.contentMode = contentMode;
        this.maskX = clampFiniteValue(maskX, 0, 1);
        this.maskY = clampFiniteValue(maskY, 0, 1);
        this.cornerRadius = clampFiniteValue(cornerRadius, 0, .5);
        // The shadow offset is capped at 0.08 and the blur at 0.2, both as fractions of the layer.
        this.shadowOffset = clampFiniteValue(shadowOffset, 0, .08);
        this.shadowColor = shadowColor;
        this.shadowBlur = clampFiniteValue(shadowBlur, 0, .2);
        this.shadowOpacity = clampFiniteValue(shadowOpacity, 0, 1);
        // A null mask shape becomes "rectangle" before it is checked. Blend mode below does the
        // same with "normal".
        maskShape = maskShape != null ? maskShape : "rectangle";
        requireAllowedValue(maskShape, "layer.maskShape", maskShapes);
        this.maskShape = maskShape;
        ArrayList<NormalizedPoint> points = new ArrayList<>();
        if (brushPoints != null) points.addAll(brushPoints);
        // The list is copied, so later changes to the caller's list do not reach this layer. It is
        // capped at the first 64 points and made unmodifiable. A null list gives an empty one.
        this.points = Collections.unmodifiableList(points.size() > 64
                ? new ArrayList<>(points.subList(0, 64)) : points);
        blendMode = blendMode != null ? blendMode : "normal";
        requireAllowedValue(blendMode, "layer.blendMode", "normal", "multiply", "screen", "overlay", "softLight");
        this.blendMode = blendMode;
        // A null filter or "original" is stored as null, meaning no filter. Any other value must
        // be one of the listed filters.
        if (filterIdentifier != null && !"original".equals(filterIdentifier))
            requireAllowedValue(filterIdentifier, "layer.filterIdentifier", "vivid", "warm", "cool", "fade", "monochrome", "film");
        else filterIdentifier = null;
        this.filterIdentifier = filterIdentifier;
        this.filterStrength = clampFiniteValue(filterStrength, 0, 1);
    }

    /** Whether the identifier is one of the built-in shape definitions. */
    private static boolean isShapeDefinition(String graphicId) {
        String[][] definitions = ImageOps.shapeDefinitions;
        // This reads exactly the first 67 definitions, so the table needs at least that many rows
        // and a non-null id in column 0. Any rows past 67 are never matched.
        for (int index = 0; index < 67; index++)
            if (definitions[index][0].equals(graphicId)) return true;
        return false;
    }

    private static boolean isValidSticker(String graphicId) {
        try {
            StickerCatalog.validatePath(graphicId);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private static boolean containsGraphicId(String[] ids, String graphicId) {
        if (graphicId == null) return false;
        for (String id : ids)
            if (id.equals(graphicId)) return true;
        return false;
    }

    private static boolean isAllowedFont(String fontName) {
        if (fontName == null) return false;
        String[] fonts = fontNames;
        // Only the first 5 entries of fontNames are accepted, and fontNames must hold at least
        // that many.
        for (int index = 0; index < 5; index++)
            if (fonts[index].equals(fontName)) return true;
        return false;
    }

    public final String kind;
    public final String layerId;
    public final String graphicId;
    public final String text;
    public final String fontName;
    public final double size;
    public final int color;
    public final Integer fillColor;
    public final double letterSpacing;
    public final Integer strokeColor;
    public final double lineSpacing;
    public final String alignment;
    public final double indent;
    public final double offsetX;
    public final double offsetY;
    public final double width;
    public final double height;
    public final double rotation;
    public final double opacity;
    public final int order;
    public final String assetId;
    public final String secondaryAssetId;
    public final boolean flippedX;
    public final boolean flippedY;
    public final boolean locked;
    public final boolean hidden;
    public final String contentMode;
    public final double maskX;
    public final double maskY;
    public final double cornerRadius;
    public final double shadowOffset;
    public final int shadowColor;
    public final double shadowBlur;
    public final double shadowOpacity;
    public final String maskShape;
    public final java.util.List<NormalizedPoint> points;
    public final String blendMode;
    public final String filterIdentifier;
    public final double filterStrength;
    public final TextStyle fontOverride;

    public void copyDecorationsTo(Layer copy) {
        copy.label = label;
        copy.tag = tag;
        // label and tag are immutable strings and can be shared. shadow and glow get their own
        // copies, so editing the copy's effects leaves this layer's effects unchanged.
        copy.shadow = shadow == null ? null : shadow.copy();
        copy.glow = glow == null ? null : glow.copy();
    }

    public boolean isBold() {
        String lowered = fontName.toLowerCase(java.util.Locale.ROOT);
        // An explicit bold flag in the override wins. Otherwise the font name is matched
        // case-insensitively, so "Avenir-Heavy" counts as bold.
        return fontOverride.bold != null ? fontOverride.bold : lowered.contains("bold") || lowered.contains("heavy") || lowered.contains("black");
    }
    public boolean isItalic() {
        String lowered = fontName.toLowerCase(java.util.Locale.ROOT);
        return fontOverride.italic != null ? fontOverride.italic : lowered.contains("italic") || lowered.contains("oblique");
    }

    /** Returns a copy with the given typography override. */
    public Layer withFontOverride(TextStyle override) {
        Layer copy = new Layer(layerId, kind, graphicId, text, fontName, size, color, fillColor,
                letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height,
                rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY, locked, hidden,
                contentMode, maskX, maskY, cornerRadius, shadowOffset, shadowColor, shadowBlur,
                shadowOpacity, maskShape, points, blendMode, filterIdentifier, filterStrength,
                override);
        copyDecorationsTo(copy);
        return copy;
    }
    /**
     * These decoration fields are the only mutable state of a layer. All other fields are final.
     */
    public String label;
    public String tag;
    public EffectSettings shadow; public EffectSettings glow;

    /** Creates a graphic layer of the given kind near the canvas centre. */
    public static Layer createGraphic(int order, String kind, String graphicId) {
        // A new graphic gets a random id, size 72 and a box 0.36 wide placed near the centre. Its
        // kind and graphic id are checked by the constructor.
        return new Layer("graphic-" + java.util.UUID.randomUUID(), kind, graphicId, "",
                72, 0xFFF5574A, 0.32, 0.28, 0.36, 0.36, order);
    }

    public static Layer createImage(int order, String assetId) {
        // The asset id is checked here because the constructors store assetId unchecked.
        requireSafeId(assetId, "layer.assetId");
        return new Layer("image-" + java.util.UUID.randomUUID(), "image", null, "",
                72, 0, .2, .2, .6, .6, order, assetId, 0);
    }

    /** Creates a text layer, with placeholder text when none is given. */
    public static Layer createText(int order, String text) {
        // A null text gets a placeholder, while an empty string is kept as given. The box spans
        // 0.76 of the canvas width, starting at 0.12.
        return new Layer("text-" + java.util.UUID.randomUUID(), "text", null,
                text == null ? "记录此刻" : text, 96, 0xFF000000, .12, .08, .76, .14, order);
    }

    /** Replaces this layer's source asset while preserving its box and styling. */
    public Layer withSource(String newKind, String newAssetId) {
        // Only image and cutout may be sources. Changing the kind re-runs the kind-specific rules:
        // an image 2 wide turned into a cutout is clamped to width 1, and its offsets are clamped
        // to the cutout range.
        if (!"image".equals(newKind) && !"cutout".equals(newKind)) throw new IllegalArgumentException("source layer kind is invalid");
        return rebuild(layerId, newKind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width,
                height, rotation, opacity, order, newAssetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset, shadowColor,
                shadowBlur, shadowOpacity);
    }

    public Layer withText(String newText) {
        return build(graphicId, newText, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    /**
     * Non-text layers take the new colour as their shadow colour as well. Text layers keep their
     * shadow colour, which matches the constructor default of 0 for text and the fill colour
     * otherwise.
     */
    public Layer withColor(int newColor) {
        if (!"text".equals(kind)) return rebuild(layerId, kind, graphicId, text, fontName, size,
                newColor, fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent,
                offsetX, offsetY, width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                newColor, shadowBlur, shadowOpacity);
        return build(graphicId, text, fontName, size, newColor, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withFontName(String newFont) {
        return build(graphicId, text, newFont, size, color, fillColor, letterSpacing, strokeColor,
                lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withSize(double newSize) {
        return build(graphicId, text, fontName, newSize, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withAlignment(String newAlignment) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, newAlignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withIndent(double newIndent) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, newIndent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withBounds(double newOffsetX, double newOffsetY, double newWidth, double newHeight) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, newOffsetX, newOffsetY, newWidth, newHeight, rotation, opacity, order);
    }

    public Layer withGraphicId(String newGraphicId) {
        return build(newGraphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withOpacity(double opacity) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withRotation(double rotation) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withOrder(int order) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withOutline(Integer strokeColor, double lineSpacing) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withBackground(Integer fillColor, double letterSpacing) {
        return build(graphicId, text, fontName, size, color, fillColor, letterSpacing,
                strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order);
    }

    public Layer withShadow(double shadowBlur, double shadowOpacity) {
        return rebuild(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity);
    }

    public Layer withMaskPosition(double maskX, double maskY) {
        return rebuild(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity);
    }

    /**
     * The strength is clamped to [0, 1]. A null or "original" identifier clears the filter.
     */
    public Layer withFilter(double filterStrength, String filterIdentifier) {
        Layer copy = new Layer(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity, maskShape, points, blendMode,
                filterIdentifier, filterStrength, fontOverride);
        copyDecorationsTo(copy);
        return copy;
    }

    public Layer withLockState(boolean newLocked, boolean newHidden) {
        boolean safeLocked = newLocked ? newHidden : locked;
        boolean safeHidden = newLocked ? hidden : newHidden;
        return rebuild(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                safeLocked, safeHidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity);
    }

    public Layer withMaskInset(int newColor, double border) {
        return rebuild(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, border,
                newColor, shadowBlur, shadowOpacity);
    }

    public Layer withContentMode(String newContentMode) {
        return rebuild(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, newContentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity);
    }

    public Layer withCornerRadius(double radius) {
        return rebuild(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing,
                alignment, indent, offsetX, offsetY, width, height, rotation, opacity, order, assetId, secondaryAssetId,
                flippedX, flippedY, locked, hidden, contentMode, maskX, maskY, radius,
                shadowOffset, shadowColor, shadowBlur, shadowOpacity);
    }

    /** Sets the mask shape; polygon and irregular masks get their outline points. */
    public Layer withMaskShape(String newMaskShape) {
        requireAllowedValue(newMaskShape, "layer.maskShape", maskShapes);
        List<NormalizedPoint> maskPoints;
        if ("polygon".equals(newMaskShape)) {
            // Regular hexagon inscribed in the unit box.
            ArrayList<NormalizedPoint> hexagon = new ArrayList<>();
            for (int index = 0; index < 6; index++) {
                // The start angle is π/6, so vertex 1 lands at 90°, which is (0.5, 1.0). The six
                // vertices lie on a circle of radius 0.5 around the box centre.
                double angle = index * Math.PI * 2.0 / 6 + 0.5235987755982988;
                hexagon.add(new NormalizedPoint(Math.cos(angle) * 0.5 + 0.5, Math.sin(angle) * 0.5 + 0.5));
            }
            maskPoints = hexagon;
        } else if ("irregular".equals(newMaskShape)) {
            double[][] outline = {{0.03, 0.08}, {0.24, 0.02}, {0.48, 0.07}, {0.72, 0.01}, {0.98, 0.1}, {0.94, 0.34},
                    {1.0, 0.61}, {0.95, 0.94}, {0.68, 0.99}, {0.43, 0.93}, {0.18, 1.0}, {0.02, 0.88}, {0.07, 0.58},
                    {0.0, 0.31}};
            ArrayList<NormalizedPoint> irregular = new ArrayList<>();
            maskPoints = irregular;
            // This runs once per outline point, 14 in all. Every coordinate already lies within
            // [0, 1].
            for (int index = 0; index < 14; index++) {
                double[] point = outline[index];
                irregular.add(new NormalizedPoint(point[0], point[1]));
            }
        } else {
            // Every other shape carries no outline points, so any previous polygon or irregular
            // points are dropped.
            maskPoints = Collections.emptyList();
        }
        // Switching to a rounded rectangle while the radius is 0 gives a visible default of 0.08.
        // A radius that is already set is kept.
        double radius = "roundedRectangle".equals(newMaskShape) && cornerRadius == 0.0 ? 0.08 : cornerRadius;
        return rebuildWithMask(layerId, kind, graphicId, text, fontName, size, color, fillColor,
                letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation,
                opacity, order, assetId, secondaryAssetId, flippedX, flippedY, locked, hidden,
                contentMode, maskX, maskY, radius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity, newMaskShape, maskPoints);
    }

    /**
     * This keeps the id, kind, asset ids, flags, mask, shadow and effects, and replaces only the
     * typographic and box fields.
     */
    public Layer build(String graphicId, String text, String fontName, double size, int color, Integer fillColor,
                       double letterSpacing, Integer strokeColor, double lineSpacing, String alignment,
                       double indent, double offsetX, double offsetY, double width, double height,
                       double rotation, double opacity, int order) {
        return rebuild(layerId, kind, graphicId, text, fontName, size, color, fillColor,
                letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height,
                rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY, locked,
                hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity);
    }

    /**
     * This keeps the current mask shape, points, blend mode, filter and font override.
     */
    public Layer rebuild(String layerId, String kind, String graphicId, String text, String fontName, double size,
                         int color, Integer fillColor, double letterSpacing, Integer strokeColor, double lineSpacing,
                         String alignment, double indent, double offsetX, double offsetY, double width, double height,
                         double rotation, double opacity, int order, String assetId,
                         String secondaryAssetId, boolean flippedX, boolean flippedY, boolean locked,
                         boolean hidden, String contentMode, double maskX, double maskY, double cornerRadius,
                         double shadowOffset, int shadowColor, double shadowBlur, double shadowOpacity) {
        return rebuildWithMask(layerId, kind, graphicId, text, fontName, size, color, fillColor,
                letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY, width, height, rotation,
                opacity, order, assetId, secondaryAssetId, flippedX, flippedY, locked, hidden,
                contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity, maskShape, points);
    }

    public Layer rebuildWithMask(String layerId, String kind, String graphicId,
                          String text, String fontName, double size, int color, Integer fillColor,
                          double letterSpacing, Integer strokeColor, double lineSpacing,
                          String alignment, double indent, double offsetX, double offsetY, double width, double height,
                          double rotation, double opacity, int order, String assetId,
                          String secondaryAssetId, boolean flippedX, boolean flippedY, boolean locked,
                          boolean hidden, String contentMode, double maskX, double maskY, double cornerRadius,
                          double shadowOffset, int shadowColor, double shadowBlur, double shadowOpacity,
                          String maskShape, List<NormalizedPoint> points) {
        // Every derived layer goes through the full constructor, so changed values are clamped and
        // validated again. For example, withSize(0) yields a size of 1e-6.
        Layer rebuilt = new Layer(layerId, kind, graphicId, text, fontName, size, color,
                fillColor, letterSpacing, strokeColor, lineSpacing, alignment, indent, offsetX, offsetY,
                width, height, rotation, opacity, order, assetId, secondaryAssetId, flippedX, flippedY,
                locked, hidden, contentMode, maskX, maskY, cornerRadius, shadowOffset,
                shadowColor, shadowBlur, shadowOpacity, maskShape, points, blendMode,
                filterIdentifier, filterStrength, fontOverride);
        // Decorations are mutable fields outside the constructor. A copy that skipped this call
        // would lose its label, tag, shadow and glow.
        copyDecorationsTo(rebuilt);
        return rebuilt;
    }

    /** Returns a copy with a new id, shifted slightly and given the new order. */
    public Layer duplicate(int newOrder) {
        String duplicateId = "layer-" + java.util.UUID.randomUUID();
        // A duplicate is moved by 0.025 on each axis and clamped, so a text layer at offsetX 0.99
        // lands on 1, not 1.015.
        double duplicateX = clampFiniteValue(offsetX + 0.025,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? -width : 0,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? 1 : 1 - width);
        double duplicateY = clampFiniteValue(offsetY + 0.025,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? -height : 0,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? 1 : 1 - height);
        // The copy gets a fresh id and drops secondaryAssetId. Every other field is carried over.
        return rebuild(duplicateId, kind, graphicId, text, fontName, size, color, fillColor,
                letterSpacing, strokeColor, lineSpacing, alignment, indent, duplicateX, duplicateY, width, height, rotation,
                opacity, newOrder, assetId, null, flippedX, flippedY, locked, hidden, contentMode,
                maskX, maskY, cornerRadius, shadowOffset, shadowColor, shadowBlur,
                shadowOpacity);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof Layer)) return false;
        Layer layer = (Layer)other;
        // Doubles are compared within the isNearlyEqual tolerance, and glow and shadow are
        // compared too. label and tag do not take part.
        return java.util.Objects.equals(glow, layer.glow) && java.util.Objects.equals(shadow, layer.shadow) && fontOverride.equals(layer.fontOverride) && layerId.equals(layer.layerId) && kind.equals(layer.kind)
                && equalsNullSafe(graphicId, layer.graphicId) && text.equals(layer.text)
                && fontName.equals(layer.fontName) && isNearlyEqual(size, layer.size)
                && color == layer.color
                && equalsNullSafe(fillColor, layer.fillColor)
                && isNearlyEqual(letterSpacing, layer.letterSpacing)
                && equalsNullSafe(strokeColor, layer.strokeColor)
                && isNearlyEqual(lineSpacing, layer.lineSpacing) && alignment.equals(layer.alignment)
                && isNearlyEqual(indent, layer.indent)
                && isNearlyEqual(offsetX, layer.offsetX)
                && isNearlyEqual(offsetY, layer.offsetY)
                && isNearlyEqual(width, layer.width) && isNearlyEqual(height, layer.height)
                && isNearlyEqual(rotation, layer.rotation) && isNearlyEqual(opacity, layer.opacity) && order == layer.order
                && equalsNullSafe(assetId, layer.assetId)
                && equalsNullSafe(secondaryAssetId, layer.secondaryAssetId)
                && flippedX == layer.flippedX && flippedY == layer.flippedY && locked == layer.locked && hidden == layer.hidden
                && contentMode.equals(layer.contentMode) && isNearlyEqual(maskX, layer.maskX) && isNearlyEqual(maskY, layer.maskY)
                && isNearlyEqual(cornerRadius, layer.cornerRadius) && isNearlyEqual(shadowOffset, layer.shadowOffset)
                && shadowColor == layer.shadowColor && isNearlyEqual(shadowBlur, layer.shadowBlur) && isNearlyEqual(shadowOpacity, layer.shadowOpacity)
                && maskShape.equals(layer.maskShape) && points.equals(layer.points)
                && blendMode.equals(layer.blendMode) && equalsNullSafe(filterIdentifier, layer.filterIdentifier)
                && isNearlyEqual(filterStrength, layer.filterStrength);
    }

    @Override
    public int hashCode() {
        // Only the id is hashed. equals requires equal ids, so equal layers hash alike, while
        // doubles compared with a tolerance cannot take part in the hash.
        return layerId.hashCode();
    }
}
