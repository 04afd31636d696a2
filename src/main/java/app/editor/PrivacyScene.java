/*
 * Builds and draws a scaled preview of a design project whose bitmaps are shared under a reference
 * count. prepare opens the project named in the settings, loads the asset bitmaps that visible
 * layers need, renders the background into composite, and makes one MaskRenderer per visible layer
 * before recycling the loaded assets. compose then draws composite and each layer onto a new
 * bitmap of the requested size. retain and release count holders, and the final release recycles
 * composite and frees every layer.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;


public final class PrivacyScene {
    public final Context context;
    public final ImageStudioProject design;
    public final int designWidth;
    public final int designHeight;
    public final HashMap<String, Bitmap> bitmaps = new HashMap<>();
    public final ArrayList<MaskRenderer> layers = new ArrayList<>();
    public Bitmap composite;
    // Starts owned by the creator; retain() and release() adjust it.
    public int refCount = 1;

    public PrivacyScene(Context context, ImageStudioProject project, int sourceWidth, int sourceHeight) {
        this.context = context;
        design = project;
        // The longer side is scaled to at most 768 and never enlarged: a 4000x3000 source gives
        // ratio 0.192 and a 768x576 design.
        double ratio = Math.min(1, 768 / (double) Math.max(sourceWidth, sourceHeight));
        designWidth = Math.max(1, (int) Math.round(sourceWidth * ratio));
        designHeight = Math.max(1, (int) Math.round(sourceHeight * ratio));
    }

    public static PrivacyScene prepare(Context context, File projectsDir, I1.t_2 settings, Bitmap source, int sourceWidth, int sourceHeight) throws IOException {
        String design = null;
        if (settings.members.containsKey("DESIGN")) {
            design = settings.getObject("DESIGN").get("state").toString();
        }
        // Without a DESIGN entry, project is null and the returned scene only scales the source in
        // compose.
        ImageStudioProject project = design == null ? null : ImageStudioProject.openRecipeProject(design);
        PrivacyScene scene = new PrivacyScene(context, project, sourceWidth, sourceHeight);
        if (project == null) {
            return scene;
        }
        try {
            // Layers with no asset, or with the first source asset's id, draw from the source
            // bitmap passed in instead of a loaded asset.
            String backgroundAssetId = ((DesignPage) project.getSourceAssets().get(0)).id;
            HashSet<String> requiredAssets = new HashSet<>();
            String backgroundSourceId = ImageOps.parseBackground(design).backgroundAssetId;
            if (backgroundSourceId != null) {
                requiredAssets.add(backgroundSourceId);
            }
            // Only visible layers add assets; the HashSet drops duplicate ids shared by several
            // layers.
            for (Layer heldItem : project.readLayerState().layers) {
                if (!heldItem.isHidden) {
                    String assetId = heldItem.assetId;
                    if (assetId != null && !backgroundAssetId.equals(assetId)
                            && ("image".equals(heldItem.kind) || "cutout".equals(heldItem.kind))) {
                        requiredAssets.add(assetId);
                    }
                    if (heldItem.cutoutMaskAssetId != null) {
                        requiredAssets.add(heldItem.cutoutMaskAssetId);
                    }
                }
            }
            // Share a fixed pixel budget between all required source bitmaps.
            int cacheLimit = Math.min(768, (int) Math.sqrt(25165824.0
                    / (4 * Math.max(1, requiredAssets.size()))));
            for (String requiredAsset : requiredAssets) {
                scene.bitmaps.put(requiredAsset,
                        com.mm.camera.editor.CompositeRenderer.loadDesignAsset(context, projectsDir,
                                        project.getSourceAssets(), requiredAsset, cacheLimit));
            }
            scene.composite = ImageOps.renderBackground(context,
                    new File(projectsDir, "Sources"), design, source, scene.designWidth,
                    scene.designHeight,
                    new MultiSourceDelegate(6, scene), null, null);
            for (Layer heldItem : project.readLayerState().layers) {
                if (heldItem.isHidden) {
                    continue;
                }
                boolean base = "image".equals(heldItem.kind) || "cutout".equals(heldItem.kind);
                boolean base0 = base && (heldItem.assetId == null
                        || backgroundAssetId.equals(heldItem.assetId));
                // Non-image layers and base layers use source; other image or cutout layers use
                // the asset loaded above.
                Bitmap pixels = base0 || !base ? source : scene.bitmaps.get(heldItem.assetId);
                MaskRenderer mask = new MaskRenderer(scene, heldItem, base0);
                scene.layers.add(mask);
                if ("cutout".equals(heldItem.kind)) {
                    if (heldItem.cutoutMaskAssetId != null) {
                        Bitmap cutout = (Bitmap) scene.bitmaps.get(heldItem.cutoutMaskAssetId);
                        int[] colors = new int[cutout.getWidth() * cutout.getHeight()];
                        cutout.getPixels(colors, 0, cutout.getWidth(), 0, 0, cutout.getWidth(),
                                cutout.getHeight());
                        byte[] alpha = new byte[colors.length];
                        for (int i = 0; i < colors.length; i++) {
                            // Only the low 8 bits of each ARGB pixel, the blue channel, become the
                            // mask byte.
                            alpha[i] = (byte) (colors[i] & 255);
                        }
                        mask.maskSource = new PersonMask(alpha, cutout.getWidth(),
                                cutout.getHeight());
                    } else {
                        mask.maskSource = PersonCutoutProvider.getPersonCutout(context,
                                heldItem.assetId, pixels,
                                null);
                    }
                }
                if (base0) {
                    // Runs for previewSize 768 and 640 only; a 4000x3000 source builds masks at
                    // 768x576 and 640x480.
                    for (int previewSize = 768; previewSize >= 640;
                         previewSize -= 128) {
                        double cacheRatio = Math.min(1, previewSize
                                / (double) Math.max(source.getWidth(), source.getHeight()));
                        mask.buildAlphaMask(Math.max(1, (int) Math.round(
                                source.getWidth() * cacheRatio)), Math.max(1, (int) Math.round(
                                source.getHeight() * cacheRatio)));
                    }
                } else if (base) {
                    // The masked bitmap is cached now, because the asset bitmaps it reads are
                    // recycled after this loop.
                    mask.lastBitmap = mask.applyMask(pixels);
                }
            }
            // After this point compose cannot reach any loaded asset; it relies on lastBitmap and
            // source only.
            for (Bitmap heldItem : scene.bitmaps.values()) {
                if (!heldItem.isRecycled()) {
                    heldItem.recycle();
                }
            }
            scene.bitmaps.clear();
            return scene;
        } catch (Exception | OutOfMemoryError error) {
            // Drops the creator's reference, so the count goes from 1 to 0 and everything built so
            // far is freed.
            scene.release();
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            // An OutOfMemoryError or any non-IO exception is wrapped, so callers only need to
            // handle IOException.
            throw new IOException("Unable to prepare privacy preview", error);
        }
    }

    public final synchronized void release() {
        // Frees resources only on the call that brings the count to zero; any call after that
        // returns without effect.
        if (refCount == 0 || --refCount != 0) {
            return;
        }
        if (composite != null && !composite.isRecycled()) {
            composite.recycle();
        }
        composite = null;
        for (Bitmap heldItem : bitmaps.values()) {
            if (!heldItem.isRecycled()) {
                heldItem.recycle();
            }
        }
        bitmaps.clear();
        for (MaskRenderer heldItem : layers) {
            heldItem.release();
        }
        layers.clear();
    }

    public final Bitmap compose(int maxDimension, Bitmap source) throws IOException {
        int w = designWidth;
        int h = designHeight;
        // A design of 768x576 with maxDimension 384 gives a 384x288 output; a larger maxDimension
        // keeps 768x576.
        double ratio = Math.min(1, maxDimension / (double) Math.max(w, h));
        int targetWidth = Math.max(1, (int) Math.round(w * ratio));
        int targetHeight = Math.max(1, (int) Math.round(h * ratio));
        if (design == null) {
            Bitmap scaled = Bitmap.createScaledBitmap(source, targetWidth, targetHeight, true);
            // createScaledBitmap can hand back source itself when the size already matches; the
            // copy keeps the result separate from source, so the caller can recycle it on its own.
            return scaled == source ? source.copy(Bitmap.Config.ARGB_8888, false) : scaled;
        }
        Bitmap output = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(output);
            RectF designBounds = new RectF(0, 0, targetWidth, targetHeight);
            Paint filterPaint = new Paint(3);
            if (composite != null) {
                canvas.drawBitmap(composite, null, designBounds, filterPaint);
            }
            for (MaskRenderer heldItem : layers) {
                // Layers that reuse buffers apply their mask to source on each call; the rest use
                // the bitmap cached in prepare, or source if none was cached.
                boolean recycleSelf = heldItem.reuseBuffers;
                Bitmap selfSource = recycleSelf
                        ? heldItem.applyMask(source) : heldItem.lastBitmap != null
                        ? heldItem.lastBitmap : source;
                try {
                    // The layer matching the base layer's id goes through drawLayer; every other
                    // layer is drawn as an element.
                    Layer layerConfig = design.readLayerState().baseLayer;
                    Layer config = heldItem.config;
                    if (layerConfig != null && config.layerId.equals(
                            design.readLayerState().baseLayer.layerId)) {
                        DesignRenderer.drawLayer(canvas, selfSource, config,
                                design.readLayerState().id, designBounds);
                    } else {
                        DesignRenderer.drawElement(context, canvas, selfSource, config,
                                designBounds);
                    }
                } finally {
                    // Recycles only a bitmap this call produced, leaving source and the renderer's
                    // thread buffer alive.
                    if (recycleSelf && selfSource != source && !heldItem.isThreadBuffer(
                            selfSource)) {
                        selfSource.recycle();
                    }
                }
            }
            return output;
        } catch (Exception | OutOfMemoryError error) {
            // The partial output is recycled before the error is wrapped.
            output.recycle();
            throw new IOException("Unable to compose privacy scene", error);
        }
    }

    public final synchronized void retain() {
        // A scene whose count has reached zero has already freed its bitmaps and cannot be held
        // again.
        if (refCount == 0) {
            throw new IllegalStateException("Released privacy scene");
        }
        ++refCount;
    }
}
