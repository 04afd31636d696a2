package app.editor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.ColorTools;
import app.camera.DoubleRect;
import app.camera.PrefsStore;
import app.camera.ProtectedResources;
import app.camera.PublishResult;
import app.input.ActionRouter;

/**
 * Static helpers of the photo editor: the render pipeline that turns an edit session into pixels
 * (stages, geometry, stickers, colour, LUT filters, saving), the geometry and crop math shared by
 * the view and the session, the module/section tables, small view builders and the outline glyphs
 * of the portrait icons.
 */
public final class BoundsMath {
    private BoundsMath() {
    }

    // ---------------------------------------------------------------- numbers and lists

    public static double clampTo(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    public static List listOf(String... items) {
        return Collections.unmodifiableList(Arrays.asList(items));
    }

    /** The rectangle spanned by the four edges, ordered so that left <= right and top <= bottom. */
    public static DoubleRect rectOf(double left, double top, double right, double bottom) {
        return new DoubleRect(Math.min(left, right), Math.min(top, bottom), Math.max(left, right),
                Math.max(top, bottom), false);
    }

    public static DoubleRect rectFromEdges(double left, double top, double right, double bottom) {
        return rectOf(left, top, right, bottom);
    }

    /** Fractions of a frame, each clamped to 0..1 and ordered. */
    public static DoubleRect normalizedRect(double left, double top, double right, double bottom) {
        return rectOf(clampTo(left, 0, 1), clampTo(top, 0, 1), clampTo(right, 0, 1), clampTo(bottom, 0, 1));
    }

    /**
     * Drags a crop rect by one handle: 2 moves the whole rect, 3 to 10 move a corner or an edge
     * (clockwise from the top-left corner: 3 top-left, 4 top, 5 top-right, 6 right, 7
     * bottom-right, 8 bottom, 9 bottom-left, 10 left). The rect stays inside bounds and at least
     * minimumWidth by minimumHeight; any other handle leaves it as it is.
     */
    public static DoubleRect resizeRect(DoubleRect rect, int handle, double dx, double dy, DoubleRect bounds,
            double minimumWidth, double minimumHeight) {
        if (handle == 2) {
            double x = clampTo(dx, bounds.left - rect.left, bounds.right - rect.right);
            double y = clampTo(dy, bounds.top - rect.top, bounds.bottom - rect.bottom);
            return new DoubleRect(rect.left + x, rect.top + y, rect.right + x, rect.bottom + y, false);
        }
        if (handle < 3 || handle > 10) return rect;
        double left = rect.left, top = rect.top, right = rect.right, bottom = rect.bottom;
        if (handle == 3 || handle == 9 || handle == 10) left = clampTo(left + dx, bounds.left, right - minimumWidth);
        if (handle == 5 || handle == 6 || handle == 7) right = clampTo(right + dx, left + minimumWidth, bounds.right);
        if (handle == 3 || handle == 4 || handle == 5) top = clampTo(top + dy, bounds.top, bottom - minimumHeight);
        if (handle == 7 || handle == 8 || handle == 9) bottom = clampTo(bottom + dy, top + minimumHeight, bounds.bottom);
        return new DoubleRect(left, top, right, bottom, false);
    }

    public static void requireState(String message, boolean condition) {
        if (!condition) throw new IllegalStateException(message);
    }

    public static void requireKnownIdentifier(String value, String kind, String[] known) {
        if (value == null || !Arrays.asList(known).contains(value)) {
            throw new IllegalArgumentException("Unknown " + kind + " identifier " + value);
        }
    }

    /** The number carried by value, clamped to min..max; NaN and infinity are rejected. */
    public static double readClampedNumber(String parameterID, CompactValue value, double min, double max) {
        double number = value.asNumber();
        if (!Double.isFinite(number)) throw new IllegalArgumentException("Invalid number for " + parameterID);
        return clampTo(number, min, max);
    }

    public static boolean isTextParameter(String parameterID) {
        return parameterID != null && (parameterID.startsWith("text.") || parameterID.startsWith("textStyle."));
    }

    // ---------------------------------------------------------------- module and section tables

    /** Parameter ids a module's section offers, in display order; empty for an unknown pair. */
    public static List parametersFor(String module, String section) {
        String m = module == null ? "" : module;
        String s = section == null ? "" : section;
        switch (m) {
            case "geometry":
                if ("geometryAspect".equals(s)) return listOf("crop");
                if ("geometryTransform".equals(s)) {
                    return listOf("rotateCounterclockwise", "rotate", "flipHorizontal", "flipVertical", "geometryReset");
                }
                if ("geometryCorrection".equals(s)) {
                    return listOf("straighten", "horizontalCorrection", "verticalCorrection", "stretchCorrection", "zoom");
                }
                return Collections.EMPTY_LIST;
            case "oneKey":
                return "presets".equals(s) ? listOf("portraitBeautyPreset") : Collections.EMPTY_LIST;
            case "skin":
                return "parameters".equals(s) ? BeautyPresets.skinParams : Collections.EMPTY_LIST;
            case "shape":
                return "parameters".equals(s) ? BeautyPresets.shapeParams : Collections.EMPTY_LIST;
            case "makeup":
                if ("presets".equals(s)) return listOf("portraitMakeupPreset");
                return "fineAdjustments".equals(s) ? BeautyPresets.makeupParams : Collections.EMPTY_LIST;
            case "skinTone":
                if ("presets".equals(s)) return listOf("portraitSkinTonePreset");
                return "fineAdjustments".equals(s) ? BeautyPresets.skinToneParams : Collections.EMPTY_LIST;
            case "skinDetail":
                return "parameters".equals(s) ? BeautyPresets.skinDetailParams : Collections.EMPTY_LIST;
            case "body":
                return "parameters".equals(s) ? BeautyPresets.bodyParams : Collections.EMPTY_LIST;
            case "sticker":
                return listOf("stickerIntensity", "stickerScale", "stickerX", "stickerY", "stickerRotation");
            case "filter":
                return "presets".equals(s) ? listOf("filter") : Collections.EMPTY_LIST;
            case "adjust":
                return "parameters".equals(s)
                        ? listOf("brightness", "exposure", "contrast", "highlights", "shadows", "saturation", "temperature", "hue")
                        : Collections.EMPTY_LIST;
            case "curves":
                return listOf("curves");
            case "hsl":
                if ("hslChannels".equals(s)) return listOf("hslTarget");
                return "parameters".equals(s)
                        ? listOf("hslHue", "hslSaturation", "hslBrightness", "hslSimilarity") : Collections.EMPTY_LIST;
            default:
                return Collections.EMPTY_LIST;
        }
    }

    /**
     * Height in dp of a module section's controls: a rail and a slider take 104, a preset strip
     * 80 (112 with preview tiles), a single row of actions 64.
     */
    public static int panelHeight(String module, String section) {
        if ("parameters".equals(section) || "fineAdjustments".equals(section) || "geometryCorrection".equals(section)
                || "hslChannels".equals(section)) {
            return 104;
        }
        if ("presets".equals(section)) {
            return "makeup".equals(module) || "skinTone".equals(module) ? 80 : 112;
        }
        if ("stickerMaterial".equals(section) || "stickerLibrary".equals(section)) return 112;
        return 64;
    }

    /** Width in px of a rail of count 76 dp cells. */
    public static int railWidth(int count, float density) {
        return Math.round(count * 76f * density);
    }

    // ---------------------------------------------------------------- small views

    public static int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static GradientDrawable roundedBackground(Context context, int color, float radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(radiusDp * context.getResources().getDisplayMetrics().density);
        return drawable;
    }

    /** Tags a control, describes it for accessibility and makes it run action when clicked. */
    public static void configureButton(View view, String tag, String description, Runnable action) {
        view.setTag(tag);
        view.setContentDescription(description);
        view.setClickable(true);
        view.setFocusable(true);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if (action != null) view.setOnClickListener(v -> {
            if (v.isEnabled()) action.run();
        });
    }

    /** A top-bar button drawing the glyph of its kind (1 back ... 8 done). */
    public static ToolButton textButton(Activity activity, String tag, String description, int kind, Runnable action) {
        return new ToolButton(activity, tag, description, kind, null, action);
    }

    public static ToolButton createIconButton(Context context, String tag, String description, int kind, Runnable action) {
        return new ToolButton(context, tag, description, kind, null, action);
    }

    public static TextView titleLabel(Activity activity, String tag) {
        TextView label = new TextView(activity);
        label.setTag(tag);
        label.setTextColor(Color.WHITE);
        label.setTextSize(13f);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.CENTER);
        label.setSingleLine(true);
        label.setIncludeFontPadding(false);
        return label;
    }

