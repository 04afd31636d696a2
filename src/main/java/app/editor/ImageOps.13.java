package app.editor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import com.mm.camera.editor.OutputRecipes;
import exif.ExifReader;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import json.JsonMap;
import json.JsonNullValue;
import app.editor.JsonValue;
import jsonmatch.JsonFields;
import jsontext.JsonText;
import support.EdgeLine;
import support.Texts;
import workspace.EditorLaunch;

/**
 * Shared editor helpers: recipe assembly, input validation, export cancellation,
 * encoder capability checks, pixel utilities and small icon drawing.
 */
public abstract class ImageOps {
    public static String[][] LOOKUP_TABLES;

    public static String buildCutoutRecipe(String cutoutJson, String designJson, String quickAction) {
        JsonMap recipe = JsonText.parse(cutoutJson).asObject();
        // The CUTOUT entry is dropped before the design layer is merged in.
        recipe.remove("CUTOUT");
        JsonMap design = JsonText.parse(designJson).asObject();
        recipe.put(normalizeLayer(design, quickAction), "DESIGN");
        // A design whose background is not transparent keeps the OUTPUT entry unchanged.
        if ("transparent".equals(design.getObject("recipe").getObject("background").get("kind").asString())) {
            if (!recipe.members.containsKey("OUTPUT")) {
                JsonMap canvas = design.getObject("recipe").getObject("canvas");
                // The added output converts format at the canvas's own pixel size, so no resize
                // happens.
                recipe.put(normalizeLayer(JsonText.parse(OutputRecipes.create(
                        CanvasSpec.of(canvas.get("pixelWidth").asInt(), canvas.get("pixelHeight").asInt()),
                        "formatConversion", canvas.get("pixelWidth").asInt(), canvas.get("pixelHeight").asInt())).asObject(),
                        "formatConversion"),
                        "OUTPUT");
            }
            // A transparent background can only be kept by a format with alpha.
            recipe.getObject("OUTPUT").getObject("state").putString("format", "png");
        }
        // Validation runs after every edit so that the inserted or overridden OUTPUT is checked
        // too.
        validateRecipe(recipe);
        return recipe.toString();
    }

    /** One box-blur pass over ARGB pixels, along rows when {@code horizontal} is set, else along columns. */
    public static void boxBlur(int[] source, int[] target, int width, int height, int radius, boolean horizontal) {
        int length;
        if (horizontal) {
            length = width;
        } else {
            length = height;
        }
        int lines = horizontal ? height : width;
        int window = radius * 2 + 1;
        for (int line = 0; line < lines; line++) {
            long alphaSum = 0L;
            long redSum = 0L;
            long greenSum = 0L;
            long blueSum = 0L;
            // Seeds the sums for position 0. Offsets below zero clamp to the first pixel, so edge
            // pixels are repeated and every window always holds exactly radius * 2 + 1 samples.
            for (int offset = -radius; offset <= radius; offset++) {
                int position = Math.max(0, Math.min(length - 1, offset));
                int pixel = source[horizontal ? line * width + position : position * width + line];
                // An unsigned shift keeps alpha in 0..255; a signed shift would make it negative
                // for alpha at 128 or above.
                alphaSum += (long) (pixel >>> 24);
                redSum += (long) (pixel >> 16 & 0xff);
                greenSum += (long) (pixel >> 8 & 0xff);
                blueSum += (long) (pixel & 0xff);
            }
            for (int position = 0; position < length; position++) {
                int index = horizontal ? line * width + position : position * width + line;
                long divisor = window;
                // The divisor is always the full window because clamping keeps the sample count
                // fixed. Each average stays within 0..255 and is truncated toward zero.
                int alpha = (int) (alphaSum / divisor) << 24;
                int alphaRed = (int) (redSum / divisor) << 16 | alpha;
                int alphaRedGreen = (int) (greenSum / divisor) << 8 | alphaRed;
                target[index] = (int) (blueSum / divisor) | alphaRedGreen;
                // After writing this position, the pixel at position - radius leaves the window
                // and the one at position + radius + 1 enters, both clamped to the line. With
                // radius 1, the sums move from {0,0,1} to {0,1,2}, which is the window for
                // position 1.
                int leaving = Math.max(0, position - radius);
                int entering = Math.min(length - 1, position + radius + 1);
                int leavingPixel = source[horizontal ? line * width + leaving : leaving * width + line];
                int enteringPixel = source[horizontal ? line * width + entering : entering * width + line];
                alphaSum += (long) ((enteringPixel >>> 24) - (leavingPixel >>> 24));
                redSum += (long) ((enteringPixel >> 16 & 0xff) - (leavingPixel >> 16 & 0xff));
                greenSum += (long) ((enteringPixel >> 8 & 0xff) - (leavingPixel >> 8 & 0xff));
                blueSum += (long) ((enteringPixel & 0xff) - (leavingPixel & 0xff));
            }
        }
    }

