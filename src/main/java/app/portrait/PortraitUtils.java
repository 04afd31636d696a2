/*
 * Static helpers for the portrait pipeline: parseFaceDetections and findPersonSquares turn face
 * detector rows and person masks into ValidationException crop regions, cropRgba256 resamples a
 * region into a 256x256 RGBA image, and validateFaceResult and validateBodyResult check model
 * output against fixed shapes and ranges. Bad input throws IllegalArgumentException with a fixed
 * code, while bad output goes through shapeError, whose message carries the
 * IOS_PORTRAIT_OUTPUT_CONTRACT prefix.
 */
package app.portrait;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;

import app.camera.ConstantLookups;
import app.camera.DoubleExtractor;
import app.camera.IntKeySelector;
import util.CoordinateMapper;

public abstract class PortraitUtils {

    /**
     * Nine regions in the order validateFaceResult expects within each face's block of offsets;
     * the names appear in its error messages.
     */
    public static final String[] faceRegionNames = new String[]{
            "faceContour",
            "leftEye",
            "rightEye",
            "leftEyebrow",
            "rightEyebrow",
            "nose",
            "noseCrest",
            "outerLips",
            "innerLips"
    };

    /**
     * Indexed with faceRegionNames: region i of every face needs at least this many points, so
     * leftEyebrow (index 3) needs 2 and nose (index 5) needs 3.
     */
    public static final int[] faceRegionMinLengths = new int[]{3, 3, 3, 2, 2, 3, 2, 3, 3};

    /**
     * Used for expected array lengths; overflow becomes a shapeError instead of an
     * ArithmeticException, so callers see one error type.
     */
    public static int safeProduct(int i, int i2) {
        try {
            return Math.multiplyExact(i, i2);
        } catch (ArithmeticException overflow) {
            throw shapeError("portrait output shape exceeds Java array limits");
        }
    }