    /** A round button showing a single glyph such as "+" or a minus sign. */
    public static TextView stepButton(Activity activity, String tag, String description, String glyph, Runnable action) {
        TextView button = new TextView(activity);
        configureButton(button, tag, description, action);
        button.setText(glyph);
        button.setTextColor(Color.WHITE);
        button.setTextSize(20f);
        button.setGravity(Gravity.CENTER);
        button.setBackground(roundedBackground(activity, Color.argb(24, 255, 255, 255), 22f));
        return button;
    }

    public static TextView pillButton(Activity activity, String tag, String text, Runnable action) {
        TextView button = new TextView(activity);
        configureButton(button, tag, text, action);
        button.setText(text);
        button.setTextSize(13f);
        button.setGravity(Gravity.CENTER);
        setPillSelected(button, false, true);
        return button;
    }

    public static TextView chipButton(Activity activity, String tag, String text, String description, Runnable action) {
        TextView button = new TextView(activity);
        configureButton(button, tag, description, action);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTypeface(Typeface.DEFAULT_BOLD);
        setSelectedStyle(button, false);
        return button;
    }

    /** Selected pills are white with black text; others translucent with white text, faint when disabled. */
    public static void setPillSelected(TextView view, boolean selected, boolean enabled) {
        view.setSelected(selected);
        view.setTextColor(selected ? Color.BLACK : enabled ? Color.WHITE : Color.argb(110, 255, 255, 255));
        view.setBackground(roundedBackground(view.getContext(), selected ? Color.WHITE : Color.argb(24, 255, 255, 255), 16f));
    }

    public static void setSelectedStyle(TextView view, boolean selected) {
        view.setSelected(selected);
        view.setTextColor(selected ? Color.WHITE : Color.argb(140, 255, 255, 255));
        view.setBackground(roundedBackground(view.getContext(), selected ? Color.argb(51, 255, 255, 255) : Color.TRANSPARENT, 6f));
    }

