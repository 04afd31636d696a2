/*
 * Prepares a stored recipe for editing one layer at a time and renders previews split around that
 * layer. The constructor reads the collage and design projects out of the recipe and fixes the
 * canvas size and a tile size capped at PREVIEW_MAX_EDGE. layerKeyAt turns a tap in unit
 * coordinates into a layer key, either "collage:<index>" or a design layer id. renderTile takes
 * such a key and returns a RenderedTile with three bitmaps: what lies below the layer, what lies
 * above it, and the layer's own picture.
 */
package com.mm.camera.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.editor.BitmapPair;
import app.editor.TemplateInfo;
import app.editor.CollageTemplates;
import app.editor.DesignPage;
import app.editor.DesignRenderer;
import app.editor.ImageStudioProject;
import app.editor.StudioHistoryEntry;
import app.editor.StudioProject;

public final class CollageTileRenderer {
    /**
     * Longest tile edge in pixels, also the last-resort canvas size and the size limit passed to
     * the bitmap loader.
     */
    private static final int PREVIEW_MAX_EDGE = 1200;
    public final Context context;
    public final StudioHistoryEntry settings;
    public final File cacheDir;
    public final ImageStudioCollageProject project;
    public final ImageStudioProject design;
    public final I1.t_2 recipe;
    public final BitmapCache imageLoader;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final int canvasWidth;
    public final int canvasHeight;
    public final int tileWidth;
    public final int tileHeight;

    public CollageTileRenderer(Context context, File cacheDir, StudioHistoryEntry settings, I1.t_2 recipe, BitmapCache imageLoader) {
        this.context = context;
        this.imageLoader = imageLoader;
        this.cacheDir = cacheDir;
        this.settings = settings;
        // this.recipe keeps the deepCopy() result, while the projects below are read from the
        // recipe argument itself.
        this.recipe = recipe.deepCopy();
        project = recipe.members.containsKey("COLLAGE")
                ? ImageStudioCollageProject.read(recipe.getObject("COLLAGE").get("state").toString())
                : null;
        // Three cases: a DESIGN member is opened as is; with neither DESIGN nor COLLAGE a
        // text-poster design is built from the OUTPUT state, which must then exist; with only
        // COLLAGE there is no design.
        if (recipe.members.containsKey("DESIGN")) {
            design = ImageStudioProject.openRecipeProject(recipe.getObject("DESIGN").get("state").toString());
        } else if (project == null) {
            I1.t_2 outputState = recipe.getObject("OUTPUT").getObject("state");
            int sourceWidth = (outputState.members.containsKey("sourceWidth")
                    ? outputState.get("sourceWidth") : outputState.get("width")).asInt();
            int sourceHeight = (outputState.members.containsKey("sourceHeight")
                    ? outputState.get("sourceHeight") : outputState.get("height")).asInt();
            design = ImageStudioProject.createTextPosterProject(settings.projectId, settings.launchSource,
                    "stickersFrames", settings.sourcePath, settings.sourceSha256, sourceWidth,
                    sourceHeight, System.currentTimeMillis(), "", null);
        } else {
            design = null;
        }
        I1.t_2 output = recipe.members.containsKey("OUTPUT") ? recipe.getObject("OUTPUT").getObject("state") : null;
        I1.t_2 designCanvas = design == null ? null
                : StudioProject.fromJson(design.document.toJson()).root.getObject("canvas");
        // Size priority per axis: OUTPUT state, then the design canvas pixel size, then the
        // collage state, then PREVIEW_MAX_EDGE.
        canvasWidth = output != null ? output.get("width").asInt()
                : designCanvas == null ? project != null ? project.state().canvasWidth : PREVIEW_MAX_EDGE
                : designCanvas.get("pixelWidth").asInt();
        canvasHeight = output != null ? output.get("height").asInt()
                : designCanvas == null ? project != null ? project.state().canvasHeight : PREVIEW_MAX_EDGE
                : designCanvas.get("pixelHeight").asInt();
        // Only downscales: a 3000x2000 canvas gives scale 0.4 and a 1200x800 tile, while 800x600
        // keeps scale 1.0.
        double scale = Math.min(1.0, (double) PREVIEW_MAX_EDGE / Math.max(canvasWidth, canvasHeight));
        tileWidth = Math.max(1, (int) Math.round(canvasWidth * scale));
        // The floor of 1 keeps thin canvases drawable: 12000x4 scales by 0.1 to 1200x0.4, which
        // rounds to 0 and is raised to 1.
        tileHeight = Math.max(1, (int) Math.round(canvasHeight * scale));
    }

