/*
 * Holds one result of CollageTileRenderer.renderTile so the caller can composite it again with a
 * replacement picture for the selected layer. The constructor records the key, the three bitmaps,
 * the project's JSON at that moment, and either the collage state or the design layer found for
 * the key. drawTo paints the lower bitmap, then the given image as that layer, then the upper
 * bitmap, into one rectangle. recycleBitmaps frees all three, after which drawTo must not be
 * called.
 */
package com.mm.camera.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import java.io.IOException;

import app.editor.CollageTemplates;
import app.editor.Layer;
import app.editor.DesignRenderer;
import app.editor.ImageStudioProject;

public final class RenderedTile {
    public final CollageTileRenderer renderer;
    public final String key;
    public final Bitmap baseBitmap;
    public final Bitmap overlayBitmap;
    /**
     * Receives renderTile's photoBitmap; drawTo never reads it, and it is only freed in
     * recycleBitmaps.
     */
    public final Bitmap maskBitmap;
    public final boolean isCollage;
    public final String recipeJson;
    public ImageStudioCollageProject.State collageState;
    public Layer photoAsset;

    public RenderedTile(CollageTileRenderer renderer, String key, Bitmap baseBitmap, Bitmap overlayBitmap, Bitmap maskBitmap) {
        this.renderer = renderer;
        this.key = key;
        this.baseBitmap = baseBitmap;
        this.overlayBitmap = overlayBitmap;
        this.maskBitmap = maskBitmap;
        this.isCollage = key.startsWith("collage:");
        // A key starting with collage: needs the renderer's collage project and any other key its
        // design; the JSON is taken once here.
        this.recipeJson = isCollage ? renderer.project.toJson() : renderer.design.document.toJson();
        if (isCollage) {
            this.collageState = renderer.project.state();
        } else {
            this.photoAsset = renderer.design.readLayerState().findLayer(key);
        }
    }

    public void drawTo(Bitmap image, Canvas canvas, RectF rectangle) {
        Paint paint = renderer.paint;
        canvas.drawBitmap(baseBitmap, null, rectangle, paint);
        if (isCollage) {
            int selectedLayerIndex = Integer.parseInt(key.substring("collage:".length()));
            // Work on a copy so the stored state keeps its enhancements.
            ImageStudioCollageProject.Layer collageLayer = collageState.layers.get(selectedLayerIndex).copy();
            // The selected layer is drawn with the same fields cleared that renderTile clears on
            // the other collage layers.
            collageLayer.photoRecipe = null;
            collageLayer.enhancements = null;
            collageLayer.filterIdentifier = null;
            collageLayer.filterIntensity = 0.0;
            ImageStudioCollageProject.Source collageSource = (ImageStudioCollageProject.Source) renderer.project.sources()
                    .get(collageLayer.sourceIndex);
            CollageRenderer.drawLayer(null, collageSource, canvas, rectangle, image, collageLayer, collageState,
                    CollageTemplates.findTemplateById(collageState.templateIdentifier), selectedLayerIndex);
        } else {
            ImageStudioProject design = renderer.design;
            if (design.readLayerState().baseLayer != null && key.equals(design.readLayerState().baseLayer.layerId)) {
                DesignRenderer.drawLayer(canvas, image, photoAsset, design.readLayerState().id,
                        rectangle);
            } else {
                try {
                    DesignRenderer.drawElement(renderer.context, canvas, image, photoAsset, rectangle);
                } catch (IOException e) {
                    // drawTo declares no checked exception, so an IOException from drawElement
                    // leaves as an IllegalStateException.
                    throw new IllegalStateException(e);
                }
            }
        }
        // The upper bitmap goes last so layers above the selected one cover the new image.
        canvas.drawBitmap(overlayBitmap, null, rectangle, paint);
    }

    public void recycleBitmaps() {
        baseBitmap.recycle();
        overlayBitmap.recycle();
        maskBitmap.recycle();
    }
}
