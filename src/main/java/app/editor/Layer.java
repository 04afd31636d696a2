/*
 * Represents one composition layer whose final fields are fixed at construction. All three
 * constructors end in the full constructor. It checks the id, kind, alignment, content mode, mask
 * shape, blend mode and filter against fixed lists, and passes each numeric property through
 * clampFinite with bounds that depend on the kind. The with-methods leave this layer unchanged and
 * return a new Layer through build, rebuild, rebuildWithMask or the constructor, so every value is
 * checked again. Each of those paths then calls copyDecorationsTo so the public mutable cutout and
 * photo fields carry over to the new layer. Equality covers all final fields plus the photo
 * fields, but the hash uses only the layer id.
 */
package app.editor;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static app.editor.ImageStudioProject.FONT_NAMES;
import static app.editor.ImageStudioProject.MASK_SHAPES;
import static app.editor.ImageStudioProject.SHAPE_IDENTIFIERS;
import static app.editor.ImageStudioProject.STICKER_IDENTIFIERS;
import static app.editor.ImageStudioProject.clampFinite;
import static app.editor.ImageStudioProject.nearlyEqual;
import static app.editor.ImageStudioProject.objectsEqual;
import static app.editor.ImageStudioProject.requireAllowedValue;
import static app.editor.ImageStudioProject.requireFrameIdentifier;
import static app.editor.ImageStudioProject.requireSafeId;

/** One layer in the composition. */
public final class Layer {

    /**
     * Used by createGraphic and createText. It passes a null asset id to the next constructor, so
     * these layers start without an asset.
     */
    public Layer(String layerId, String kind, String contentIdentifier, String text, double fontSize,
                 int color, double x, double y, double width, double height, int zIndex) {
        // Text layers default to a border colour of 0, and every other kind uses the layer colour.
        this(layerId, kind, contentIdentifier, text, fontSize, color, x, y, width, height, zIndex,
                null, "text".equals(kind) ? 0 : color);
    }

    /**
     * Supplies defaults for every property not given. These are the HelveticaNeue-Bold font, no
     * stroke or shadow colours, centre alignment, line spacing 4, no rotation, opacity 1,
     * unlocked, visible and unflipped. It also uses fill mode with the crop focus at 0.5/0.5, zero
     * corner radius, border width and shadows, a rectangle mask with no points, normal blend, no
     * filter and a TextStyle built from null.
     */
    public Layer(String layerId, String kind, String contentIdentifier, String text, double fontSize,
                 int color, double x, double y, double width, double height, int zIndex,
                 String assetId, int borderColor) {
        this(layerId, kind, contentIdentifier, text, "HelveticaNeue-Bold", fontSize, color, null, 0, null,
                0, "center", 4, x, y, width, height, 0, 1, zIndex, assetId,
                null, false, false, false, false, "fill", .5, .5, 0, 0, borderColor,
                0, 0, "rectangle", Collections.emptyList(), "normal", null, 0, new TextStyle(null));
    }

