/*
 * Converts a layer's normalized rectangle, given in fractions of the canvas, into pixels, moves or
 * scales it, keeps its rotated bounding box inside the canvas, and returns a normalized
 * RotatedRect. layerBounds handles dragging by an offset. fitLayerToMinimumSize handles a handle
 * drag that scales and rotates, bounded below by a pixel size and above by the canvas edges.
 */
package com.mm.camera.editor;

import app.editor.Point2D;
import app.editor.RotatedRect;
import app.editor.ImageOps;

public abstract class LayerLayoutUtil {

    /**
     * Adds the pixel offset to the center, then clamps the center between the rotated half extents
     * and the canvas size minus them. For example, a layer 0.2 wide on a 1000 px canvas at 0
     * degrees has a half extent of 100, so its center stays within 100..900. If the box is wider
     * than half the canvas, min and max swap the bounds.
     */
    public static RotatedRect layerBounds(ImageStudioCollageProject.Layer layer, double offsetX, double offsetY, double canvasWidth, double canvasHeight) {
        validateCanvas(layer, canvasWidth, canvasHeight);
        double width = layer.width * canvasWidth;
        double height = layer.height * canvasHeight;
        double centerX = (layer.x + layer.width * 0.5) * canvasWidth + offsetX;
        double centerY = (layer.y + layer.height * 0.5) * canvasHeight + offsetY;
        double[] boundsSize = rotatedBounds(width, height, layer.rotationDegrees);
        centerX = clamp(centerX, Math.min(boundsSize[0], canvasWidth - boundsSize[0]), Math.max(boundsSize[0], canvasWidth - boundsSize[0]));
        centerY = clamp(centerY, Math.min(boundsSize[1], canvasHeight - boundsSize[1]), Math.max(boundsSize[1], canvasHeight - boundsSize[1]));
        // Size and rotation are unchanged; only the position moves.
        return new RotatedRect((centerX - width * 0.5) / canvasWidth, (centerY - height * 0.5) / canvasHeight, width / canvasWidth, height / canvasHeight, layer.rotationDegrees, 1);
    }

    public static RotatedRect fitLayerToMinimumSize(ImageStudioCollageProject.Layer layer, double startX, double startY, double endX, double endY, double canvasWidth, double canvasHeight, double minimumSize) {
        validateCanvas(layer, canvasWidth, canvasHeight);
        if (!Double.isFinite(minimumSize) || minimumSize <= 0D) {
            throw new IllegalArgumentException("minimumSizePixels must be positive");
        }
        double width = layer.width * canvasWidth;
        double height = layer.height * canvasHeight;
        double centerX = (layer.x + layer.width * 0.5) * canvasWidth;
        double centerY = (layer.y + layer.height * 0.5) * canvasHeight;
        RotatedRect rect = new RotatedRect(centerX, centerY, width, height, layer.rotationDegrees, 0);
        // Smallest scale that keeps both sides at least minimumSize pixels, with sides under 1 px
        // treated as 1; for example, 50×200 px with a 100 px minimum gives max(2, 0.5) = 2.
        double minimumScale = Math.max(minimumSize / Math.max(1D, width), minimumSize / Math.max(1D, height));
        Point2D scaleRotation = ImageOps.computeHandleTransform(rect, startX, startY, endX, endY, minimumScale, 100D);
        // The returned point's x is used as the scale factor and its y as degrees added to the
        // layer's rotation.
        double r = layer.rotationDegrees + scaleRotation.y;
        // Wraps the rotation into [-180, 180].
        while (r > 180D) {
            r -= 360D;
        }
        while (r < -180D) {
            r += 360D;
        }
        double[] rotatedSize = rotatedBounds(width, height, r);
        // Largest scale whose rotated half extents still fit between the unchanged center and
        // every canvas edge; the 1e-6 floor avoids division by zero.
        double maximumScale = Math.min(Math.min(centerX / Math.max(1e-6D, rotatedSize[0]), (canvasWidth - centerX) / Math.max(1e-6D, rotatedSize[0])), Math.min(centerY / Math.max(1e-6D, rotatedSize[1]), (canvasHeight - centerY) / Math.max(1e-6D, rotatedSize[1])));
        // When the canvas cannot fit even the minimum, the minimum size wins over fitting.
        maximumScale = Math.max(minimumScale, maximumScale);
        double currentScale = clamp(scaleRotation.x, minimumScale, maximumScale);
        double scaledWidth = width * currentScale;
        double scaledHeight = height * currentScale;
        double[] scaledSize = rotatedBounds(scaledWidth, scaledHeight, r);
        // The center is pulled inside if the scaled box still crosses an edge; when the box is
        // larger than the canvas, clamp's inverted range puts the center at the canvas middle.
        centerX = clamp(centerX, scaledSize[0], canvasWidth - scaledSize[0]);
        centerY = clamp(centerY, scaledSize[1], canvasHeight - scaledSize[1]);
        return new RotatedRect((centerX - scaledWidth * 0.5) / canvasWidth, (centerY - scaledHeight * 0.5) / canvasHeight, scaledWidth / canvasWidth, scaledHeight / canvasHeight, r, 1);
    }

    /** Clamps value into [min, max]; an inverted range yields its midpoint. */
    public static double clamp(double value, double min, double max) {
        if (max < min) return (min + max) * 0.5D;
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Guards the normalizing divisions that the callers perform with the canvas size.
     */
    public static void validateCanvas(ImageStudioCollageProject.Layer layer, double canvasWidth, double canvasHeight) {
        if (layer == null) {
            throw new NullPointerException("layer");
        }
        if (!Double.isFinite(canvasWidth) || !Double.isFinite(canvasHeight) || canvasWidth <= 0D || canvasHeight <= 0D) {
            throw new IllegalArgumentException("canvas size must be positive");
        }
    }

    /** Half extents of the axis-aligned box around a rectangle rotated by the given degrees. */
    public static double[] rotatedBounds(double width, double height, double degrees) {
        double radians = Math.toRadians(degrees);
        double cos = Math.abs(Math.cos(radians));
        double sin = Math.abs(Math.sin(radians));
        // At 90 degrees, a 100 by 50 box gives about 25 and 50, since the sides swap.
        return new double[]{(width * cos + height * sin) * 0.5D, (width * sin + height * cos) * 0.5D};
    }
}
