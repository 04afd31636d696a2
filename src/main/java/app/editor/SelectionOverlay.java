/*
 * Draws a selection outline and handles for one layer onto a canvas. drawSelection first fits the
 * layer and computes its bounds. For text, sticker and shape layers it replaces those bounds with
 * a box of the hit-test size on the same center, so the outline matches the touch area. It then
 * rotates the canvas about that center and draws a solid or dashed outline. Handles follow the
 * kind: icon handles plus a resize pill for text, icon handles plus midpoint bars for stickers and
 * shapes, and corner dots for others. Locked layers stop after the outline. The shared Paint is
 * left in FILL style with no path effect.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;

public abstract class SelectionOverlay {
  /**
   * Colors the inner mark of the text resize pill.
   */
  public static final int accentColor = Color.rgb(235, 87, 69);

  static {
    Color.rgb(22, 21, 24);
  }

  public static void drawSelection(Context context, Canvas canvas, Paint paint, Layer layer, RectF canvasBounds, float density, boolean hasForwardHandle, boolean canForward, boolean canDuplicate) {
    // A null paint, null bounds or empty bounds draws nothing; canvas and layer are not checked
    // here.
    if (paint == null || canvasBounds == null || canvasBounds.isEmpty()) return;
    Layer sanitized = DesignRenderer.fitTextLayer(layer, canvasBounds.width(), canvasBounds.height());
    RectF bounds = DesignRenderer.computeLayerBounds(sanitized, canvasBounds);
    String kind = sanitized.kind;
    if ("text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind)) {
      // Only the hit box size is used, e.g. a 200x80 hit box becomes a box spanning 100 and 40 on
      // each side of the bounds center.
      RotatedRect r = CanvasGestureController.hitBounds(sanitized, canvasBounds.width(), canvasBounds.height(), density);
      float hw = (float) r.width / 2f, hh = (float) r.height / 2f;
      bounds = new RectF(bounds.centerX() - hw, bounds.centerY() - hh, bounds.centerX() + hw, bounds.centerY() + hh);
    }
    // The save count is restored on both exit paths, so the rotation never carries over into later
    // drawing on this canvas.
    int save = canvas.save();
    canvas.rotate((float) sanitized.rotationDegrees, bounds.centerX(), bounds.centerY());
    paint.setStyle(Paint.Style.STROKE);
    paint.setStrokeWidth(1.25f * density);
    // A locked layer gets a dimmer outline and, below, no handles.
    if (sanitized.isLocked) paint.setColor(Color.argb(170, 255, 255, 255)); else paint.setColor(Color.WHITE);
    boolean decorative = "text".equals(kind) || "sticker".equals(kind) || "shape".equals(kind);
    // Non-decorative layers get a dashed outline of 5dp dashes and 4dp gaps.
    if (decorative) paint.setPathEffect(null); else paint.setPathEffect(new DashPathEffect(new float[]{5f * density, 4f * density}, 0f));
    canvas.drawRect(bounds, paint);
    // Cleared right after the outline so the handle fills and any later use of this paint are not
    // dashed.
    paint.setPathEffect(null);
    if (sanitized.isLocked) {
      canvas.restoreToCount(save);
      // Resets the style on the locked early exit as well, so callers find FILL either way.
      paint.setStyle(Paint.Style.FILL);
      return;
    }
    boolean useNewHandles = decorative;
    // Text counts as decorative, so this is true for text, sticker and shape. The inner test
    // splits text from the other two.
    if ("text".equals(kind) || useNewHandles) {
      if ("text".equals(kind)) {
        // Delete (top-left)
        drawHandle(context, canvas, paint, bounds.left, bounds.top, density, "studioHandleDelete", true);
        // Forward (top-right, optional)
        if (hasForwardHandle) drawHandle(context, canvas, paint, bounds.right, bounds.top, density, "studioHandleForward", canForward);
        // Duplicate (bottom-left)
        drawHandle(context, canvas, paint, bounds.left, bounds.bottom, density, "studioHandleDuplicate", canDuplicate);
        // Rotate (bottom-right)
        drawHandle(context, canvas, paint, bounds.right, bounds.bottom, density, "studioHandleRotate", true);
        // Resize indicator: vertical pill at right-edge center
        RectF resize = new RectF(bounds.right - 3f * density, bounds.centerY() - 10f * density, bounds.right + 3f * density, bounds.centerY() + 10f * density);
        // The pill is 6dp wide and 20dp tall, centered on the right edge; a 2x10dp accent mark is
        // drawn inside it.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(resize, 3f * density, 3f * density, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(accentColor);
        canvas.drawRoundRect(new RectF(bounds.right - 1f * density, bounds.centerY() - 5f * density, bounds.right + 1f * density, bounds.centerY() + 5f * density), 1f * density, 1f * density, paint);
      } else {
        // Sticker/shape: corner handles plus midpoint bars
        if (hasForwardHandle) drawHandle(context, canvas, paint, bounds.left, bounds.top, density, "studioHandleForward", canForward);
        // Stickers and shapes put delete at top-right and the optional forward handle at top-left,
        // the reverse of the text layout.
        drawHandle(context, canvas, paint, bounds.right, bounds.top, density, "studioHandleDelete", true);
        drawHandle(context, canvas, paint, bounds.left, bounds.bottom, density, "studioHandleDuplicate", canDuplicate);
        drawHandle(context, canvas, paint, bounds.right, bounds.bottom, density, "studioHandleRotate", true);
        // Midpoint handles (small bars)
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        float[][] mids = {{bounds.centerX(), bounds.top}, {bounds.centerX(), bounds.bottom}, {bounds.left, bounds.centerY()}, {bounds.right, bounds.centerY()}};
        for (int i = 0; i < 4; i++) {
          // The first two entries, top and bottom, are 20x6dp horizontal bars; the last two, left
          // and right, are 6x20dp vertical bars.
          float hw = i < 2 ? 10f * density : 3f * density, hh = i < 2 ? 3f * density : 10f * density;
          RectF bar = new RectF(mids[i][0] - hw, mids[i][1] - hh, mids[i][0] + hw, mids[i][1] + hh);
          canvas.drawRoundRect(bar, 3f * density, 3f * density, paint);
        }
      }
    } else {
      // Other layers: round dots at the corners
      paint.setStyle(Paint.Style.FILL);
      paint.setColor(Color.WHITE);
      float radius = 3.25f * density;
      canvas.drawCircle(bounds.left, bounds.top, radius, paint);
      canvas.drawCircle(bounds.right, bounds.top, radius, paint);
      canvas.drawCircle(bounds.left, bounds.bottom, radius, paint);
      canvas.drawCircle(bounds.right, bounds.bottom, radius, paint);
    }
    canvas.restoreToCount(save);
    paint.setStyle(Paint.Style.FILL);
  }

  /**
   * Draws a 14dp-radius white disc with the named icon tinted black in a 16dp square on top; a
   * missing icon leaves the plain disc. Disabled handles use alpha 90 for both. Alpha must be set
   * after setColor, because setColor also sets alpha. The color filter and alpha are reset before
   * returning.
   */
  public static void drawHandle(Context context, Canvas canvas, Paint paint, float cx, float cy, float density, String iconName, boolean enabled) {
    paint.setStyle(Paint.Style.FILL);
    paint.setColor(Color.WHITE);
    paint.setAlpha(enabled ? 255 : 90);
    canvas.drawCircle(cx, cy, 14f * density, paint);
    Bitmap icon = StudioIconPaths.loadIcon(context, iconName);
    if (icon != null) {
      // SRC_IN with black recolors the icon's visible pixels while keeping its shape, and the
      // paint alpha still applies, so disabled icons dim as well.
      paint.setColorFilter(new PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN));
      float s = 8f * density;
      RectF dst = new RectF(cx - s, cy - s, cx + s, cy + s);
      canvas.drawBitmap(icon, null, dst, paint);
      paint.setColorFilter(null);
    }
    paint.setAlpha(255);
  }
}
