/*
 * Loads vector texture patterns from a JSON catalog and paints them as tiled, tinted fills.
 * loadTexture parses the catalog once under the class lock and finds a pattern by id with any
 * query stripped. drawTexture rasterizes the pattern's paths into a cached bitmap and tiles it
 * over a rectangle. Ids may carry an ink query: withInkParam writes it, parseInkParam reads it,
 * and pickInkColor falls back to black or white by luminance.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.Shader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import app.camera.BitmapLruCache;
import app.camera.ProtectedResources;

public abstract class VectorTextures {
    /**
     * Shared cache of rendered tiles, keyed by label and pixel size; drawTexture reads and writes
     * it only inside the class lock.
     */
    public static final BitmapLruCache bitmapCache;
    /**
     * Parsed catalog, null until loadTexture succeeds once; a failed parse leaves it null, so the
     * next call tries again.
     */
    public static List textureCatalog;

    public static String stripQuery(String id) {
        if (id == null) {
            return "";
        }
        // Keeps the text before the first '?', e.g. toolbox.texture.x?ink=00FF00 becomes
        // toolbox.texture.x; an id without '?' is returned whole.
        return (id.split("\\?", 2))[0];
    }

    public static void drawTexture(Canvas canvas, LabelInfo texture, RectF bounds, float zoom, int color, float opacity) {
        Bitmap bitmap;
        synchronized (VectorTextures.class) {
            // The tile is rendered at twice the pattern size times zoom, with zoom taken as at
            // least 0.1 and each side at least 1 pixel; e.g. width 10 at zoom 1.5 gives ceil(30) =
            // 30 pixels.
            int width = Math.max(1, (int) Math.ceil(texture.offsetX * Math.max(0.1f, zoom) * 2.0f));
            int height = Math.max(1, (int) Math.ceil(texture.offsetY * Math.max(0.1f, zoom) * 2.0f));
            String key = texture.label + ":" + width + ":" + height;
            bitmap = (Bitmap) bitmapCache.get(key);
            if (bitmap == null) {
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas bitmapCanvas = new Canvas(bitmap);
                // Scales pattern units onto the bitmap so path coordinates can be used as stored.
                bitmapCanvas.scale(((float) width) / texture.offsetX, ((float) height) / texture.offsetY);
                Paint brush = new Paint(1);
                // Paths are drawn in opaque white; the SRC_IN filter below later replaces that
                // color while keeping coverage.
                brush.setColor(-1);
                brush.setStrokeCap(Paint.Cap.ROUND);
                brush.setStrokeJoin(Paint.Join.ROUND);
                for (Object itemObj : texture.items) {
                    ScaleGrid item = (ScaleGrid) itemObj;
                    Path path = new Path();
                    for (float[] command : item.x) {
                        int code = (int) command[0];
                        // Command codes match the parser: 0 move, 1 line, 2 cubic, 4 circle; code
                        // 3, the only other one the parser accepts, closes the path.
                        if (code == 0) {
                            path.moveTo(command[1], command[2]);
                        } else if (code == 1) {
                            path.lineTo(command[1], command[2]);
                        } else if (code == 2) {
                            path.cubicTo(command[1], command[2], command[3], command[4], command[5], command[6]);
                        } else if (code != 4) {
                            path.close();
                        } else {
                            path.addCircle(command[1], command[2], command[3], Path.Direction.CW);
                        }
                    }
                    // A positive stroke width draws outlines; width 0 fills the path.
                    brush.setStyle(item.scale > 0.0f ? Paint.Style.STROKE : Paint.Style.FILL);
                    brush.setStrokeWidth(item.scale);
                    bitmapCanvas.drawPath(path, brush);
                }
                bitmapCache.put(key, bitmap);
            }
        }
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        Matrix matrix = new Matrix();
        // Maps the bitmap back to pattern units times the real zoom, so one tile spans width times
        // zoom; e.g. 30 pixels times 10/30 times 1.5 covers 15 pixels.
        matrix.setScale((texture.offsetX / ((float) bitmap.getWidth())) * zoom, (texture.offsetY / ((float) bitmap.getHeight())) * zoom);
        // Anchors the tiling at the top-left of bounds rather than at the canvas origin.
        matrix.postTranslate(bounds.left, bounds.top);
        shader.setLocalMatrix(matrix);
        Paint fill = new Paint(3);
        fill.setShader(shader);
        fill.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        // Opacity 0 to 1 maps to alpha 0 to 255, e.g. 0.5 gives 128.
        fill.setAlpha(Math.round(255.0f * opacity));
        canvas.drawRect(bounds, fill);
    }

    public static String withInkParam(Integer inkColor, String baseId) {
        String clean = stripQuery(baseId);
        if (inkColor == null) {
            return clean;
        }
        // Keeps only the low 24 RGB bits as six uppercase hex digits, e.g. 0xFF336699 gives
        // ?ink=336699.
        return clean + String.format(Locale.ROOT, "?ink=%06X", (inkColor.intValue() & 0xFFFFFF));
    }

    public static int pickInkColor(int solidArgb, String sourceId) {
        Integer override = parseInkParam(sourceId);
        if (override != null) {
            return override.intValue();
        }
        // Weights red, green and blue by 0.299, 0.587 and 0.114; e.g. yellow 0xFFFFFF00 gives
        // about 225.9, so the ink is black.
        double luminance = (((double) (solidArgb & 0xFF)) * 0.114d)
                + ((((double) ((solidArgb >>> 8) & 0xFF)) * 0.587d)
                + (((double) ((solidArgb >>> 16) & 0xFF)) * 0.299d));
        return luminance >= 127.5d ? Color.BLACK : Color.WHITE;
    }

    public static Integer parseInkParam(String sourceId) {
        // The whole id must be a non-empty prefix, then '?ink=', then exactly six hex digits;
        // anything else yields null.
        if (sourceId == null || !sourceId.matches("[^?]+\\?ink=[0-9a-fA-F]{6}")) {
            return null;
        }
        // Skips the five characters of '?ink=' and forces an opaque alpha, so ?ink=336699 yields
        // 0xFF336699.
        return Integer.valueOf((int) (4278190080L | Long.parseLong(sourceId.substring(sourceId.indexOf(63) + 5), 16)));
    }

    public static float readCoordinate(I1.q_2 value) {
        float result = value.asFloat();
        if (!Float.isNaN(result) && !Float.isInfinite(result)) {
            return result;
        }
        throw new IllegalArgumentException("Invalid texture coordinate");
    }

    public static synchronized LabelInfo loadTexture(Context context, String requestedId) throws IOException {
        // Ids outside the texture prefix return null rather than failing; an id with the prefix
        // but no catalog entry throws IOException.
        if (!stripQuery(requestedId).startsWith("toolbox.texture.")) {
            return null;
        }
        if (textureCatalog == null) {
            try (
                    InputStream rawStream = ProtectedResources.openResource(context, "CCDCamera/Resources/Collage/texture_patterns.json");
                    InputStreamReader reader = new InputStreamReader(rawStream, StandardCharsets.UTF_8)
            ) {
                textureCatalog = parseTextureCatalog(reader);
            }
        }
        for (LabelInfo texture : (List<LabelInfo>) textureCatalog) {
            if (texture.label.equals(stripQuery(requestedId))) {
                return texture;
            }
        }
        throw new IOException("Unknown vector texture: " + requestedId);
    }

    public static List parseTextureCatalog(InputStreamReader reader) throws IOException {
        try {
            I1.t_2 root = w0.a_2.p(reader).asObject();
            I1.p_2 patterns = root.getArray("patterns");
            ArrayList result = new ArrayList();
            HashSet ids = new HashSet();
            for (Object patternValue : patterns.values) {
                I1.t_2 pattern = ((I1.q_2) patternValue).asObject();
                LabelInfo texture = new LabelInfo();
                texture.label = pattern.get("id").asString();
                texture.offsetX = readCoordinate(pattern.get("width"));
                texture.offsetY = readCoordinate(pattern.get("height"));
                // Each pattern needs the texture prefix, an id not seen before, and positive width
                // and height.
                if (!texture.label.startsWith("toolbox.texture.") || !ids.add(texture.label) || texture.offsetX <= 0.0f || texture.offsetY <= 0.0f) {
                    throw new IllegalArgumentException("Invalid texture identity or size");
                }
                texture.items = new ArrayList();
                for (Object pathValue : pattern.getArray("paths").values) {
                    I1.t_2 pathObj = ((I1.q_2) pathValue).asObject();
                    ScaleGrid item = new ScaleGrid();
                    item.scale = readCoordinate(pathObj.get("stroke"));
                    if (item.scale < 0.0f) {
                        throw new IllegalArgumentException("Invalid texture stroke");
                    }
                    I1.p_2 commands = pathObj.getArray("commands");
                    item.x = new float[commands.values.size()][];
                    for (int i = 0; i < commands.values.size(); i++) {
                        I1.p_2 command = commands.get(i).asArray();
                        float code = readCoordinate(command.get(0));
                        int expectedSize;
                        // Each command's size includes its code: 3 for move or line, 7 for cubic,
                        // 1 for close, 4 for circle, whose radius must be non-negative.
                        if (code == 0.0f || code == 1.0f) {
                            expectedSize = 3;
                        } else if (code == 2.0f) {
                            expectedSize = 7;
                        } else if (code == 3.0f) {
                            expectedSize = 1;
                        } else if (code == 4.0f) {
                            expectedSize = 4;
                        } else {
                            throw new IllegalArgumentException("Unknown texture command");
                        }
                        if (command.values.size() != expectedSize) {
                            throw new IllegalArgumentException("Invalid texture command size");
                        }
                        float[] values = new float[expectedSize];
                        for (int j = 0; j < expectedSize; j++) {
                            values[j] = readCoordinate(command.get(j));
                        }
                        if (code == 4.0f && values[3] < 0.0f) {
                            throw new IllegalArgumentException("Invalid texture circle");
                        }
                        item.x[i] = values;
                    }
                    texture.items.add(item);
                }
                result.add(texture);
            }
            if (result.isEmpty()) {
                throw new IllegalArgumentException("Empty texture catalog");
            }
            return Collections.unmodifiableList(result);
        } catch (RuntimeException error) {
            throw new IOException("Invalid vector texture catalog", error);
        }
    }

    static {
        // The cache exists before any drawTexture call because it is built when the class
        // initializes.
        bitmapCache = new BitmapLruCache(2097152, 8);
    }
}
