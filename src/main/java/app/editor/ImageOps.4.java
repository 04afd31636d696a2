package app.editor;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import java.util.ArrayList;

import app.camera.ConstantLookups;
import app.camera.MergeRange;

public abstract class ImageOps {

  public static final String[] shapeNames = {"shape.rectangle", "shape.rounded_rectangle", "shape.circle", "shape.triangle",
      "shape.arrow_right", "shape.arrow_left", "shape.arrow_double", "shape.tag_right", "shape.pentagon",
      "shape.hexagon_pointed", "shape.star_five", "shape.speech_rectangle"};

  public static void drawNotebookIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
    // Offsets on both axes scale with the width.
    float s = right - left;
    canvas.drawLine(left + s * 0.08f, top + s * 0.16f, left + s * 0.6f, top + s * 0.16f, paint);
    canvas.drawLine(left + s * 0.34f, top + s * 0.16f, left + s * 0.34f, bottom - s * 0.14f, paint);
    canvas.drawLine(left + s * 0.2f, bottom - s * 0.14f, left + s * 0.48f, bottom - s * 0.14f, paint);
    canvas.drawLine(right - s * 0.18f, top + s * 0.08f, right - s * 0.18f, bottom - s * 0.08f, paint);
    canvas.drawLine(right - s * 0.18f - s * 0.1f, top + s * 0.08f, right - s * 0.18f + s * 0.1f, top + s * 0.08f, paint);
    canvas.drawLine(right - s * 0.18f - s * 0.1f, bottom - s * 0.08f, right - s * 0.18f + s * 0.1f, bottom - s * 0.08f, paint);
  }

  public static void drawTrendIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
    canvas.drawLine(left, bottom, left, top, paint);
    canvas.drawLine(left, bottom, right, bottom, paint);
    Path path = new Path();
    path.moveTo(left, bottom);
    path.cubicTo(left + (right - left) * 0.34f, bottom, left + (right - left) * 0.58f,
        ConstantLookups.lerpFloat(bottom, top, 0.12f, top), right, top);
    canvas.drawPath(path, paint);
  }

  public static void drawUserIcon(Canvas canvas, Paint paint, float centerX, float centerY, float size) {
    canvas.drawCircle(centerX, centerY - size * 0.24f, size * 0.17f, paint);
    Path path = new Path();
    path.moveTo(centerX - size * 0.3f, centerY + size * 0.38f);
    path.cubicTo(centerX - size * 0.26f, centerY - size * 0.02f, centerX + size * 0.26f, centerY - size * 0.02f,
        centerX + size * 0.3f, centerY + size * 0.38f);
    canvas.drawPath(path, paint);
  }

  /**
   * assetId and selected must be non-null. The option is a texture when the fill type is
   * "texture", and it is solid when the asset matches the selected color.
   */
  public static MoreOption materialOption(String assetId, int color, ShadowSettings selected) {
    boolean image = "texture".equals(selected.fillType);
    boolean solid = assetId.equals(selected.color);
    return new MoreOption(assetId, color, 1, image, false, solid);
  }

  public static void drawDashedRoundRect(Canvas canvas, Paint paint, float left, float top, float right, float bottom, float inset) {
    // Dashes are 4*inset long with 3*inset gaps. The effect is cleared afterwards so later draws
    // with this paint are solid again.
    paint.setPathEffect(new DashPathEffect(new float[]{inset * 4.0f, inset * 3.0f}, 0.0f));
    // Both corner radii come from the width alone, at 9%.
    canvas.drawRoundRect(new RectF(left, top, right, bottom), (right - left) * 0.09f, (right - left) * 0.09f, paint);
    paint.setPathEffect(null);
  }

  public static Json.JsonArray buildCutoutPreviewTransform(
      Layer layer,
      String frameStyle,
      boolean showFrame,
      int bitmapWidth,
      int bitmapHeight,
      int stageWidth,
      int stageHeight) {
    // Every dimension must be at least 1, because later steps divide by the bitmap and stage
    // sizes.
    if (bitmapWidth < 1 ||
        bitmapHeight < 1 ||
        stageWidth < 1 ||
        stageHeight < 1) {
      throw new IllegalArgumentException("Invalid cutout preview dimensions");
    }
    float left = (float) layer.offsetX * stageWidth;
    float top = (float) layer.offsetY * stageHeight;
    float right = (float) (layer.offsetX + layer.width) * stageWidth;
    float bottom = (float) (layer.offsetY + layer.height) * stageHeight;
    float width = right - left;
    float height = bottom - top;
    float centerX = (left + right) / 2.0f;
    float centerY = (top + bottom) / 2.0f;
    // A zero or negative layer width or height leaves no frame to place the photo in.
    if (width <= 0.0f || height <= 0.0f) {
      throw new IllegalArgumentException("Empty cutout photo frame");
    }
    // Rotation about the frame center; flips are applied here only when there is no source transform.
    double[] rotation = rotationMatrix(layer.rotationDegrees);
    double[] objectMatrix = multiplyMatrix3(translationMatrix(centerX, centerY),
        multiplyMatrix3(rotation, translationMatrix(-centerX, -centerY)));
    if (layer.glow == null) {
      double[] flip = scaleMatrix(layer.locked ? -1.0 : 1.0, layer.hidden ? -1.0 : 1.0);
      objectMatrix = multiplyMatrix3(objectMatrix, multiplyMatrix3(translationMatrix(centerX, centerY),
          multiplyMatrix3(flip, translationMatrix(-centerX, -centerY))));
    }

    float photoLeft = left;
    float photoTop = top;
    float photoRight = right;
    float photoBottom = bottom;
    if (showFrame) {
      // Shrink the photo slot by the border of the chosen frame style.
      if ("frame.gallery".equals(frameStyle)) {
        photoLeft += width * 0.035f;
        photoTop += height * 0.035f;
        photoRight -= width * 0.035f;
        photoBottom -= height * 0.035f;
      } else if ("frame.polaroid".equals(frameStyle)) {
        float border = Math.min(width, height) * 0.045f;
        photoLeft += border;
        photoTop += border;
        photoRight -= border;
        // The polaroid bottom border is five times the side border. For a 400x500 frame the border
        // is 18 and the bottom is cut by 90. The max keeps the slot at least 1 px tall.
        photoBottom = Math.max(photoTop + 1.0f, photoBottom - border * 5.0f);
      } else if ("frame.film".equals(frameStyle)) {
        photoLeft += width * 0.075f;
        photoTop += height * 0.055f;
        photoRight -= width * 0.075f;
        photoBottom -= height * 0.055f;
      }
    }

    float slotWidth = photoRight - photoLeft;
    float slotHeight = photoBottom - photoTop;
    float slotCenterX = (photoLeft + photoRight) / 2.0f;
    float slotCenterY = (photoTop + photoBottom) / 2.0f;
    double[] localToView;
    if (layer.glow != null) {
      // Source transform: offset, rotation, flips and scale, then fill alignment and quarter turns.
      Layer sourceFill = computeFillLayout(layer, bitmapWidth, bitmapHeight, slotWidth, slotHeight, 0.0, 0.0);
      Json.JsonObject source = sourceFill.glow;
      int quarterTurns = (int) optDouble(source, "quarterTurns", 0.0);
      // An odd number of quarter turns swaps the bitmap's sides for scaling. A truncated -1 still
      // counts as sideways, since -1 % 2 is -1.
      boolean sideways = quarterTurns % 2 != 0;
      float sourceWidth = sideways ? bitmapHeight : bitmapWidth;
      float sourceHeight = sideways ? bitmapWidth : bitmapHeight;
      String contentMode = sourceFill.contentMode;
      // "fit" scales the source to lie inside the slot. Every other mode scales it to cover the
      // slot.
      float fillScale = "fit".equals(contentMode)
          ? Math.min(slotWidth / sourceWidth, slotHeight / sourceHeight)
          : Math.max(slotWidth / sourceWidth, slotHeight / sourceHeight);
      float sourceScale = (float) optDouble(source, "scale", 1.0);
      double[] glowMatrix = translationMatrix(
          slotCenterX + ((float) optDouble(source, "offsetX", 0.0) * slotWidth),
          slotCenterY + ((float) optDouble(source, "offsetY", 0.0) * slotHeight));
      glowMatrix = multiplyMatrix3(glowMatrix,
          rotationMatrix((float) optDouble(source, "rotationDegrees", 0.0)));
      glowMatrix = multiplyMatrix3(glowMatrix,
          scaleMatrix(sourceScale * (sourceFill.locked ? -1 : 1), sourceScale * (sourceFill.hidden ? -1 : 1)));
      if ("fill".equals(contentMode)) {
        // The overflow past the slot is shifted by (0.5 - mask). With a 1200 px scaled width in a
        // 1000 px slot, maskX 0 moves it +100, 0.5 centres it and 1 moves it -100.
        double dx = Math.max(0.0f, sourceWidth * fillScale - slotWidth);
        dx *= 0.5 - sourceFill.maskX;
        double dy = Math.max(0.0f, sourceHeight * fillScale - slotHeight);
        dy *= 0.5 - sourceFill.maskY;
        glowMatrix = multiplyMatrix3(glowMatrix, translationMatrix((float) dx, (float) dy));
      }
      glowMatrix = multiplyMatrix3(glowMatrix, rotationMatrix(quarterTurns * 90));
      glowMatrix = multiplyMatrix3(glowMatrix,
          translationMatrix(-bitmapWidth * fillScale / 2.0f, -bitmapHeight * fillScale / 2.0f));
      // The last scale maps the unit square onto the scaled bitmap, so the matrix takes 0..1 image
      // coordinates.
      localToView = multiplyMatrix3(glowMatrix, scaleMatrix(bitmapWidth * fillScale, bitmapHeight * fillScale));
    } else if ("fit".equals(layer.contentMode)) {
      float scale = Math.min(slotWidth / bitmapWidth, slotHeight / bitmapHeight);
      float drawWidth = bitmapWidth * scale;
      float drawHeight = bitmapHeight * scale;
      localToView = multiplyMatrix3(
          translationMatrix(slotCenterX - drawWidth / 2.0f, slotCenterY - drawHeight / 2.0f),
          scaleMatrix(drawWidth, drawHeight));
    } else {
      // Center-crop the source to the slot aspect, positioned by the mask values.
      float sourceAspect = bitmapWidth / (float) bitmapHeight;
      float slotAspect = slotWidth / slotHeight;
      float sourceX = 0.0f;
      float sourceY = 0.0f;
      float sourceVisibleWidth = bitmapWidth;
      float sourceVisibleHeight = bitmapHeight;
      if (sourceAspect > slotAspect) {
        // A source wider than the slot is cropped in width. A 4000x3000 bitmap in a square slot
        // keeps 3000 px, starting at 1000*maskX with the mask clamped to 0..1.
        sourceVisibleWidth = Math.round(sourceVisibleHeight * slotAspect);
        sourceX = Math.round((bitmapWidth - sourceVisibleWidth) *
            Math.max(0.0f, Math.min(1.0f, (float) layer.maskX)));
      } else if (sourceAspect < slotAspect) {
        sourceVisibleHeight = Math.round(sourceVisibleWidth / slotAspect);
        sourceY = Math.round((bitmapHeight - sourceVisibleHeight) *
            Math.max(0.0f, Math.min(1.0f, (float) layer.maskY)));
      }
      // The scale stretches the full bitmap so that the visible crop fills the slot. The
      // translation then shifts the crop's origin onto the slot's top-left corner.
      localToView = multiplyMatrix3(
          translationMatrix(photoLeft - sourceX * slotWidth / sourceVisibleWidth,
              photoTop - sourceY * slotHeight / sourceVisibleHeight),
          scaleMatrix(bitmapWidth * slotWidth / sourceVisibleWidth,
              bitmapHeight * slotHeight / sourceVisibleHeight));
    }
    // The image mapping comes first, then the frame's rotation and flips, and finally division by
    // the stage size. The result is in 0..1 stage coordinates.
    double[] normalizedLocalToView =
        multiplyMatrix3(scaleMatrix(1.0 / stageWidth, 1.0 / stageHeight), multiplyMatrix3(objectMatrix, localToView));
    Json.JsonArray result = new Json.JsonArray();
    // All nine entries are emitted in the array's own order.
    for (int i = 0; i < 9; i++) result.put(normalizedLocalToView[i]);
    return result;
  }

  public static Point2D toLocalPoint(RotatedRect rectangle, double x, double y) {
    // This is the inverse of toWorldPoint: subtract the centre, then rotate by the negative angle.
    double angle = Math.toRadians(-rectangle.rotationDegrees);
    double dx = x - rectangle.centerX;
    double dy = y - rectangle.centerY;
    return new Point2D(dx * Math.cos(angle) - dy * Math.sin(angle), dx * Math.sin(angle) + dy * Math.cos(angle));
  }

  public static EditorEventAdapter detectDocumentCorners(int width, int height, int[] pixels) {
    if (width < 24 || height < 24 || pixels.length != width * height) {
      throw new IllegalArgumentException("Document detector input is invalid");
    }
    int[] available = new int[pixels.length];
    for (int i = 0; i < pixels.length; i++) {
      int pixel = pixels[i];
      // The weights 54 + 183 + 19 add up to 256, so the shift turns the sum into a 0..255
      // luminance with alpha ignored. White 0xFFFFFF gives 255*256 >>> 8 = 255. Addition binds
      // tighter than >>>, so the shift applies to the whole sum.
      available[i] = ((pixel >>> 16) & 255) * 54 + ((pixel >>> 8) & 255) * 183 + (pixel & 255) * 19 >>> 8;
    }
    if (width < 24 || height < 24 || available.length != width * height) {
      throw new IllegalArgumentException("Document detector luminance input is invalid");
    }
    // Sample about 128 columns or rows per edge. A 1000 px width gives a step of 7, and anything
    // under 256 px gives a step of 1.
    int xStep = Math.max(1, width / 128);
    int yStep = Math.max(1, height / 128);

    ArrayList topCandidates = findEdgeCandidates(available, width, height, xStep, true);
    ArrayList bottomCandidates = findEdgeCandidates(available, width, height, xStep, false);
    ArrayList leftCandidates = findSideEdgeCandidates(available, width, height, yStep, true);
    ArrayList rightCandidates = findSideEdgeCandidates(available, width, height, yStep, false);

    MergeRange topScale = computeRobustScale(width, topCandidates, true);
    MergeRange bottomScale = computeRobustScale(width, bottomCandidates, true);
    MergeRange leftScale = computeRobustScale(height, leftCandidates, false);
    MergeRange rightScale = computeRobustScale(height, rightCandidates, false);
    // All four edges must be found. If any side is missing, no corners are reported.
    if (topScale == null || bottomScale == null || leftScale == null || rightScale == null) return null;

    try {
      PointValue topLeft = intersectDocumentEdges(topScale, leftScale, width, height);
      PointValue topRight = intersectDocumentEdges(topScale, rightScale, width, height);
      PointValue bottomRight = intersectDocumentEdges(bottomScale, rightScale, width, height);
      PointValue bottomLeft = intersectDocumentEdges(bottomScale, leftScale, width, height);
      PerspectiveQuad corners = new PerspectiveQuad(topLeft, topRight, bottomRight, bottomLeft);
      // Confidence is the weakest of the four edge ratios. Below 0.55 the detection is dropped, as
      // is any intersection that throws IllegalArgumentException.
      double confidence = Math.min(Math.min(topScale.ratio, bottomScale.ratio),
          Math.min(leftScale.ratio, rightScale.ratio));
      return confidence >= 0.55 ? new EditorEventAdapter(8, corners) : null;
    } catch (IllegalArgumentException ignored) {
      return null;
    }
  }

  public static void drawCheckIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
    float s = right - left;
    canvas.drawLine(left + s * 0.28f, bottom - s * 0.26f, right - s * 0.12f, top + s * 0.14f, paint);
    canvas.drawLine(left + s * 0.4f, bottom - s * 0.14f, right, top + s * 0.26f, paint);
    Path path = new Path();
    path.moveTo(left + s * 0.16f, bottom - s * 0.04f);
    path.lineTo(left + s * 0.28f, bottom - s * 0.26f);
    path.lineTo(left + s * 0.4f, bottom - s * 0.14f);
    path.close();
    canvas.drawPath(path, paint);
  }

  /**
   * Rotate the local point, then add the centre. Passing the result of toLocalPoint returns the
   * original point.
   */
  public static Point2D toWorldPoint(RotatedRect rectangle, double x, double y) {
    double angle = Math.toRadians(rectangle.rotationDegrees);
    return new Point2D(
        rectangle.centerX + x * Math.cos(angle) - y * Math.sin(angle),
        rectangle.centerY + x * Math.sin(angle) + y * Math.cos(angle));
  }

}
