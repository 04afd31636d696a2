/*
 * Holds the fixed catalogue of sticker and shape items and turns an item identifier plus a
 * bounding rectangle into a Path. buildPath checks for the capsule first, then for a registered
 * base path in ShapePaths, then for the hand-built outlines, and falls back to an oval for any
 * other identifier. starPath supplies the star, sparkle, sun and hexagon outlines. buildItems and
 * renderBitmap read ImageOps.presetTable, whose rows hold an identifier in column 0, a name key in
 * column 1 and an aspect ratio in column 2. renderBitmap sizes a bitmap from that ratio and fills
 * the matching path in one colour.
 */
package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.mm.camera.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.camera.ConstantLookups;
import ExportUtils.CoordMapper;

public abstract class GraphicShapes {

    /**
     * Four stickers in display order. The list is unmodifiable, so add or remove calls throw.
     */
    public static final List STICKERS = Collections.unmodifiableList(Arrays.asList(new GraphicItem[] { new GraphicItem("sticker", "sticker.heart", R.string.graphic_sticker_heart), new GraphicItem("sticker", "sticker.star", R.string.graphic_sticker_star), new GraphicItem("sticker", "sticker.sparkle", R.string.graphic_sticker_sparkle), new GraphicItem("sticker", "sticker.sun", R.string.graphic_sticker_sun) }));

    /**
     * Five shapes. An identifier here that buildPath does not recognise is drawn as an oval.
     */
    public static final List SHAPES = Collections.unmodifiableList(Arrays.asList(new GraphicItem[] { new GraphicItem("shape", "shape.circle", R.string.graphic_shape_circle), new GraphicItem("shape", "shape.rectangle", R.string.graphic_shape_rectangle), new GraphicItem("shape", "shape.triangle", R.string.graphic_shape_triangle), new GraphicItem("shape", "shape.hexagon", R.string.graphic_shape_hexagon), new GraphicItem("shape", "shape.capsule", R.string.graphic_shape_capsule) }));

    /**
     * A null or unknown kind matches neither branch and throws IllegalArgumentException naming the
     * kind.
     */
    public static List itemsForKind(String kind) {
        if ("sticker".equals(kind)) {
            return STICKERS;
        }
        if ("shape".equals(kind)) {
            return SHAPES;
        }
        throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported graphic kind: ", kind));
    }

    public static Path buildPath(String identifier, RectF bounds) {
        if ("shape.capsule".equals(identifier)) {
            Path path = new Path();
            // The corner radius is half the shorter side, so the short ends are fully round;
            // bounds of 200 by 80 give a radius of 40.
            float r = Math.min(bounds.width(), bounds.height()) / 2.0F;
            path.addRoundRect(bounds, r, r, Path.Direction.CW);
            return path;
        }
        Path basePath = (Path) ShapePaths.SHAPES.get(identifier);
        if (basePath != null) {
            // Stored paths are drawn in a 100x100 box; stretch them onto the bounds.
            Matrix matrix = new Matrix();
            // FILL scales each axis separately, so a registered path is stretched to the bounds
            // rather than kept at its own aspect ratio.
            matrix.setRectToRect(
                new RectF(0, 0, 100, 100), 
                bounds, 
                Matrix.ScaleToFit.FILL
            );
            
            Path transformed = new Path();
            basePath.transform(matrix, transformed);
            return transformed;
        }
        if ("sticker.heart".equals(identifier)) {
            Path path = new Path();
            // Starts at the bottom point, centred and 92% of the height down. The four cubic
            // segments trace the left lobe, meet at the centre line, trace the right lobe and
            // return. Right-hand x values are written as right minus a fraction of the width,
            // mirroring the left-hand fractions.
            path.moveTo(bounds.centerX(), bounds.top + bounds.height() * 0.92F);
            path.cubicTo(CoordMapper.mapX(0.20F, bounds.left, bounds), CoordMapper.mapY(0.72F, bounds.top, bounds), CoordMapper.mapX(0.02F, bounds.left, bounds), CoordMapper.mapY(0.58F, bounds.top, bounds), CoordMapper.mapX(0.08F, bounds.left, bounds), CoordMapper.mapY(0.38F, bounds.top, bounds));
            path.cubicTo(CoordMapper.mapX(0.08F, bounds.left, bounds), CoordMapper.mapY(0.06F, bounds.top, bounds), CoordMapper.mapX(0.40F, bounds.left, bounds), CoordMapper.mapY(0.06F, bounds.top, bounds), bounds.centerX(), CoordMapper.mapY(0.30F, bounds.top, bounds));
            path.cubicTo(CoordMapper.mapX(0.60F, bounds.left, bounds), CoordMapper.mapY(0.06F, bounds.top, bounds), bounds.right - bounds.width() * 0.08F, CoordMapper.mapY(0.06F, bounds.top, bounds), bounds.right - bounds.width() * 0.08F, CoordMapper.mapY(0.38F, bounds.top, bounds));
            path.cubicTo(bounds.right - bounds.width() * 0.02F, CoordMapper.mapY(0.58F, bounds.top, bounds), bounds.right - bounds.width() * 0.20F, CoordMapper.mapY(0.72F, bounds.top, bounds), bounds.centerX(), CoordMapper.mapY(0.92F, bounds.top, bounds));
            path.close();
            return path;
        }
        if ("sticker.star".equals(identifier)) {
            // Five points with inner vertices at 43% of the outer radius; a start angle of -pi/2
            // puts the first point at the top centre.
            return starPath(bounds, 5, 0.43F, -1.5707964F);
        }
        if ("sticker.sparkle".equals(identifier)) {
            // Four narrow points with inner vertices at 18% of the outer radius.
            return starPath(bounds, 4, 0.18F, -1.5707964F);
        }
        if ("sticker.sun".equals(identifier)) {
            // Sixteen rays with inner vertices at 72%, which gives a shallow serrated ring.
            return starPath(bounds, 16, 0.72F, -1.5707964F);
        }
        if ("shape.triangle".equals(identifier)) {
            Path path = new Path();
            path.moveTo(bounds.centerX(), bounds.top);
            path.lineTo(bounds.right, bounds.bottom);
            path.lineTo(bounds.left, bounds.bottom);
            path.close();
            return path;
        }
        if ("shape.hexagon".equals(identifier)) {
            // An inner scale of 1 puts every vertex on the ellipse inscribed in the bounds, and a
            // start angle of 0 begins at the right-hand edge.
            return starPath(bounds, 6, 1.0F, 0.0F);
        }

        Path path = new Path();
        if ("shape.rectangle".equals(identifier)) {
            path.addRect(bounds, Path.Direction.CW);
            return path;
        }

        if ("shape.capsule".equals(identifier)) {
            float radius = Math.min(bounds.width(), bounds.height()) / 2f;
            path.addRoundRect(bounds, radius, radius, Path.Direction.CW);
            return path;
        }
        // Fallback for every other identifier, "shape.circle" and null included: an oval that
        // fills the bounds.
        path.addOval(bounds, Path.Direction.CW);
        return path;

    }