    public static boolean hasExifMetadata(File file) {
        if (file == null) {
            return false;
        }
        try {
            ExifReader exif = new ExifReader(file.getAbsolutePath());
            String[] tags = ImageOps.EXIF_TAGS;
            for (int i = 0; i < 71; i++) {
                if (exif.getAttribute(tags[i]) != null) {
                    return true;
                }
            }
        } catch (IOException ignored) {}
        return false;
    }

    public static void requireValidCanvas(DesignState state, double width, double height) {
        if (state == null) {
            throw new NullPointerException("state");
        }
        // NaN, infinities, zero and negative sizes are all rejected.
        if (!Double.isFinite(width) || !Double.isFinite(height) || width <= 0.0 || height <= 0.0) {
            throw new IllegalArgumentException("canvas size is invalid");
        }
    }

    public static EncoderSupport detectEncoderSupport() {
        boolean jpeg = canEncode(Bitmap.CompressFormat.JPEG, false);
        boolean pngWithAlpha = canEncode(Bitmap.CompressFormat.PNG, true);
        int sdk = Build.VERSION.SDK_INT;
        boolean webpLossy;
        boolean webpWithAlpha;
        // From API 30 WebP is split into lossy and lossless formats. Alpha is only claimed when
        // the lossless format encodes with alpha.
        if (sdk >= 30) {
            webpLossy = canEncode(Bitmap.CompressFormat.WEBP_LOSSY, false);
            webpWithAlpha = canEncode(Bitmap.CompressFormat.WEBP_LOSSLESS, true);
        } else {
            webpLossy = canEncode(Bitmap.CompressFormat.WEBP, false);
            // Below API 30, WebP with alpha is always reported as unavailable.
            webpWithAlpha = false;
        }
        // Display P3 support follows API 26, where the ColorSpace APIs were added.
        return new EncoderSupport(jpeg, pngWithAlpha, webpLossy, webpWithAlpha, sdk >= 26);
    }

    public static boolean isEnabled(String id, List flags) {
        for (FeatureFlag flag : (List<FeatureFlag>) flags) {
            // The first enabled entry with a matching id wins. Duplicates with enabled false do
            // not block it.
            if (id.equals(flag.id) && flag.enabled) {
                return true;
            }
        }
        return false;
    }

    public static void requireEncoder(OutputSettings settings, EncoderSupport support, boolean needsAlpha) throws IOException {
        // Format names are compared exactly in lower case. Formats other than jpeg, png and webp
        // pass without an encoder check.
        if ("jpeg".equals(settings.format) && !support.jpeg) {
            throw new IOException("JPEG encoder is unavailable");
        }
        String format = settings.format;
        if ("png".equals(format) && !support.pngWithAlpha) {
            throw new IOException("PNG encoder with verified alpha is unavailable");
        }
        if ("webp".equals(format) && !support.webpLossy) {
            throw new IOException("WebP lossy encoder is unavailable");
        }
        // The WebP alpha check applies only when the image needs alpha, whereas PNG always
        // requires verified alpha.
        if (needsAlpha && "webp".equals(format) && !support.webpWithAlpha) {
            throw new IOException("WebP encoder with verified alpha is unavailable");
        }
        if ("DisplayP3".equals(settings.colorSpace) && !support.displayP3) {
            throw new IOException("Display P3 output is unavailable");
        }
    }