    /**
     * fraction and y are unit coordinates across the tile and are scaled by the tile size, so the
     * hit test runs in tile pixels; null means nothing selectable was hit.
     */
    public String layerKeyAt(double fraction, double y) {
        ImageStudioCollageProject current = project;
        int width = tileWidth;
        int height = tileHeight;
        ImageStudioProject currentDesign = design;
        if (currentDesign != null) {
            List<app.editor.Layer> elements = currentDesign.readLayerState().allLayers();
            // Design layers are scanned from last to first so the topmost hit decides; hidden
            // layers and those at opacity 0.01 or below are ignored.
            for (int i = elements.size() - 1; i >= 0; --i) {
                app.editor.Layer node = elements.get(i);
                if (node.isHidden || node.opacity <= 0.01) continue;
                // Layer x and y are treated as the top-left corner in unit coordinates;
                // isPointInRotatedRect adds half the size to find the centre.
                if (isPointInRotatedRect(fraction * width, y * height,
                        node.x * width, node.y * height,
                        node.width * width, node.height * height, node.rotationDegrees)) {
                    String k = node.layerId;
                    // The collage's own photo element falls through to the collage layers
                    if (current != null && currentDesign.readLayerState().baseLayer != null && k.equals(currentDesign.readLayerState().baseLayer.layerId)) {
                        break;
                    }
                    // A hit on a locked or non-image design layer returns null, so it blocks
                    // whatever lies below instead of falling through.
                    if ("image".equals(node.kind) && !node.isLocked) return k;
                    return null;
                }
            }
        }
        if (current != null) {
            ImageStudioCollageProject.State state = current.state();
            // Collage layers are also tested top down, using each layer's rect within the unit
            // square, and the key carries the layer index.
            for (int i = state.layers.size() - 1; i >= 0; --i) {
                ImageStudioCollageProject.Layer node = state.layers.get(i);
                RectF layerRect = CollageRenderer.layerRect(new RectF(0f, 0f, 1f, 1f), node, state);
                if (isPointInRotatedRect(fraction * width, y * height,
                        layerRect.left * width, layerRect.top * height,
                        layerRect.width() * width, layerRect.height() * height, node.rotationDegrees)) {
                    return "collage:" + i;
                }
            }
        }
        return null;
    }

    /**
     * Hit test of a point against a rectangle rotated about its center.
     */
    public static boolean isPointInRotatedRect(double px, double py, double localX, double localY, double w, double h, double rotationDegrees) {
        double rotationRadians = Math.toRadians(rotationDegrees);
        // Example: a 100x50 rect at 0,0 and the point 50,-20 give dx 0 and dy -45, outside when
        // unrotated; at 90 degrees localPx is -45 and localPy 0, so the point is inside.
        double dx = px - localX - w / 2.0;
        double dy = py - localY - h / 2.0;
        double localPx = dx * Math.cos(rotationRadians) + dy * Math.sin(rotationRadians);
        double localPy = -dx * Math.sin(rotationRadians) + dy * Math.cos(rotationRadians);
        return Math.abs(localPx) <= (w / 2.0) && Math.abs(localPy) <= (h / 2.0);
    }