    /** Alternates between outer (scale 1) and inner vertices around the bounds' centre. */
    public static Path starPath(RectF bounds, int points, float innerScale, float startAngle) {
        Path path = new Path();
        // Emits 2 * points vertices, each pi / points radians after the last, with even indices on
        // the outer ellipse and odd indices inner. For points 5 and startAngle -pi/2, vertex 0
        // lands at (centerX, top) and vertex 1 sits 36 degrees further round at the inner scale.
        for (int i = 0; i < points * 2; ++i) {
            float angle = startAngle + (i * 3.1415927F) / points;
            float scale = i % 2 == 0 ? 1.0F : innerScale;
            // Half the width and half the height act as separate radii, so a non-square rectangle
            // gives a stretched outline.
            float x = bounds.width() * (float) Math.cos(angle) * 0.5F * scale + bounds.centerX();
            float y = bounds.height() * (float) Math.sin(angle) * 0.5F * scale + bounds.centerY();
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        path.close();
        return path;
    }

    /**
     * When beauty is true, the items come from shapeNames under the "popular" group. Otherwise
     * every presetTable row is listed under "shapes", in table order.
     */
    public static ArrayList buildItems(boolean beauty) {
        ArrayList<FilterItem> items = new ArrayList<>();
        if (beauty) {
            for (String value : ImageOps.shapeNames) {
                // Each name in shapeNames needs a presetTable row, because the row that is found
                // is indexed without a null check.
                String nameKey = findTableRow(value)[1];
                items.add(new FilterItem(value, nameKey, "popular", value, 1.0, 0.0, 0.0, "manual", "none", null));
            }
        } else {
            for (String[] row : ImageOps.presetTable) {
                items.add(new FilterItem(row[0], row[1], "shapes", row[0], 1.0, 0.0, 0.0, "manual", "none", null));
            }
        }
        return items;
    }

    /**
     * A linear search that returns the first row whose column 0 equals value, or null when no row
     * does.
     */
    public static String[] findTableRow(String value) {
        for (String[] row : ImageOps.presetTable) {
            if (row[0].equals(value)) {
                return row;
            }
        }
        return null;
    }

    public static Bitmap renderBitmap(int size, int color, String shapeKey) {
        String[] row = findTableRow(shapeKey);
        // An unknown key is drawn square. Column 2 is parsed as a double, so a non-numeric entry
        // throws NumberFormatException.
        double aspect = row == null ? 1.0D : Double.parseDouble(row[2]);
        // The longer side equals size and the other side is scaled down by the ratio: size 200
        // with aspect 2.0 gives 200 by 100, and aspect 0.5 gives 100 by 200. The floor of 1 keeps
        // both sides non-zero, since createBitmap rejects a zero size.
        int width = Math.max(1, (int) ((double) size * Math.min(1.0D, aspect)));
        int height = Math.max(1, (int) ((double) size * Math.min(1.0D, 1.0D / aspect)));
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The path is built for the bitmap's full rectangle, so the shape fills it edge to edge.
        new Canvas(bitmap).drawPath(
            buildPath(shapeKey, new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight())), 
            paint
        );
        
        return bitmap;
    }
}
