/*
 * Draws photo collages onto Android canvases for on-screen previews and for JPEG export. Previews
 * flow from decodePreviews into renderPreview and renderCollage, which paints the background, then
 * each layer through drawLayer (filters, cell bounds, clip path, photo matrix), then the overlays.
 * Export runs exportJpeg through renderFullBitmap: ordinary layouts decode every source at full
 * size and reuse renderCollage, while long stitches decode and draw one page at a time. The static
 * paint and the per-thread background bitmap are shared by all callers. Cancellation is polled
 * between steps through a caller flag, the thread interrupt state and
 * CompositeRenderer.checkCancelled.
 */
package com.mm.camera.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.camera.ConstantLookups;
import app.camera.OutputLimits;

import app.editor.BoundsMath;
import app.editor.CollageTemplates;
import app.editor.ExportResult;
import app.editor.DesignRenderer;
import app.editor.EditSession;
import app.editor.EditorSource;
import app.editor.LutPresets;
import app.editor.ImageOps;
import app.editor.PrivacyRenderer;
import app.editor.TemplateInfo;

import app.geometry.CoordinateMapper;

/**
 * Holds only static helpers; bitmaps created here are recycled by whichever method made them, and
 * caller-owned bitmaps are never recycled by the drawing code.
 */
public abstract class CollageRenderer {
    /**
     * One shared paint with filtering and dithering for every bitmap draw; callers never change
     * it, so concurrent use only reads it.
     */
    public static final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
    /**
     * A bitmap set here for the current thread replaces the template palette as the collage
     * background in drawBackground.
     */
    public static final ThreadLocal<Bitmap> threadBitmap = new ThreadLocal<>();

    /**
     * Both the caller's flag and a thread interrupt raise the same "EXPORT_CANCELLED" IOException,
     * so callers treat either the same way; a null flag relies on the interrupt alone.
     */
    public static void checkCancelled(AtomicBoolean cancelled) throws IOException {
        if ((cancelled != null && cancelled.get()) || Thread.currentThread().isInterrupted()) throw new IOException("EXPORT_CANCELLED");
    }

    /**
     * The max argument is passed to createPreview as the preview size limit. The returned list
     * matches sources by index, which renderCollage requires. If any source fails, the previews
     * decoded so far are recycled before the error is rethrown.
     */
    public static ArrayList<Bitmap> decodePreviews(int max, Context context, List<ImageStudioCollageProject.Source> sources) throws IOException {
        ArrayList<Bitmap> result = new ArrayList<>();
        try {
            for (ImageStudioCollageProject.Source source : sources) {
                CompositeRenderer.checkCancelled();
                EditorSource editorSource = openSource(context, source);
                Bitmap decoded = editorSource.createPreview(context, max);
                // When orientation produces a new bitmap, the unrotated decode is no longer needed
                // and is recycled at once to limit memory.
                Bitmap oriented = PrivacyRenderer.orientBitmap(editorSource.rotation, decoded);
                if (oriented != decoded) decoded.recycle();
                result.add(oriented);
            }
            return result;
        } catch (Exception e) {
            recycleBitmaps(result);
            if (e instanceof IOException) throw (IOException) e;
            // Non-IO failures are wrapped so callers only need to handle IOException.
            throw new IOException("Unable to decode collage previews", e);
        }
    }

    /**
     * Requires one bitmap per source, with bitmaps.get(i) belonging to sources.get(i); a mismatch
     * or an unknown template throws before anything is drawn. The clip is saved and restored in
     * finally, so the caller's canvas state comes back even when a layer throws.
     */
    public static void renderCollage(Context context, Canvas canvas, RectF rect, ArrayList<Bitmap> bitmaps, List<ImageStudioCollageProject.Source> sources, ImageStudioCollageProject.State state, AtomicBoolean cancelled) {
        TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
        if (template == null || bitmaps.size() != sources.size()) throw new IllegalArgumentException("collage render contract is invalid");
        canvas.save();
        canvas.clipRect(rect);
        try {
            drawBackground(canvas, rect, template);
            // Layers are drawn in list order, so later layers paint over earlier ones.
            for (int index = 0; index < state.layers.size(); index++) {
                // This method declares no IOException, so a cancellation from the shared check is
                // rethrown unchecked.
                try { CompositeRenderer.checkCancelled(); } catch (IOException e) { throw new IllegalStateException(e);
                }
                if ((cancelled != null && cancelled.get()) || Thread.currentThread().isInterrupted()) throw new IllegalStateException("EXPORT_CANCELLED");
                ImageStudioCollageProject.Layer layer = state.layers.get(index);
                Bitmap bitmap = bitmaps.get(layer.sourceIndex);
                drawLayer(context, sources.get(layer.sourceIndex), canvas, rect, bitmap, layer, state, template, index);
            }
            drawOverlays(canvas, rect, state, template);
        } finally { canvas.restore(); }
    }