    public RenderedTile renderTile(String key, AtomicBoolean cancelled, boolean fullPreview) throws IOException {
        // backing receives what lies below the selected layer and bitmap what lies above it; the
        // selected layer's picture goes to photoBitmap, and all three go to RenderedTile or are
        // recycled on failure.
        File cache = cacheDir;
        Bitmap backing = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        Bitmap bitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        RectF rectangle = new RectF(0, 0, tileWidth, tileHeight);
        Canvas canvas = new Canvas(backing), overlaysCanvas = new Canvas(bitmap);
        BitmapCache loader = imageLoader;
        ImageStudioCollageProject current = project;
        Context context = this.context;
        Bitmap photoBitmap = null;
        try {
            if (current != null) {
                ImageStudioCollageProject.State state = current.state();
                // The state's canvas size is set to this renderer's size before drawing.
                state.canvasWidth = canvasWidth;
                state.canvasHeight = canvasHeight;
                // Design keys give -1, so every collage layer then lands on the lower canvas; a
                // non-numeric suffix throws and ends as an IOException below.
                int selectedLayerIndex = key.startsWith("collage:") ? Integer.parseInt(key.substring("collage:".length())) : -1;
                TemplateInfo template = CollageTemplates.findTemplateById(state.templateIdentifier);
                if (!fullPreview) {
                    CollageRenderer.drawBackground(canvas, rectangle, template);
                }
                for (int index = 0; index < state.layers.size(); ++index) {
                    // Cancellation is checked once per layer; InterruptedIOException passes
                    // through the catch unchanged because it is an IOException.
                    if (cancelled.get()) throw new InterruptedIOException();
                    ImageStudioCollageProject.Layer node = state.layers.get(index);
                    ImageStudioCollageProject.Source source = (ImageStudioCollageProject.Source) current.sources()
                            .get(node.sourceIndex);
                    Bitmap sourceBitmap = loader.getLayerBitmap(context, source, node, PREVIEW_MAX_EDGE);
                    // The selected layer is not drawn; its source picture is kept as photoBitmap,
                    // while other layers are drawn from a copy with recipe, enhancements and
                    // filter cleared.
                    if (index == selectedLayerIndex) {
                        photoBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, false);
                    } else {
                        ImageStudioCollageProject.Layer copy = node.copy();
                        copy.photoRecipe = null;
                        copy.enhancements = null;
                        copy.filterIdentifier = null;
                        copy.filterIntensity = 0.0;
                        // Layers after the selected one go to the overlay canvas and earlier ones
                        // to the lower canvas.
                        CollageRenderer.drawLayer(null, source, index >= selectedLayerIndex && selectedLayerIndex >= 0 ? overlaysCanvas : canvas, rectangle,
                                sourceBitmap, copy, state, template, index);
                    }
                }
                CollageRenderer.drawOverlays(overlaysCanvas, rectangle, state, template);
            }
            ImageStudioProject currentDesign = design;
            if (currentDesign != null) {
                Bitmap baseBitmap, sourceBitmap;
                BitmapPair pair;
                boolean renderingPhoto;
                // The override carries this renderer's recipe only for the renderStagePreview call
                // and is removed in finally even when that call throws.
                CompositeRenderer.recipeOverride.set(com.google.gson.JsonParser.parseString(recipe.toString()).getAsJsonObject());
                try {
                    pair = CompositeRenderer.renderStagePreview(context, settings, cache, "DESIGN");
                } finally {
                    CompositeRenderer.recipeOverride.remove();
                }
                // pair.second is the default picture for design layers; pair is recycled in the
                // finally below once all layers are drawn.
                baseBitmap = pair.second;
                renderingPhoto = false;
                try {
                    List<app.editor.Layer> elements = currentDesign.readLayerState().allLayers();
                    for (int i = 0; i < elements.size(); ++i) {
                        if (cancelled.get()) throw new InterruptedIOException();
                        app.editor.Layer node = elements.get(i);
                        // The collage's own photo element is already covered by the collage layers
                        if (current != null && (currentDesign.readLayerState().baseLayer != null && node.layerId.equals(currentDesign.readLayerState().baseLayer.layerId)))
                            continue;
                        String designSourceAssetId = node.assetId;

                        sourceBitmap = baseBitmap;
                        if (designSourceAssetId != null) {
                            // An asset id equal to the first source asset uses the base picture;
                            // an empty asset list makes get(0) throw, which ends as an
                            // IOException.
                            if (designSourceAssetId.equals(currentDesign.getSourceAssets().get(0).id)) {
                                sourceBitmap = baseBitmap;
                            } else {
                                DesignPage designSourceAsset = null;
                                // With no break, the last asset with a matching id wins; no match
                                // throws Unknown photo asset.
                                for (DesignPage asset : currentDesign.getSourceAssets()) {
                                    if (asset.id.equals(node.assetId)) {
                                        designSourceAsset = asset;
                                    }
                                }
                                if (designSourceAsset == null) throw new IOException("Unknown photo asset");
                                ImageStudioCollageProject.Layer metadata = new ImageStudioCollageProject.Layer();
                                metadata.filterIdentifier = null;
                                metadata.photoRecipe = null;
                                // Other assets are loaded from the Sources folder under the cache
                                // directory through a blank layer with no filter or recipe.
                                ImageStudioCollageProject.Source sourcePhoto = new ImageStudioCollageProject.Source(new File(
                                        new File(cache, "Sources"), designSourceAsset.fileName).getAbsolutePath(), designSourceAsset.displayName, designSourceAsset.width, designSourceAsset.height);
                                sourceBitmap = loader.getLayerBitmap(context, sourcePhoto, metadata, PREVIEW_MAX_EDGE);
                            }
                        }

                        Bitmap layerBitmap = DesignRenderer.applyEffects(context, sourceBitmap, node);
                        String id = node.layerId;
                        // Once the selected design layer is reached, renderingPhoto sends every
                        // later element to the overlay canvas.
                        if (id.equals(key)) {
                            photoBitmap = layerBitmap.copy(Bitmap.Config.ARGB_8888, false);
                            renderingPhoto = true;
                        } else if (currentDesign.readLayerState().baseLayer != null && id.equals(currentDesign.readLayerState().baseLayer.layerId)) {
                            DesignRenderer.drawLayer(canvas, layerBitmap, node, currentDesign.readLayerState().id, rectangle);
                        } else {
                            // With a collage key every design element goes to the overlay canvas,
                            // so it stays above all collage content.
                            DesignRenderer.drawElement(context, !renderingPhoto && !key.startsWith("collage:") ? canvas : overlaysCanvas, layerBitmap, node, rectangle);
                        }
                        // A bitmap returned by applyEffects is recycled only if it differs from
                        // its input, so the base picture survives for later layers.
                        if (layerBitmap != sourceBitmap) layerBitmap.recycle();
                    }
                } finally {
                    pair.recycle();
                }
            }
            // photoBitmap stays null when the key matches neither a collage index in range nor a
            // design layer id.
            if (photoBitmap == null) throw new IOException("Photo unavailable");
            return new RenderedTile(this, key, backing, bitmap, photoBitmap);
        } catch (Exception error) {
            backing.recycle();
            bitmap.recycle();
            if (photoBitmap != null) photoBitmap.recycle();
            if (error instanceof IOException) throw (IOException) error;
            throw new IOException(error);
        }
    }
}
