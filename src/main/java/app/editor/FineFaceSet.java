/*
 * Builds per-face records for one image from raw detector arrays. fromGeometry validates the
 * inputs through PortraitUtils. For each face it then copies the box into a 32-float block,
 * appends the clamped bounds of landmark regions 1 to 7 computed by fillFaceBounds, and maps all
 * nine region names to their landmark points. consumeBestMatch later pairs outside boxes with
 * these faces by overlap ratio, and a caller-owned consumed array keeps each face to one match.
 */
package app.editor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import app.portrait.PortraitUtils;
import util.CoordinateMapper;

/**
 * Face boxes of one image, each with the bounds of its landmark regions and
 * the landmark points of every region.
 */
public final class FineFaceSet {
    public final int faceCount;
    /** Per face: the box, then the bounds of regions 1 to 7, four floats each. */
    public final float[] faceData;
    /** Face bounds, each with its landmark map. */
    public final List<FrameBounds> faces;

    public FineFaceSet(int faceCount, float[] faceData, List<FrameBounds> faces) {
        this.faceCount = faceCount;
        this.faceData = faceData;
        // faceData is stored as given, so later changes by the caller show through.
        this.faces = CoordinateMapper.copyOf(faces);
    }

    public static FineFaceSet fromGeometry(int faceCount,
                                           float[] rawBoxData,
                                           float[] rawFaceData,
                                           int[] faceRegionOffsets,
                                           float[] landmarkScreenData,
                                           int sourceWidth,
                                           int sourceHeight) {
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw illegalArgument("oriented source geometry must be positive");
        }
        PortraitUtils.validateFaceResult(faceCount, rawBoxData, rawFaceData, faceRegionOffsets, landmarkScreenData);