    /** A curve channel tile: a swatch of the channel colour, ringed in white when selected. */
    public static void styleChannelTile(TextView view, int color, boolean selected, boolean enabled) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(enabled ? color : Color.argb(70, Color.red(color), Color.green(color), Color.blue(color)));
        if (selected) drawable.setStroke(dpToPx(view.getContext(), 2f), Color.WHITE);
        view.setBackground(drawable);
        view.setSelected(selected);
        view.setEnabled(enabled);
    }

    // ---------------------------------------------------------------- portrait icon glyphs
    // Drawn in the 22-unit box centred on the origin that ImageOps.drawIcon sets up.

    public static void drawSegment(Canvas c, Paint p, float x1, float y1, float x2, float y2) {
        c.drawLine(x1, y1, x2, y2, p);
    }

    public static void drawDot(Canvas c, Paint p, float x, float y, float radius) {
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.FILL);
        c.drawCircle(x, y, radius, p);
        p.setStyle(style);
    }

    public static void drawRing(Canvas c, Paint p, float x, float y, float radius) {
        Paint.Style style = p.getStyle();
        p.setStyle(Paint.Style.STROKE);
        c.drawCircle(x, y, radius, p);
        p.setStyle(style);
    }

    /** The face outline: an oval 14 units wide and 18 high. */
    public static void drawFaceBase(Canvas c, Paint p) {
        c.drawOval(new RectF(-7f, -9f, 7f, 9f), p);
    }

    /** The nose: a bridge line ending in a small base. */
    public static void drawNoseBase(Canvas c, Paint p) {
        c.drawLine(0f, -4f, -2f, 3f, p);
        c.drawLine(-2f, 3f, 2f, 3f, p);
    }

    /** A brow bar 6 units wide centred at x, 4 units above the centre. */
    public static void drawBrowBar(Canvas c, Paint p, float x) {
        c.drawLine(x - 3f, -4f, x + 3f, -4f, p);
    }

    /** An eye 8 by 4.5 units at (x, y), scaled. */
    public static void drawEyeOval(Canvas c, Paint p, float x, float y, float scale) {
        c.drawOval(new RectF(x - 4f * scale, y - 2.25f * scale, x + 4f * scale, y + 2.25f * scale), p);
    }

    public static void drawArcSegment(Canvas c, Paint p, float left, float top, float right, float bottom,
            float startAngle, float sweepAngle) {
        c.drawArc(new RectF(left, top, right, bottom), startAngle, sweepAngle, false, p);
    }

    /** A smiling mouth 10 units wide, dy below its place at 5 units under the centre. */
    public static void drawMouthLine(Canvas c, Paint p, float dy) {
        c.drawArc(new RectF(-5f, 2f + dy, 5f, 8f + dy), 20f, 140f, false, p);
    }

    // ---------------------------------------------------------------- matrices

    /** Row-major 3x3 product a * b, as Matrix.setValues takes it. */
    public static float[] multiply(float[] a, float[] b) {
        float[] r = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                r[row * 3 + col] = a[row * 3] * b[col] + a[row * 3 + 1] * b[3 + col] + a[row * 3 + 2] * b[6 + col];
            }
        }
        return r;
    }

    public static float[] translation(float dx, float dy) {
        return new float[]{1f, 0f, dx, 0f, 1f, dy, 0f, 0f, 1f};
    }

    public static float[] transformPoint(float[] m, float x, float y) {
        float w = m[6] * x + m[7] * y + m[8];
        if (w == 0f) w = 1f;
        return new float[]{(m[0] * x + m[1] * y + m[2]) / w, (m[3] * x + m[4] * y + m[5]) / w};
    }

    /** Size of a width by height image turned by rotationDegrees (a multiple of 90). */
    public static int[] computeFitSize(int width, int height, int rotationDegrees) {
        int turns = ((rotationDegrees / 90) % 4 + 4) % 4;
        return turns % 2 == 0 ? new int[]{width, height} : new int[]{height, width};
    }

    /** Width and height as shown: EXIF orientations 5 to 8 turn the image a quarter, swapping them. */
    public static int[] orientedSize(int width, int height, int exifOrientation) {
        return exifOrientation >= 5 && exifOrientation <= 8 ? new int[]{height, width} : new int[]{width, height};
    }

    /** Matrix turning a width by height image by rotationDegrees (a multiple of 90) into its own frame. */
    public static float[] computeMatrixValues(int width, int height, int rotationDegrees) {
        int[] size = computeFitSize(width, height, rotationDegrees);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postRotate(((rotationDegrees % 360) + 360) % 360);
        matrix.postTranslate(size[0] / 2f, size[1] / 2f);
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * Matrix turning a width by height image with the given EXIF orientation (1 to 8) upright into
     * its orientedSize frame: 2 and 4 mirror, 3 turns half, 6 and 8 turn a quarter clockwise and
     * counter-clockwise, 5 and 7 turn a quarter and mirror. Other values leave it as it is.
     */
    public static float[] orientationValues(int width, int height, int exifOrientation) {
        int[] size = orientedSize(width, height, exifOrientation);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postConcat(app.camera.CameraPhotoUtils.exifOrientationMatrix(exifOrientation));
        matrix.postTranslate(size[0] / 2f, size[1] / 2f);
        float[] values = new float[9];
        matrix.getValues(values);
        return values;
    }

    /**
     * The geometry edit as one transform. Flips apply first, then the quarter turns and the
     * straighten angle about the centre; the corrections tilt the image (horizontal and vertical
     * as shears of tan(angle) / 2) and stretch it horizontally by stretch percent. The result keeps
     * the size of the quarter-turned image, so rotated corners fall outside it.
     */
    public static GeometryTransform geometryTransform(int width, int height, int quarterTurns, boolean flipHorizontal,
            boolean flipVertical, double straightenDegrees, double horizontalCorrection, double verticalCorrection,
            double stretchCorrection) {
        int turns = ((quarterTurns % 4) + 4) % 4;
        int outWidth = turns % 2 == 0 ? width : height;
        int outHeight = turns % 2 == 0 ? height : width;
        Matrix matrix = new Matrix();
        matrix.postTranslate(-width / 2f, -height / 2f);
        matrix.postScale(flipHorizontal ? -1f : 1f, flipVertical ? -1f : 1f);
        matrix.postRotate(turns * 90f);
        matrix.postRotate((float) straightenDegrees);
        matrix.postSkew((float) (Math.tan(Math.toRadians(horizontalCorrection)) * 0.5),
                (float) (Math.tan(Math.toRadians(verticalCorrection)) * 0.5));
        matrix.postScale((float) (1.0 + stretchCorrection / 100.0), 1f);
        matrix.postTranslate(outWidth / 2f, outHeight / 2f);
        float[] values = new float[9];
        matrix.getValues(values);
        return new GeometryTransform(Math.max(1, outWidth), Math.max(1, outHeight), values);
    }

    /**
     * The crop window as fractions of the transformed image. The base frame is the largest
     * rectangle of the crop aspect that fits inside the image turned by the straighten angle, so
     * no empty corner shows; zoom shrinks it about its centre and the offsets (-1..1) move it
     * across the room left on each axis.
     */
    public static DoubleRect cropRect(int width, int height, int quarterTurns, double straightenDegrees, String aspect,
            double zoom, double offsetX, double offsetY) {
        int turns = ((quarterTurns % 4) + 4) % 4;
        double w = Math.max(1, turns % 2 == 0 ? width : height);
        double h = Math.max(1, turns % 2 == 0 ? height : width);
        if ("free".equals(aspect)) return new DoubleRect(0, 0, 1, 1, false);
        double ratio = EditSession.aspectRatioOf(w / h, aspect);
        double radians = Math.abs(Math.toRadians(straightenDegrees));
        double cos = Math.cos(radians), sin = Math.sin(radians);
        // A frame of height f and width ratio * f fits when its rotated extent stays inside w by h.
        double frameHeight = Math.min(w / (ratio * cos + sin), h / (ratio * sin + cos));
        frameHeight = Math.min(frameHeight, Math.min(h, w / ratio));
        double fw = ratio * frameHeight / w / Math.max(1, zoom);
        double fh = frameHeight / h / Math.max(1, zoom);
        double cx = 0.5 + clampTo(offsetX, -1, 1) * Math.max(0, (1 - fw) * 0.5);
        double cy = 0.5 + clampTo(offsetY, -1, 1) * Math.max(0, (1 - fh) * 0.5);
        return new DoubleRect(cx - fw / 2, cy - fh / 2, cx + fw / 2, cy + fh / 2, false);
    }

    public static DoubleRect cropFrameRect(int width, int height, int quarterTurns, double straightenDegrees,
            String aspect, double zoom, double offsetX, double offsetY) {
        return cropRect(width, height, quarterTurns, straightenDegrees, aspect, zoom, offsetX, offsetY);
    }

    // ---------------------------------------------------------------- stickers

    /**
     * Placements of one sticker on an image of imageWidth by imageHeight. A manual sticker sits at
     * (0.5 + x / 2, 0.5 + y / 2); at scale 1 its longer side is spec.baseFraction of the image's
     * shorter side, times the asset's own scale. Face-anchored stickers need detected faces, which
     * this build has none of, so they get no placement.
     */
    public static List stickerPlacements(FilterItem asset, StickerLayoutSpec spec, int imageWidth, int imageHeight,
            int stickerWidth, int stickerHeight, double x, double y, double rotation, double scale, double opacity,
            boolean manual) {
        if (!manual || imageWidth <= 0 || imageHeight <= 0 || stickerWidth <= 0 || stickerHeight <= 0) {
            return Collections.EMPTY_LIST;
        }
        double assetScale = asset == null ? 1.0 : asset.scale;
        double longSide = Math.max(spec.minimumPixels,
                spec.baseFraction * Math.min(imageWidth, imageHeight) * scale * assetScale);
        double aspect = stickerWidth / (double) stickerHeight;
        double widthPx = aspect >= 1 ? longSide : longSide * aspect;
        double heightPx = aspect >= 1 ? longSide / aspect : longSide;
        ArrayList list = new ArrayList();
        list.add(new StickerPlacement((float) (0.5 + clampTo(x, -1, 1) * 0.5), (float) (0.5 + clampTo(y, -1, 1) * 0.5),
                (float) (widthPx / imageWidth), (float) (heightPx / imageHeight), (float) rotation,
                (float) clampTo(opacity, 0, 1)));
        return list;
    }

    /**
     * Draws the session's sticker layers onto image: the manual ones when manual is set (after
     * geometry), the face-anchored ones otherwise.
     */
    public static void applyEditStage(Context context, Bitmap image, EditSession session, ImageStudioWorkspace workspace,
            EditorEventAdapter pipeline, boolean manual) {
        if (image == null || session.isVideo()) return;
        List layers = session.getStickerLayers();
        if (layers.isEmpty()) return;
        StickerCatalog catalog = StickerCatalog.instance;
        Canvas canvas = new Canvas(image);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        for (Object item : layers) {
            StickerState layer = (StickerState) item;
            if (manual != "manual".equals(layer.anchorMode)) continue;
            Bitmap sticker;
            try {
                sticker = StickerCatalog.getFullSizeBitmap(context, layer.assetRelativePath);
            } catch (IOException | RuntimeException unreadable) {
                continue;
            }
            FilterItem asset = catalog == null ? null : catalog.getSticker(layer.identifier);
            List placements = stickerPlacements(asset, StickerLayoutSpec.defaults(), image.getWidth(), image.getHeight(),
                    sticker.getWidth(), sticker.getHeight(), layer.x, layer.y, layer.rotation, layer.scale,
                    layer.intensity, manual);
            for (Object p : placements) {
                StickerPlacement placement = (StickerPlacement) p;
                float w = placement.width * image.getWidth() * (float) layer.scaleX;
                float h = placement.height * image.getHeight() * (float) layer.scaleY;
                canvas.save();
                canvas.translate(placement.centerX * image.getWidth(), placement.centerY * image.getHeight());
                canvas.rotate(placement.rotation);
                paint.setAlpha(Math.round(placement.opacity * 255));
                canvas.drawBitmap(sticker, null, new RectF(-w / 2, -h / 2, w / 2, h / 2), paint);
                canvas.restore();
            }
        }
    }

    // ---------------------------------------------------------------- render stages

    /** Stage 0: a mutable ARGB_8888 copy of the source that the later stages draw into. */
    public static Bitmap decodeSource(Bitmap source, int sourceVersion, EditSession session) {
        return source.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Stages 1 to 4 (skin beauty, portrait colour, skin detail, face shape) work on detected face
     * landmarks. The vision engine is not part of this build, so these stages leave the image as
     * it is.
     */
    public static void applyLocalStage(Context context, Bitmap image, EditSession session, ImageStudioWorkspace workspace,
            EditorEventAdapter pipeline, int stage) {
    }

    /** Stage 6 (body reshape) needs the person mask and body landmarks; like the face stages it leaves the image unchanged. */
    public static void applyToneStage(Context context, Bitmap image, EditSession session, ImageStudioWorkspace workspace) {
    }

    /**
     * Stage 7: the selected LUT filter, mixed with the original by filter.intensity. The LUT is a
     * square grid of n by n tiles of n by n cells: red runs along a tile's x, green along its y and
     * blue picks the tile; lookups interpolate between neighbouring cells.
     */
    public static void applyMaskStage(Context context, Bitmap image, EditSession session, FilterEntry filter) {
        if (image == null || filter == null || filter.lutFile == null) return;
        applyLut(context, image, filter, session.getFilterIntensity());
    }

    /** The LUT of filter over image, mixed with the original by intensity (0 to 1). */
    public static void applyLut(Context context, Bitmap image, FilterEntry filter, double strength) {
        if (image == null || filter == null || filter.lutFile == null) return;
        double intensity = clampTo(strength, 0, 1);
        if (intensity <= 0) return;
        Bitmap lut;
        try {
            lut = LutPresets.loadLut(context, filter.name);
        } catch (IOException | RuntimeException unavailable) {
            return;
        }
        if (lut == null) return;
        int lutWidth = lut.getWidth(), lutHeight = lut.getHeight();
        int n = (int) Math.round(Math.cbrt((double) lutWidth * lutHeight));
        if (n < 2 || n * n * n != lutWidth * lutHeight || lutWidth % n != 0) return;
        int tilesPerRow = lutWidth / n;
        int[] table = new int[lutWidth * lutHeight];
        lut.getPixels(table, 0, lutWidth, 0, 0, lutWidth, lutHeight);
        int width = image.getWidth(), height = image.getHeight();
        int[] row = new int[width];
        float mix = (float) intensity;
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                float r = Color.red(c) / 255f * (n - 1), g = Color.green(c) / 255f * (n - 1), b = Color.blue(c) / 255f * (n - 1);
                int b0 = (int) b, b1 = Math.min(n - 1, b0 + 1);
                float bf = b - b0;
                float[] lo = lutSample(table, lutWidth, n, tilesPerRow, b0, r, g);
                float[] hi = lutSample(table, lutWidth, n, tilesPerRow, b1, r, g);
                int nr = Math.round(Color.red(c) + ((lo[0] + (hi[0] - lo[0]) * bf) - Color.red(c)) * mix);
                int ng = Math.round(Color.green(c) + ((lo[1] + (hi[1] - lo[1]) * bf) - Color.green(c)) * mix);
                int nb = Math.round(Color.blue(c) + ((lo[2] + (hi[2] - lo[2]) * bf) - Color.blue(c)) * mix);
                row[x] = Color.argb(Color.alpha(c), clamp255(nr), clamp255(ng), clamp255(nb));
            }
            image.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static float[] lutSample(int[] table, int lutWidth, int n, int tilesPerRow, int tile, float r, float g) {
        int originX = (tile % tilesPerRow) * n, originY = (tile / tilesPerRow) * n;
        int r0 = (int) r, g0 = (int) g, r1 = Math.min(n - 1, r0 + 1), g1 = Math.min(n - 1, g0 + 1);
        float rf = r - r0, gf = g - g0;
        int c00 = table[(originY + g0) * lutWidth + originX + r0], c10 = table[(originY + g0) * lutWidth + originX + r1];
        int c01 = table[(originY + g1) * lutWidth + originX + r0], c11 = table[(originY + g1) * lutWidth + originX + r1];
        float[] out = new float[3];
        for (int i = 0; i < 3; i++) {
            int shift = 16 - 8 * i;
            float top = ((c00 >> shift) & 255) * (1 - rf) + ((c10 >> shift) & 255) * rf;
            float bottom = ((c01 >> shift) & 255) * (1 - rf) + ((c11 >> shift) & 255) * rf;
            out[i] = top * (1 - gf) + bottom * gf;
        }
        return out;
    }

    /**
     * Stage 8: the colour adjustments, applied per pixel in this order: exposure (stops),
     * brightness, contrast about mid grey, highlights and shadows, saturation, temperature, hue
     * rotation, the selected HSL colour band, then the tone curves. Neutral values are skipped.
     */
    public static void applyFinishStage(Bitmap image, EditSession session) {
        if (image == null) return;
        double exposure = session.getExposure(), brightness = session.getBrightness(), contrast = session.getContrast();
        double highlights = session.getHighlights(), shadows = session.getShadows(), saturation = session.getSaturation();
        double temperature = (session.getTemperature() - 5000.0) / 5000.0, hue = session.getHue();
        double hslHue = session.getValueOr(0, "hls.hue"), hslSaturation = session.getValueOr(1, "hls.saturation");
        double hslBrightness = session.getValueOr(0, "hls.brightness"), similarity = session.getValueOr(.8, "hls.similarity");
        String target = session.getSelection("globalHLS", "red");
        boolean hsl = hslHue != 0 || hslSaturation != 1 || hslBrightness != 0;
        int[][] curves = curveTables(session);
        boolean color = exposure != 0 || brightness != 0 || contrast != 1 || highlights != 0 || shadows != 0
                || saturation != 1 || temperature != 0 || hue != 0 || hsl;
        if (!color && curves == null) return;
        double gain = Math.pow(2, exposure);
        double targetHue = hslTargetHue(target);
        int width = image.getWidth(), height = image.getHeight();
        int[] row = new int[width];
        float[] hsv = new float[3];
        for (int y = 0; y < height; y++) {
            image.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int c = row[x];
                double r = Color.red(c) / 255.0, g = Color.green(c) / 255.0, b = Color.blue(c) / 255.0;
                if (color) {
                    if (exposure != 0) {
                        r = Math.pow(Math.pow(r, 2.2) * gain, 1 / 2.2);
                        g = Math.pow(Math.pow(g, 2.2) * gain, 1 / 2.2);
                        b = Math.pow(Math.pow(b, 2.2) * gain, 1 / 2.2);
                    }
                    r += brightness * 0.5; g += brightness * 0.5; b += brightness * 0.5;
                    r = (r - 0.5) * contrast + 0.5; g = (g - 0.5) * contrast + 0.5; b = (b - 0.5) * contrast + 0.5;
                    double luma = clampTo(0.299 * r + 0.587 * g + 0.114 * b, 0, 1);
                    double tone = highlights * 0.5 * smooth(0.5, 1, luma) + shadows * 0.5 * (1 - smooth(0, 0.5, luma));
                    r += tone; g += tone; b += tone;
                    luma = 0.299 * r + 0.587 * g + 0.114 * b;
                    r = luma + (r - luma) * saturation; g = luma + (g - luma) * saturation; b = luma + (b - luma) * saturation;
                    r += temperature * 0.1; b -= temperature * 0.1;
                    if (hue != 0 || hsl) {
                        Color.RGBToHSV(clamp255((int) Math.round(r * 255)), clamp255((int) Math.round(g * 255)),
                                clamp255((int) Math.round(b * 255)), hsv);
                        double h = hsv[0] + hue;
                        if (hsl) {
                            double distance = Math.abs(((h - targetHue) % 360 + 540) % 360 - 180);
                            double weight = Math.max(0, 1 - distance / (similarity * 60 + 1));
                            h += hslHue * 360 * weight;
                            hsv[1] = (float) clampTo(hsv[1] * (1 + (hslSaturation - 1) * weight), 0, 1);
                            hsv[2] = (float) clampTo(hsv[2] + hslBrightness * 0.1 * weight, 0, 1);
                        }
                        hsv[0] = (float) (((h % 360) + 360) % 360);
                        int rgb = Color.HSVToColor(hsv);
                        r = Color.red(rgb) / 255.0; g = Color.green(rgb) / 255.0; b = Color.blue(rgb) / 255.0;
                    }
                }
                int ir = clamp255((int) Math.round(r * 255)), ig = clamp255((int) Math.round(g * 255)), ib = clamp255((int) Math.round(b * 255));
                if (curves != null) {
                    ir = curves[0][curves[1][ir]];
                    ig = curves[0][curves[2][ig]];
                    ib = curves[0][curves[3][ib]];
                }
                row[x] = Color.argb(Color.alpha(c), ir, ig, ib);
            }
            image.setPixels(row, 0, width, 0, y, width, 1);
        }
    }

    private static double smooth(double edge0, double edge1, double x) {
        double t = clampTo((x - edge0) / (edge1 - edge0), 0, 1);
        return t * t * (3 - 2 * t);
    }

    private static double hslTargetHue(String target) {
        switch (target) {
            case "orange": return 30;
            case "yellow": return 60;
            case "green": return 120;
            case "cyan": return 180;
            case "blue": return 240;
            case "purple": return 270;
            case "magenta": return 300;
            default: return 0;
        }
    }

    /**
     * Tone curve tables {master, red, green, blue}, or null when every curve is the identity. In
     * CMYK mode cyan, magenta and yellow act on the inverted red, green and blue, and the cmyk and
     * black curves on all three inverted channels.
     */
    private static int[][] curveTables(EditSession session) {
        String mode = session.getCurveMode();
        boolean cmyk = "CMYK".equals(mode);
        List channels = session.getCurveChannels();
        int[][] tables = new int[4][];
        boolean any = false;
        for (int i = 0; i < 4; i++) tables[i] = identityTable();
        for (Object name : channels) {
            String channel = (String) name;
            int[] table = curveTable(session.getCurvePoints(channel));
            if (table == null) continue;
            any = true;
            if (cmyk) table = invertTable(table);
            switch (channel) {
                case "rgb": case "cmyk": tables[0] = table; break;
                case "red": case "cyan": tables[1] = table; break;
                case "green": case "magenta": tables[2] = table; break;
                case "blue": case "yellow": tables[3] = table; break;
                case "black": tables[0] = chain(tables[0], table); break;
                default: break;
            }
        }
        return any ? tables : null;
    }

    private static int[] identityTable() {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) table[i] = i;
        return table;
    }

    private static int[] chain(int[] first, int[] second) {
        int[] table = new int[256];
        for (int i = 0; i < 256; i++) table[i] = second[first[i]];
        return table;
    }

    private static int[] invertTable(int[] table) {
        // The curve is authored on ink amount, so the channel is inverted before and after it.
        int[] out = new int[256];
        for (int i = 0; i < 256; i++) out[i] = 255 - table[255 - i];
        return out;
    }

    /** Piecewise-linear table through the curve's points (x, y in 0..1); null for the identity. */
    private static int[] curveTable(I1.p_2 points) {
        int count = points.a.size();
        double[] xs = new double[count], ys = new double[count];
        boolean identity = true;
        for (int i = 0; i < count; i++) {
            I1.t_2 point = points.p(i).h();
            xs[i] = point.q("x").d();
            ys[i] = point.q("y").d();
            if (Math.abs(xs[i] - ys[i]) > 1e-6) identity = false;
        }
        if (identity || count < 2) return null;
        int[] table = new int[256];
        for (int v = 0; v < 256; v++) {
            double x = v / 255.0;
            int k = 0;
            while (k < count - 2 && x > xs[k + 1]) k++;
            double span = Math.max(1e-6, xs[k + 1] - xs[k]);
            double t = clampTo((x - xs[k]) / span, 0, 1);
            table[v] = clamp255((int) Math.round((ys[k] + (ys[k + 1] - ys[k]) * t) * 255));
        }
        return table;
    }

    private static int clamp255(int value) {
        return value < 0 ? 0 : Math.min(255, value);
    }

    /**
     * Applies the geometry edit: the image is transformed (black where it no longer covers) and,
     * when crop is set, cut to the crop window. Returns a new bitmap.
     */
    public static Bitmap applyGeometry(Bitmap image, EditSession session, boolean crop) {
        GeometryTransform geometry = geometryTransform(image.getWidth(), image.getHeight(), session.getQuarterTurns(),
                session.isHorizontallyFlipped(), session.isVerticallyFlipped(), session.getStraightenDegrees(),
                session.getCorrection("horizontalCorrection"), session.getCorrection("verticalCorrection"),
                session.getCorrection("stretchCorrection"));
        Matrix matrix = new Matrix();
        matrix.setValues(geometry.matrix);
        Bitmap out;
        if (matrix.isIdentity() && geometry.width == image.getWidth() && geometry.height == image.getHeight()) {
            // Nothing turned, flipped or corrected: the pixels are copied as they are.
            out = image.copy(Bitmap.Config.ARGB_8888, true);
        } else {
            out = Bitmap.createBitmap(geometry.width, geometry.height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(out);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(image, matrix, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        }
        if (!crop) return out;
        DoubleRect window = session.isFreeCrop()
                ? normalizedRect(session.getCropLeft(), session.getCropTop(),
                        session.getGeometry().q("cropRight").d(), session.getGeometry().q("cropBottom").d())
                : cropRect(image.getWidth(), image.getHeight(), session.getQuarterTurns(), session.getStraightenDegrees(),
                        session.getCropAspect(), session.getZoom(), session.getOffsetX(), session.getOffsetY());
        int left = (int) Math.round(clampTo(window.left, 0, 1) * geometry.width);
        int top = (int) Math.round(clampTo(window.top, 0, 1) * geometry.height);
        int right = (int) Math.round(clampTo(window.right, 0, 1) * geometry.width);
        int bottom = (int) Math.round(clampTo(window.bottom, 0, 1) * geometry.height);
        int w = Math.max(1, Math.min(geometry.width - left, right - left));
        int h = Math.max(1, Math.min(geometry.height - top, bottom - top));
        if (left == 0 && top == 0 && w == geometry.width && h == geometry.height) return out;
        Bitmap cropped = Bitmap.createBitmap(out, left, top, w, h);
        if (cropped != out) out.recycle();
        return cropped;
    }

    // ---------------------------------------------------------------- tool previews

    /** Longer side of the preview thumbnails in the filter and preset rails. */
    public static final int PREVIEW_SIZE = 160;

    /** An upright copy of source (with its EXIF orientation) scaled so its longer side is PREVIEW_SIZE at most. */
    public static Bitmap previewThumbnail(Bitmap source, int rotation) {
        Bitmap upright = source;
        if (rotation >= 2 && rotation <= 8) {
            int[] size = orientedSize(source.getWidth(), source.getHeight(), rotation);
            upright = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.setValues(orientationValues(source.getWidth(), source.getHeight(), rotation));
            new Canvas(upright).drawBitmap(source, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        double scale = Math.min(1.0, (double) PREVIEW_SIZE / Math.max(upright.getWidth(), upright.getHeight()));
        int width = Math.max(1, (int) Math.round(upright.getWidth() * scale));
        int height = Math.max(1, (int) Math.round(upright.getHeight() * scale));
        Bitmap thumbnail = Bitmap.createScaledBitmap(upright, width, height, true);
        if (upright != source && upright != thumbnail) upright.recycle();
        return thumbnail == source ? source.copy(Bitmap.Config.ARGB_8888, true) : thumbnail;
    }

    /**
     * The filter rail's previews: the photo with each LUT filter at the filter's own intensity,
     * keyed by filter name ("origin" is the plain photo).
     */
    public static Map<String, Object> detectBounds(Context context, Bitmap source, int rotation) {
        Bitmap thumbnail = previewThumbnail(source, rotation);
        LinkedHashMap<String, Object> previews = new LinkedHashMap<>();
        try {
            for (Object name : EditSession.filterNames) {
                Bitmap preview = thumbnail.copy(Bitmap.Config.ARGB_8888, true);
                previews.put((String) name, preview);
                FilterEntry filter = LutPresets.findPreset((String) name);
                if (filter != null && !"origin".equals(name)) applyLut(context, preview, filter, filter.intensity);
            }
        } catch (RuntimeException failed) {
            for (Object preview : previews.values()) ((Bitmap) preview).recycle();
            throw failed;
        } finally {
            thumbnail.recycle();
        }
        return previews;
    }

    /**
     * The one-key beauty rail's previews: the photo rendered with the session's edits and each
     * beauty preset, keyed by preset id.
     */
    public static Map computeBounds(Context context, Bitmap source, int rotation, EditSession session,
            ImageStudioWorkspace workspace, ModelPackManifest modelManifest) {
        Bitmap thumbnail = previewThumbnail(source, rotation);
        LinkedHashMap<String, Object> previews = new LinkedHashMap<>();
        try {
            for (Object id : BeautyPresets.beautyPresetIds) {
                EditSession preset = new EditSession(session.document.copy(false), true);
                preset.setPortraitPreset("portraitBeautyPreset", (String) id, modelManifest);
                previews.put((String) id, renderEdits(context, thumbnail, 1, preset, false, false, true, workspace));
            }
        } catch (RuntimeException failed) {
            for (Object preview : previews.values()) ((Bitmap) preview).recycle();
            throw failed;
        } finally {
            thumbnail.recycle();
        }
        return previews;
    }

    // ---------------------------------------------------------------- whole renders

    /**
     * Renders the session's edits onto a copy of source, stage by stage as the preview renderer
     * does: face stickers, LUT filter and colour (when color is set), then geometry (when
     * geometry is set) and the manual stickers (when stickers is set).
     */
    public static Bitmap renderEdits(Context context, Bitmap source, int sampleSize, EditSession session, boolean geometry,
            boolean stickers, boolean color, Object state) {
        Bitmap image = decodeSource(source, sampleSize, session);
        if (stickers) applyEditStage(context, image, session, null, null, false);
        if (color) {
            applyMaskStage(context, image, session, LutPresets.findPreset(session.getFilter()));
            applyFinishStage(image, session);
        }
        if (geometry) {
            Bitmap transformed = applyGeometry(image, session, true);
            if (transformed != image) image.recycle();
            image = transformed;
        }
        if (stickers) applyEditStage(context, image, session, null, null, true);
        return image;
    }

    public static Bitmap renderEditedBitmap(Context context, Bitmap original, int orientation, EditSession session,
            boolean geometry, boolean stickers, boolean color, Object state) {
        Bitmap source = original;
        if (orientation % 360 != 0) {
            int[] size = computeFitSize(original.getWidth(), original.getHeight(), orientation);
            source = Bitmap.createBitmap(size[0], size[1], Bitmap.Config.ARGB_8888);
            Matrix matrix = new Matrix();
            matrix.setValues(computeMatrixValues(original.getWidth(), original.getHeight(), orientation));
            new Canvas(source).drawBitmap(original, matrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        return renderEdits(context, source, 1, session, geometry, stickers, color, state);
    }

    public static Bitmap applyRecipe(Context context, Bitmap source, int sampleSize, EditSession session,
            boolean geometry, Object state) {
        return renderEdits(context, source, sampleSize, session, geometry, true, true, state);
    }

    public static Bitmap applyEditorStage(Context context, Bitmap source, int sampleSize, EditSession session,
            boolean geometry, Object state) {
        return renderEdits(context, source, sampleSize, session, geometry, true, true, state);
    }

    /** The image the sticker tools draw live stickers over: every edit except the stickers. */
    public static Bitmap renderOverlay(Context context, Bitmap source, int sourceVersion, EditSession session,
            boolean geometry, ImageStudioWorkspace options) {
        return renderEdits(context, source, sourceVersion, session, geometry, false, true, options);
    }

    /**
     * Saves the edited photo: decodes the full-size source, renders every edit, encodes it in the
     * project's export format and quality and records it in the library under the photo's camera
     * and preset ids (bundleId, recipeId), mirrored to the system photo collection when the save
     * setting (exportToPhotos) is on. Returns the published content Uri (null when only the
     * library copy was made).
     */
    public static Uri render(Activity activity, EditorSource source, EditSession session, String bundleId, String recipeId,
            ImageStudioWorkspace workspace, CompletableFuture pipeline) throws IOException {
        Bitmap full = source.decodeFullSize(activity);
        Bitmap edited = renderEdits(activity, full, 1, session, true, true, true, workspace);
        if (edited != full) full.recycle();
        ExportOptions export = session.document.getExportSettings();
        String format = export.format == null ? "jpeg" : export.format;
        Bitmap.CompressFormat compress = "png".equals(format) ? Bitmap.CompressFormat.PNG
                : "webp".equals(format) ? Bitmap.CompressFormat.WEBP_LOSSY : Bitmap.CompressFormat.JPEG;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!edited.compress(compress, (int) Math.round(clampTo(export.quality, 0.1, 1) * 100), bytes)) {
            throw new IOException("Edited photo could not be encoded");
        }
        String ext = "png".equals(format) ? "png" : "webp".equals(format) ? "webp" : "jpg";
        String type = "image/" + ("jpg".equals(ext) ? "jpeg" : ext);
        ExportResult result = new ExportResult(bytes.toByteArray(), format, type, ext, edited.getWidth(),
                edited.getHeight(), false, false, export.colorSpace, "photoEditor");
        edited.recycle();
        PublishResult published = ColorTools.publishImageStudioOutput(activity, result,
                bundleId != null ? bundleId : "mm.photoEditor", recipeId != null ? recipeId : "MMUnifiedEditorProjectV1",
                false, new PrefsStore(activity).load().getBoolean("exportToPhotos"));
        return published.savedUri;
    }

    /**
     * Video export needs the platform's hardware video encoder, which the host of this build does
     * not provide; the export fails with an IOException that the caller reports.
     */
    public static ProjectStore prepareTemp(Activity activity, EditorSource source, EditSession session,
            AtomicBoolean cancelled, ActionRouter progress) throws IOException {
        throw new IOException("Video export is not available on this device");
    }

    // ---------------------------------------------------------------- assets and bitmaps

    /** Cache key of an asset path: the path without directories and extension. */
    public static String cacheKey(String assetPath) {
        String name = assetPath == null ? "" : assetPath.substring(assetPath.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Decodes a bundled (protected) image asset as ARGB_8888; null when it is missing or unreadable. */
    public static Bitmap loadBitmap(Context context, String assetPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        try (InputStream input = ProtectedResources.openResource(context, assetPath)) {
            return BitmapFactory.decodeStream(input, null, options);
        } catch (IOException | RuntimeException unreadable) {
            return null;
        }
    }

    /** A copy of bitmap scaled by scale and then down so its longer side is at most maxSide. */
    public static Bitmap cropToMaxSide(Bitmap bitmap, double scale, int maxSide) throws IOException {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            throw new IOException("Bitmap is unusable");
        }
        double factor = Math.min(scale > 0 ? scale : 1, maxSide / (double) Math.max(bitmap.getWidth(), bitmap.getHeight()));
        factor = Math.min(1, factor);
        int w = Math.max(1, (int) Math.round(bitmap.getWidth() * factor));
        int h = Math.max(1, (int) Math.round(bitmap.getHeight() * factor));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, w, h, true);
        // Android hands back the input itself when nothing is scaled; the caller recycles the copy.
        return scaled == bitmap ? bitmap.copy(Bitmap.Config.ARGB_8888, false) : scaled;
    }

    // ---------------------------------------------------------------- studio handles (RotatedRect)

    /** Whether the point lies inside the rotated rectangle grown by slop on every side. */
    public static boolean containsPoint(RotatedRect rect, double x, double y, double slop) {
        Point2D local = ImageOps.toLocalPoint(rect, x, y);
        return Math.abs(local.x) <= rect.width / 2.0 + slop && Math.abs(local.y) <= rect.height / 2.0 + slop;
    }

    /**
     * The corner handle of a box within 24 dp of the point: DELETE (3), MOVE_UP (5), DUPLICATE (6)
     * or ROTATE_SCALE (12); NONE (1) when none is that close.
     */
    public static int findNearestAnchorFour(RotatedRect rect, double x, double y, double density) {
        return nearestHandle(rect, x, y, density, new int[] {5, 3, 6, 12}, true);
    }

    /**
     * Like findNearestAnchorFour for a text box, which also has the WIDTH_RESIZE handle (7); the
     * MOVE_UP handle (5) is offered only when canReorder is true.
     */
    public static int findNearestAnchorFive(RotatedRect rect, double x, double y, double density,
            boolean canReorder) {
        return nearestHandle(rect, x, y, density, new int[] {5, 3, 6, 12, 7}, canReorder);
    }

    private static int nearestHandle(RotatedRect rect, double x, double y, double density, int[] handles,
            boolean canReorder) {
        // The touch radius is 24 dp, compared as a squared distance; a later handle wins a tie.
        double bestDistance = Math.pow(24.0 * density, 2.0);
        int best = 1;
        for (int handle : handles) {
            if (handle == 5 && !canReorder) continue;
            Point2D point = ImageOps.handlePoint(rect, handle);
            double distance = Math.pow(x - point.x, 2.0) + Math.pow(y - point.y, 2.0);
            if (distance <= bestDistance) {
                bestDistance = distance;
                best = handle;
            }
        }
        return best;
    }

    /**
     * The preview of the whole workspace, with the overlay stage (name) re-rendered from the
     * replacement state as the overlay, its longest side capped at overlayLimit.
     */
    public static PreviewBitmaps createPreviewBitmaps(com.mm.camera.editor.ImageStudioActivity activity,
            StudioHistoryEntry entry, java.io.File directory, String name, String state, int overlayLimit)
            throws IOException {
        BitmapPair full = com.mm.camera.editor.CompositeRenderer.renderPreview(activity, entry, directory,
                com.mm.camera.editor.CompositeRenderer.stageNames.size(), null);
        BitmapPair overlay;
        try {
            overlay = com.mm.camera.editor.CompositeRenderer.renderPreviewOverride(activity, entry, directory,
                    name, state, overlayLimit);
        } catch (IOException | RuntimeException failure) {
            full.recycle();
            throw failure;
        }
        if (overlay.first != overlay.second && !overlay.first.isRecycled()) overlay.first.recycle();
        return new PreviewBitmaps(full.first, full.second, overlay.second);
    }

    /** The entry's source photo alone, upright, shown when the workspace preview failed. */
    public static PreviewBitmaps loadFallbackPreview(com.mm.camera.editor.ImageStudioActivity activity,
            StudioHistoryEntry entry) throws IOException {
        EditorSource photo = EditorSource.createPhoto(activity, entry.sourcePath, null, entry.projectId);
        Bitmap decoded = photo.createPreview(activity, 1600);
        Bitmap upright = PrivacyRenderer.orientBitmap(photo.rotation, decoded);
        if (upright != decoded) decoded.recycle();
        return new PreviewBitmaps(upright, upright, null);
    }
}
