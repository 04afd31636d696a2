/*
 * Composes a layered photo design onto an Android Canvas and can export the result as a JPEG.
 * drawDesign is the main path: it resolves each layer's source bitmap, applies a person cutout and
 * colour effects, and then draws the layer. The base layer goes through drawLayer, which adds a
 * frame, and every other layer goes through drawElement, which handles blend modes, text, stickers
 * and vector shapes. Bitmaps loaded or cut out during one call are held in per-call maps and freed
 * together at the end, but the caller's source bitmap is never freed. composeFullResolution and
 * exportJpeg wrap this in an output bitmap, a cancellation check, JPEG encoding and a decode-back
 * check, and fitTextLayer measures text boxes through the shared textLayoutCache.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import app.device.IdentifierHelper;
import ExportUtils.CoordMapper;
import app.graphics.BlendModeApplier;
import app.util.Arithmetic;
import com.mm.camera.editor.PhotoCorrections;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** Renders design layers onto a canvas and exports the composed result. */
public abstract class DesignRenderer {
    /**
     * Shared paint used for every bitmap draw in this class, with filtering, dithering and
     * anti-aliasing on.
     */
    public static final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG
            | Paint.ANTI_ALIAS_FLAG);
    public static final IdentifierHelper pathCache = new IdentifierHelper(29);
    /**
     * Text fit results computed by fitTextLayer, keyed by layer and scale; every read and write
     * below is made while holding this object's monitor.
     */
    public static final LruCache2 textLayoutCache = new LruCache2(.75f, 128, 0, true);

    /** Text paint with the italic skew removed, used for measuring. */
    public static TextPaint createTextPaint(final Layer layer, final float size) {
        // Always uses a fill style with no stroke, so results depend only on layer and size.
        final TextPaint paint = buildTextPaint(layer, size, Paint.Style.FILL, 0f);
        // buildTextPaint may set an italic skew; clearing it makes measurements match the
        // unslanted glyphs.
        paint.setTextSkewX(0f);
        return paint;
    }

    public static TextPaint buildTextPaint(final Layer layer, final float size, final Paint.Style style,
                                           final float strokeWidth) {
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(size);
        final String font = layer.fontName;
        // The inner create maps the design font name to a system family, and anything unrecognised
        // falls back to bold sans-serif. The outer create then applies bold or normal according to
        // the layer.
        final Typeface typeface = Typeface.create("AvenirNext-DemiBold".equals(font)
                ? Typeface.create("sans-serif-medium", Typeface.BOLD)
                : "Georgia-Bold".equals(font) ? Typeface.create("serif", Typeface.BOLD)
                : "Courier-Bold".equals(font) ? Typeface.create("monospace", Typeface.BOLD)
                : "PingFangSC-Semibold".equals(font) ? Typeface.create("sans-serif", Typeface.BOLD)
                : Typeface.create("sans-serif", Typeface.BOLD),
                layer.isBold() ? Typeface.BOLD : Typeface.NORMAL);
        paint.setTypeface(typeface);
        // Synthetic bold is turned on only when the layer asks for bold and the resolved typeface
        // has no real bold face.
        paint.setFakeBoldText(layer.isBold() && !typeface.isBold());
        // A negative skew slants glyphs to the right, giving a synthetic italic.
        paint.setTextSkewX(layer.isItalic() ? -.22f : 0f);
        paint.setUnderlineText(layer.textStyle.underline);
        // Paint letter spacing is in ems, so the design spacing is divided by the font size, with
        // the divisor held at 1 or more. For example, spacing 10 at fontSize 100 gives 0.1 em.
        paint.setLetterSpacing((float) (layer.textStyle.letterSpacing / Math.max(1d, layer.fontSize)));
        paint.setColor(layer.color);
        paint.setStyle(style);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(strokeWidth);
        return paint;
    }

    public static double optDouble(final I1.t_2 settings, final String key, final double fallback) {
        // Falls back when the key is absent; a present key is read through q(key).d() without
        // further checks.
        if (settings.a.containsKey(key)) {
            return settings.q(key).d();
        }
        return fallback;
    }

    public static void applyShadow(final TextPaint paint, final Layer layer) {
        // A null shadow colour means the layer has no text shadow, so the paint is left unchanged.
        if (layer.shadowColor == null) return;
        final double angle = layer.textStyle.shadowAngle * Math.PI / 180d;
        // setShadowLayer removes the shadow when the radius is 0, so a tiny positive minimum keeps
        // a sharp shadow visible.
        final float radius = Math.max(.001f, (float) layer.textShadowRadius);
        final double distance = layer.textStyle.shadowDistance;
        // Converts the polar angle and distance into x and y offsets. For example, 90° at distance
        // 10 gives dx ≈ 0 and dy = 10, which is downward on screen.
        paint.setShadowLayer(radius, (float) (Math.cos(angle) * distance), (float) (Math.sin(angle) * distance),
                layer.shadowColor);
    }

    /**
     * Builds a short descriptor of the design's makeup, such as
     * "android-canvas/design-v2;text=2;graphics=3;stickerAssets=1;frame=frame.film", for the
     * export result.
     */
    public static String buildDesignSignature(final DesignLayers design) {
        int textLayers = 0;
        int graphicLayers = 0;
        int stickerAssets = 0;
        for (final Layer layer : design.layers) {
            // Every non-text layer counts as a graphic, including image and cutout layers.
            if ("text".equals(layer.kind)) textLayers++;
            else graphicLayers++;
            try {
                // A layer counts as a sticker asset when validatePath accepts its identifier, so
                // stickers are also included in the graphics count.
                StickerCatalog.validatePath(layer.contentIdentifier);
                stickerAssets++;
            } catch (final IllegalArgumentException notSticker) {
                // not a sticker asset
            }
        }
        final String frame = design.id;
        // A null design id is written as "none".
        return new StringBuilder("android-canvas/design-v2;text=").append(textLayers).append(";graphics=")
                .append(graphicLayers).append(";stickerAssets=").append(stickerAssets).append(";frame=")
                .append(frame == null ? "none" : frame).toString();
    }

    /** Per-channel scale for red, green and blue plus red and blue offsets. */
    public static ColorMatrix createTintMatrix(final float red, final float green, final float blue,
                                               final float redOffset, final float blueOffset) {
        // ColorMatrix translations are in 0–255 units, so the fractional offsets are multiplied by
        // 255; green and alpha get no offset.
        return new ColorMatrix(new float[]{
                red, 0f, 0f, 0f, redOffset * 255f,
                0f, green, 0f, 0f, 0f,
                0f, 0f, blue, 0f, blueOffset * 255f,
                0f, 0f, 0f, 1f, 0f});
    }

    /**
     * Lets long export steps stop cooperatively. Both the caller's flag and the thread's interrupt
     * status give the same EXPORT_CANCELLED IOException, and isInterrupted leaves the interrupt
     * flag set.
     */
    public static void checkCancelled(final AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get()) {
            throw new IOException("EXPORT_CANCELLED");
        }
        if (Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }

    /** Saturation and contrast around mid-grey, plus a brightness offset. */
    public static ColorMatrix createContrastMatrix(final float saturation, final float contrast,
                                                   final float brightness) {
        // Mixes each channel toward luminance using the Rec. 709 weights. Saturation 0 makes every
        // row the pure luma weights, which gives greyscale, and saturation 1 makes grey zero,
        // which leaves colour unchanged.
        final float grey = 1f - saturation;
        final float red = .2126f * grey;
        final float green = .7152f * grey;
        final float blue = grey * .0722f;
        // The (1 − contrast)·127.5 term keeps mid-grey fixed: 127.5·c + (1 − c)·127.5 = 127.5.
        // Brightness adds on top in 0–255 units.
        final float offset = brightness * 255f + (1f - contrast) * 127.5f;
        // Each colour row's weights sum to the contrast value, so a neutral grey stays neutral at
        // any saturation.
        return new ColorMatrix(new float[]{
                (red + saturation) * contrast, contrast * green, contrast * blue, 0f, offset,
                red * contrast, (green + saturation) * contrast, contrast * blue, 0f, offset,
                red * contrast, contrast * green, (blue + saturation) * contrast, 0f, offset,
                0f, 0f, 0f, 1f, 0f});
    }

    public static void drawDesign(final Context context, final Canvas canvas, final Bitmap source,
                                  final DesignLayers design, final String expectedAssetId,
                                  final BitmapLoader resolver, final RectF target,
                                  final AtomicBoolean cancelled, final boolean allowPersonSegmentation)
            throws IOException {
        // Fails fast on missing context, design or bounds. Source bitmap validity is checked
        // separately and reported as an IOException.
        if (context == null || design == null || target == null) throw new NullPointerException("context/canvas/state/bounds");
        requireValidBitmap(source);
        // A target smaller than one pixel in either direction cannot hold any layer.
        if (target.width() < 1f || target.height() < 1f) throw new IOException("Design destination is empty");
        // Per-call caches: sources maps asset id to a loaded bitmap, and cutouts maps asset and
        // mask ids to a cut-out bitmap. Both are freed in the finally block.
        final LinkedHashMap<String, Bitmap> sources = new LinkedHashMap<>();
        final LinkedHashMap<String, Bitmap> cutouts = new LinkedHashMap<>();
        // Saved so the clip and any layer transforms are undone even when drawing throws.
        final int save = canvas.save();
        try {
            // Keeps every layer, and its shadows, inside the design area.
            canvas.clipRect(target);
            // The base layer goes through the same pipeline as other layers: resolve the source,
            // then cut out, then apply effects. The base layer may be null, and in that case each
            // step returns its input unchanged.
            final Bitmap baseSource = applyCutout(context,
                    resolveSourceBitmap(source, expectedAssetId, design.baseLayer, resolver, sources),
                    design.baseLayer, cancelled, allowPersonSegmentation, cutouts, resolver);
            final Bitmap base = applyEffects(context, baseSource, design.baseLayer);
            // applyEffects may return a new bitmap; only that intermediate is recycled here,
            // because baseSource is owned by a cache or by the caller.
            try { drawLayer(canvas, base, design.baseLayer, design.id, target); }
            finally { if (base != baseSource && !base.isRecycled()) base.recycle(); }
            for (final Layer layer : design.layers) {
                // Only image and cutout layers need a bitmap. Other kinds receive the editor
                // source as a placeholder, and drawElement ignores it for them.
                Bitmap layerSource = isImageLayer(layer)
                        ? resolveSourceBitmap(source, expectedAssetId, layer, resolver, sources) : source;
                if (isImageLayer(layer)) layerSource = applyCutout(context, layerSource, layer, cancelled,
                        allowPersonSegmentation, cutouts, resolver);
                final Bitmap processed = isImageLayer(layer)
                        ? applyEffects(context, layerSource, layer) : layerSource;
                // An effects result is recycled right after drawing it; cached sources and cutouts
                // stay alive for later layers that share the same asset.
                try { drawElement(context, canvas, processed, layer, target); }
                finally { if (processed != layerSource && !processed.isRecycled()) processed.recycle(); }
            }
        } finally {
            // Cutouts are freed before sources. recycleBitmaps skips the editor source in both
            // maps.
            recycleBitmaps(cutouts, source);
            recycleBitmaps(sources, source);
            canvas.restoreToCount(save);
        }
    }

    /** Draws the base photo layer with its frame, mask, shadow and border. */
    public static void drawLayer(final Canvas canvas, final Bitmap bitmap, final Layer layer,
                                 final String frameId, final RectF target) {
        // Hidden or fully transparent layers draw nothing, not even a shadow; a null layer is
        // drawn over the whole target.
        if (layer != null && (layer.isHidden || layer.opacity <= 0d)) return;
        // Layer coordinates are mapped into the target with CoordMapper, using x/y for the
        // top-left corner and x+width / y+height for the bottom-right corner.
        final RectF bounds = layer == null ? new RectF(target)
                : new RectF(CoordMapper.mapX((float) layer.x, target.left, target),
                CoordMapper.mapY((float) layer.y, target.top, target),
                CoordMapper.mapX((float) (layer.x + layer.width), target.left, target),
                CoordMapper.mapY((float) (layer.y + layer.height), target.top, target));
        // The corner radius is a fraction of the shorter side; for example, 0.1 on an 800×600 box
        // gives 60 px.
        final Path mask = buildShapePath(layer, bounds,
                layer == null ? 0f : (float) (layer.cornerRadius * Math.min(bounds.width(), bounds.height())));
        if (layer != null && layer.shadowRadius > 0d && layer.shadowOpacity > 0d) {
            // The paint is nearly transparent black (alpha 1), so drawing the mask leaves only the
            // shadow from setShadowLayer visible.
            final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setColor(Color.argb(1, 0, 0, 0));
            // The blur radius is a fraction of the shorter side. The downward offset is 0.8% of
            // the height, with a minimum of 1 px.
            shadow.setShadowLayer((float) (layer.shadowRadius * Math.min(bounds.width(), bounds.height())), 0f,
                    Math.max(1f, bounds.height() * .008f), Color.argb(
                    (int) Math.round(layer.shadowOpacity * 255d), 0, 0, 0));
            canvas.drawPath(mask, shadow);
            shadow.clearShadowLayer();
        }
        final int layerSave = canvas.save();
        if (layer != null) {
            // Rotation is about the box centre. Flips are applied here only when there is no
            // photoTransform, because drawRotatedImage applies the flips itself.
            canvas.rotate((float) layer.rotationDegrees, bounds.centerX(), bounds.centerY());
            if (layer.photoTransform == null) canvas.scale(layer.isHorizontallyFlipped ? -1f : 1f, layer.isVerticallyFlipped ? -1f : 1f,
                    bounds.centerX(), bounds.centerY());
        }
        // An offscreen alpha layer is used only when opacity is below 0.999; otherwise a plain
        // save keeps the restore count balanced.
        final int opacitySave = layer != null && !(layer.opacity >= .999)
                ? canvas.saveLayerAlpha(bounds, (int) Math.round(layer.opacity * 255d)) : canvas.save();
        // Everything after this, including the frame, the photo and the border, is clipped to the
        // mask shape.
        canvas.clipPath(mask);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        RectF content = new RectF(bounds);
        // Gallery frame: a near-white fill with the photo inset by 3.5% on each side.
        if ("frame.gallery".equals(frameId)) {
            paint.setColor(Color.rgb(250, 250, 250));
            canvas.drawRect(bounds, paint);
            content.inset(bounds.width() * .035f, bounds.height() * .035f);
        } else if ("frame.polaroid".equals(frameId)) {
            paint.setColor(Color.rgb(250, 250, 250));
            canvas.drawRect(bounds, paint);
            // Polaroid mat: equal margins on the top, left and right, and five times that at the
            // bottom. For 1000×1000 the mat is 45, so the photo spans 45..955 across and 45..775
            // down. The bottom is kept at least 1 px below the top.
            final float mat = Math.min(bounds.width(), bounds.height()) * .045f;
            content.set(bounds.left + mat, bounds.top + mat, bounds.right - mat,
                    Math.max(bounds.top + mat + 1f, bounds.bottom - mat * 5f));
        } else if ("frame.film".equals(frameId)) {
            // Film frame: a near-black fill with the photo inset by 7.5% horizontally and 5.5%
            // vertically, leaving room for the sprocket columns.
            paint.setColor(Color.rgb(12, 12, 12));
            canvas.drawRect(bounds, paint);
            content.inset(bounds.width() * .075f, bounds.height() * .055f);
        }
        // The photo placement is chosen in this order: a photoTransform uses the free transform,
        // "fit" letterboxes, and anything else crops to cover. A null layer uses a centred cover
        // crop.
        if (layer != null && layer.photoTransform != null) drawRotatedImage(canvas, bitmap, content, layer);
        else if (layer != null && "fit".equals(layer.contentMode))
            drawBitmapContain(bitmap, canvas, content);
        else drawBitmapCover(canvas, bitmap, content, layer == null ? .5f : (float) layer.cropFocalX,
                layer == null ? .5f : (float) layer.cropFocalY);
        if ("frame.film".equals(frameId)) {
            final Paint hole = new Paint(Paint.ANTI_ALIAS_FLAG);
            hole.setColor(Color.rgb(209, 209, 209));
            // Sprocket holes are drawn over the photo in two columns. Each hole is 2.5% of the
            // width and 4.5% of the height, with a minimum of 1 px.
            final float w = Math.max(1f, bounds.width() * .025f);
            final float h = Math.max(1f, bounds.height() * .045f);
            final float left = CoordMapper.mapX(.022f, bounds.left, bounds);
            final float right = bounds.right - bounds.width() * .022f - w;
            // The hole count is at least 3. For a height of 1000, h = 45 and the spacing is 99, so
            // there are 10 holes centred at y = 65, 165, … 965.
            final int count = Math.max(3, (int) (bounds.height() / Math.max(1f, h * 2.2f)));
            for (int index = 0; index < count; index++) {
                final float y = bounds.top + bounds.height() * (index + .65f) / count;
                canvas.drawOval(left, y - h / 2f, left + w, y + h / 2f, hole);
                canvas.drawOval(right, y - h / 2f, right + w, y + h / 2f, hole);
            }
        }
        // The border is stroked along the mask while the mask clip is active. The stroke is
        // centred on the path, so only its inner half is visible.
        if (layer != null && layer.borderWidth > 0d && Color.alpha(layer.borderColor) > 0) {
            final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
            line.setStyle(Paint.Style.STROKE);
            // The border width is a fraction of the shorter side, like the corner radius.
            line.setStrokeWidth((float) (layer.borderWidth * Math.min(bounds.width(), bounds.height())));
            line.setColor(layer.borderColor);
            canvas.drawPath(mask, line);
        }
        // Restores the opacity layer first, then the rotation and flip state, the reverse of the
        // order they were pushed.
        canvas.restoreToCount(opacitySave);
        canvas.restoreToCount(layerSave);
    }

    /**
     * Fills the bounds completely by cropping the bitmap to the bounds' aspect ratio. x and y,
     * clamped to 0..1, choose which part of the overflow is kept.
     */
    public static void drawBitmapCover(final Canvas canvas, final Bitmap bitmap,
                                       final RectF bounds, final float x, final float y) {
        final float bitmapAspect = bitmap.getWidth() / (float) bitmap.getHeight();
        final float boundsAspect = bounds.width() / bounds.height();
        final Rect source = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        // Bitmap wider than bounds: crop the width. For example, 4000×3000 into a square gives
        // cropWidth 3000 and maxLeft 1000, so x = 0.5 keeps columns 500..3500.
        if (bitmapAspect > boundsAspect) {
            final int cropWidth = Math.round(bitmap.getHeight() * boundsAspect);
            final int maxLeft = bitmap.getWidth() - cropWidth;
            source.left = Math.round(Math.max(0f, Math.min(1f, x)) * maxLeft);
            source.right = source.left + cropWidth;
        } else if (bitmapAspect < boundsAspect) {
            final int cropHeight = Math.round(bitmap.getWidth() / boundsAspect);
            final int maxTop = bitmap.getHeight() - cropHeight;
            source.top = Math.round(Math.max(0f, Math.min(1f, y)) * maxTop);
            source.bottom = source.top + cropHeight;
        }
        canvas.drawBitmap(bitmap, source, bounds, bitmapPaint);
    }

    public static void drawBitmapContain(final Bitmap bitmap, final Canvas canvas,
                                         final RectF bounds) {
        // The smaller of the two scales fits the whole bitmap inside the bounds. For example,
        // 4000×3000 into 1000×1000 gives scale 0.25 and a 1000×750 image starting at top 125.
        final float scale = Math.min(bounds.width() / bitmap.getWidth(),
                bounds.height() / bitmap.getHeight());
        final float width = bitmap.getWidth() * scale;
        final float height = bitmap.getHeight() * scale;
        canvas.drawBitmap(bitmap, null, new RectF(bounds.centerX() - width * .5f,
                bounds.centerY() - height * .5f, bounds.centerX() + width * .5f,
                bounds.centerY() + height * .5f), bitmapPaint);
    }

    public static void drawElement(final Context context, final Canvas canvas, final Bitmap bitmap,
                                   final Layer layer, final RectF requestedBounds)
            throws IOException {
        // Unlike drawLayer, the box comes from computeLayerBounds. Boxes under 1 px and hidden or
        // transparent layers are skipped before any shadow is drawn.
        final RectF bounds = computeLayerBounds(layer, requestedBounds);
        if (bounds.width() < 1f || bounds.height() < 1f || layer.opacity <= 0d || layer.isHidden)
            return;
        final float options = (float) (layer.cornerRadius * Math.min(bounds.width(), bounds.height()));
        final Path clip = buildShapePath(layer, bounds, options);
        // Same near-invisible shadow technique as drawLayer, drawn before any rotation is applied.
        if (layer.shadowRadius > 0d && layer.shadowOpacity > 0d) {
            final Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setColor(Color.argb(1, 0, 0, 0));
            shadow.setShadowLayer((float) (layer.shadowRadius * Math.min(bounds.width(), bounds.height())), 0f,
                    Math.max(1f, bounds.height() * .008f), Color.argb((int) Math.round(layer.shadowOpacity * 255d), 0, 0, 0));
            canvas.drawPath(clip, shadow);
            shadow.clearShadowLayer();
        }
        int blendSave = -1;
        // Non-normal blend modes render the layer into an offscreen buffer. When blendSave is
        // restored, that buffer is combined with the pixels beneath using the blend paint.
        if (!"normal".equals(layer.blendMode)) {
            final Paint blend = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            // API 29 and up supports every mode through BlendModeApplier, and unknown names fall
            // back to source-over.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                BlendMode mode = BlendMode.SRC_OVER;
                if ("multiply".equals(layer.blendMode)) { mode = BlendMode.MULTIPLY; BlendModeApplier.applyMultiply(blend); }
                else if ("screen".equals(layer.blendMode)) { mode = BlendMode.SCREEN; BlendModeApplier.applyScreen(blend); }
                else if ("overlay".equals(layer.blendMode)) { mode = BlendMode.OVERLAY; BlendModeApplier.applyOverlay(blend); }
                else if ("softLight".equals(layer.blendMode)) { mode = BlendMode.SOFT_LIGHT; BlendModeApplier.applySoftLight(blend); }
                else BlendModeApplier.applySrcOver(blend);
            } else {
                // Older devices support multiply and screen through PorterDuff. Soft light is
                // refused, and any other name falls back to overlay.
                if ("softLight".equals(layer.blendMode)) throw new IOException("Soft-light layer blending requires Android 10 or newer");
                final PorterDuff.Mode mode = "multiply".equals(layer.blendMode) ? PorterDuff.Mode.MULTIPLY
                        : "screen".equals(layer.blendMode) ? PorterDuff.Mode.SCREEN : PorterDuff.Mode.OVERLAY;
                blend.setXfermode(new PorterDuffXfermode(mode));
            }
            blendSave = canvas.saveLayer(bounds, blend);
        }
        final int save = canvas.save();
        canvas.rotate((float) layer.rotationDegrees, bounds.centerX(), bounds.centerY());
        if (layer.photoTransform == null) canvas.scale(layer.isHorizontallyFlipped ? -1f : 1f, layer.isVerticallyFlipped ? -1f : 1f,
                bounds.centerX(), bounds.centerY());
        // Unlike drawLayer, an alpha layer is always pushed here, even at full opacity.
        final int alpha = canvas.saveLayerAlpha(bounds, (int) Math.round(layer.opacity * 255d));
        canvas.clipPath(clip);
        // Content is chosen by kind: image or cutout bitmaps use the same placement rules as
        // drawLayer, text goes to drawTextLayer, and everything else is either a sticker or a
        // vector shape.
        if (isImageLayer(layer)) {
            if (layer.photoTransform != null) drawRotatedImage(canvas, bitmap, bounds, layer);
            else if ("fit".equals(layer.contentMode)) drawBitmapContain(bitmap, canvas, bounds);
            else drawBitmapCover(canvas, bitmap, bounds, (float) layer.cropFocalX, (float) layer.cropFocalY);
        } else if ("text".equals(layer.kind)) drawTextLayer(canvas, layer, bounds);
        else {
            boolean isSticker;
            // A sticker is recognised when StickerCatalog.validatePath accepts the identifier;
            // rejection with IllegalArgumentException means it is a vector shape instead.
            try {
                StickerCatalog.validatePath(layer.contentIdentifier);
                isSticker = true;
            } catch (final IllegalArgumentException notSticker) {
                isSticker = false;
            }
            if (!isSticker) {
                final Path shape = GraphicShapes.buildPath(layer.contentIdentifier, bounds);
                final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
                // "shape" layers are filled with borderColor; other graphics are filled with
                // color.
                paint.setColor("shape".equals(layer.kind) ? layer.borderColor : layer.color);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(shape, paint);
            } else {
                final Bitmap sticker = StickerCatalog.getFullSizeBitmap(context, layer.contentIdentifier);
                final RectF dest;
                // "fill" stretches the sticker to the box; any other mode scales it uniformly to
                // fit and centres it.
                if ("fill".equals(layer.contentMode)) dest = bounds;
                else {
                    final float s = Math.min(bounds.width() / sticker.getWidth(),
                            bounds.height() / sticker.getHeight());
                    final float width = sticker.getWidth() * s, height = sticker.getHeight() * s;
                    dest = new RectF(bounds.centerX() - width * .5f, bounds.centerY() - height * .5f,
                            bounds.centerX() + width * .5f, bounds.centerY() + height * .5f);
                }
                canvas.drawBitmap(sticker, null, dest, bitmapPaint);
            }
        }
        // Drawn inside the rotated, clipped state, so the border follows the mask and only its
        // inner half shows.
        if (layer.borderWidth > 0d && Color.alpha(layer.borderColor) > 0) {
            final Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth((float) (layer.borderWidth * Math.min(bounds.width(), bounds.height())));
            outline.setColor(layer.borderColor);
            canvas.drawPath(clip, outline);
        }
        canvas.restoreToCount(alpha);
        canvas.restoreToCount(save);
        // The blend layer is restored last, so the fully drawn, rotated and faded content is
        // blended in one step.
        if (blendSave >= 0) canvas.restoreToCount(blendSave);
    }

    public static void drawRotatedImage(final Canvas canvas, final Bitmap bitmap,
                                        final RectF bounds, final Layer layer) {
        // Sizing uses the layer returned by ImageOps.computeFillLayout for this bitmap and box,
        // not the raw layer.
        final Layer fit = ImageOps.computeFillLayout(layer, bitmap.getWidth(),
                bitmap.getHeight(), bounds.width(), bounds.height(), 0, 0);
        final I1.t_2 glow = fit.photoTransform;
        final int turns = (int) optDouble(glow, "quarterTurns", 0);
        // An odd number of quarter turns swaps width and height for sizing. Java's remainder keeps
        // −1 odd as well.
        final boolean sideways = (turns % 2) != 0;
        final float logicalWidth = sideways ? bitmap.getHeight() : bitmap.getWidth();
        final float logicalHeight = sideways ? bitmap.getWidth() : bitmap.getHeight();
        // "fit" uses the smaller scale so the whole image is visible, and any other mode uses the
        // larger scale to cover. For example, 4000×3000 turned once is 3000×4000; covering
        // 1000×1000 gives max(1/3, 0.25) = 0.333, so it is 1000×1333.
        final float baseScale = "fit".equals(fit.contentMode)
                ? Math.min(bounds.width() / logicalWidth, bounds.height() / logicalHeight)
                : Math.max(bounds.width() / logicalWidth, bounds.height() / logicalHeight);
        final float fittedWidth = logicalWidth * baseScale;
        final float fittedHeight = logicalHeight * baseScale;
        final int save = canvas.save();
        canvas.clipRect(bounds);
        // Canvas transforms apply to the drawing in reverse order: the bitmap is quarter-turned,
        // panned, scaled and flipped, rotated freely, and finally moved to the box centre plus the
        // offsets. offsetY is a fraction of the box height.
        canvas.translate(CoordMapper.mapX((float) optDouble(glow, "offsetX", 0), bounds.centerX(),
                bounds), bounds.centerY() + bounds.height() * (float) optDouble(glow, "offsetY", 0));
        canvas.rotate((float) optDouble(glow, "rotationDegrees", 0));
        final float viewScale = (float) optDouble(glow, "scale", 1);
        // Negative scale factors mirror the image about the current origin, which is the box
        // centre.
        canvas.scale(viewScale * (fit.isHorizontallyFlipped ? -1 : 1), viewScale * (fit.isVerticallyFlipped ? -1 : 1));
        // Cover mode pans by the focal point within the overflow. Focal 0.5 gives no shift; focal
        // 0 with a 333 px overflow shifts 166.5 px.
        if ("fill".equals(fit.contentMode)) {
            canvas.translate((float) (((0.5d - fit.cropFocalX) * Math.max(0, fittedWidth - bounds.width()))),
                    (float) (((0.5d - fit.cropFocalY) * Math.max(0, fittedHeight - bounds.height()))));
        }
        canvas.rotate(90 * turns);
        // The bitmap is drawn centred on the origin at its unrotated size times baseScale, so the
        // quarter turn above produces the sideways dimensions.
        canvas.drawBitmap(bitmap, null, new RectF(-bitmap.getWidth() * baseScale / 2f,
                -bitmap.getHeight() * baseScale / 2f, bitmap.getWidth() * baseScale / 2f,
                bitmap.getHeight() * baseScale / 2f), bitmapPaint);
        canvas.restoreToCount(save);
    }

    public static RectF computeLayerBounds(final Layer layer, final RectF target) {
        // Left and top come from layer x/y; right and bottom map width and height through
        // CoordMapper, using left and top as origins.
        final float left = CoordMapper.mapX((float) layer.x, target.left, target);
        final float top = CoordMapper.mapY((float) layer.y, target.top, target);
        return new RectF(left, top,
                CoordMapper.mapX((float) layer.width, left, target),
                CoordMapper.mapY((float) layer.height, top, target));
    }

    public static boolean isImageLayer(final Layer layer) {
        // Only "image" and "cutout" layers carry a bitmap; a null layer is not an image layer.
        return layer != null && ("image".equals(layer.kind) || "cutout".equals(layer.kind));
    }

    /** Lays out text with the italic skew temporarily removed. */
    public static StaticLayout buildStaticLayout(final String text, final TextPaint paint, final int width,
                                                 final String alignment, final double lineSpacing) {
        // "left" maps to normal alignment and "right" to opposite; every other value, including
        // null, centres.
        final Layout.Alignment layoutAlignment = "left".equals(alignment) ? Layout.Alignment.ALIGN_NORMAL
                : "right".equals(alignment) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
        final float skew = paint.getTextSkewX();
        // Line breaks are computed without the slant; the caller's skew is put back even if
        // building the layout fails.
        paint.setTextSkewX(0f);
        try {
            // Null text lays out as an empty string. lineSpacing is added as extra pixels with a
            // multiplier of 1.
            return StaticLayout.Builder.obtain(text == null ? "" : text, 0, text == null ? 0 : text.length(),
                    paint, width)
                    .setAlignment(layoutAlignment).setIncludePad(true).setLineSpacing((float) lineSpacing, 1f)
                    .setBreakStrategy(Layout.BREAK_STRATEGY_HIGH_QUALITY)
                    .build();
        } finally {
            paint.setTextSkewX(skew);
        }
    }

    /** Places cached text bounds around the target layer's centre, honouring its rotation. */
    public static Layer relocateLayer(final Layer cached, final Layer target,
                                      final double transposeScaleX, final double transposeScaleY) {
        // The cached box's centre is measured as an offset from the target box's centre, in scaled
        // units. The cached box was measured at origin (0,0), so this is a local offset.
        final double centerX = (cached.x + cached.width / 2d - target.width / 2d) * transposeScaleX;
        final double centerY = (cached.y + cached.height / 2d - target.height / 2d) * transposeScaleY;
        final double angle = Math.toRadians(target.rotationDegrees);
        final double baseCenterX = (target.x + target.width / 2d) * transposeScaleX;
        final double baseCenterY = (target.y + target.height / 2d) * transposeScaleY;
        // The local offset is rotated by the target's rotation and added to the target's absolute
        // centre. This keeps the text anchored when the layer is rotated.
        final double offsetX = baseCenterX + centerX * Math.cos(angle) - centerY * Math.sin(angle);
        final double offsetY = baseCenterY + centerX * Math.sin(angle) + centerY * Math.cos(angle);
        // The result is converted back to layer units and shifted from centre to top-left. With no
        // rotation, target x = 100, width 200, and cached x = 10, width 150, the new x is 110. The
        // font size comes from the cache.
        return target.withBounds(offsetX / transposeScaleX - cached.width / 2d,
                offsetY / transposeScaleY - cached.height / 2d, cached.width, cached.height)
                .withSize(cached.fontSize);
    }

    /** Draws a text layer, shrinking the font until it fits, optionally along a curve. */
    public static void drawTextLayer(final Canvas canvas, final Layer layer, final RectF target) {
        // The box-to-layer ratio is divided by 1000 to give the factor applied to fontSize,
        // lineSpacing and padding. The layer size is held above zero to avoid division by zero.
        final double contentScale = Math.min(target.width() / Math.max(1e-6d, layer.width),
                target.height() / Math.max(1e-6d, layer.height)) / 1000d;
        RectF content = new RectF(target);
        float size = (float) Math.max(1, layer.fontSize * contentScale);
        // Padding is up to 20 × contentScale. It is limited so at least one line height of room
        // remains vertically and the box keeps at least 2 px of width, and it is never negative.
        final float measureSpacing = buildTextPaint(layer, size, Paint.Style.FILL, 0f).getFontSpacing(); final float edge = (float) Math.min(20 * contentScale, Math.max(0f, Math.min((content.height() - measureSpacing) / 2f, content.width() / 2f - 1f)));
        content.inset(edge, edge);
        final int wrap = Math.max(1, (int) Math.floor(content.width()));
        // The smallest size the search may pick is 1 px or 3.5% of the box height, whichever is
        // larger, and never above the requested size.
        float minimum = Math.max(1f, Math.min(size, content.height() * .035f));
        final TextPaint probe = buildTextPaint(layer, size, Paint.Style.FILL, 0f);
        // A half-pixel tolerance lets layouts that fill the box almost exactly still count as
        // fitting.
        if (!(buildStaticLayout(layer.text, probe, wrap, layer.alignment, layer.lineSpacing * contentScale)
                .getHeight() <= content.height() + .5f)) {
            // Bisection over 12 halvings narrows the range to 1/4096 of its span. size holds the
            // largest fitting trial, and stays at the minimum if none fits.
            float maximum = size;
            size = minimum;
            for (int index = 0; index < 12; index++) {
                final float trial = (minimum + maximum) * .5f;
                final TextPaint trialPaint = buildTextPaint(layer, trial, Paint.Style.FILL, 0f);
                if (buildStaticLayout(layer.text, trialPaint, wrap, layer.alignment, layer.lineSpacing * contentScale)
                        .getHeight() <= content.height() + .5f) { size = trial; minimum = trial; } else maximum = trial;
            }
        }
        // Paired with the restore at the end of each branch below.
        canvas.save();
        final TextPaint paint = buildTextPaint(layer, size, Paint.Style.FILL, 0f);
        final StaticLayout layout = buildStaticLayout(layer.text, paint, wrap, layer.alignment, layer.lineSpacing * contentScale);
        // Spare vertical space is used whole for "bottom", halved for "center" and dropped for any
        // other alignment.
        float offset = Math.max(0f, content.height() - layout.getHeight());
        if ("center".equals(layer.textStyle.verticalAlignment)) offset /= 2f;
        else if (!"bottom".equals(layer.textStyle.verticalAlignment)) offset = 0f;
        // curveOffset moves the text block down by that fraction of half the box height.
        canvas.translate(content.left, content.top + offset
                + content.height() * (float) layer.textStyle.curveOffset / 2f);
        final double curve = layer.textStyle.curve;
        final double absolute = Math.abs(curve);
        final Integer background = layer.textStyle.backgroundColor;
        final double outlineWidth = layer.strokeWidth;
        final Integer outlineColor = layer.strokeColor;
        // A noticeable curve switches to glyph-by-glyph drawing. That path breaks lines only at
        // explicit newlines, not at the fitted layout's wraps.
        if (absolute > .001d) {
            final float width = content.width(), height = content.height();
            applyShadow(paint, layer);
            final float lineStep = paint.getFontSpacing() + (float) (layer.lineSpacing * contentScale);
            // A limit of −1 keeps trailing empty lines, so each newline still advances lineStep.
            final String[] lines = layer.text.split("\\n", -1);
            for (int lineIndex = 0; lineIndex < lines.length; lineIndex++) {
                final String line = lines[lineIndex];
                // Splits each line into user-perceived characters with a character BreakIterator,
                // so combining marks and surrogate pairs stay together.
                final BreakIterator iterator = BreakIterator.getCharacterInstance(Locale.ROOT); iterator.setText(line); final ArrayList<String> glyphs = new ArrayList<>(); int start = iterator.first(), end = iterator.next(); while (end != BreakIterator.DONE) { glyphs.add(line.substring(start, end)); start = end; end = iterator.next(); }
                // The paint's letter spacing is already included in measureText.
                final double tracking = 0d;
                float runWidth = 0f; for (final String glyph : glyphs) runWidth = (float) (paint.measureText(glyph) + tracking + runWidth);
                // The starting x comes from the layer's horizontal alignment, using the measured
                // width of the whole run.
                float cursor = "left".equals(layer.alignment) ? 0f : "right".equals(layer.alignment) ? width - runWidth : (width - runWidth) / 2f;
                final float curveHeight = (float) curve * height * .35f;
                for (final String glyph : glyphs) {
                    // normalized runs from −1 at the left edge to 1 at the right edge of the box,
                    // based on the glyph's centre.
                    final float glyphWidth = paint.measureText(glyph) + (float) tracking; final float centerX = cursor + glyphWidth / 2f; final float normalized = (centerX - width / 2f) / Math.max(1f, width / 2f);
                    // The rotation is the tangent angle of the parabola curveHeight·n², whose
                    // slope in x is 4·curveHeight·n/width. For example, curve 0.5 and height 200
                    // give curveHeight 35; at the right edge of a 400 px box the angle is
                    // atan(0.35) ≈ 19.3°. The background box covers one font spacing below the
                    // glyph origin.
                    canvas.save(); canvas.translate(centerX, Arithmetic.multiplyAdd(curveHeight, normalized, normalized, lineIndex * lineStep)); canvas.rotate((float) Math.toDegrees(Math.atan(4f * curveHeight * normalized / Math.max(1f, width)))); if (background != null) { final Paint box = new Paint(); box.setColor(background); canvas.drawRect(-glyphWidth / 2f, 0f, glyphWidth / 2f, paint.getFontSpacing(), box); }
                    // The outline is drawn from a copy with its shadow removed, so only the fill
                    // below casts a shadow and it paints over the inner half of the stroke.
                    if (outlineColor != null && outlineWidth > 0d) { final TextPaint stroke = new TextPaint(paint); stroke.clearShadowLayer(); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth((float) outlineWidth); stroke.setColor(outlineColor); canvas.drawText(glyph, -glyphWidth / 2f, -paint.ascent(), stroke); }
                    // The baseline sits at −ascent so the glyph's top lines up with the rotated
                    // origin.
                    canvas.drawText(glyph, -glyphWidth / 2f, -paint.ascent(), paint); canvas.restore(); cursor += glyphWidth;
                }
            }
            canvas.restore();
            return;
        }
        if (background != null) {
            final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG); fill.setColor(background);
            // Flat text fills one background rectangle behind each laid-out line, using that
            // line's extents.
            for (int lineIndex = 0; lineIndex < layout.getLineCount(); lineIndex++) canvas.drawRect(layout.getLineLeft(lineIndex), layout.getLineTop(lineIndex), layout.getLineRight(lineIndex), layout.getLineBottom(lineIndex), fill);
        }
        if (outlineColor != null && outlineWidth > 0d) {
            // The stroke uses its own layout at the same size and wrap, so its lines break where
            // the fill's do.
            final TextPaint stroke = buildTextPaint(layer, size, Paint.Style.STROKE, (float) outlineWidth); stroke.setColor(outlineColor); buildStaticLayout(layer.text, stroke, wrap, layer.alignment, layer.lineSpacing * contentScale).draw(canvas);
        }
        paint.setColor(layer.color);
        // The shadow goes on the fill paint only, after the outline has been drawn.
        applyShadow(paint, layer);
        buildStaticLayout(layer.text, paint, wrap, layer.alignment, layer.lineSpacing * contentScale)
                .draw(canvas);
        canvas.restore();
    }

    public static Path buildShapePath(final Layer layer, final RectF bounds, final float radius) {
        final Path path = new Path();
        // "circle" fills the bounds as an oval, which is an ellipse when the bounds are not
        // square.
        if (layer != null && "circle".equals(layer.maskShape)) {
            path.addOval(bounds, Path.Direction.CW); return path;
        }
        // Polygon masks need at least 3 normalised points, mapped into the bounds with
        // CoordMapper; with fewer points the code falls through to a rectangle.
        if (layer != null && ("polygon".equals(layer.maskShape) || "irregular".equals(layer.maskShape)) && layer.maskPoints.size() >= 3) {
            for (int index = 0; index < layer.maskPoints.size(); index++) { final NormalizedPoint point = layer.maskPoints.get(index); final float x = CoordMapper.mapX((float) point.fractionX, bounds.left, bounds), y = CoordMapper.mapY((float) point.fractionY, bounds.top, bounds); if (index == 0) path.moveTo(x, y); else path.lineTo(x, y); } path.close(); return path;
        }
        // The radius is dropped only for a null layer or a "rectangle" mask. "roundedRectangle",
        // unknown shapes and short polygons all keep the given radius.
        final float rounded = (layer == null || !"roundedRectangle".equals(layer.maskShape)) && (layer == null || "rectangle".equals(layer.maskShape)) ? 0f : radius; path.addRoundRect(bounds, rounded, rounded, Path.Direction.CW);
        return path;
    }

    public static Bitmap applyCutout(final Context context, final Bitmap source,
                                     final Layer layer, final AtomicBoolean cancelled,
                                     final boolean allowPersonSegmentation,
                                     final LinkedHashMap<String, Bitmap> cache, final BitmapLoader maskResolver)
            throws IOException {
        // Only "cutout" layers are processed; every other layer's bitmap passes through unchanged.
        if (layer == null || !"cutout".equals(layer.kind)) return source;
        // The key pairs the asset with its mask asset, so the same photo with a different mask is
        // cut out separately. A missing mask id appears as "null".
        final String key = layer.assetId + ':' + layer.cutoutMaskAssetId;
        final Bitmap cached = cache.get(key);
        if (cached != null && !cached.isRecycled()) return cached;
        // An explicit mask asset is required to load. The low 8 bits of each ARGB pixel (the blue
        // channel, which equals the grey value for a greyscale mask) become the mask alpha, and
        // the loaded bitmap is recycled once the bytes are copied.
        PersonMask mask; if (layer.cutoutMaskAssetId != null) { if (maskResolver == null) throw new IOException("Cutout mask resolver unavailable"); final Bitmap maskBitmap = maskResolver.loadBitmap(layer.cutoutMaskAssetId); if (maskBitmap == null) throw new IOException("Cutout mask is missing"); try { final int count = maskBitmap.getWidth() * maskBitmap.getHeight(); final int[] pixels = new int[count]; maskBitmap.getPixels(pixels, 0, maskBitmap.getWidth(), 0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()); final byte[] alpha = new byte[count]; for (int index = 0; index < count; index++) alpha[index] = (byte) (pixels[index] & 255); mask = new PersonMask(alpha, maskBitmap.getWidth(), maskBitmap.getHeight()); } finally { maskBitmap.recycle(); } }
        else {
            final String assetId = layer.assetId;
            if (assetId != null && !assetId.trim().isEmpty()) {
                // Without an explicit mask, the provider's shared cache is read under its lock,
                // keyed by a fixed prefix plus the asset id. A blank asset id skips the lookup.
                synchronized (PersonCutoutProvider.SYNC) {
                    mask = (PersonMask) PersonCutoutProvider.CACHE.get(
                            "c105405877ae37501809f6ae095d8d637b5e5e9b68ea3979358a34e2a091a45e:".concat(assetId));
                }
            } else mask = null;
        }
        // Running segmentation is a last resort and needs the caller's permission;
        // composeFullResolution allows it.
        if (mask == null && allowPersonSegmentation) mask = PersonCutoutProvider.getPersonCutout(
                context, layer.assetId, source, cancelled);
        // With no mask the layer draws uncut, and nothing is cached for the key.
        if (mask == null) return source;
        final Bitmap result = ImageOps.exportSubjectLayer(source, mask, cancelled);
        // The cutout is owned by the cache and freed when drawDesign ends.
        cache.put(key, result);
        return result;
    }

    public static Bitmap applyEffects(final Context context, final Bitmap source,
                                      final Layer layer) throws IOException {
        // The colour filter runs first and the photo recipe runs on its output. A null layer
        // returns the source unchanged.
        Bitmap filtered = layer == null ? source : applyImageFilter(source, layer.filterIdentifier,
                layer.filterIntensity);
        if (layer != null && layer.photoRecipe != null) {
            final Bitmap corrected;
            try {
                // The correction project is sized from the original source dimensions.
                corrected = BoundsMath.applyRecipe(context, filtered, 1,
                        PhotoCorrections.createCorrectionProject(layer.photoRecipe, source.getWidth(),
                                source.getHeight()), true, null);
            } catch (final Throwable throwable) {
                // If the recipe fails, only the intermediate filtered bitmap is freed; the
                // caller's source is left alone and the failure is rethrown.
                if (filtered != source && filtered != null && !filtered.isRecycled()) filtered.recycle();
                throw throwable;
            }
            // After success, the filtered bitmap is freed unless it is the source or is itself the
            // returned result.
            if (filtered != source && filtered != corrected && !filtered.isRecycled()) filtered.recycle();
            return corrected;
        }
        return filtered;
    }

    public static void recycleBitmaps(final LinkedHashMap<String, Bitmap> bitmaps,
                                      final Bitmap source) {
        // An identity set ensures a bitmap stored under several keys is recycled only once; the
        // caller's source is always skipped.
        final Set<Bitmap> recycled = Collections.newSetFromMap(new IdentityHashMap<Bitmap, Boolean>());
        for (final Bitmap bitmap : bitmaps.values()) {
            if (bitmap != null && bitmap != source && recycled.add(bitmap)
                    && !bitmap.isRecycled()) bitmap.recycle();
        }
        // The map is cleared afterwards so no recycled bitmap can be read from it again.
        bitmaps.clear();
    }

    /** Composes the design into a new bitmap of the given size, over an optional background. */
    public static Bitmap composeFullResolution(final Context context, final Bitmap source,
                                               final DesignLayers design, final String expectedAssetId,
                                               final BitmapLoader resolver, final AtomicBoolean cancelled,
                                               final int width, final int height,
                                               final Bitmap backgroundBitmap) throws IOException {
        final Bitmap output;
        // Allocation failure is reported as an IOException rather than an error.
        try { output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); }
        catch (final OutOfMemoryError error) {
            throw new IOException("Not enough memory to compose the full-resolution design", error);
        }
        try {
            final Canvas canvas = new Canvas(output);
            if (backgroundBitmap != null) {
                // An optional backdrop is stretched to the full output before the design is drawn
                // over it.
                canvas.drawBitmap(backgroundBitmap, null, new RectF(0, 0, width, height),
                        new Paint(Paint.FILTER_BITMAP_FLAG));
            }
            drawDesign(context, canvas, source, design, expectedAssetId, resolver,
                    new RectF(0f, 0f, output.getWidth(), output.getHeight()), cancelled, true);
            // Checked again after drawing, so a cancel during the last layer still discards the
            // result.
            checkCancelled(cancelled);
            return output;
        } catch (final Exception error) {
            // On any failure the partly drawn output is freed. IOExceptions keep their message and
            // other exceptions are wrapped.
            output.recycle();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException("Unable to compose the design", error);
        }
    }

    /** Exports the design over the decoded, oriented source as a verified JPEG. */
    public static ExportResult exportJpeg(final Context context, final File source,
                                          final String expectedHash, final DesignLayers design,
                                          final AtomicBoolean cancelled) throws IOException {
        if (source == null) throw new NullPointerException("context/source");
        final EditorSource editorSource = EditorSource.createPhoto(
                context, source.getAbsolutePath(), null, null);
        // The project is bound to a specific source file, so a changed file is rejected before
        // decoding.
        if (!editorSource.hash.equals(expectedHash)) {
            throw new IOException("Design project source hash no longer matches");
        }
        Bitmap original = null; Bitmap oriented = null; Bitmap output = null;
        try {
            checkCancelled(cancelled);
            original = editorSource.decodeFullSize(context);
            oriented = PrivacyRenderer.orientBitmap(editorSource.rotation, original);
            // When orientation produced a new bitmap, the decoded original is freed at once,
            // keeping only one full-size copy alive.
            if (oriented != original) { original.recycle(); original = null; }
            // The base layer's asset id is treated as the oriented source. With no resolver
            // passed, any layer referencing another asset fails in resolveSourceBitmap.
            final String background = design.baseLayer == null
                    ? null : design.baseLayer.assetId;
            requireValidBitmap(oriented);
            checkCancelled(cancelled);
            output = composeFullResolution(context, oriented, design, background,
                    null, cancelled, oriented.getWidth(), oriented.getHeight(), null);
            final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Encodes at quality 92; a false return from the encoder is treated as failure.
            if (!output.compress(Bitmap.CompressFormat.JPEG, 92, jpeg)) {
                throw new IOException("JPEG encoder rejected the design output");
            }
            final byte[] bytes = jpeg.toByteArray();
            // Decoding the bytes back and comparing dimensions confirms the JPEG is readable at
            // full size before it is returned.
            final Bitmap decoded = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (decoded == null || decoded.getWidth() != output.getWidth()
                    || decoded.getHeight() != output.getHeight()) {
                if (decoded != null) decoded.recycle();
                throw new IOException("Design output verification failed");
            }
            decoded.recycle();
            // The fields after the dimensions are passed as false, false and "sRGB", followed by
            // the design signature.
            return new ExportResult(bytes, "jpeg", "image/jpeg", "jpg",
                    output.getWidth(), output.getHeight(), false, false, "sRGB",
                    buildDesignSignature(design));
        } catch (final OutOfMemoryError error) {
            throw new IOException("Not enough memory to export the full-resolution design", error);
        } finally {
            // All three full-size bitmaps are freed whether the export succeeds or fails; only the
            // encoded bytes survive.
            if (output != null && !output.isRecycled()) output.recycle();
            if (oriented != null && !oriented.isRecycled()) oriented.recycle();
            if (original != null && !original.isRecycled()) original.recycle();
        }
    }

    public static void requireValidBitmap(final Bitmap bitmap) throws IOException {
        // Rejects null, recycled and zero-sized bitmaps with a single IOException.
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1
                || bitmap.getHeight() < 1) throw new IOException("Design source bitmap is invalid");
    }

    public static Bitmap resolveSourceBitmap(final Bitmap editorSource,
                                             final String editorSourceId,
                                             final Layer layer,
                                             final BitmapLoader resolver,
                                             final LinkedHashMap<String, Bitmap> cache)
            throws IOException {
        // Layers without their own asset, or whose asset matches the editor source id, reuse the
        // caller's bitmap.
        if (layer == null || layer.assetId == null || layer.assetId.equals(editorSourceId)) {
            return editorSource;
        }
        final Bitmap cached = cache.get(layer.assetId);
        if (cached != null && !cached.isRecycled()) return cached;
        // Loading any other asset requires a resolver; without one the call fails and names the
        // asset.
        if (resolver == null) {
            throw new IOException("Design source asset requires an explicit resolver: "
                    + layer.assetId);
        }
        final Bitmap source = resolver.loadBitmap(layer.assetId);
        // Validated before caching, so an invalid load is not stored, and the cache then owns the
        // bitmap.
        requireValidBitmap(source);
        cache.put(layer.assetId, source);
        return source;
    }

    /** Fits a text layer to its box at the given scale and caches the measured bounds. */
    public static Layer fitTextLayer(final Layer tuned, final double widthScale,
                                     final double heightScale) {
        // Non-text and null layers are returned unchanged.
        if (tuned == null || !"text".equals(tuned.kind)) {
            return tuned;
        }
        // The key includes every input that changes the layout, plus both scales and the layer id.
        final String key = tuned.layerId + ":" + tuned.text + ':' + tuned.fontName
                + ':' + tuned.fontSize + ':' + tuned.lineSpacing + ':' + tuned.alignment
                + ':' + tuned.textStyle.toBundle() + ':'
                + tuned.width + ':' + tuned.height + ':' + widthScale + ':'
                + heightScale;
        synchronized (textLayoutCache) {
            if (textLayoutCache.containsKey(key)) {
                // A cache hit is re-anchored to this layer's current position and rotation.
                return relocateLayer((Layer) textLayoutCache.get(key), tuned, widthScale, heightScale);
            }
        }
        // Mirrors drawTextLayer's scaling for a box of layer size times the scales, measured at
        // origin (0,0). The paint has no skew.
        final float contentScale = (float) (Math.min(widthScale, heightScale) / 1000d);
        final RectF target = new RectF(0, 0, (float) (tuned.width * widthScale),
                (float) (tuned.height * heightScale));
        final RectF content = new RectF(target);
        final float preserved = Math.max(1f, (float) (tuned.fontSize * contentScale));
        final float padding = Math.min(20f * contentScale, Math.max(0f,
                Math.min((content.height() - createTextPaint(tuned, preserved).getFontSpacing()) / 2f,
                        content.width() / 2f - 1f)));
        content.inset(padding, padding);
        final int wrapWidth = Math.max(1, (int) Math.floor(content.width()));
        float maxSize = preserved;
        float minSize = Math.max(1f, Math.min(maxSize, content.height() * .035f));
        StaticLayout candidate = buildStaticLayout(tuned.text, createTextPaint(tuned, maxSize), wrapWidth,
                tuned.alignment, tuned.lineSpacing * contentScale);
        // If the full size fits within the half-pixel tolerance, no search is needed; otherwise
        // the same 12-step bisection is used.
        if (candidate.getHeight() <= content.height() + .5f) {
            minSize = maxSize;
        } else {
            for (int index = 0; index < 12; index++) {
                final float trial = (minSize + maxSize) * .5f;
                candidate = buildStaticLayout(tuned.text, createTextPaint(tuned, trial), wrapWidth,
                        tuned.alignment, tuned.lineSpacing * contentScale);
                if (candidate.getHeight() <= content.height() + .5f) minSize = trial; else maxSize = trial;
            }
        }
        final float finalSize = minSize;
        candidate = buildStaticLayout(tuned.text, createTextPaint(tuned, finalSize), wrapWidth,
                tuned.alignment, tuned.lineSpacing * contentScale);
        // The horizontal extent is the union of all laid-out lines. It starts inverted, from
        // wrapWidth to 0, so the first line sets both edges.
        float textLeft = wrapWidth, textRight = 0f;
        for (int line = 0; line < candidate.getLineCount(); line++) {
            textLeft = Math.min(textLeft, candidate.getLineLeft(line));
            textRight = Math.max(textRight, candidate.getLineRight(line));
        }
        final float topOffset = Math.max(0f, content.height() - candidate.getHeight());
        // The vertical offset follows the same bottom / centre / top rule that drawTextLayer uses
        // when drawing.
        final float vertical = "bottom".equals(
                tuned.textStyle.verticalAlignment) ? topOffset
                : "center".equals(tuned.textStyle.verticalAlignment)
                ? topOffset / 2f : 0f;
        final float bounded = Math.max(1f, textRight - textLeft);
        // The text extent is padded by 20 × contentScale on every side (40 in total per axis) and
        // divided by the scales to return to layer units. The font size is also converted back.
        final Layer cached = tuned.withBounds(
                (content.left + textLeft - 20f * contentScale) / widthScale,
                (content.top + vertical - 20f * contentScale) / heightScale,
                (bounded + 40f * contentScale) / widthScale,
                (candidate.getHeight() + 40f * contentScale) / heightScale)
                .withSize(finalSize / contentScale);
        // The fit is computed outside the lock, so two threads may compute the same key; the later
        // put replaces the earlier one.
        synchronized (textLayoutCache) {
            textLayoutCache.put(key, cached);
        }
        return relocateLayer(cached, tuned, widthScale, heightScale);
    }

    public static Bitmap applyImageFilter(final Bitmap source, final String id, final double amount) {
        // Unknown filter ids are not checked here. Null, "origin", "original" and near-zero
        // amounts return the source itself, with no copy made.
        if (id == null || "origin".equals(id) || "original".equals(id)
                || amount <= .0001d) return source;
        final float value = (float) amount;
        final ColorMatrix matrix;
        switch (id) {
            case "vivid":
                // Strength scales linearly with amount. At amount 1, vivid gives saturation 1.52,
                // contrast 1.18 and brightness 0.015.
                matrix = createContrastMatrix(1f + .52f * value, 1f + .18f * value,
                        .015f * value);
                break;
            case "monochrome":
                // At amount 1 saturation reaches 0, giving full greyscale with slightly raised
                // contrast.
                matrix = createContrastMatrix(1f - value, 1f + .08f * value, 0f);
                break;
            case "warm":
                // Warm boosts red and slightly green, cuts blue and lifts red; cool does the
                // opposite for blue.
                matrix = createTintMatrix(1f + .08f * value, 1f + .015f * value,
                        1f - .08f * value, .012f * value, 0f);
                break;
            case "cool":
                matrix = createTintMatrix(1f - .07f * value, 1f, 1f + .09f * value,
                        0f, .012f * value);
                break;
            case "fade":
                matrix = createContrastMatrix(1f - .22f * value, 1f - .18f * value,
                        .035f * value);
                break;
            case "film":
                final float strength = .32f * value;
                // Blends from identity at strength 0 toward a matrix whose diagonal is 0.393,
                // 0.686 and 0.131 at strength 1. Amount 1 gives strength 0.32.
                matrix = new ColorMatrix(new float[]{
                        1f - .607f * strength, .769f * strength, .189f * strength, 0f, 0f,
                        .349f * strength, 1f - .314f * strength, .168f * strength, 0f, 0f,
                        .272f * strength, .534f * strength, 1f - .869f * strength, 0f, 0f,
                        0f, 0f, 0f, 1f, 0f});
                // postConcat applies the contrast and desaturation after the tint.
                matrix.postConcat(createContrastMatrix(1f - .12f * value,
                        1f + .14f * value, 0f));
                break;
            default:
                // An unknown filter raises an IOException without a throws clause; callers such as
                // applyEffects declare IOException.
                throw throwUnchecked(new IOException("Unsupported Image Studio layer filter: " + id));
        }
        final Bitmap output;
        try { output = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                Bitmap.Config.ARGB_8888); }
        catch (final OutOfMemoryError error) {
            throw throwUnchecked(new IOException("Not enough memory for the Image Studio layer filter", error));
        }
        // Copies whether the source has alpha to the new bitmap, whose config is always ARGB_8888.
        output.setHasAlpha(source.hasAlpha());
        final Canvas canvas = new Canvas(output);
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        paint.setColorFilter(new ColorMatrixColorFilter(matrix));
        canvas.drawBitmap(source, 0f, 0f, paint);
        if ("film".equals(id)) {
            final Paint vignette = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
            final float radius = Math.max(1f, Math.min(source.getWidth(),
                    source.getHeight()) * .72f);
            // The vignette stays clear out to 55% of the radius, which is 72% of the shorter side,
            // then darkens to alpha 255 × amount × 0.55 (140 at amount 1). CLAMP keeps the corners
            // at full darkness.
            vignette.setShader(new RadialGradient(source.getWidth() * .5f,
                    source.getHeight() * .5f, radius, new int[]{0, 0,
                    Color.argb(Math.round(255f * value * .55f), 0, 0, 0)},
                    new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawRect(0f, 0f, source.getWidth(), source.getHeight(), vignette);
        }
        return output;
    }

    /** Throws a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(final Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so the original checked exception leaves
        // unchanged. The RuntimeException return type lets callers write throw
        // throwUnchecked(...), but the method never returns.
        throw (T) thrown;
    }

}