        // 32 floats per face: four box values plus four bounds for each of regions 1 to 7;
        // multiplyExact throws ArithmeticException rather than allocating a wrapped size.
        float[] faceData = new float[Math.multiplyExact(faceCount, 32)];
        int[] minPoints = PortraitUtils.faceRegionMinLengths.clone();
        String[] regionNames = PortraitUtils.faceRegionNames.clone();
        ArrayList<FrameBounds> faces = new ArrayList<>(faceCount);
        for (int i = 0; i < faceCount; i++) {
            // rawBoxData holds five floats per face, the four box values then a confidence at +4.
            int boxBase = i * 5;
            if (rawBoxData[boxBase + 4] <= 0f) {
                throw illegalArgument("face confidence must be positive");
            }
            int faceBase = i * 32;
            faceData[faceBase] = rawBoxData[boxBase];
            faceData[faceBase + 1] = rawBoxData[boxBase + 1];
            faceData[faceBase + 2] = rawBoxData[boxBase + 2];
            faceData[faceBase + 3] = rawBoxData[boxBase + 3];
            // faceRegionOffsets holds ten entries per face, so region r of a face spans points
            // from row[r] up to, but not including, row[r+1], for r from 0 to 8.
            int rowBase = i * 10;
            // Only regions 1 to 7 get bounds; for face 1, region 3 lands at faceData[44..47].
            fillFaceBounds(faceData, faceBase + 4, landmarkScreenData, faceRegionOffsets, rowBase, 1, minPoints[1], sourceWidth, sourceHeight);
            fillFaceBounds(faceData, faceBase + 8, landmarkScreenData, faceRegionOffsets, rowBase, 2, minPoints[2], sourceWidth, sourceHeight);
            fillFaceBounds(faceData, faceBase + 12, landmarkScreenData, faceRegionOffsets, rowBase, 3, minPoints[3], sourceWidth, sourceHeight);
            fillFaceBounds(faceData, faceBase + 16, landmarkScreenData, faceRegionOffsets, rowBase, 4, minPoints[4], sourceWidth, sourceHeight);
            fillFaceBounds(faceData, faceBase + 20, landmarkScreenData, faceRegionOffsets, rowBase, 5, minPoints[5], sourceWidth, sourceHeight);
            fillFaceBounds(faceData, faceBase + 24, landmarkScreenData, faceRegionOffsets, rowBase, 6, minPoints[6], sourceWidth, sourceHeight);
            fillFaceBounds(faceData, faceBase + 28, landmarkScreenData, faceRegionOffsets, rowBase, 7, minPoints[7], sourceWidth, sourceHeight);
            // Landmark points of every region, keyed by region name in region order.
            LinkedHashMap<String, ReadOnlyItems> landmarks = new LinkedHashMap<>();
            // All nine regions get a point list here, including regions 0 and 8, which have no
            // bounds; an empty range gives an empty list.
            for (int region = 0; region < 9; region++) {
                String name = regionNames[region];
                int offset = rowBase + region;
                int start = faceRegionOffsets[offset];
                int end = faceRegionOffsets[offset + 1];
                ArrayList<LandmarkPoint> points = new ArrayList<>(end - start);
                for (int p = start; p < end; p++) {
                    int base = p * 3;
                    points.add(new LandmarkPoint(landmarkScreenData[base],
                            landmarkScreenData[base + 1],
                            landmarkScreenData[base + 2]));
                }
                landmarks.put(name, new ReadOnlyItems(points));
            }
            faces.add(new FrameBounds(rawBoxData[boxBase],
                    rawBoxData[boxBase + 1],
                    rawBoxData[boxBase + 2],
                    rawBoxData[boxBase + 3],
                    landmarks));
        }
        return new FineFaceSet(faceCount, faceData, faces);
    }

    public static IllegalArgumentException illegalArgument(String message) {
        return new IllegalArgumentException("FINE_FACE_ADAPTER: " + message);
    }

    /**
     * Writes left, top, width and height of one region's confident points into target, kept inside
     * the unit square and at least one source pixel in size.
     */
    public static void fillFaceBounds(float[] target,
                                      int targetOffset,
                                      float[] landmarkData,
                                      int[] faceRegionOffsets,
                                      int rowBase,
                                      int region,
                                      int minimumPoints,
                                      int sourceWidth,
                                      int sourceHeight) {
        int offset = rowBase + region;
        int start = faceRegionOffsets[offset];
        int end = faceRegionOffsets[offset + 1];
        // Inverted start values, so the first accepted point sets all four extremes as long as
        // coordinates stay within 0..1.
        float xMin = 1f;
        float yMin = 1f;
        float xMax = 0f;
        float yMax = 0f;
        int accepted = 0;
        for (int i = start; i < end; i++) {
            int base = i * 3;
            // A point whose third value is zero or below counts neither toward the bounds nor
            // toward the minimum.
            if (landmarkData[base + 2] <= 0f) {
                continue;
            }
            xMin = Math.min(xMin, landmarkData[base]);
            yMin = Math.min(yMin, landmarkData[base + 1]);
            xMax = Math.max(xMax, landmarkData[base]);
            yMax = Math.max(yMax, landmarkData[base + 1]);
            accepted++;
        }
        // With a minimumPoints of 0 and no accepted point, the inverted extremes reach the clamps
        // below and yield a one-pixel box at the far corner.
        if (accepted < minimumPoints) {
            throw illegalArgument(PortraitUtils.faceRegionNames.clone()[region] + " requires real confident landmark points");
        }

        // Example: sourceWidth 100 gives 0.01; points spanning x 0.995 to 0.999 give left
        // min(0.995, 0.99) = 0.99 and width min(0.01, max(0.01, 0.004)) = 0.01.
        float oneOrientedPixelX = 1f / sourceWidth;
        float oneOrientedPixelY = 1f / sourceHeight;
        float left = Math.min(xMin, 1f - oneOrientedPixelX);
        float top = Math.min(yMin, 1f - oneOrientedPixelY);
        float width = Math.min(1f - left, Math.max(oneOrientedPixelX, xMax - xMin));
        float height = Math.min(1f - top, Math.max(oneOrientedPixelY, yMax - yMin));
        target[targetOffset] = left;
        target[targetOffset + 1] = top;
        target[targetOffset + 2] = width;
        target[targetOffset + 3] = height;
    }

    /**
     * Returns the unconsumed face whose box overlaps the given box best and marks
     * it consumed, or null when no face reaches an overlap ratio of 0.1.
     */
    public final FrameBounds consumeBestMatch(float x, float y, float w, float h, boolean[] consumed) {
        // Passing the same consumed array across calls keeps a face from being returned twice.
        if (consumed.length != this.faces.size()) {
            throw new IllegalArgumentException("Consumed face map has the wrong size");
        }
        int bestIndex = -1;
        float bestScore = 0f;
        for (int i = 0; i < this.faces.size(); i++) {
            if (consumed[i]) {
                continue;
            }
            FrameBounds face = this.faces.get(i);
            float intersectionX = Math.max(0f, Math.min(x + w, face.x + face.width) - Math.max(x, face.x));
            float intersectionY = Math.max(0f, Math.min(y + h, face.y + face.height) - Math.max(y, face.y));
            float intersection = intersectionX * intersectionY;
            // Example: box (0, 0, 1, 1) against a face at (0.5, 0, 1, 1) gives intersection 0.5,
            // union 1.5, score about 0.33.
            float union = w * h + face.width * face.height - intersection;
            // A zero or negative union, as from two empty boxes, scores 0 instead of dividing by
            // zero.
            float score = union <= 0f ? 0f : intersection / union;
            // Strict comparison keeps the earliest face on a tie, and a face with no overlap never
            // becomes best because bestScore starts at 0.
            if (score > bestScore) {
                bestScore = score;
                bestIndex = i;
            }
        }
        // Below 0.10 the match is rejected and consumed stays unchanged.
        if (bestIndex < 0 || bestScore < 0.10f) {
            return null;
        }
        consumed[bestIndex] = true;
        return this.faces.get(bestIndex);
    }
}