    /**
     * Fills a 256x256 RGBA image by mapping the centre of each output pixel, in normalized
     * coordinates, through search.mapToSource and sampling the source bilinearly; the region must
     * have been built for a picture of exactly width x height.
     */
    public static byte[] cropRgba256(byte[] rgba, int width, int height, ValidationException search) {
        int i = 256;
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException("VISION_RGBA_GEOMETRY_INVALID");
        }
        // multiplyExact throws ArithmeticException rather than wrap if width*height*4 exceeds int
        // range.
        int srcLength = Math.multiplyExact(Math.multiplyExact(width, height), 4);
        if (rgba == null || rgba.length != srcLength || search.imageWidth != width || search.imageHeight != height) {
            throw new IllegalArgumentException("VISION_RGBA_CROP_ARGUMENT_INVALID");
        }
        byte[] out = new byte[Math.multiplyExact(Math.multiplyExact(i, i), 4)];
        for (int y = 0; y < i; y++) {
            // Pixel centres: row 0 maps to 0.5/256, about 0.00195, and row 255 to 255.5/256, about
            // 0.998, never exactly 0 or 1.
            float sy = ((float) y + 0.5f) / (float) i;
            for (int x = 0; x < i; x++) {
                float sx = ((float) x + 0.5f) / (float) i;
                float[] source = search.mapToSource(sx, sy);
                // Subtracting 0.5 moves to pixel-centre space: with width 100, a normalized 0.005
                // lands on px 0, the centre of the first column.
                float px = source[0] * (float) width - 0.5f;
                float py = source[1] * (float) height - 0.5f;
                int index = (y * i + x) * 4;
                for (int channel = 0; channel < 4; channel++) {
                    float sample;
                    // Outside the source: transparent black, except an opaque alpha channel.
                    if (px < 0.0f || py < 0.0f || px > (float) width - 1.0f || py > (float) height - 1.0f) {
                        sample = channel == 3 ? 255.0f : 0.0f;
                    } else {
                        int x0 = (int) Math.floor((double) px);
                        int y0 = (int) Math.floor((double) py);
                        // Clamping x1 and y1 keeps a point exactly on the last column or row in
                        // range; there fx or fy is 0, so the clamped neighbour adds nothing.
                        int x1 = Math.min(width - 1, x0 + 1);
                        int y1 = Math.min(height - 1, y0 + 1);
                        float fx = px - (float) x0;
                        float fy = py - (float) y0;
                        // Weights fall linearly with distance: px 10.25 and fy 0, with 100 at x0
                        // and 200 at x1, gives 100*0.75 + 200*0.25 = 125.
                        sample = ((float) sampleChannel(rgba, width, x0, y0, channel) * (1.0f - fx)
                                + (float) sampleChannel(rgba, width, x1, y0, channel) * fx)
                                * (1.0f - fy)
                                + ((float) sampleChannel(rgba, width, x0, y1, channel) * (1.0f - fx)
                                + (float) sampleChannel(rgba, width, x1, y1, channel) * fx)
                                * fy;
                    }
                    // Results round to 0..255; values above 127 are stored as negative bytes and
                    // read back unsigned by sampleChannel.
                    out[index + channel] = (byte) Math.round(sample);
                }
            }
        }
        return out;
    }

    /**
     * Reads detector rows of 15 floats: 0..3 a normalized box (left, top, width, height), 4..7 two
     * points that set the tilt, and 14 a value that must be normalized. Usable rows become square
     * crop regions; unusable rows are skipped, while malformed input throws.
     */
    public static ArrayList<ClickAdapter> parseFaceDetections(float[] values, int width, int height) {
        float score;
        // A length that is not a multiple of 15, such as 31, throws for the whole call.
        if (width <= 0 || height <= 0 || values == null || values.length % 15 != 0) {
            throw new IllegalArgumentException("VISION_YUNET_ROI_INPUT_INVALID");
        }
        ArrayList<ClickAdapter> result = new ArrayList<>();
        int count = values.length / 15;
        // More than 64 rows throws instead of being cut down.
        if (count > 64) {
            throw new IllegalArgumentException("VISION_YUNET_FACE_COUNT_INVALID");
        }
        for (int index = 0; index < count; index++) {
            int offset = index * 15;
            // A non-finite value anywhere in a row, even in a field not used below, throws rather
            // than skipping the row.
            for (int value = 0; value < 15; value++) {
                if (!Float.isFinite(values[offset + value])) {
                    throw new IllegalArgumentException("VISION_YUNET_ROI_NON_FINITE");
                }
            }
            float nx = values[offset];
            score = values[offset + 1];
            float nw = values[offset + 2];
            float nh = values[offset + 3];
            float score2 = values[offset + 14];
            // Rows whose box is not inside [0,1] (right and bottom edges may pass 1 by 1e-6) or
            // whose index-14 value is outside [0,1] are skipped without error.
            if (isNormalized(nx)
                    && isNormalized(score)
                    && Float.isFinite(nw)
                    && Float.isFinite(nh)
                    && nw > 0.0f
                    && nh > 0.0f) {
                if (nx + nw <= 1.000001f && score + nh <= 1.000001f && isNormalized(score2)) {
                    float leftX = values[offset + 4] * (float) width;
                    float leftY = values[offset + 5] * (float) height;
                    float rightX = values[offset + 6] * (float) width;
                    float rightY = values[offset + 7] * (float) height;
                    float eyeDx = rightX - leftX;
                    float eyeDy = rightY - leftY;
                    float eyeDistance = (float) Math.hypot(eyeDx, eyeDy);
                    float fw = nw * (float) width;
                    float fh = nh * (float) height;
                    // Rows whose two points are closer than 8% of the box width in pixels, and
                    // never less than 2 px, are skipped: a 200 px wide box needs 16 px.
                    float minEyeDistance = Math.max(2.0f, fw * 0.08f);
                    if (eyeDistance < minEyeDistance) {
                        continue;
                    }
                    // The side is 1.55 times the box's longer pixel side, capped at the shorter
                    // picture side: a 200x240 box in a 1000x800 picture gives 372.
                    float side = Math.min((float) Math.min(width, height), Math.max(fw, fh) * 1.55f);
                    // The same pixel side as fractions of width and height, so the region is
                    // square in pixels: 0.372 and 0.465 in that example.
                    float ns = side / (float) width;
                    float nss = side / (float) height;
                    // Left edge is the box centre minus half the side, clamped to [0, 1-ns];
                    // multiplying and dividing by width cancel. Box left 0.4 and width 0.2 give
                    // 0.5 - 0.186 = 0.314.
                    float px2 = Math.max(0.0f, Math.min(1.0f - ns, (nx + nw * 0.5f) * (float) width / (float) width - ns * 0.5f));
                    ValidationException crop = new ValidationException(
                            width,
                            height,
                            px2,
                            Math.max(0.0f, Math.min(1.0f - nss, (score + nh * 0.52f) * (float) height / (float) height - 0.5f * nss)),
                            ns,
                            nss,
                            (float) Math.toDegrees(Math.atan2(eyeDy, eyeDx)),
                            false
                    );
                    result.add(new ClickAdapter(crop));
                } else {
                    continue;
                }
            } else {
                continue;
            }
        }
        // Ordered by the key DoubleExtractor(15) supplies; buildFaceResult keeps this order for
        // its crops.
        result.sort(Comparator.comparingDouble(new DoubleExtractor(15)));
        return result;
    }

    public static IllegalArgumentException shapeError(String message) {
        return new IllegalArgumentException(
                ConstantLookups.concatStrings("IOS_PORTRAIT_OUTPUT_CONTRACT: ", message)
        );
    }

    /**
     * NaN and infinities fail; both ends, 0 and 1, pass.
     */
    public static boolean isNormalized(float value) {
        return Float.isFinite(value) && value >= 0.0f && value <= 1.0f;
    }

    /**
     * Finds 8-connected groups of mask bytes at 128 or more, drops small groups and groups whose
     * middle rows split, and makes a padded square region for each kept group, at most 16 in all.
     */
    public static ArrayList<ClickAdapter> findPersonSquares(
            byte[] mask,
            int maskWidth,
            int maskHeight,
            int imageWidth,
            int imageHeight
    ) {
        if (maskWidth <= 0 || maskHeight <= 0 || imageWidth <= 0 || imageHeight <= 0 || mask == null) {
            throw new IllegalArgumentException("VISION_PERSON_MASK_ROI_INPUT_INVALID");
        }
        // One byte per mask pixel; the mask need not match the picture's size.
        if (mask.length != Math.multiplyExact(maskWidth, maskHeight)) {
            throw new IllegalArgumentException("VISION_PERSON_MASK_ROI_INPUT_INVALID");
        }
        // Pixels are marked when queued, so each is queued at most once; the queue is empty after
        // every group and is reused for the next.
        boolean[] visited = new boolean[mask.length];
        ArrayDeque<Integer> queue = new ArrayDeque<>();
        ArrayList<ComponentBounds> components = new ArrayList<>();
        // Groups with fewer pixels than this are dropped; it comes from
        // CoordinateMapper.scaledMinimum with the mask's pixel count, 0.003 and 64.
        int minimumPixels = CoordinateMapper.scaledMinimum(
                maskWidth * maskHeight,
                0.003f,
                64
        );
        for (int seed = 0; seed < mask.length; seed++) {
            if (!visited[seed] && (mask[seed] & 0xFF) >= 128) {
                ComponentBounds component = new ComponentBounds();
                // Inverted starting bounds let the first pixel set all four.
                component.minX = maskWidth;
                component.minY = maskHeight;
                component.maxX = -1;
                component.maxY = -1;
                visited[seed] = true;
                queue.add(seed);
                while (!queue.isEmpty()) {
                    int current = queue.removeFirst();
                    int x = current % maskWidth;
                    int y = current / maskWidth;
                    component.minX = Math.min(component.minX, x);
                    component.minY = Math.min(component.minY, y);
                    component.maxX = Math.max(component.maxX, x);
                    component.maxY = Math.max(component.maxY, y);
                    component.pixelCount++;
                    // All eight neighbours, diagonals included, so pixels touching only at a
                    // corner join one group.
                    for (int dy = -1; dy <= 1; dy++) {
                        int ny = y + dy;
                        if (ny < 0 || ny >= maskHeight) {
                            continue;
                        }
                        for (int dx = -1; dx <= 1; dx++) {
                            int nx = x + dx;
                            if (dx == 0 && dy == 0) {
                                continue;
                            }
                            if (nx < 0 || nx >= maskWidth) {
                                continue;
                            }
                            int next = ny * maskWidth + nx;
                            if (!visited[next] && (mask[next] & 0xFF) >= 128) {
                                visited[next] = true;
                                queue.add(next);
                            }
                        }
                    }
                }
                // A dropped group's pixels stay visited, so they are not scanned again.
                if (component.pixelCount >= minimumPixels) {
                    components.add(component);
                }
            }
        }
        // Sorted descending by the key IntKeySelector(3) supplies, so the 16-region limit below
        // keeps the first groups in this order.
        components.sort(Comparator.comparingInt(new IntKeySelector(3)).reversed());
        ArrayList<ClickAdapter> result = new ArrayList<>();
        for (ComponentBounds component : components) {
            // Only groups that become regions count toward 16; skipped groups do not.
            if (result.size() == 16) {
                break;
            }
            int cw = component.maxX - component.minX + 1;
            int ch = component.maxY - component.minY + 1;
            // Groups whose bounding box is under 12 pixels on either side skip the split test.
            if (cw >= 12 && ch >= 12) {
                // Skip components whose middle rows often split into two or more separate runs.
                int top = component.minY + ch / 5;
                // Rows from a fifth to seven tenths of the height, every second one: height 100
                // from top 0 samples rows 20, 22, ... 70, which is 26 rows.
                int bottom = component.minY + ch * 7 / 10;
                // Runs shorter than minimumRun are ignored as specks, and a run starts a new
                // segment only when it begins at least minimumGap past the last counted run's end;
                // width 120 gives 10 and 6.
                int minimumRun = Math.max(2, cw / 12);
                int minimumGap = Math.max(2, cw / 20);
                int sampled = 0;
                int splitAbdomenRows = 0;
                for (int y = top; y <= bottom; y += 2) {
                    sampled++;
                    int segments = 0;
                    // Starting this far left lets the first long run always count as a segment.
                    int lastRunEnd = -minimumGap - 1;
                    int x = component.minX;
                    // Scans the whole mask row across the box, so pixels of another group inside
                    // the box count too.
                    while (x <= component.maxX) {
                        while (x <= component.maxX && (mask[y * maskWidth + x] & 0xFF) < 128) {
                            x++;
                        }
                        int start = x;
                        while (x <= component.maxX && (mask[y * maskWidth + x] & 0xFF) >= 128) {
                            x++;
                        }
                        if (x - start >= minimumRun) {
                            if (start - lastRunEnd >= minimumGap) {
                                segments++;
                            }
                            // A long run that starts too close still moves lastRunEnd, merging it
                            // with the segment before.
                            lastRunEnd = x - 1;
                        }
                    }
                    if (segments >= 2) {
                        splitAbdomenRows++;
                    }
                }
                // Skipped when at least 4 rows were sampled and a quarter or more split: 7 of 26
                // gives 28 >= 26, so the group is dropped.
                if (sampled >= 4 && splitAbdomenRows * 4 >= sampled) {
                    continue;
                }
            }
            // Centre of the bounding box, normalized by mask size: columns 10..29 of a 100 wide
            // mask give 40/200 = 0.2.
            float cx = (component.minX + component.maxX + 1.0f) / (2.0f * (float) maskWidth);
            float cy = (component.minY + component.maxY + 1.0f) / (2.0f * (float) maskHeight);
            // Box size in picture pixels, and the side is 1.25 times the longer one: 20 mask
            // columns of 100 on a 1000 wide picture give 200, so a side of at least 250.
            float maxWidth = (component.maxX - component.minX + 1.0f) * (float) imageWidth / (float) maskWidth;
            float maxHeight = (component.maxY - component.minY + 1.0f) * (float) imageHeight / (float) maskHeight;
            float side = Math.max(maxWidth, maxHeight) * 1.25f;
            if (imageWidth <= 0
                    || imageHeight <= 0
                    || !ValidationException.isNormalized(cx)
                    || !ValidationException.isNormalized(cy)
                    || !Float.isFinite(side)
                    || side <= 0.0f) {
                throw new IllegalArgumentException("VISION_PADDED_SQUARE_ARGUMENT_INVALID");
            }
            float ns = side / (float) imageWidth;
            float nss = side / (float) imageHeight;
            // The square is centred on the group and not clamped, so it can reach past the
            // picture, where cropRgba256 fills opaque black; its angle is 0.
            ValidationException square = new ValidationException(
                    imageWidth,
                    imageHeight,
                    cx - ns * 0.5f,
                    cy - nss * 0.5f,
                    ns,
                    nss,
                    0.0f,
                    true
            );
            result.add(new ClickAdapter(square));
        }
        return result;
    }

    /**
     * Both ends are inclusive.
     */
    public static void checkRange(int value, int maximum, String name) {
        if (value < 0 || value > maximum) {
            throw shapeError(name + " must be in 0..." + maximum);
        }
    }

    public static void checkShape(float[] values, int expected, String name) {
        if (values == null || values.length != expected) {
            throw shapeError(name + " has the wrong shape");
        }
    }

    /**
     * Reads triples of x, y and confidence; callers first make the length a multiple of 3, as
     * validateFaceResult does, or the last reads run past the array.
     */
    public static void checkPoints(float[] values, String name) {
        for (int index = 0; index < values.length; index += 3) {
            checkNormalizedValue(name + " x", values[index]);
            checkNormalizedValue(name + " y", values[index + 1]);
            checkNormalizedValue(name + " confidence", values[index + 2]);
        }
    }

    public static void checkNormalizedValue(String name, float value) {
        if (!Float.isFinite(value) || value < 0.0f || value > 1.0f) {
            throw shapeError(name + " must be finite and normalized");
        }
    }

    /**
     * No range check; callers keep x and y inside the picture. Returns 0..255.
     */
    public static int sampleChannel(byte[] rgba, int width, int x, int y, int channel) {
        return rgba[(y * width + x) * 4 + channel] & 0xFF;
    }

    /**
     * Each item has x, y, width, height and confidence; width and height must be in (0,1], and the
     * box may pass the right or bottom edge by at most 1e-6.
     */
    public static void checkBounds(float[] bounds, int count, String name) {
        for (int index = 0; index < count; index++) {
            int offset = index * 5;
            float x = bounds[offset];
            float y = bounds[offset + 1];
            float w = bounds[offset + 2];
            float h = bounds[offset + 3];
            float confidence = bounds[offset + 4];
            checkNormalizedValue(name + " bounds x", x);
            checkNormalizedValue(name + " bounds y", y);
            checkNormalizedValue(name + " confidence", confidence);
            if (!Float.isFinite(w) || !Float.isFinite(h) || w <= 0.0f || h <= 0.0f
                    || w > 1.0f || h > 1.0f || x + w > 1.000001f || y + h > 1.000001f) {
                throw shapeError(name + " bounds must be non-empty and normalized");
            }
        }
    }

    /**
     * Checks face model output: up to 64 faces, with 5 bound values, 76 landmarks of 3 values and
     * 10 region offsets per face, and region points in triples. Each face's offsets give the start
     * of its 9 regions and then the end of the last, running on from the previous face.
     */
    public static void validateFaceResult(
            int faceCount,
            float[] bounds,
            float[] landmarks,
            int[] regionOffsets,
            float[] regionPoints
    ) {
        checkRange(faceCount, 64, "faceCount");
        checkShape(bounds, safeProduct(faceCount, 5), "face bounds [F,5]");
        checkShape(
                landmarks,
                safeProduct(safeProduct(faceCount, 76), 3),
                "dense face landmarks [F,76,3]"
        );
        int offsetCount = safeProduct(faceCount, 10);
        if (regionOffsets == null || regionOffsets.length != offsetCount) {
            throw shapeError("face region offsets [F,10] has the wrong shape");
        }
        if (regionPoints == null || regionPoints.length % 3 != 0) {
            throw shapeError("face region points must have shape [R,3]");
        }
        checkBounds(bounds, faceCount, "face");
        checkPoints(landmarks, "dense face landmark");
        checkPoints(regionPoints, "face region point");
        int expectedStart = 0;
        for (int face = 0; face < faceCount; face++) {
            int offsetIndex = face * 10;
            // Face 0 must start at 0; every later face starts where the one before ended.
            if (regionOffsets[offsetIndex] != expectedStart) {
                throw shapeError("face region offsets must be contiguous across faces");
            }
            for (int region = 0; region < 9; region++) {
                int absolute = offsetIndex + region;
                int start = regionOffsets[absolute];
                int end = regionOffsets[absolute + 1];
                // Example: regions of 17, 6, 6, 5, 5, 9, 4, 12 and 8 points give offsets 0, 17,
                // 23, 29, 34, 39, 48, 52, 64, 72.
                if (start != expectedStart || end < start || end - start < faceRegionMinLengths[region]) {
                    throw shapeError(faceRegionNames[region] + " does not satisfy the iOS region contract");
                }
                expectedStart = end;
            }
        }
        // Every point must belong to a region: for that single face, regionPoints holds 72 points,
        // 216 floats.
        if (expectedStart != regionPoints.length / 3) {
            throw shapeError("face region offsets do not cover regionPoints exactly");
        }
    }

    /**
     * Checks pose output: at most 16 bodies with 5 bound values and 14 keypoints of 3 values each,
     * bodies in non-increasing box area, keypoints under 0.15 confidence zeroed, and at least 4
     * keypoints at 0.15 or above per body.
     */
    public static void validateBodyResult(float[] bounds, float[] keypoints, int bodyCount) {
        checkRange(bodyCount, 16, "bodyCount");
        checkShape(bounds, safeProduct(bodyCount, 5), "body bounds [B,5]");
        checkShape(
                keypoints,
                safeProduct(safeProduct(bodyCount, 14), 3),
                "body keypoints [B,14,3]"
        );
        checkBounds(bounds, bodyCount, "body");
        float previousArea = Float.POSITIVE_INFINITY;
        for (int body = 0; body < bodyCount; body++) {
            int offset = body * 5;
            float area = bounds[offset + 2] * bounds[offset + 3];
            // Equal areas pass, and so does a rise of up to 1e-6.
            if (area > previousArea + 1e-6f) {
                throw shapeError("bodies must be sorted by descending bounding-box area");
            }
            previousArea = area;
            int confidentKeypoints = 0;
            for (int keypoint = 0; keypoint < 14; keypoint++) {
                int point = (body * 14 + keypoint) * 3;
                float x = keypoints[point];
                float y = keypoints[point + 1];
                float confidence = keypoints[point + 2];
                // Confidence is checked before the 0.15 test, so a NaN or negative value throws
                // here.
                checkNormalizedValue("body keypoint confidence", confidence);
                if (confidence < 0.15f) {
                    if (x != 0.0f || y != 0.0f || confidence != 0.0f) {
                        throw shapeError("body keypoints below 0.15 must be canonicalized to 0,0,0");
                    }
                } else {
                    checkNormalizedValue("body keypoint x", x);
                    checkNormalizedValue("body keypoint y", y);
                    confidentKeypoints++;
                }
            }
            // A body with 3 confident keypoints and 11 zeroed ones fails.
            if (confidentKeypoints < 4) {
                throw shapeError("a body requires at least four keypoints at confidence >= 0.15");
            }
        }
    }
}