    /**
     * Rejects values that are not in an allowed list through the require helpers, but bounds
     * numeric values with clampFinite instead of rejecting them. Width and height are bounded
     * before x and y, because the position bounds are computed from the already bounded size.
     */
    public Layer(String layerId, String kind, String contentIdentifier,
                 String text, String fontName, double fontSize, int color, Integer strokeColor,
                 double strokeWidth, Integer shadowColor, double textShadowRadius,
                 String alignment, double lineSpacing, double x, double y, double width, double height,
                 double rotationDegrees, double opacity, int zIndex, String assetId,
                 String layoutSlotId, boolean isLocked, boolean isHidden, boolean isHorizontallyFlipped,
                 boolean isVerticallyFlipped, String contentMode, double cropFocalX, double cropFocalY, double cornerRadius,
                 double borderWidth, int borderColor, double shadowRadius, double shadowOpacity,
                 String maskShape, List<NormalizedPoint> maskPoints, String blendMode,
                 String filterIdentifier, double filterIntensity, TextStyle textStyle) {
        // textStyle is stored as given; isBold, isItalic and equals read its fields, so callers
        // must pass a non-null value.
        this.textStyle = textStyle;
        requireSafeId(layerId, "layer.id");
        // Kind is checked before contentIdentifier, because the branches below choose their rule
        // by kind.
        requireAllowedValue(kind, "layer.kind", "image", "cutout", "text", "sticker", "shape");
        this.kind = kind;
        this.layerId = layerId;
        // A shape id matching a built-in definition is taken as is. Text layers never keep a
        // graphic id. Image and cutout ids go through requireFrameIdentifier. The final branch is
        // reached only by a shape that is not a definition or a sticker that fails the path check,
        // and such an id must appear in the matching id list.
        if ("shape".equals(kind) && contentIdentifier != null && isShapeDefinition(contentIdentifier))
            this.contentIdentifier = contentIdentifier;
        else if ("text".equals(kind))
            this.contentIdentifier = null;
        else if ("image".equals(kind) || "cutout".equals(kind))
            this.contentIdentifier = requireFrameIdentifier(contentIdentifier);
        else if ("sticker".equals(kind) && isValidSticker(contentIdentifier)) {
            StickerCatalog.validatePath(contentIdentifier);
            this.contentIdentifier = contentIdentifier;
        } else {
            // Example: a shape id that is not in the preset table but is listed in
            // SHAPE_IDENTIFIERS is accepted here. A null id for a shape skips the definition check
            // and fails here, because containsGraphicId never matches null.
            String[] ids = "shape".equals(kind) ? SHAPE_IDENTIFIERS : STICKER_IDENTIFIERS;
            if (!containsGraphicId(ids, contentIdentifier))
                throw new IllegalArgumentException("graphic identifier is invalid");
            this.contentIdentifier = contentIdentifier;
        }
        String safeText = text != null ? text : "";
        // A null text becomes empty. Text longer than 2000 UTF-16 units keeps only its first 2000
        // units.
        this.text = safeText.length() > 2000 ? safeText.substring(0, 2000) : safeText;
        // An unknown or null font silently falls back to the default instead of throwing, unlike
        // alignment below, which must be one of three values.
        fontName = isAllowedFont(fontName) ? fontName : "HelveticaNeue-Bold";
        this.fontName = fontName;
        // The lower bound 1e-6 keeps the font size above zero.
        this.fontSize = clampFinite(fontSize, 1e-6, 65536);
        this.color = color;
        this.strokeColor = strokeColor;
        this.strokeWidth = clampFinite(strokeWidth, 0, 20);
        this.shadowColor = shadowColor;
        this.textShadowRadius = clampFinite(textShadowRadius, 0, 60);
        requireAllowedValue(alignment, "text.alignment", "left", "center", "right");
        this.alignment = alignment;
        this.lineSpacing = clampFinite(lineSpacing, 0, 80);
        // Items may extend past the canvas, images may overflow it, other kinds stay inside it.
        boolean item = "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind);
        // Size bounds by kind: text, sticker and shape use 1e-6 to 1024, image uses 0.02 to 8, and
        // cutout uses 0.04 to 1.
        this.width = clampFinite(width, item ? 1e-6 : "image".equals(kind) ? 0.02 : 0.04,
                item ? 1024 : "image".equals(kind) ? 8 : 1);
        this.height = clampFinite(height, item ? 1e-6 : "image".equals(kind) ? 0.02 : 0.04,
                item ? 1024 : "image".equals(kind) ? 8 : 1);
        // Example bounds for x: an image 1.5 wide gets [-0.5, 0], so it still covers the canvas
        // horizontally. An image or cutout 0.6 wide gets [0, 0.4]. An item 0.36 wide gets [-0.36,
        // 1].
        this.x = clampFinite(x,
                item ? -this.width : "image".equals(kind) ? Math.min(0, 1 - this.width) : 0,
                item ? 1 : "image".equals(kind) ? Math.max(0, 1 - this.width) : 1 - this.width);
        // Vertical bounds follow the same rules as x, using the bounded height.
        this.y = clampFinite(y,
                item ? -this.height : "image".equals(kind) ? Math.min(0, 1 - this.height) : 0,
                item ? 1 : "image".equals(kind) ? Math.max(0, 1 - this.height) : 1 - this.height);
        // Rotation is bounded to one turn either way, not reduced modulo 360.
        this.rotationDegrees = clampFinite(rotationDegrees, -360, 360);
        this.opacity = clampFinite(opacity, 0, 1);
        // zIndex is stored without bounds; any int is accepted.
        this.zIndex = zIndex;
        this.assetId = assetId;
        this.layoutSlotId = layoutSlotId;
        this.isLocked = isLocked;
        this.isHidden = isHidden;
        this.isHorizontallyFlipped = isHorizontallyFlipped;
        this.isVerticallyFlipped = isVerticallyFlipped;
        // contentMode must be fill or fit, and null is not replaced with a default here, unlike
        // mask shape and blend mode below.
        requireAllowedValue(contentMode, "layer.contentMode", "fill", "fit");
        this.contentMode = contentMode;
        this.cropFocalX = clampFinite(cropFocalX, 0, 1);
        this.cropFocalY = clampFinite(cropFocalY, 0, 1);
        this.cornerRadius = clampFinite(cornerRadius, 0, .5);
        // The border width is capped at 0.08 and the shadow radius at 0.2, both as fractions of the layer.
        this.borderWidth = clampFinite(borderWidth, 0, .08);
        this.borderColor = borderColor;
        this.shadowRadius = clampFinite(shadowRadius, 0, .2);
        this.shadowOpacity = clampFinite(shadowOpacity, 0, 1);
        // A null mask shape becomes rectangle before the allowed-list check, so null never fails.
        maskShape = maskShape != null ? maskShape : "rectangle";
        requireAllowedValue(maskShape, "layer.maskShape", MASK_SHAPES);
        this.maskShape = maskShape;
        // Copying into a new list means later changes to the caller's list do not reach this
        // layer. Example: 100 points keep only the first 64.
        ArrayList<NormalizedPoint> points = new ArrayList<>();
        if (maskPoints != null) points.addAll(maskPoints);
        this.maskPoints = Collections.unmodifiableList(points.size() > 64
                ? new ArrayList<>(points.subList(0, 64)) : points);
        // A null blend mode is read as normal before validation.
        blendMode = blendMode != null ? blendMode : "normal";
        requireAllowedValue(blendMode, "layer.blendMode", "normal", "multiply", "screen", "overlay", "softLight");
        this.blendMode = blendMode;
        // Both null and original are stored as null; any other value must be one of the six named
        // filters.
        if (filterIdentifier != null && !"original".equals(filterIdentifier))
            requireAllowedValue(filterIdentifier, "layer.filterIdentifier", "vivid", "warm", "cool", "fade", "monochrome", "film");
        else filterIdentifier = null;
        this.filterIdentifier = filterIdentifier;
        // The intensity is bounded even when no filter is set.
        this.filterIntensity = clampFinite(filterIntensity, 0, 1);
    }