    /**
     * A per-thread bitmap is stretched over the whole rect and the palette is ignored. Otherwise
     * two equal palette colors give a solid fill, and two different colors give a diagonal
     * gradient from the top-left to the bottom-right corner.
     */
    public static void drawBackground(Canvas canvas, RectF rect, TemplateInfo template) {
        Bitmap bitmap = threadBitmap.get();
        if (bitmap != null) { canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
        return; }
        int[] palette = CollageTemplates.paletteFor(template);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
        if (palette[0] == palette[1]) paint.setColor(palette[0]);
        else paint.setShader(new LinearGradient(rect.left, rect.top, rect.right, rect.bottom, palette[0], palette[1], Shader.TileMode.CLAMP));
        canvas.drawRect(rect, paint);
    }

    /**
     * applyFilters may return a new bitmap; the finally block recycles only that filtered copy,
     * never the caller's bitmap. The canvas is rotated around the cell centre first so the frame,
     * clip and photo turn together. The frame is drawn before the clip so it can extend past the
     * cell. The border is drawn after restore because drawStrokeBorder applies the rotation
     * itself.
     */
    public static void drawLayer(Context context, ImageStudioCollageProject.Source source, Canvas canvas, RectF canvasRect, Bitmap source_bitmap, ImageStudioCollageProject.Layer layer, ImageStudioCollageProject.State state, TemplateInfo template, int layerIndex) {
        Bitmap bitmap = source_bitmap;
        try { bitmap = applyFilters(context, source, source_bitmap, layer); } catch (IOException e) { throw new IllegalStateException("Unable to filter collage image", e); }
        try {
            RectF bounds = layerRect(canvasRect, layer, state);
            canvas.save();
            canvas.rotate((float) layer.rotationDegrees, bounds.centerX(), bounds.centerY());
            drawFrameShadow(canvas, bounds, template);
            canvas.clipPath(buildClipPath(bounds, layer.mask, template.variant, layerIndex));
            Matrix matrix = layerMatrix(bitmap, bounds, layer, "longStitch".equals(template.mode));
            canvas.drawBitmap(bitmap, matrix, bitmapPaint);
            canvas.restore();
            drawStrokeBorder(canvas, bounds, template, layer.rotationDegrees);
        } finally { if (bitmap != source_bitmap && !bitmap.isRecycled()) bitmap.recycle(); }
    }

    /**
     * Builds the photo-to-cell matrix in two ways. With a photoTransform, the photo is centred on
     * the origin and scaled. It then gets its quarter turns, flips, free rotation, and finally a
     * move to the cell centre plus the offset. Matrix post operations run in that sequence.
     * Without one, the older crop fields scale the photo and shift it within the overflow.
     */
    public static Matrix layerMatrix(Bitmap source, RectF destination, ImageStudioCollageProject.Layer layer, boolean longStitch) {
        ImageStudioCollageProject.PhotoTransform transform = layer.photoTransform;
        // An odd number of quarter turns swaps width and height, so the fit is computed against
        // the turned size.
        boolean quarterTurned = transform != null && transform.quarterTurns % 2 != 0;
        float baseWidth = quarterTurned ? source.getHeight() : source.getWidth();
        float baseHeight = quarterTurned ? source.getWidth() : source.getHeight();
        float baseScale;
        // Long stitches fit the whole photo, other layouts fill the cell.
        if (longStitch) baseScale = Math.min(destination.width() / baseWidth, destination.height() / baseHeight);
        else baseScale = Math.max(destination.width() / baseWidth, destination.height() / baseHeight);
        float scale;
        float translateX;
        float translateY;
        if (transform != null) {
            Matrix m = new Matrix();
            m.postTranslate(-source.getWidth() / 2f, -source.getHeight() / 2f);
            float previewScale = baseScale * (float) transform.scale;
            m.postScale(previewScale, previewScale);
            m.postRotate(transform.quarterTurns * 90);
            m.postScale(layer.horizontallyFlipped ? -1f : 1f, layer.verticallyFlipped ? -1f : 1f);
            m.postRotate((float) transform.rotationDegrees);
            m.postTranslate(CoordinateMapper.alongWidth((float) transform.offsetX, destination.centerX(), destination), destination.height() * (float) transform.offsetY + destination.centerY());
            return m;
        }
        // Here quarterTurned is false, so baseScale uses the raw size. Continuing the example at
        // cropScale 1: the photo becomes 666.7x500, leaving travelX 166.7 and travelY 0 for the
        // crop offsets to pan through.
        scale = baseScale * (float) layer.cropScale;
        float width = source.getWidth() * scale;
        float height = source.getHeight() * scale;
        float travelX = Math.max(0f, width - destination.width());
        float travelY = Math.max(0f, height - destination.height());
        translateX = ConstantLookups.scaleOffsetFloat((float) layer.cropOffsetX, travelX, 0.5f, destination.centerX());
        translateY = ConstantLookups.scaleOffsetFloat((float) layer.cropOffsetY, travelY, 0.5f, destination.centerY());
        Matrix matrix = new Matrix();
        matrix.postScale(scale, scale);
        matrix.postTranslate(translateX - width * 0.5f, translateY - height * 0.5f);
        // Flips mirror around the cell centre after placement, so a flipped photo stays in the
        // same cell.
        if (layer.horizontallyFlipped || layer.verticallyFlipped) matrix.postScale(layer.horizontallyFlipped ? -1f : 1f, layer.verticallyFlipped ? -1f : 1f, destination.centerX(), destination.centerY());
        return matrix;
    }

