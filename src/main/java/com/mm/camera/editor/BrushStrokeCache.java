/*
 * Builds a downscaled stack of privacy-effect layers over a source image and re-renders it for
 * each brush stroke. The constructor scales the source, then applies each shown region's effect in
 * turn on a working copy. For each layer it keeps the pixels before it, its rendered pixels and
 * bitmap, its mask-type key and two flags, in parallel lists that share one index. render redraws
 * that stack into one reused output bitmap and sends the stroke either to per-layer raster buffers
 * or to a global buffer under key -1. rebuildRasters refreshes those buffers for a tool, and close
 * releases everything.
 */
package com.mm.camera.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.editor.BitmapRegion;
import app.editor.BrushStroke;
import app.editor.MaskTools;
import app.editor.PrivacyMask;
import app.editor.PrivacyRenderer;
import app.editor.Region2;

public final class BrushStrokeCache {
    public final int width;
    public final int height;
    public final Bitmap baseBitmap;
    public final Bitmap outputBitmap;
    /**
     * Holds the working image after every region was applied, not the pixels of baseBitmap, which
     * stays the plain scaled source; the global buffer under key -1 is built from it together with
     * the all-zero scratchPixels.
     */
    public final int[] basePixels;
    public final int[] scratchPixels;
    /**
     * Entry i of strokePixels, strokeBitmaps, strokeKeys, previousPixels, strokeModels,
     * visibleFlags and hasMaskFlags all describe the same layer, so these lists are appended in
     * the same loop pass and read by the same index.
     */
    public final ArrayList<int[]> strokePixels = new ArrayList<int[]>();
    public final ArrayList<Bitmap> strokeBitmaps = new ArrayList<Bitmap>();
    /**
     * Keyed by layer index, plus key -1 for the global buffer drawn above all layers; a buffer is
     * closed when replaced, when discarded as stale, or on close.
     */
    public final HashMap<Integer, ImageStudioBrushRasterBuffer> rasterBuffers = new HashMap<Integer, ImageStudioBrushRasterBuffer>();
    public final ArrayList<String> strokeKeys = new ArrayList<String>();
    public final ArrayList<int[]> previousPixels = new ArrayList<int[]>();
    public final ArrayList<PrivacyMask> strokeModels = new ArrayList<PrivacyMask>();
    public final ArrayList<Boolean> visibleFlags = new ArrayList<Boolean>();
    public final ArrayList<Boolean> hasMaskFlags = new ArrayList<Boolean>();
    public final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    /**
     * Sum of lastRenderFlags from the buffers a render call touched, reset to zero at the start of
     * each call.
     */
    public int changedPixels;

