package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One privacy mask region of a studio photo: its effect ("mosaic", "blur" or "localInpaint"), its
 * shape ("rectangle", "ellipse", "brush" ...), a frame in fractions of the photo, and for brush
 * masks the strokes (lists of ClampedPair points). Values are immutable; each with method returns
 * a copy. Some callers read values under a second name: rotation/rotationDegrees,
 * strength/opacity, softness/mosaicScale, brushWidth/lineWidth and operations/redoStack are the same.
 */
public final class PrivacyMask {
    public final String effect;
    public final String shape;
    public final double x;
    public final double y;
    public final double width;
    public final double height;
    public final double rotation;
    public final double rotationDegrees;
    /** Effect strength, drawn as the region's opacity (0..1). */
    public final double strength;
    public final double opacity;
    /** Mosaic cell size (or blur softness) as a fraction of the photo's shorter side. */
    public final double softness;
    public final double mosaicScale;
    /** Brush line width as a fraction of the photo's shorter side. */
    public final double brushWidth;
    public final double lineWidth;
    /** Brush strokes, each a list of ClampedPair points. */
    public final List strokes;
    /** Stored mask operations (JSON objects, I1.t_2) applied on top of the strokes. */
    public final List operations;
    public final List redoStack;

    public PrivacyMask(String effect, String shape, double x, double y, double width, double height,
            double rotation, double strength, double softness, double brushWidth, List strokes) {
        this(effect, shape, x, y, width, height, rotation, strength, softness, brushWidth, strokes,
                Collections.emptyList());
    }

    public PrivacyMask(String effect, String shape, double x, double y, double width, double height,
            double rotation, double strength, double softness, double brushWidth, List strokes, List operations) {
        if (effect == null || shape == null) throw new NullPointerException("effect/shape");
        this.effect = effect;
        this.shape = shape;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.rotationDegrees = rotation;
        this.strength = strength;
        this.opacity = strength;
        this.softness = softness;
        this.mosaicScale = softness;
        this.brushWidth = brushWidth;
        this.lineWidth = brushWidth;
        this.strokes = Collections.unmodifiableList(new ArrayList(strokes == null ? Collections.emptyList() : strokes));
        this.operations = Collections.unmodifiableList(new ArrayList(operations == null ? Collections.emptyList() : operations));
        this.redoStack = this.operations;
    }

    public PrivacyMask withShape(String value) {
        return new PrivacyMask(effect, value, x, y, width, height, rotation, strength, softness, brushWidth, strokes, operations);
    }

    public PrivacyMask withLineWidth(double value) {
        return new PrivacyMask(effect, shape, x, y, width, height, rotation, strength, softness, value, strokes, operations);
    }

    public PrivacyMask withMosaicScale(double value) {
        return new PrivacyMask(effect, shape, x, y, width, height, rotation, strength, value, brushWidth, strokes, operations);
    }

    public PrivacyMask withSoftness(double value) {
        return withMosaicScale(value);
    }

    public PrivacyMask withRotation(double value) {
        return new PrivacyMask(effect, shape, x, y, width, height, value, strength, softness, brushWidth, strokes, operations);
    }

    public PrivacyMask withBounds(double left, double top, double newWidth, double newHeight) {
        return new PrivacyMask(effect, shape, left, top, newWidth, newHeight, rotation, strength, softness, brushWidth, strokes, operations);
    }

    /** The frame and rotation together. */
    public PrivacyMask withFrame(double left, double top, double newWidth, double newHeight, double newRotation) {
        return new PrivacyMask(effect, shape, left, top, newWidth, newHeight, newRotation, strength, softness, brushWidth, strokes, operations);
    }

    public PrivacyMask withCrop(double left, double top, double newWidth, double newHeight, double newRotation) {
        return withFrame(left, top, newWidth, newHeight, newRotation);
    }

    /** The frame limited to the photo: width and height at most 1, the corner kept inside it. */
    public PrivacyMask clamped() {
        double w = Math.max(0.0, Math.min(1.0, width));
        double h = Math.max(0.0, Math.min(1.0, height));
        double left = Math.max(0.0, Math.min(1.0 - w, x));
        double top = Math.max(0.0, Math.min(1.0 - h, y));
        return withBounds(left, top, w, h);
    }

    /** The same region with no strokes and no operations. */
    public PrivacyMask cleared() {
        return new PrivacyMask(effect, shape, x, y, width, height, rotation, strength, softness, brushWidth,
                Collections.emptyList(), Collections.emptyList());
    }

    public PrivacyMask clearStrokes() {
        return cleared();
    }

    /** Starts a new stroke at point. */
    public PrivacyMask startingStroke(ClampedPair point) {
        ArrayList next = new ArrayList(strokes);
        ArrayList stroke = new ArrayList();
        stroke.add(point);
        next.add(stroke);
        return new PrivacyMask(effect, shape, x, y, width, height, rotation, strength, softness, brushWidth, next, operations);
    }

    /** Adds point to the last stroke, or starts one when there is none. */
    public PrivacyMask extendingStroke(ClampedPair point) {
        if (strokes.isEmpty()) return startingStroke(point);
        ArrayList next = new ArrayList(strokes);
        ArrayList stroke = new ArrayList((List) next.get(next.size() - 1));
        stroke.add(point);
        next.set(next.size() - 1, stroke);
        return new PrivacyMask(effect, shape, x, y, width, height, rotation, strength, softness, brushWidth, next, operations);
    }

    /** The operations as a JSON array of copies. */
    public I1.p_2 operationsToJson() {
        I1.p_2 array = new I1.p_2();
        for (Object operation : operations) array.l(((I1.q_2) operation).a());
        return array;
    }
}