    /**
     * Unknown or null masks fall back to a plain rectangle. For a rounded rectangle the corner
     * radius is 8% of the shorter side, so a 400x300 cell gets 24. For polygon and irregular
     * masks, CollageTemplates.shapePoints supplies the points for this variant and layer, which
     * are mapped into the rect and closed into a path.
     */
    public static Path buildClipPath(RectF rect, String mask, int variant, int index) {
        Path path = new Path();
        if ("circle".equals(mask)) path.addOval(rect, Path.Direction.CW);
        else if ("roundedRectangle".equals(mask)) {
            float corner = Math.min(rect.width(), rect.height()) * 0.08f;
            path.addRoundRect(rect, corner, corner, Path.Direction.CW);
        } else if ("polygon".equals(mask) || "irregular".equals(mask)) {
            List<double[]> points = CollageTemplates.shapePoints(variant, index, mask);
            for (int index2 = 0; index2 < points.size(); index2++) {
                float pointX = CoordinateMapper.alongWidth((float)points.get(index2)[0], rect.left, rect);
                float pointY = CoordinateMapper.alongHeight((float)points.get(index2)[1], rect.top, rect);
                if (index2 == 0) path.moveTo(pointX, pointY); else path.lineTo(pointX, pointY);
            }
            path.close();
        } else path.addRect(rect, Path.Direction.CW);
        return path;
    }

    /**
     * Only freeform templates whose variant mod 5 is 0, 1 or 2 get a paper frame; every other
     * template returns here without drawing.
     */
    public static void drawFrameShadow(Canvas canvas, RectF rect, TemplateInfo template) {
        String[] modeNames = CollageTemplates.modeNames;
        String frame = "freeform".equals(template.mode) ? switch (template.variant % 5) {
            case 0 -> "template.frame.gallery";
            case 1 -> "template.frame.polaroid";
            case 2 -> "template.frame.film";
            default -> null;
        } : null;
        if (frame == null) return;
        Paint shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadow.setColor(Color.argb(70, 0, 0, 0));
        // The shadow extends 2.5% of the cell beyond the left and top. The bottom extends 13% for
        // the polaroid frame, which leaves a wide bottom strip, and 3.5% for the others.
        RectF shadowRect = new RectF(rect.left - rect.width() * 0.025f, rect.top - rect.height() * 0.025f, CoordinateMapper.alongWidth(0.025f, rect.right, rect), rect.bottom + rect.height() * ("template.frame.polaroid".equals(frame) ? 0.13f : 0.035f));
        canvas.drawRoundRect(shadowRect, rect.width() * 0.025f, rect.width() * 0.025f, shadow);
        Paint paper = new Paint(Paint.ANTI_ALIAS_FLAG); paper.setColor(Color.WHITE);
        RectF frameRect = new RectF(shadowRect);
        // The white paper is the shadow rect lifted by at least one pixel (1.2% of the cell
        // height), so the shadow shows along its lower edge.
        frameRect.offset(0f, -Math.max(1f, rect.height() * 0.012f));
        canvas.drawRoundRect(frameRect, rect.width() * 0.018f, rect.width() * 0.018f, paper);
    }