    public BrushStrokeCache(Bitmap source, List<Region2> regions, int pixelBudget) throws IOException {
        // The longer side is capped at pixelBudget and images are never enlarged: 4000x3000 with a
        // budget of 1000 gives scale 0.25 and 1000x750.
        double scale = Math.min(1d, pixelBudget / (double) Math.max(source.getWidth(), source.getHeight()));
        width = Math.max(1, (int) Math.round(source.getWidth() * scale));
        height = Math.max(1, (int) Math.round(source.getHeight() * scale));
        Bitmap scaled = Bitmap.createScaledBitmap(source, width, height, true);
        baseBitmap = scaled.copy(Bitmap.Config.ARGB_8888, false);
        // createScaledBitmap can return the source itself, so only a separate scaled copy is
        // recycled and the caller's bitmap is left alone.
        if (scaled != source) scaled.recycle();
        // The pixels read here are not kept; the base pixels are taken after all regions are drawn.
        baseBitmap.getPixels(new int[width * height], 0, width, 0, 0, width, height);
        Bitmap working = baseBitmap.copy(Bitmap.Config.ARGB_8888, true);
        try {
            for (Region2 region : regions) {
                PrivacyMask model = region.regionShape;
                if (region.hidden) continue;
                // Each layer keeps two int arrays of 4 bytes per pixel, hence 8 bytes per pixel.
                // At 1000x750 a layer costs 6,000,000 bytes, so eight layers fit the 48,000,000
                // limit and the ninth shown region throws.
                long estimate = ((long) strokePixels.size() + 1L) * width * height * 8L;
                if (estimate > 48000000L) {
                    throw new IOException("笔迹预览已达内存预算，请减少覆盖图层后重试");
                }
                // Snapshot of the image beneath this layer, so a raster buffer can later repaint
                // the layer over what lay under it.
                int[] previous = new int[width * height];
                working.getPixels(previous, 0, width, 0, 0, width, height);
                previousPixels.add(previous);
                // The visible flag is the inverse of the region's locked state, and the mask flag
                // records whether its redo stack is non-empty; render and rebuildRasters both read
                // these by layer index.
                visibleFlags.add(!region.locked);
                hasMaskFlags.add(!model.redoStack.isEmpty());
                BitmapRegion clean = PrivacyRenderer.applyEffect(working, model);
                Bitmap cleanBitmap = clean.bitmap;
                Bitmap bitmap = null;
                try {
                    bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    try {
                        Canvas canvas = new Canvas(bitmap);
                        PrivacyRenderer.drawRegion(canvas, clean, new RectF(0f, 0f, width, height), model);
                        int[] strokePixel = new int[width * height];
                        bitmap.getPixels(strokePixel, 0, width, 0, 0, width, height);
                        strokePixels.add(strokePixel);
                        strokeKeys.add(MaskTools.maskTypeOf(model));
                        strokeModels.add(model);
                        // Compositing the layer onto working makes the next region's effect start
                        // from the result of all earlier ones.
                        new Canvas(working).drawBitmap(bitmap, 0, 0, paint);
                        strokeBitmaps.add(bitmap);
                    } catch (Throwable error) {
                        // Only a bitmap not yet added to strokeBitmaps is recycled here; once
                        // added, releaseBuild or close own it.
                        if (bitmap != null) bitmap.recycle();
                        throw error;
                    }
                } finally {
                    cleanBitmap.recycle();
                }
            }
            basePixels = new int[width * height];
            working.getPixels(basePixels, 0, width, 0, 0, width, height);
            scratchPixels = new int[width * height];
        } catch (IOException | RuntimeException | OutOfMemoryError error) {
            releaseBuild();
            throw error;
        } finally {
            working.recycle();
        }
        outputBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    private void releaseBuild() {
        baseBitmap.recycle();
        for (Bitmap bitmap : strokeBitmaps) bitmap.recycle();
        strokePixels.clear();
        previousPixels.clear();
    }

    public final void close() {
        baseBitmap.recycle();
        outputBitmap.recycle();
        for (Bitmap bitmap : strokeBitmaps) bitmap.recycle();
        strokeBitmaps.clear();
        for (ImageStudioBrushRasterBuffer buffer : rasterBuffers.values()) buffer.close();
        rasterBuffers.clear();
        strokePixels.clear();
        previousPixels.clear();
        strokeKeys.clear(); visibleFlags.clear(); hasMaskFlags.clear(); strokeModels.clear();
    }

    /**
     * For every visible layer whose key equals tool, a fresh buffer built from the layer's
     * previous and rendered pixels replaces its old one. The global buffer is rebuilt only when
     * none of those layers has its mask flag set, which includes the case where no layer matches.
     */
    public final void rebuildRasters(String tool) {
        boolean erasedByStroke = false;
        for (int index = 0; index < strokeKeys.size(); index++) {
            if (visibleFlags.get(index) && tool.equals(strokeKeys.get(index))) {
                ImageStudioBrushRasterBuffer replaced = rasterBuffers.put(index, new ImageStudioBrushRasterBuffer(width, height, previousPixels.get(index), strokePixels.get(index)));
                if (replaced != null) replaced.close();
                erasedByStroke |= hasMaskFlags.get(index);
            }
        }
        if (!erasedByStroke) {
            ImageStudioBrushRasterBuffer replaced = rasterBuffers.put(-1, new ImageStudioBrushRasterBuffer(width, height, basePixels, scratchPixels));
            if (replaced != null) replaced.close();
        }
    }

    public final Bitmap render(BrushStroke stroke) throws IOException {
        changedPixels = 0;
        Canvas canvas = new Canvas(outputBitmap);
        // The output is cleared and the plain scaled source drawn first, and the layers are then
        // drawn over it in build order.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(baseBitmap, 0, 0, paint);
        boolean erase = "erase".equals(stroke.mode);
        int target = -1;
        if (!erase) {
            // The loop keeps the last match, so with layers 1 and 3 both visible and keyed to the
            // tool, target is 3. A target whose mask flag is false falls back to -1, which sends
            // the stroke to the global buffer.
            for (int index = 0; index < strokeKeys.size(); index++) {
                if (visibleFlags.get(index) && stroke.tool.equals(strokeKeys.get(index))) target = index;
            }
            if (target >= 0 && !hasMaskFlags.get(target)) target = -1;
        }
        // The boxed -1 is the map key of the global buffer.
        Integer globalKey = -1;
        boolean damaged = false;
        for (int index = 0; index < strokePixels.size(); index++) {
            int[] cleanPixels = strokePixels.get(index);
            int[] previous = previousPixels.get(index);
            Bitmap cleanBitmap = strokeBitmaps.get(index);
            // Once an earlier active layer has changed pixels, later layers are stale. Each one is
            // re-rendered from outputBitmap, which here holds the base plus layers 0 to index-1.
            // If target 0 changes pixels, layers 1 and 2 are rebuilt but layer 0 is not.
            if (damaged) {
                previous = new int[width * height];
                outputBitmap.getPixels(previous, 0, width, 0, 0, width, height);
                PrivacyMask model = strokeModels.get(index);
                BitmapRegion clean = PrivacyRenderer.applyEffect(outputBitmap, model);
                Bitmap bitmap = clean.bitmap;
                Bitmap cached = null;
                try {
                    cached = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                    Canvas cachedCanvas = new Canvas(cached);
                    PrivacyRenderer.drawRegion(cachedCanvas, clean, new RectF(0f, 0f, width, height), model);
                    cleanPixels = new int[width * height];
                    cached.getPixels(cleanPixels, 0, width, 0, 0, width, height);
                    // A null bitmap marks the layer as recomputed: any cached buffer is dropped
                    // below, and drawing falls back to cleanPixels.
                    cleanBitmap = null;
                } finally { if (cached != null) cached.recycle(); bitmap.recycle(); }
            }
            // In erase mode every visible layer with the tool's key takes the stroke; otherwise
            // only target does.
            boolean active = visibleFlags.get(index) && (erase ? stroke.tool.equals(strokeKeys.get(index)) : index == target);
            if (active) {
                ImageStudioBrushRasterBuffer buffer = rasterBuffers.get(index);
                if (cleanBitmap == null && buffer != null) {
                    buffer.close();
                    rasterBuffers.remove(index);
                    buffer = null;
                }
                if (buffer == null) {
                    buffer = new ImageStudioBrushRasterBuffer(width, height, previous, cleanPixels);
                    rasterBuffers.put(index, buffer);
                }
                buffer.applyStroke(stroke);
                changedPixels += buffer.lastRenderFlags;
                // Only a layer that actually changed pixels forces the layers after it to be
                // recomputed.
                damaged |= buffer.lastRenderFlags > 0;
                cleanBitmap = buffer.previewBitmap;
            }
            if (cleanBitmap != null) canvas.drawBitmap(cleanBitmap, 0, 0, paint);
            else {
                // A recomputed layer that is not active has only an array, so a short-lived bitmap
                // is made from it for drawing.
                Bitmap temporary = Bitmap.createBitmap(cleanPixels, width, height, Bitmap.Config.ARGB_8888);
                canvas.drawBitmap(temporary, 0, 0, paint);
                temporary.recycle();
            }
        }
        // With no erase and no usable target, no layer was active in the loop, so changedPixels
        // comes from the global buffer alone, whose preview is drawn above every layer.
        if (!erase && target < 0) {
            ImageStudioBrushRasterBuffer buffer = rasterBuffers.get(globalKey);
            if (buffer == null) {
                buffer = new ImageStudioBrushRasterBuffer(width, height, basePixels, scratchPixels);
                rasterBuffers.put(globalKey, buffer);
            }
            buffer.applyStroke(stroke);
            changedPixels = buffer.lastRenderFlags;
            canvas.drawBitmap(buffer.previewBitmap, 0, 0, paint);
        }
        // The same outputBitmap is returned on every call and is overwritten by the next render.
        return outputBitmap;
    }
}
