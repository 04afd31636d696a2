/*
 * Each key is rendered according to its prefix. "shapeRail:" keys come from the icon cache,
 * "text:" keys are drawn from the named text layer in the document, and all other keys become a
 * sticker or a shape. Results larger than 128px on their longer side are scaled down, and keys
 * that fail to render are left out. If the thread is interrupted or the editor's detachGeneration
 * no longer matches, the run stops without posting. Otherwise the map, in key order, reaches the
 * editor through a CameraTask.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import app.camera.CameraTask;
import com.mm.camera.editor.CollageEditorView;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;

// Builds rail thumbnails for the given keys, then posts the results back to the editor.
public final class ThumbnailLoader2 implements Runnable {
  public final CollageEditorView editor;
  public final LinkedHashSet keys;
  /**
   * Snapshot compared with the editor's detachGeneration before each key.
   */
  public final int generation;
  public final DesignLayers document;
  public final float scale;
  public final int thumbSize;

  public ThumbnailLoader2(CollageEditorView editor, LinkedHashSet keys, int generation, DesignLayers document, float scale, int thumbSize) {
    this.editor = editor;
    this.keys = keys;
    this.generation = generation;
    this.document = document;
    this.scale = scale;
    this.thumbSize = thumbSize;
  }

  @Override public final void run() {
    CollageEditorView self = editor;
    Map generatedThumbnails = new LinkedHashMap();
    Iterator iter = keys.iterator();
    while (iter.hasNext()) {
      String key = (String) iter.next();
      if (Thread.currentThread().isInterrupted() || generation != self.detachGeneration) return;
      try {
        Bitmap thumbnail;
        if (key.startsWith("shapeRail:")) {
          // substring(10) drops the 10-character "shapeRail:" prefix.
          String identifier = key.substring(10);
          java.util.List categories = StickerPanel.CATEGORIES;
          thumbnail = ThumbnailLoader.cachedIcon(90, identifier);
        } else if (key.startsWith("text:")) {
          Layer source = document == null ? null : document.findLayer(key.substring(5));
          // A text key whose layer is missing, or whose document is null, is skipped without an
          // entry.
          if (source == null) continue;
          // Height is floored at 0.001 to avoid division by zero. For example, width 300, height
          // 100, scale 1 and thumbSize 96 give ar 3, so the bitmap is 96x32.
          double ar = source.width / Math.max(0.001, source.height) * scale;
          int twt = Math.max(1, (int) (thumbSize * Math.min(1.0, ar)));
          int tht = Math.max(1, (int) (thumbSize * Math.min(1.0, 1.0 / ar)));
          thumbnail = Bitmap.createBitmap(twt, tht, Bitmap.Config.ARGB_8888);
          Canvas thumbCanvas = new Canvas(thumbnail);
          DesignRenderer.drawTextLayer(thumbCanvas, source,
              new RectF(0, 0, thumbnail.getWidth(), thumbnail.getHeight()));
        } else {
          // Valid catalog paths load as stickers, anything else renders as a shape
          boolean shape = false;
          try { StickerCatalog.validatePath(key); shape = true; } catch (IllegalArgumentException ignored) {}
          thumbnail = shape
              ? StickerCatalog.getScaledBitmap(thumbSize, self.getContext(), key)
              : GraphicShapes.renderBitmap(thumbSize, Color.WHITE, key);
        }
        int size = Math.max(thumbnail.getWidth(), thumbnail.getHeight());
        // Scales by 128 / longer side, so 256x128 becomes 128x64; each side stays at least 1.
        if (size > 0 && size > 128) {
          thumbnail = Bitmap.createScaledBitmap(thumbnail,
              Math.max(1, thumbnail.getWidth() * 128 / size),
              Math.max(1, thumbnail.getHeight() * 128 / size), true);
        }
        generatedThumbnails.put(key, thumbnail);
      } catch (IOException | RuntimeException error) {
        // skip entries that fail to render
      }
    }
    // Posted even when the map is empty, as long as the run was not cancelled.
    self.post(new CameraTask(self, generation, generatedThumbnails, document, 14));
  }
}