    public static TabItem categoryTab(String category, int index, CategoryFilter filter) {
        String selectedCategory = filter.selectedCategory;
        // A null selection is treated as the "all" category.
        boolean selected = category.equals(selectedCategory == null ? "all" : selectedCategory);
        return new TabItem(category, index, 2, filter.title, false, selected);
    }

    public static boolean isCustomTexture(JsonMap layer) {
        String textureId;
        if (layer.members.containsKey("textureIdentifier")) {
            JsonValue textureValue = layer.get("textureIdentifier");
            // A missing or JSON-null identifier counts as empty, which never qualifies as a custom
            // texture.
            if (!(textureValue instanceof JsonNullValue)) {
                textureId = layer.get("textureIdentifier").asString();
            } else {
                textureId = "";
            }
        } else {
            textureId = "";
        }
        return (isImageKind(layer) || JsonFields.hasValue(layer, "kind", "texture"))
                && !textureId.isEmpty() && !textureId.startsWith("collage.");
    }

    public static void requireFinite(double value, String name) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(name.concat(" is not finite"));
        }
    }

    /**
     * Inputs outside 0..1 are clamped, and NaN gives 0. For example, 0.5 becomes 127.5, which
     * rounds to 128.
     */
    public static int toByteChannel(double value) {
        return Math.max(0, Math.min(255, (int) Math.round(value * 255.0)));
    }

    /** Scans the bitmap row by row, in chunks, for any pixel that is not fully opaque. */
    public static boolean hasTransparentPixels(Bitmap bitmap, AtomicBoolean cancelled) throws IOException {
        // A bitmap without an alpha channel is fully opaque, so no scan is needed.
        if (!bitmap.hasAlpha()) {
            return false;
        }
        // The row buffer is capped at 16384 ints, so very wide bitmaps are read in pieces.
        // Cancellation is checked once per row.
        int chunk = Math.min(bitmap.getWidth(), 16384);
        int[] row = new int[chunk];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            checkCancelled(cancelled);
            for (int x = 0; x < bitmap.getWidth(); x += chunk) {
                int count = Math.min(chunk, bitmap.getWidth() - x);
                bitmap.getPixels(row, 0, count, x, y, count, 1);
                for (int i = 0; i < count; i++) {
                    if (Color.alpha(row[i]) != 255) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static void requireLabelWidth(float labelWidthDp) {
        // Zero is allowed; NaN, infinities and negative widths are rejected.
        if (!Float.isFinite(labelWidthDp) || labelWidthDp < 0.0F) {
            throw new IllegalArgumentException("labelWidthDp must be finite and non-negative");
        }
    }

    public static void throwIfExportCancelled(AtomicBoolean cancelled) {
        try {
            // The && binds tighter than the ||, so an interrupted thread cancels even when the
            // flag is null. isInterrupted does not clear the interrupt status.
            if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new IOException("EXPORT_CANCELLED");
            }
        } catch (Throwable thrown) {
            // This rethrows the IOException unchecked, so callers need no throws clause. The
            // message matches checkExportCancelled.
            throw sneakyThrow(thrown);
        }
    }

    /** Returns the corner handle (3 or 12) within touch reach of the point, or 1 when none is. */
    public static int nearestCornerHandle(SelectionFrame frame, double x, double y, double densityPxPerDp) {
        requireFinite(x, "x");
        requireFinite(y, "y");
        requirePositive(densityPxPerDp, "densityPxPerDp");
        // The reach is half of a 48dp touch target. At density 3 that is 72 px, compared squared
        // against 5184 so no square root is needed.
        double reach = densityPxPerDp * 48.0 * 0.5;
        double bestDistance = reach * reach;
        int[] handles = {3, 12};
        int best = 1;
        for (int i = 0; i < 2; i++) {
            int handle = handles[i];
            HandlePoint point = handlePosition(frame, handle);
            double dx = x - point.x;
            double dy = y - point.y;
            double distance = dy * dy + dx * dx;
            // Using <= lets a later handle win a tie, so 12 beats 3 at equal distance.
            if (distance <= bestDistance) {
                best = handle;
                bestDistance = distance;
            }
        }
        return best;
    }

    public static void requirePositive(double value, String name) {
        requireFinite(value, name);
        if (value <= 0.0) {
            throw new IllegalArgumentException(name.concat(" must be positive"));
        }
    }

    public static void checkCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
            // This message differs from the EXPORT_CANCELLED text used by the two export checks.
            throw new IOException("Image Studio export cancelled");
        }
    }

    /** Returns the handle within touch reach of the point, or 1 when none is; handle 5 only counts when allowed. */
    public static int nearestHandle(SelectionFrame frame, double x, double y, double densityPxPerDp, boolean includeHandle5) {
        requireFinite(x, "x");
        requireFinite(y, "y");
        requirePositive(densityPxPerDp, "densityPxPerDp");
        double reach = densityPxPerDp * 48.0 * 0.5;
        int[] handles = {3, 5, 6, 7, 12};
        double bestDistance = reach * reach;
        int best = 1;
        for (int i = 0; i < 5; i++) {
            int handle = handles[i];
            if (handle != 5 || includeHandle5) {
                HandlePoint point = handlePosition(frame, handle);
                double dx = x - point.x;
                double dy = y - point.y;
                double distance = dy * dy + dx * dx;
                // Ties go to the later entry in handle order 3, 5, 6, 7, 12.
                if (distance <= bestDistance) {
                    best = handle;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    public static void requireSelectedLayer(DesignLayer layer) {
        if (layer == null) {
            throw new IllegalStateException("No design layer is selected");
        }
    }

    public static void checkExportCancelled(AtomicBoolean cancelled) throws IOException {
        if (cancelled != null && cancelled.get() || Thread.currentThread().isInterrupted()) {
            throw new IOException("EXPORT_CANCELLED");
        }
    }

    /**
     * For every sampled column, finds the row with the strongest vertical edge in the top or
     * bottom half, weighting rows nearer the outer border higher.
     */
    public static ArrayList<EdgeSample> findEdgeSamples(int[] luma, int width, int height, int step, boolean fromTop) {
        ArrayList<EdgeSample> samples = new ArrayList<>();
        // Margins of at least 2 keep the column ± 1 and row ± 1 reads inside the array. For
        // example, width 400 gives a column margin of 10. Step must be above zero or the column
        // loop never advances.
        int columnMargin = Math.max(2, width / 40);
        int rowMargin = Math.max(2, height / 50);
        int half = height / 2;
        for (int column = columnMargin; column < width - columnMargin; column += step) {
            int row;
            if (fromTop) {
                row = rowMargin;
            } else {
                row = half;
            }
            int end = fromTop ? half : height - rowMargin;
            int bestRow = -1;
            double bestScore = 0.0;
            for (; row < end; row++) {
                int vertical = Math.abs(luma[(row + 1) * width + column] - luma[(row - 1) * width + column]);
                int center = row * width + column;
                // Vertical contrast is reduced by 0.18 times the horizontal contrast and floored
                // at zero. This favours horizontal edges over texture or vertical lines.
                double strength = Math.max(0.0, vertical - Math.abs(luma[center + 1] - luma[center - 1]) * 0.18);
                double distance;
                double span;
                if (fromTop) {
                    distance = row;
                    span = half;
                } else {
                    int lastRow = height - 1;
                    distance = lastRow - row;
                    span = Math.max(1, lastRow - half);
                }
                // The weight falls from 1.0 at the outer border to 0.62 at the middle. For
                // example, a top-half row 250 with half 500 scores 0.81 times its strength.
                double score = (1.0 - Math.min(1.0, distance / span) * 0.38) * strength;
                if (score > bestScore) {
                    bestRow = row;
                    bestScore = score;
                }
            }
            // Columns whose best score is under 20 give no sample, so the list can be shorter than
            // the column count or empty.
            if (bestRow >= 0 && bestScore >= 20.0) {
                samples.add(new EdgeSample(column, bestRow, bestScore));
            }
        }
        return samples;
    }

    public static void requireEnhancementSource(Bitmap bitmap) {
        try {
            if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
                throw new IOException("Enhancement source bitmap is invalid");
            }
        } catch (Throwable thrown) {
            // This rethrows the IOException without declaring it.
            throw sneakyThrow(thrown);
        }
    }

    public static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /** Draws a picture icon: a rounded frame, a sun and a mountain outline. */
    public static void drawImageIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        RectF bounds = new RectF(left, top, right, bottom);
        float width = right - left;
        float cornerRadius = width * 0.14F;
        canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
        // The sun's x position is reused as the x of the mountain's third peak.
        float sunX = 0.7F * width + left;
        float height = bottom - top;
        canvas.drawCircle(sunX, 0.28F * height + top, 0.09F * width, paint);
        Path path = new Path();
        path.moveTo(0.1F * width + left, bottom - 0.14F * height);
        path.lineTo(0.4F * width + left, 0.48F * height + top);
        path.lineTo(0.56F * width + left, 0.66F * height + top);
        path.lineTo(sunX, 0.52F * height + top);
        path.lineTo(right - width * 0.08F, bottom - height * 0.12F);
        canvas.drawPath(path, paint);
    }

    public static void requireCutoutSource(Bitmap bitmap) throws IOException {
        if (bitmap == null || bitmap.isRecycled() || bitmap.getWidth() < 1 || bitmap.getHeight() < 1) {
            throw new IOException("Cutout source bitmap is invalid");
        }
    }

    /** Clamps into [min, max], or returns the midpoint when the range is inverted. */
    public static double clampOrCenter(double value, double min, double max) {
        // With an inverted range such as min 10 and max 4, the result is 7.
        if (max < min) {
            return (min + max) * 0.5;
        }
        return Math.max(min, Math.min(max, value));
    }

    public static int outputActionCode(String action) {
        if ("resize".equals(action)) {
            return 1;
        }
        // Any other action, including null, is rejected.
        if (!"formatConversion".equals(action)) {
            throw new IllegalArgumentException(Texts.concat("Unsupported output quick action: ", action));
        }
        return 2;
    }

    /**
     * Maps an editor route to its workspace (1 photo, 2 layout, 3 cutout/background, 4 mask,
     * 5 text, 6 enhance, 7 output) and, for photo routes, the tool opened first.
     */
    public static EditorLaunch resolveEditorLaunch(String routeId) {
        String initialTool = null;
        EditorRoute route;
        if (routeId == null) {
            List routes = EditorRoutes.all;
            route = null;
        } else {
            route = (EditorRoute) EditorRoutes.byId.get(routeId);
        }
        if (!EditorRoutes.isValid(route)) {
            throw new IllegalArgumentException(Texts.concat("Unknown editor route: ", routeId));
        }
        int kind = route.kind;
        String section = route.section;
        int workspace;
        // Photo routes (kind 1) map to workspace 1 whatever their section is. The output flag or
        // the output section takes precedence over all other sections.
        if (kind == 1) {
            workspace = 1;
        } else if (!route.isOutput && !"output".equals(section)) {
            if ("layout".equals(section)) {
                workspace = 2;
            } else if (!"cutout".equals(section) && !"background".equals(section)) {
                if ("mask".equals(section)) {
                    workspace = 4;
                } else if ("text".equals(section)) {
                    workspace = 5;
                } else {
                    if (!"enhance".equals(section)) {
                        throw new IllegalArgumentException("No Android workspace for editor route: " + route.id);
                    }
                    workspace = 6;
                }
            } else {
                workspace = 3;
            }
        } else {
            workspace = 7;
        }
        // Only photo routes get an initial tool; all other workspaces launch with null.
        if (route.kind == 1) {
            if ("geometry".equals(section)) {
                initialTool = "crop";
            } else if ("oneKey".equals(section)) {
                initialTool = "portraitBeautyPreset";
            } else if ("skin".equals(section)) {
                initialTool = "skin.smooth";
            } else {
                boolean isShape = "shape".equals(section);
                List tools = route.tools;
                if (isShape) {
                    if (tools.isEmpty()) {
                        initialTool = "shape.thinning";
                    } else {
                        initialTool = (String) tools.get(0);
                    }
                } else if ("filter".equals(section)) {
                    initialTool = "filter";
                } else if ("makeup".equals(section)) {
                    initialTool = "portraitMakeupPreset";
                } else if ("skinTone".equals(section)) {
                    initialTool = "portraitSkinTonePreset";
                } else if ("body".equals(section)) {
                    // A body route with an empty tool list leaves the tool null and fails the
                    // check below.
                    if (!tools.isEmpty()) {
                        initialTool = (String) tools.get(0);
                    }
                } else if ("skinDetail".equals(section)) {
                    initialTool = "skinDetail.texture";
                } else if ("curves".equals(section)) {
                    initialTool = "curves";
                } else if ("hsl".equals(section)) {
                    initialTool = "hslTarget";
                } else if ("adjust".equals(section) && tools.contains("color.brightness")) {
                    initialTool = "brightness";
                }
            }
        }
        // Photo routes in an unlisted section, or adjust routes without color.brightness, reach
        // this throw.
        if (workspace == 1 && initialTool == null) {
            throw new IllegalArgumentException(Texts.concat("Photo editor route has no initial tool: ", routeId));
        }
        return new EditorLaunch(route, workspace, initialTool);
    }

    public static int clampIndex(int index, int size) {
        // When size is 0 the result is 0.
        return Math.max(0, Math.min(size - 1, index));
    }

    /** Intersects two detected document edges and returns the corner normalized to the image size. */
    public static NormalizedPoint intersectEdges(EdgeLine first, EdgeLine second, int width, int height) {
        double firstSlope = first.slope;
        double secondSlope = second.slope;
        double determinant = 1.0 - firstSlope * secondSlope;
        // A determinant near zero means the edges are close to parallel, so their crossing point
        // would be far away or unstable.
        if (Math.abs(determinant) < 1e-05) {
            throw new IllegalArgumentException("Document edges do not intersect safely");
        }
        double secondOffset = second.offset;
        // The first edge is y = slope * x + offset and the second is x = slope * y + offset.
        // Substituting one into the other gives y * (1 - s1 * s2) = s1 * o2 + o1.
        double y = (firstSlope * secondOffset + first.offset) / determinant;
        // Dividing by size - 1 maps the last pixel to 1.0. The max(1.0, ...) guard avoids dividing
        // by zero for images one pixel wide or tall.
        double normalizedX = (secondSlope * y + secondOffset) / Math.max(1.0, width - 1.0);
        double normalizedY = y / Math.max(1.0, height - 1.0);
        if (normalizedX < 0.0 || normalizedX > 1.0 || normalizedY < 0.0 || normalizedY > 1.0) {
            throw new IllegalArgumentException("Detected document corner lies outside the image");
        }
        return new NormalizedPoint(normalizedX, normalizedY);
    }

    /** Draws a circular arrow icon: an open arc with an arrow head at its end. */
    public static void drawRotateIcon(Canvas canvas, Paint paint, float left, float top, float right, float bottom) {
        float width = right - left;
        float insetX = width * 0.1F;
        float height = bottom - top;
        float insetY = 0.1F * height;
        // Android angles run clockwise from three o'clock. Starting at -55 degrees and sweeping
        // 275 degrees leaves an 85-degree gap at the upper right.
        canvas.drawArc(new RectF(left + insetX, top + insetY, right - insetX, bottom - insetY),
                -55.0F, 275.0F, false, paint);
        float headInset = width * 0.08F;
        float tipX = right - headInset;
        float tipY = 0.44F * height + top;
        canvas.drawLine(tipX, tipY, tipX - width * 0.25F, tipY - 0.02F * height, paint);
        canvas.drawLine(tipX, tipY, tipX - headInset, height * 0.22F + tipY, paint);
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception propagates as thrown. The return
        // type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
