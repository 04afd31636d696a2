/*
 * Holds an immutable list used in two ways. fromCharacteristics reads the camera's surface output
 * sizes and AE frame-rate ranges, picks at most one 16:9 or 4:3 size per preferred short side,
 * pairs each picked size with every target rate its minimum frame duration allows and the closest
 * containing AE range, and returns those VideoMode entries sorted. describeSurfaces and
 * interpolate instead cast the elements to Measurement2, so they apply only to instances built
 * from such a list.
 */
package app.camera;

import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Size;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;

import util.ListUtil;

public final class OutputSurfaceSet {
    /**
     * Candidate recording rates, tried in this order for each chosen size.
     */
    public static final int[] TARGET_FPS = {18, 24, 25, 30};

    public final List surfaces;

    /**
     * Mode 1 stores ListUtil.copyList. Any other mode wraps the list in an unmodifiable view,
     * so later changes to the passed list show through.
     */
    public OutputSurfaceSet(List surfaces, int mode) {
        switch (mode) {
            case 1:
                this.surfaces = ListUtil.copyList(surfaces);
                return;
            default:
                this.surfaces = Collections.unmodifiableList(surfaces);
                return;
        }
    }

    public static OutputSurfaceSet fromCharacteristics(CameraCharacteristics chars) {
        StreamConfigurationMap map = chars.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // May yield null; that case returns an empty set below, as does a missing configuration
        // map or size list.
        Range[] fpsRanges = (Range[]) CameraPhotoUtils.safeGetMetadata(
                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES.getName(),
                new FpsRangeSupplier(chars));
        if (map == null || fpsRanges == null) {
            return new OutputSurfaceSet(Collections.emptyList(), 0);
        }
        Size[] surfaces = map.getOutputSizes(SurfaceTexture.class);
        if (surfaces == null) {
            return new OutputSurfaceSet(Collections.emptyList(), 0);
        }
        ArrayList entries = new ArrayList();
        int count = surfaces.length;
        // Null sizes stay as null slots and are skipped during selection.
        VideoDimensions[] candidates = new VideoDimensions[count];
        for (int i = 0; i < surfaces.length; i++) {
            Size size = surfaces[i];
            candidates[i] = size == null ? null : new VideoDimensions(size.getWidth(), size.getHeight(), size);
        }

        // For each preferred short side, pick the closest 16:9 or 4:3 size.
        int[] preferredHeights = {480, 720, 1080};
        LinkedHashMap perSize = new LinkedHashMap();
        for (int preferredHeight : preferredHeights) {
            VideoDimensions best = null;
            long bestScore = Long.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                VideoDimensions candidate = candidates[i];
                if (candidate == null) {
                    continue;
                }
                int sensorWidth = candidate.width;
                int sensorHeight = candidate.height;
                int longSide = Math.max(sensorWidth, sensorHeight);
                int shortSide = Math.min(sensorWidth, sensorHeight);
                // Excludes sizes larger in area than 1920x1080 (2073600 pixels) or below 640x360
                // on either side, in either orientation.
                if ((long) shortSide * longSide > 2073600
                        || longSide < 640
                        || shortSide < 360) {
                    continue;
                }
                double aspect = longSide / (double) shortSide;
                // Keeps aspect ratios within 0.035 of 16:9 or 4:3: 1440x1080 gives 1.333 and
                // passes, 1920x1200 gives 1.6 and is dropped.
                if (Math.abs(aspect - 1.7777777777777777) > 0.035
                        && Math.abs(aspect - 1.3333333333333333) > 0.035) {
                    continue;
                }
                // The short-side gap dominates through the 1,000,000 weight and the gap to a 16:9
                // long side breaks ties: for 720, 1280x720 scores 0 and 960x720 scores 320. Strict
                // < keeps the earliest candidate on equal scores.
                long score = 1_000_000L * Math.abs(shortSide - preferredHeight)
                        + Math.abs(longSide - preferredHeight * 16 / 9);
                if (score < bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
            if (best != null) {
                // Keyed on both dimensions.
                perSize.put((((long) best.width) << 32) | (best.height & 0xFFFF_FFFFL), best);
            }
        }
        // Pair every chosen size with each target rate it can reach and the closest AE range.
        for (Object value : Collections.unmodifiableList(
                new ArrayList(perSize.values()))) {
            VideoDimensions entry = (VideoDimensions) value;
            Size size = entry.previewSize;
            // Stays 0 when the lookup throws, which lets every target rate through.
            long minFrameNanos = 0L;
            try {
                minFrameNanos = map.getOutputMinFrameDuration(
                        SurfaceTexture.class, size);
            } catch (IllegalArgumentException ignored) {
                // The size may not be advertised for this output class.
            }
            for (int targetFps : TARGET_FPS) {
                // A rate is dropped when one frame at that rate is shorter than the minimum frame
                // duration: at 40,000,000 ns, 30 fps (33,333,333 ns) is dropped and 25 fps
                // (exactly 40,000,000) is kept.
                if (minFrameNanos > 0L && minFrameNanos > 1_000_000_000L / targetFps) {
                    continue;
                }
                Range bestRange = null;
                int bestRangeScore = Integer.MAX_VALUE;
                for (Range range : fpsRanges) {
                    if (!range.contains(Integer.valueOf(targetFps))) {
                        continue;
                    }
                    // Only ranges containing the target count; the upper-bound gap weighs 100
                    // times the lower one, so for 30 fps [30,30] scores 0, [24,30] 600 and [15,30]
                    // 1500.
                    int score = 100 * Math.abs(((Integer) range.getUpper()).intValue() - targetFps)
                            + Math.abs(((Integer) range.getLower()).intValue() - targetFps);
                    if (score < bestRangeScore) {
                        bestRangeScore = score;
                        bestRange = range;
                    }
                }
                if (bestRange != null) {
                    entries.add(new VideoMode(
                            size, targetFps, bestRange));
                }
            }
        }
        // List.sort is stable, so entries equal on both keys keep their size-then-rate insertion
        // order.
        entries.sort(Comparator.comparingLong(
                new LongKeyExtractor(5))
                .thenComparingInt(new IntKeySelector(0)));
        return new OutputSurfaceSet(entries, 0);
    }

    public String describeSurfaces() {
        StringBuilder identity =
                new StringBuilder("surface:").append(surfaces.size());
        // Produces "surface:" and the count, then ":value:cacheKey" for each element in list
        // order.
        for (Measurement2 surface : (List<Measurement2>) surfaces) {
            identity.append(':')
                    .append(Fingerprints.formatNumber(surface.value))
                    .append(':')
                    .append(surface.source.cacheKey());
        }
        return identity.toString();
    }

    // Every path is evaluated at the inner value, then the resulting curve at the outer value.
    public Double interpolate(double outer, double inner) {
        Fingerprints.requireFinite(outer, "Reference RAW surface outer input");
        Fingerprints.requireFinite(inner, "Reference RAW surface inner input");
        // Empty input gives null; surfaces whose source gives null at inner are left out of the
        // sample points.
        if (surfaces.isEmpty()) {
            return null;
        }
        ArrayList samples = new ArrayList();
        for (Measurement2 surface : (List<Measurement2>) surfaces) {
            Double value = surface.source.valueAt(inner);
            if (value != null) {
                samples.add(new PointD(
                        surface.value, value.doubleValue()));
            }
        }
        return new ExternalAction((List) samples).valueAt(outer);
    }
}