    /** Whether the identifier is one of the built-in shape definitions. */
    private static boolean isShapeDefinition(String contentIdentifier) {
        // Reads the first 67 rows of ImageOps.presetTable and compares column 0 only. The table
        // must have at least 67 rows, or the loop throws ArrayIndexOutOfBoundsException.
        String[][] definitions = ImageOps.presetTable;
        for (int index = 0; index < 67; index++)
            if (definitions[index][0].equals(contentIdentifier)) return true;
        return false;
    }

    /**
     * Turns a path failure from StickerCatalog.validatePath into false. Exceptions other than
     * IllegalArgumentException still propagate.
     */
    private static boolean isValidSticker(String contentIdentifier) {
        try {
            StickerCatalog.validatePath(contentIdentifier);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Uses exact, case-sensitive equality. A null id never matches, even if the array held null.
     */
    private static boolean containsGraphicId(String[] ids, String contentIdentifier) {
        if (contentIdentifier == null) return false;
        for (String id : ids)
            if (id.equals(contentIdentifier)) return true;
        return false;
    }

    /**
     * Null is refused before the loop, so equals is never called with a null argument.
     */
    private static boolean isAllowedFont(String fontName) {
        if (fontName == null) return false;
        String[] fonts = FONT_NAMES;
        // Only the first 5 entries of FONT_NAMES are accepted, and FONT_NAMES must hold at least
        // that many.
        for (int index = 0; index < 5; index++)
            if (fonts[index].equals(fontName)) return true;
        return false;
    }

    /**
     * One of image, cutout, text, sticker or shape, fixed by the constructor check.
     */
    public final String kind;
    public final String layerId;
    /**
     * Null for text layers. For other kinds it is the id accepted by the constructor's branch for
     * that kind.
     */
    public final String contentIdentifier;
    /**
     * Never null: the constructor turns null into an empty string and caps the length at 2000.
     */
    public final String text;
    public final String fontName;
    public final double fontSize;
    public final int color;
    public final Integer strokeColor;
    public final double strokeWidth;
    public final Integer shadowColor;
    public final double textShadowRadius;
    public final String alignment;
    public final double lineSpacing;
    /**
     * x and y are the top-left offset, and width and height the size, all in the unit space the
     * constructor bounds against, where 1 spans the canvas.
     */
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final double rotationDegrees;
    public final double opacity;
    public final int zIndex;
    public final String assetId;
    public final String layoutSlotId;
    public final boolean isLocked;
    public final boolean isHidden;
    public final boolean isHorizontallyFlipped;
    public final boolean isVerticallyFlipped;
    public final String contentMode;
    public final double cropFocalX;
    public final double cropFocalY;
    public final double cornerRadius;
    public final double borderWidth;
    public final int borderColor;
    public final double shadowRadius;
    public final double shadowOpacity;
    public final String maskShape;
    /**
     * Unmodifiable and at most 64 points; empty unless the mask shape supplies points.
     */
    public final java.util.List<NormalizedPoint> maskPoints;
    public final String blendMode;
    /**
     * Null means no filter; the value original is also stored as null.
     */
    public final String filterIdentifier;
    public final double filterIntensity;
    public final TextStyle textStyle;

    /**
     * Overwrites all five mutable fields of the target, including originalAssetID. The
     * constructors leave these fields null, so every copy must call this after construction to
     * keep them.
     */
    public void copyDecorationsTo(Layer copy) {
        copy.cutoutMode = cutoutMode;
        copy.cutoutMaskAssetId = cutoutMaskAssetId;
        copy.originalAssetID = originalAssetID;
        // cutoutMode and cutoutMaskAssetId are immutable strings and can be shared. photoRecipe and photoTransform get their own
        // copies, so editing the copy's effects leaves this layer's effects unchanged.
        copy.photoRecipe = photoRecipe == null ? null : photoRecipe.a();
        copy.photoTransform = photoTransform == null ? null : photoTransform.a();
    }

    /**
     * An explicit bold flag in textStyle wins. Otherwise the lower-cased font name decides:
     * HelveticaNeue-Bold contains bold, so it counts as bold. Locale.ROOT keeps lower-casing the
     * same in every default locale.
     */
    public boolean isBold() {
        String lowered = fontName.toLowerCase(java.util.Locale.ROOT);
        return textStyle.bold != null ? textStyle.bold : lowered.contains("bold") || lowered.contains("heavy") || lowered.contains("black");
    }
    /**
     * Works like isBold: an explicit italic flag wins, otherwise the font name is searched for
     * italic or oblique.
     */
    public boolean isItalic() {
        String lowered = fontName.toLowerCase(java.util.Locale.ROOT);
        return textStyle.italic != null ? textStyle.italic : lowered.contains("italic") || lowered.contains("oblique");
    }

    /** Returns a copy with the given typography override. */
    public Layer withFontOverride(TextStyle override) {
        // Calls the constructor directly because build and rebuild always reuse this layer's
        // textStyle and cannot take a new one.
        Layer copy = new Layer(layerId, kind, contentIdentifier, text, fontName, fontSize, color, strokeColor,
                strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height,
                rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden, isHorizontallyFlipped, isVerticallyFlipped,
                contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth, borderColor, shadowRadius,
                shadowOpacity, maskShape, maskPoints, blendMode, filterIdentifier, filterIntensity,
                override);
        copyDecorationsTo(copy);
        return copy;
    }
    /**
     * Public and mutable. They are outside the constructors, and equals ignores cutoutMode and
     * cutoutMaskAssetId.
     */
    public String cutoutMode;
    public String cutoutMaskAssetId;
    /** The asset the photo was first placed with; photos that have one can swap sources. */
    public String originalAssetID;
    /**
     * Compared in equals with Objects.equals, so two layers whose photo fields differ are unequal
     * even when every other field matches.
     */
    public I1.t_2 photoRecipe; public I1.t_2 photoTransform;

    /** Creates a graphic layer of the given kind near the canvas centre. */
    public static Layer createGraphic(int zIndex, String kind, String contentIdentifier) {
        // The box 0.32 + 0.36 / 2 = 0.5 centres the layer horizontally, and 0.28 + 0.18 = 0.46
        // puts it just above the vertical centre. The id is checked by the constructor's branch
        // for the kind, so an unknown graphic id throws here.
        return new Layer("graphic-" + java.util.UUID.randomUUID(), kind, contentIdentifier, "",
                72, 0xFFF5574A, 0.32, 0.28, 0.36, 0.36, zIndex);
    }

    public static Layer createImage(int zIndex, String assetId) {
        // The asset id is checked before the UUID is generated or the layer built.
        requireSafeId(assetId, "layer.assetId");
        // The box 0.2 + 0.6 / 2 = 0.5 centres the image on both axes; the border colour is 0.
        return new Layer("image-" + java.util.UUID.randomUUID(), "image", null, "",
                72, 0, .2, .2, .6, .6, zIndex, assetId, 0);
    }

    /** Creates a text layer, with placeholder text when none is given. */
    public static Layer createText(int zIndex, String text) {
        // Only null gets the placeholder; an empty string is kept as empty text. The box 0.12 +
        // 0.76 / 2 = 0.5 centres the text horizontally.
        return new Layer("text-" + java.util.UUID.randomUUID(), "text", null,
                text == null ? "记录此刻" : text, 96, 0xFF000000, .12, .08, .76, .14, zIndex);
    }

    /** Replaces this layer's source asset while preserving its box and styling. */
    public Layer withSource(String newKind, String newAssetId) {
        // The kind can switch between image and cutout, which changes the size bounds. Example: an
        // image 1.5 wide becoming a cutout is bounded to at most 1 wide, and x is bounded again
        // against the new width.
        if (!"image".equals(newKind) && !"cutout".equals(newKind)) throw new IllegalArgumentException("source layer kind is invalid");
        return rebuild(layerId, newKind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width,
                height, rotationDegrees, opacity, zIndex, newAssetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth, borderColor,
                shadowRadius, shadowOpacity);
    }

    /**
     * The text is stored for every kind, with the same null handling and 2000-unit cap.
     */
    public Layer withText(String newText) {
        return build(contentIdentifier, newText, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    public Layer withColor(int newColor) {
        // For non-text layers the new colour is also written to borderColor, so the layer colour
        // and the border colour stay together.
        if (!"text".equals(kind)) return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize,
                newColor, strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing,
                x, y, width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                newColor, shadowRadius, shadowOpacity);
        // Text layers keep their existing border colour.
        return build(contentIdentifier, text, fontName, fontSize, newColor, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * An unknown font does not throw; the constructor replaces it with HelveticaNeue-Bold.
     */
    public Layer withFontName(String newFont) {
        return build(contentIdentifier, text, newFont, fontSize, color, strokeColor, strokeWidth, shadowColor,
                textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * Bounded by the constructor to between 1e-6 and 65536.
     */
    public Layer withSize(double newSize) {
        return build(contentIdentifier, text, fontName, newSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    public Layer withAlignment(String newAlignment) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, newAlignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * The value becomes lineSpacing, bounded to between 0 and 80.
     */
    public Layer withIndent(double newIndent) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, newIndent, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * The new width and height are bounded first, then the offsets. Example: a text layer with
     * newOffsetX -2 and width 0.5 gets x bounds of [-0.5, 1].
     */
    public Layer withBounds(double newOffsetX, double newOffsetY, double newWidth, double newHeight) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, newOffsetX, newOffsetY, newWidth, newHeight, rotationDegrees, opacity, zIndex);
    }

    /**
     * The new id goes through the constructor's kind rules. On a text layer it is dropped to null,
     * and on image or cutout it goes through requireFrameIdentifier.
     */
    public Layer withGraphicId(String newGraphicId) {
        return build(newGraphicId, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * Bounded to between 0 and 1.
     */
    public Layer withOpacity(double opacity) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * Bounded to between -360 and 360.
     */
    public Layer withRotation(double rotationDegrees) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * Only zIndex changes; no bounds are applied.
     */
    public Layer withOrder(int zIndex) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * Sets shadowColor and textShadowRadius, with the radius bounded to between 0 and 60. The
     * layer shadow fields are not touched.
     */
    public Layer withOutline(Integer shadowColor, double textShadowRadius) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * Sets strokeColor and strokeWidth, with the width bounded to between 0 and 20.
     */
    public Layer withBackground(Integer strokeColor, double strokeWidth) {
        return build(contentIdentifier, text, fontName, fontSize, color, strokeColor, strokeWidth,
                shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex);
    }

    /**
     * These are the layer shadow fields: radius 0 to 0.2 and opacity 0 to 1. The text shadow
     * fields stay as they are.
     */
    public Layer withShadow(double shadowRadius, double shadowOpacity) {
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity);
    }

    /**
     * Writes cropFocalX and cropFocalY, each bounded to between 0 and 1.
     */
    public Layer withMaskPosition(double cropFocalX, double cropFocalY) {
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity);
    }

    public Layer withFilter(double filterIntensity, String filterIdentifier) {
        // Calls the constructor directly because rebuild always reuses this layer's filter.
        // Passing original or null clears the filter.
        Layer copy = new Layer(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity, maskShape, maskPoints, blendMode,
                filterIdentifier, filterIntensity, textStyle);
        copyDecorationsTo(copy);
        return copy;
    }

    public Layer withFlip(boolean horizontal, boolean flipped) {
        // The horizontal argument picks the axis and the other axis keeps its state. Example:
        // withFlip(false, true) sets only the vertical flip.
        boolean horizontallyFlipped = horizontal ? flipped : isHorizontallyFlipped;
        boolean verticallyFlipped = horizontal ? isVerticallyFlipped : flipped;
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                horizontallyFlipped, verticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity);
    }

    /**
     * border becomes borderWidth, bounded to between 0 and 0.08, and newColor becomes borderColor.
     * The layer colour is left alone.
     */
    public Layer withMaskInset(int newColor, double border) {
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, border,
                newColor, shadowRadius, shadowOpacity);
    }

    /**
     * A value other than fill or fit is rejected by the constructor.
     */
    public Layer withContentMode(String newContentMode) {
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, newContentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity);
    }

    /**
     * Bounded to between 0 and 0.5.
     */
    public Layer withCornerRadius(double radius) {
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius,
                alignment, lineSpacing, x, y, width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId,
                isLocked, isHidden, isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, radius,
                borderWidth, borderColor, shadowRadius, shadowOpacity);
    }

    /** Sets the mask shape; polygon and irregular masks get their outline points. */
    public Layer withMaskShape(String newMaskShape) {
        // Checked here as well so an invalid shape fails before any points are built.
        requireAllowedValue(newMaskShape, "layer.maskShape", MASK_SHAPES);
        List<NormalizedPoint> maskPoints;
        if ("polygon".equals(newMaskShape)) {
            // Regular hexagon inscribed in the unit box.
            ArrayList<NormalizedPoint> hexagon = new ArrayList<>();
            for (int index = 0; index < 6; index++) {
                // The offset of pi/6 puts vertices at 30, 90, 150, 210, 270 and 330 degrees. Index
                // 0 gives (0.933, 0.75) and index 1 gives (0.5, 1.0), so the hexagon touches the
                // top and bottom edges and spans x from about 0.067 to 0.933.
                double angle = index * Math.PI * 2.0 / 6 + 0.5235987755982988;
                hexagon.add(new NormalizedPoint(Math.cos(angle) * 0.5 + 0.5, Math.sin(angle) * 0.5 + 0.5));
            }
            maskPoints = hexagon;
        } else if ("irregular".equals(newMaskShape)) {
            // A fixed 14-point outline with every coordinate in 0 to 1. The loop below relies on
            // exactly 14 rows.
            double[][] outline = {{0.03, 0.08}, {0.24, 0.02}, {0.48, 0.07}, {0.72, 0.01}, {0.98, 0.1}, {0.94, 0.34},
                    {1.0, 0.61}, {0.95, 0.94}, {0.68, 0.99}, {0.43, 0.93}, {0.18, 1.0}, {0.02, 0.88}, {0.07, 0.58},
                    {0.0, 0.31}};
            ArrayList<NormalizedPoint> irregular = new ArrayList<>();
            // Assigned before filling; the points added afterwards land in this same list.
            maskPoints = irregular;
            for (int index = 0; index < 14; index++) {
                double[] point = outline[index];
                irregular.add(new NormalizedPoint(point[0], point[1]));
            }
        } else {
            // Every other shape gets no points, so moving away from polygon or irregular clears
            // the old outline.
            maskPoints = Collections.emptyList();
        }
        // Only roundedRectangle with a zero radius gets 0.08, so its rounding shows. A radius the
        // user already set is kept, and other shapes keep the current radius.
        double radius = "roundedRectangle".equals(newMaskShape) && cornerRadius == 0.0 ? 0.08 : cornerRadius;
        return rebuildWithMask(layerId, kind, contentIdentifier, text, fontName, fontSize, color, strokeColor,
                strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees,
                opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden, isHorizontallyFlipped, isVerticallyFlipped,
                contentMode, cropFocalX, cropFocalY, radius, borderWidth,
                borderColor, shadowRadius, shadowOpacity, newMaskShape, maskPoints);
    }

    /**
     * Replaces only the 18 text, box, opacity and order properties. Id, kind, asset, slot, flags,
     * crop, corner, border, shadow, mask, blend, filter and style come from this layer.
     */
    public Layer build(String contentIdentifier, String text, String fontName, double fontSize, int color, Integer strokeColor,
                       double strokeWidth, Integer shadowColor, double textShadowRadius, String alignment,
                       double lineSpacing, double x, double y, double width, double height,
                       double rotationDegrees, double opacity, int zIndex) {
        return rebuild(layerId, kind, contentIdentifier, text, fontName, fontSize, color, strokeColor,
                strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height,
                rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden, isHorizontallyFlipped,
                isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity);
    }

    /**
     * Keeps this layer's mask shape and points, so callers that change the mask use
     * rebuildWithMask instead.
     */
    public Layer rebuild(String layerId, String kind, String contentIdentifier, String text, String fontName, double fontSize,
                         int color, Integer strokeColor, double strokeWidth, Integer shadowColor, double textShadowRadius,
                         String alignment, double lineSpacing, double x, double y, double width, double height,
                         double rotationDegrees, double opacity, int zIndex, String assetId,
                         String layoutSlotId, boolean isLocked, boolean isHidden, boolean isHorizontallyFlipped,
                         boolean isVerticallyFlipped, String contentMode, double cropFocalX, double cropFocalY, double cornerRadius,
                         double borderWidth, int borderColor, double shadowRadius, double shadowOpacity) {
        return rebuildWithMask(layerId, kind, contentIdentifier, text, fontName, fontSize, color, strokeColor,
                strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y, width, height, rotationDegrees,
                opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden, isHorizontallyFlipped, isVerticallyFlipped,
                contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity, maskShape, maskPoints);
    }

    /**
     * Takes blend mode, filter and textStyle from this layer. It is the common path by which most
     * with-methods pass through the validating constructor.
     */
    public Layer rebuildWithMask(String layerId, String kind, String contentIdentifier,
                          String text, String fontName, double fontSize, int color, Integer strokeColor,
                          double strokeWidth, Integer shadowColor, double textShadowRadius,
                          String alignment, double lineSpacing, double x, double y, double width, double height,
                          double rotationDegrees, double opacity, int zIndex, String assetId,
                          String layoutSlotId, boolean isLocked, boolean isHidden, boolean isHorizontallyFlipped,
                          boolean isVerticallyFlipped, String contentMode, double cropFocalX, double cropFocalY, double cornerRadius,
                          double borderWidth, int borderColor, double shadowRadius, double shadowOpacity,
                          String maskShape, List<NormalizedPoint> maskPoints) {
        Layer rebuilt = new Layer(layerId, kind, contentIdentifier, text, fontName, fontSize, color,
                strokeColor, strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, x, y,
                width, height, rotationDegrees, opacity, zIndex, assetId, layoutSlotId, isLocked, isHidden,
                isHorizontallyFlipped, isVerticallyFlipped, contentMode, cropFocalX, cropFocalY, cornerRadius, borderWidth,
                borderColor, shadowRadius, shadowOpacity, maskShape, maskPoints, blendMode,
                filterIdentifier, filterIntensity, textStyle);
        // Decorations are mutable fields outside the constructor. A copy that skipped this call
        // would lose its cutout mode and mask, photo recipe and photo transform.
        copyDecorationsTo(rebuilt);
        return rebuilt;
    }

    /** Returns a copy with a new id, shifted slightly and given the new order. */
    public Layer duplicate(int newOrder) {
        // The id always uses the layer- prefix, whatever the kind.
        String duplicateId = "layer-" + java.util.UUID.randomUUID();
        // Shifts by 0.025 on each axis. Example: a text layer at x 0.95 and width 0.3 moves to
        // 0.975, inside [-0.3, 1]. The constructor then applies its own bounds for the kind.
        double duplicateX = clampFinite(x + 0.025,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? -width : 0,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? 1 : 1 - width);
        double duplicateY = clampFinite(y + 0.025,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? -height : 0,
                "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind) ? 1 : 1 - height);
        // The slot id is set to null, so the duplicate is not tied to the original's layout slot.
        // rebuild copies the decorations.
        return rebuild(duplicateId, kind, contentIdentifier, text, fontName, fontSize, color, strokeColor,
                strokeWidth, shadowColor, textShadowRadius, alignment, lineSpacing, duplicateX, duplicateY, width, height, rotationDegrees,
                opacity, newOrder, assetId, null, isLocked, isHidden, isHorizontallyFlipped, isVerticallyFlipped, contentMode,
                cropFocalX, cropFocalY, cornerRadius, borderWidth, borderColor, shadowRadius,
                shadowOpacity);
    }

    @Override
    public boolean equals(Object other) {
        // instanceof is false for null, so equals(null) returns false.
        if (!(other instanceof Layer)) return false;
        Layer layer = (Layer)other;
        // Doubles are compared within the nearlyEqual tolerance, and photoTransform and photoRecipe are
        // compared too. cutoutMode and cutoutMaskAssetId do not take part.
        return java.util.Objects.equals(photoTransform, layer.photoTransform) && java.util.Objects.equals(photoRecipe, layer.photoRecipe) && textStyle.equals(layer.textStyle) && layerId.equals(layer.layerId) && kind.equals(layer.kind)
                && objectsEqual(contentIdentifier, layer.contentIdentifier) && text.equals(layer.text)
                && fontName.equals(layer.fontName) && nearlyEqual(fontSize, layer.fontSize)
                && color == layer.color
                && objectsEqual(strokeColor, layer.strokeColor)
                && nearlyEqual(strokeWidth, layer.strokeWidth)
                && objectsEqual(shadowColor, layer.shadowColor)
                && nearlyEqual(textShadowRadius, layer.textShadowRadius) && alignment.equals(layer.alignment)
                && nearlyEqual(lineSpacing, layer.lineSpacing)
                && nearlyEqual(x, layer.x)
                && nearlyEqual(y, layer.y)
                && nearlyEqual(width, layer.width) && nearlyEqual(height, layer.height)
                && nearlyEqual(rotationDegrees, layer.rotationDegrees) && nearlyEqual(opacity, layer.opacity) && zIndex == layer.zIndex
                && objectsEqual(assetId, layer.assetId)
                && objectsEqual(layoutSlotId, layer.layoutSlotId)
                && isLocked == layer.isLocked && isHidden == layer.isHidden && isHorizontallyFlipped == layer.isHorizontallyFlipped && isVerticallyFlipped == layer.isVerticallyFlipped
                && contentMode.equals(layer.contentMode) && nearlyEqual(cropFocalX, layer.cropFocalX) && nearlyEqual(cropFocalY, layer.cropFocalY)
                && nearlyEqual(cornerRadius, layer.cornerRadius) && nearlyEqual(borderWidth, layer.borderWidth)
                && borderColor == layer.borderColor && nearlyEqual(shadowRadius, layer.shadowRadius) && nearlyEqual(shadowOpacity, layer.shadowOpacity)
                && maskShape.equals(layer.maskShape) && maskPoints.equals(layer.maskPoints)
                && blendMode.equals(layer.blendMode) && objectsEqual(filterIdentifier, layer.filterIdentifier)
                && nearlyEqual(filterIntensity, layer.filterIntensity);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal layers share a layer id. Layers that differ only
        // in other fields still share a hash.
        return layerId.hashCode();
    }
}