    /**
     * Only freeform variant 3 (mod 5) gets a white outline, at least 1 px thick and otherwise 0.8%
     * of the cell width. It re-applies the layer rotation because drawLayer has already restored
     * the canvas.
     */
    public static void drawStrokeBorder(Canvas canvas, RectF rect, TemplateInfo template, double rotationDegrees) {
        if (!"freeform".equals(template.mode) || template.variant % 5 != 3) return;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(Math.max(1f, rect.width() * 0.008f)); paint.setColor(Color.WHITE);
        canvas.save(); canvas.rotate((float) rotationDegrees, rect.centerX(), rect.centerY());
        canvas.drawRect(rect, paint); canvas.restore();
    }

    public static void drawOverlays(Canvas canvas, RectF rect, ImageStudioCollageProject.State state, TemplateInfo template) {
        // Poster templates get an accent bar across the span returned by CoordinateMapper for 4%
        // and 22% of the width. Even variants put it near the top (1.6% of the height) and odd
        // variants near the bottom (96.5%). It is white for the retroFilm, magazine and festival
        // styles and black for the rest.
        if ("poster".equals(template.mode)) {
            boolean topAccent = template.variant % 2 == 0; int accentColor = "retroFilm".equals(template.style) || "magazine".equals(template.style) || "festival".equals(template.style) ? Color.WHITE : Color.BLACK;
            Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(accentColor);
            float y = rect.top + rect.height() * (topAccent ? 0.016f : 0.965f);
            canvas.drawRoundRect(CoordinateMapper.alongWidth(0.04f, rect.left, rect), y, CoordinateMapper.alongWidth(0.22f, rect.left, rect), y + Math.max(2f, rect.height() * 0.012f), rect.height() * 0.006f, rect.height() * 0.006f, line);
            for (ImageStudioCollageProject.PosterText text : state.posterTexts) {
                RectF bounds = posterTextBounds(rect, text);
                TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
                // Font size is a fraction of the canvas width with a 1 px floor; for example,
                // fontSize 0.05 on a 1200 px canvas gives 60 px. The title text uses bold, and all
                // other texts use normal weight.
                paint.setColor(text.color); paint.setTextSize(Math.max(1f, rect.width() * (float)text.fontSize));
                paint.setTypeface(Typeface.create(text.fontName, "poster.title".equals(text.id) ? Typeface.BOLD : Typeface.NORMAL));
                Layout.Alignment alignment = "left".equals(text.alignment) ? Layout.Alignment.ALIGN_NORMAL : "right".equals(text.alignment) ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_CENTER;
                // Text wraps to the box width (at least 1 px), keeps at most five lines, and
                // spaces lines by a width fraction.
                StaticLayout layout = StaticLayout.Builder.obtain(text.text, 0, text.text.length(), paint, Math.max(1, Math.round(bounds.width()))).setAlignment(alignment).setIncludePad(false).setLineSpacing(rect.width() * (float)text.lineSpacing, 1f).setMaxLines(5).build();
                // Each text turns around its own box centre and is clipped to that box, then
                // centred vertically inside it when the laid-out text is shorter than the box.
                canvas.save(); canvas.rotate((float)text.rotationDegrees, bounds.centerX(), bounds.centerY()); canvas.clipRect(bounds);
                canvas.translate(bounds.left, bounds.top + Math.max(0f, (bounds.height() - layout.getHeight()) * 0.5f)); layout.draw(canvas); canvas.restore();
            }
        }
        // Long-stitch page numbers are two-digit labels such as "03" for the third layer. They are
        // right-aligned and inset 0.4 text sizes from each page's bottom-right corner. The text
        // size is at least 12 px, otherwise 1.8% of the shorter canvas side.
        if ("longStitch".equals(template.mode) && state.showsPageNumbers) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG); paint.setColor(Color.argb(190, 255, 255, 255)); paint.setTextAlign(Paint.Align.RIGHT); paint.setTextSize(Math.max(12f, Math.min(rect.width(), rect.height()) * 0.018f)); paint.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
            for (int pageIndex = 0; pageIndex < state.layers.size(); pageIndex++) {
                RectF bounds = layerRect(rect, state.layers.get(pageIndex), state);
                canvas.drawText(String.format(Locale.US, "%02d", pageIndex + 1), bounds.right - paint.getTextSize() * 0.4f, bounds.bottom - paint.getTextSize() * 0.4f, paint);
            }
        }
    }

    /**
     * Poster text positions and sizes are fractions of the canvas, placed through CoordinateMapper
     * on each axis.
     */
    public static RectF posterTextBounds(RectF rect, ImageStudioCollageProject.PosterText text) { return new RectF(CoordinateMapper.alongWidth((float)text.x, rect.left, rect), CoordinateMapper.alongHeight((float)text.y, rect.top, rect), CoordinateMapper.alongWidth((float)(text.x + text.width), rect.left, rect), CoordinateMapper.alongHeight((float)(text.y + text.height), rect.top, rect)); }
    /**
     * Margin and spacing are fractions of the canvas. Example: a 1000x800 canvas, margin 0.05,
     * spacing 0.02, layer x 0, y 0, width 0.5, height 1. This gives insets of 50 and 40, a usable
     * area of 900x720 and half-gaps of 10 and 8, so the cell is (60, 48)-(490, 752). A minimal
     * positive size is enforced so a cell never collapses.
     */
    public static RectF layerBoundsWithMargin(RectF canvas, ImageStudioCollageProject.Layer layer, double margin, double spacing) { float margins = (float)margin; float horizontal = canvas.width() * margins; float vertical = canvas.height() * margins; float usableWidth = Math.max(1f, canvas.width() - horizontal * 2f); float usableHeight = Math.max(1f, canvas.height() - vertical * 2f); float spacings = (float)spacing; float spaceX = canvas.width() * spacings * 0.5f; float spaceY = canvas.height() * spacings * 0.5f; float left = (float)layer.x * usableWidth + (canvas.left + horizontal) + spaceX; float top = (float)layer.y * usableHeight + (canvas.top + vertical) + spaceY; float right = (float)layer.width * usableWidth + left - spaceX * 2f; float bottom = (float)layer.height * usableHeight + top - spaceY * 2f; return new RectF(left, top, Math.max(left + 1e-6f, right), Math.max(1e-6f + top, bottom)); }

    /**
     * Layouts other than long stitch, and unknown templates, use the margin-based cell.
     */
    public static RectF layerRect(RectF canvas, ImageStudioCollageProject.Layer layer, ImageStudioCollageProject.State state) {
        TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
        if (template == null || !"longStitch".equals(template.mode)) return layerBoundsWithMargin(canvas, layer, state.outerMargin, state.spacing);
        // Long stitches lay the pages out in a row (variant 4) or a column, with equal gaps between them.
        int index = state.layers.indexOf(layer);
        // Spacing is clamped to 0 to 0.09. For example, spacing 0.05 gives a block scale of 1/1.1
        // = 0.909 and a gap of 0.0455 across the stack.
        double spacing = Math.max(0.0, Math.min(0.09, state.spacing));
        double blockScale = 1.0 / (1.0 + 2.0 * spacing);
        int variant = template.variant;
        // The gap along the stacking axis is divided by the canvas aspect ratio so gaps look equal
        // in pixels. On a 1000x4000 column the ratio is 4, so unitGap is 0.0114, and three pages
        // leave 1 - 0.0114 x 4 = 0.955 of the height for the pages.
        double pageRatio = template.variant % 5 == 4 ? (double)state.canvasWidth / state.canvasHeight : (double)state.canvasHeight / state.canvasWidth;
        double gap = spacing * blockScale;
        double unitGap = gap / pageRatio;
        double axisUnits = 1.0 - unitGap * (state.layers.size() + 1);
        if (variant % 5 == 4) {
            // In a row, each page's start adds one unit gap per page before it plus its own x
            // scaled into the remaining length. The cross-axis size is the block scale, offset by
            // the gap.
            float x = CoordinateMapper.alongWidth((float)(unitGap * Math.max(1, index + 1) + layer.x * axisUnits), canvas.left, canvas);
            float y = CoordinateMapper.alongHeight((float)gap, canvas.top, canvas);
            return new RectF(x, y, CoordinateMapper.alongWidth((float)(layer.width * axisUnits), x, canvas), CoordinateMapper.alongHeight((float)blockScale, y, canvas));
        }
        // Columns mirror the row case with the axes swapped.
        float y = CoordinateMapper.alongHeight((float)(unitGap * Math.max(1, index + 1) + layer.y * axisUnits), canvas.top, canvas);
        float x = CoordinateMapper.alongWidth((float)gap, canvas.left, canvas);
        return new RectF(x, y, CoordinateMapper.alongWidth((float)blockScale, x, canvas), CoordinateMapper.alongHeight((float)(layer.height * axisUnits), y, canvas));
    }

    /**
     * The file must still exist, and its hash and scaled size must equal the values stored in the
     * project; any difference aborts instead of rendering a different image.
     */
    public static EditorSource openSource(Context context, ImageStudioCollageProject.Source source) throws IOException {
        File file = new File(source.path);
        if (!file.isFile()) throw new IOException("Collage source is missing");
        EditorSource editorSource = EditorSource.createPhoto(context, file.getAbsolutePath(), null, null);
        if (!source.sha256.equals(editorSource.hash) || source.width != editorSource.getScaledWidth() || source.height != editorSource.getScaledHeight()) throw new IOException("Collage source identity changed");
        return editorSource;
    }

    /**
     * The layer's own filter is applied first. Then, with a context and a photo recipe, the recipe
     * edits run. Finally, any enhancement list is applied. Each step replaces output and recycles
     * the previous intermediate, but only when it is not the caller's input. A null context skips
     * the recipe step.
     */
    public static Bitmap applyFilters(Context context, ImageStudioCollageProject.Source source, Bitmap input, ImageStudioCollageProject.Layer layer) throws IOException {
        CompositeRenderer.checkCancelled();
        Bitmap output = DesignRenderer.applyImageFilter(input, layer.filterIdentifier, layer.filterIntensity);
        try {
            if (context != null && layer.photoRecipe != null) {
                EditSession layerSession = RecipeFactory.buildPhotoProject(source, layer); EditSession renderSession = layerSession;
                // Filters that are not LUT presets are applied here, then the recipe's filter is reset to origin.
                if (!"origin".equals(renderSession.getFilter()) && LutPresets.findPreset(renderSession.getFilter()) == null) {
                    Bitmap registered = DesignRenderer.applyImageFilter(output, renderSession.getFilter(), renderSession.getFilterIntensity());
                    if (output != input && registered != output) output.recycle();
                    output = registered; renderSession.document.setValue("filter", "origin", null);
                }
                Bitmap recipeOutput = BoundsMath.renderEdits(context, output, 1, renderSession.deriveEditable(), true, true, true, null);
                if (output != input) output.recycle();
                output = recipeOutput;
            }
            if (layer.enhancements != null && layer.enhancements.items.size() > 0) {
                Bitmap enhanced = ImageOps.applyLayerEffects(output, RecipeFactory.buildEnhanceProject(source, layer).readEnhancements(), null);
                if (output != input) output.recycle(); output = enhanced;
            }
            CompositeRenderer.checkCancelled();
            return output;
        } catch (IOException | RuntimeException e) { if (output != input && !output.isRecycled()) output.recycle(); throw e; }
    }

    /**
     * Rendering a copied state with its layers' filters, recipes and enhancements cleared shows
     * the bare photos. A null context and a null cancel flag mean only the thread interrupt and
     * the shared check can stop it.
     */
    public static void renderWithoutFilters(Canvas canvas, RectF rect, ArrayList<Bitmap> bitmaps, List<ImageStudioCollageProject.Source> sources, ImageStudioCollageProject.State state) { ImageStudioCollageProject.State withoutFilters = state.copy(); for (ImageStudioCollageProject.Layer layer : withoutFilters.layers) { layer.filterIdentifier = null; layer.filterIntensity = 0.0; layer.photoRecipe = null; layer.enhancements = null; } renderCollage(null, canvas, rect, bitmaps, sources, withoutFilters, null); }

    /**
     * Renders, encodes at JPEG quality 94 into a temp file under the cache directory, and syncs it
     * to disk. The bitmap is recycled before the bytes are read back, so both are not held at
     * once. The finally block deletes the temp file on every path and recycles the bitmap if it is
     * still held.
     */
    public static ExportResult exportJpeg(Context context, ImageStudioCollageProject project, AtomicBoolean cancelled) throws IOException {
        Bitmap bitmap = null; File temporaryFile = null;
        try {
            bitmap = renderFullBitmap(context, project, cancelled);
            int width = bitmap.getWidth(), height = bitmap.getHeight();
            File directory = new File(context.getCacheDir(), "mmstudio-collage-output");
            if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Unable to stage collage output");
            temporaryFile = File.createTempFile("collage-", ".jpg", directory);
            try (FileOutputStream outputStream = new FileOutputStream(temporaryFile)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 94, outputStream)) throw new IOException("Collage JPEG encoder rejected the output");
                outputStream.flush();
                outputStream.getFD().sync();
            }
            bitmap.recycle(); bitmap = null;
            byte[] bytes = readFileBytes(temporaryFile);
            // A valid JPEG starts with the SOI marker and ends with the EOI marker.
            if (bytes.length < 4 || bytes[0] != (byte) 0xFF || bytes[1] != (byte) 0xD8 || bytes[bytes.length - 2] != (byte) 0xFF || bytes[bytes.length - 1] != (byte) 0xD9) throw new IOException("Collage JPEG encoder rejected the output");
            checkCancelled(cancelled);
            return new ExportResult(bytes, "jpeg", "image/jpeg", "jpg", width, height, false, false, "sRGB", "android-canvas/collage-v1");
        } finally { if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); if (temporaryFile != null && temporaryFile.exists()) temporaryFile.delete(); }
    }

    /**
     * Long stitches may be scaled down to fit. Other layouts must already be within limits or the
     * export fails.
     */
    public static Bitmap renderFullBitmap(Context context, ImageStudioCollageProject project, AtomicBoolean cancelled) throws IOException {
        List<ImageStudioCollageProject.Source> sources = project.sources();
        ImageStudioCollageProject.State state = project.state();
        TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
        if (template == null) throw new IOException("Collage template is unavailable");
        int[] outputSize = new int[]{state.canvasWidth, state.canvasHeight};
        OutputLimits limits = ImageOps.buildCacheConfig(context);
        if ("longStitch".equals(template.mode)) {
            // Shrink the stitch to the side limit and to about half of the free heap at four bytes per pixel.
            Runtime runtime = Runtime.getRuntime();
            long usableHeap = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
            int width = outputSize[0];
            int height = outputSize[1];
            if (width < 1 || height < 1 || usableHeap < 1L) throw new IllegalArgumentException("long stitch memory inputs are invalid");
            // Example: 200 MiB usable heap gives 209715200 x 0.52 / 4 = 27262976 pixels. A floor
            // of 1048576 pixels applies when the heap is nearly full.
            long heapPixels = Math.max(1048576L, (long) Math.floor(usableHeap * 0.52 / 4.0));
            long pixelBudget = Math.min(limits.maxPixels, heapPixels);
            double maxSide = limits.maxSide;
            // Example: a 2000x30000 stitch with maxSide 15000 gets scale 0.5, which is 15000000
            // pixels. A 10000000 budget multiplies that by sqrt(10/15), giving 0.408, and the
            // output becomes 816x12247. Neither side goes below 64.
            double scale = Math.min(1.0, maxSide / Math.max(width, height));
            double pixels = (double) width * height * scale * scale;
            if (pixels > pixelBudget) scale *= Math.sqrt((double) pixelBudget / pixels);
            outputSize = new int[]{Math.max(64, (int) Math.floor(width * scale)), Math.max(64, (int) Math.floor(height * scale))};
        } else {
            // Any change fitDimensions would make counts as too large, for example
            // "OUTPUT_TOO_LARGE:9000x9000".
            int[] fitted = limits.fitDimensions(outputSize[0], outputSize[1]);
            if (fitted[0] != outputSize[0] || fitted[1] != outputSize[1]) throw new IOException("OUTPUT_TOO_LARGE:" + outputSize[0] + "x" + outputSize[1]);
        }
        checkCancelled(cancelled);

        if ("longStitch".equals(template.mode)) {
            TemplateInfo stitchTemplate = CollageTemplates.findTemplateById(state.templateIdentifier);
            if (stitchTemplate == null) throw new IOException("Long stitch template is unavailable");
            RectF rect = new RectF(0, 0, outputSize[0], outputSize[1]);
            Bitmap output = null;
            try {
                output = Bitmap.createBitmap(outputSize[0], outputSize[1], Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(output);
                // The stitch path skips renderCollage and its clip, so the background, layers and
                // overlays are drawn here directly.
                drawBackground(canvas, rect, stitchTemplate);
                // Pages are decoded one at a time at the size they are drawn at, to keep memory low.
                for (int index = 0; index < state.layers.size(); index++) {
                    checkCancelled(cancelled);
                    ImageStudioCollageProject.Layer layer = state.layers.get(index);
                    ImageStudioCollageProject.Source source = sources.get(layer.sourceIndex);
                    EditorSource editorSource = openSource(context, source);
                    RectF bounds = layerRect(rect, layer, state);
                    // The decode size is the cell's longer side times any crop zoom above 1,
                    // bounded to 256..8192. A 900x1300 cell at cropScale 1.5 asks for 1950.
                    int target = Math.max(256, Math.min(8192, (int)Math.ceil(Math.max(bounds.width(), bounds.height()) * Math.max(1.0, layer.cropScale))));
                    Bitmap raw = editorSource.createPreview(context, target);
                    Bitmap oriented = null;
                    try {
                        oriented = PrivacyRenderer.orientBitmap(editorSource.rotation, raw);
                        if (oriented != raw) { raw.recycle(); raw = null; }
                        drawLayer(context, source, canvas, rect, oriented, layer, state, stitchTemplate, index);
                    } finally {
                        // Each page bitmap is released before the next is decoded, so only one
                        // page is in memory beside the output.
                        if (oriented != null && !oriented.isRecycled()) oriented.recycle();
                        if (raw != null && !raw.isRecycled()) raw.recycle();
                    }
                }
                drawOverlays(canvas, rect, state, stitchTemplate);
                checkCancelled(cancelled);
                return output;
            } catch (OutOfMemoryError e) { if (output != null && !output.isRecycled()) output.recycle(); throw new IOException("Not enough memory to render the long stitch", e);
            } catch (Throwable error) { if (output != null && !output.isRecycled()) output.recycle(); throw error; }
        } else {
            // Every source is held at full size at once, and the finally block recycles all of
            // them whether rendering succeeds or fails.
            ArrayList<Bitmap> full = new ArrayList<>();
            Bitmap output = null;
            try {
                for (ImageStudioCollageProject.Source source : sources) {
                    checkCancelled(cancelled);
                    EditorSource editorSource = openSource(context, source);
                    Bitmap raw = editorSource.decodeFullSize(context);
                    Bitmap oriented = PrivacyRenderer.orientBitmap(editorSource.rotation, raw);
                    if (oriented != raw) raw.recycle();
                    full.add(oriented);
                }
                checkCancelled(cancelled);
                output = Bitmap.createBitmap(outputSize[0], outputSize[1], Bitmap.Config.ARGB_8888);
                renderCollage(context, new Canvas(output), new RectF(0, 0, outputSize[0], outputSize[1]), full, sources, state, cancelled);
                checkCancelled(cancelled);
                return output;
            } catch (OutOfMemoryError e) { if (output != null && !output.isRecycled()) output.recycle(); throw new IOException("Not enough memory to render the full collage", e);
            } catch (Throwable error) { if (output != null && !output.isRecycled()) output.recycle(); throw error; } finally { recycleBitmaps(full); }
        }
    }

    /**
     * Rejects non-positive sizes before allocating. The caller keeps ownership of the preview
     * bitmaps, and the new output is recycled if rendering or cancellation throws.
     */
    public static Bitmap renderPreview(Context context, ArrayList<Bitmap> bitmaps, List<ImageStudioCollageProject.Source> sources, ImageStudioCollageProject.State state, int width, int height, AtomicBoolean cancelled) throws IOException {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("preview size is invalid");
        checkCancelled(cancelled);
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        try { renderCollage(context, new Canvas(output), new RectF(0, 0, width, height), bitmaps, sources, state, cancelled); checkCancelled(cancelled); return output; } catch (RuntimeException | IOException e) { output.recycle(); throw e; }
    }

    /**
     * Skips null and already recycled entries, so it can be called on partly filled or already
     * cleared lists.
     */
    public static void recycleBitmaps(ArrayList<Bitmap> bitmaps) { for (Bitmap bitmap : bitmaps) if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle(); }

    public static byte[] readFileBytes(File file) throws IOException {
        // Files under 4 bytes cannot hold both JPEG markers, and files larger than an int cannot
        // fit one array.
        if (!file.isFile() || file.length() < 4 || file.length() > Integer.MAX_VALUE) throw new IOException("Encoded collage output is invalid");
        byte[] bytes = new byte[(int)file.length()]; int offset = 0;
        // Keeps reading until the array is full, because a single read may return fewer bytes. An
        // early end of stream stops the loop, and the length check after it reports that.
        try (FileInputStream inputStream = new FileInputStream(file)) { while (offset < bytes.length) { int read = inputStream.read(bytes, offset, bytes.length - offset); if (read < 0) break; if (read == 0) continue; offset += read; } }
        if (offset != bytes.length) throw new IOException("Collage output read was incomplete");
        return bytes;
    }
}
