/*
 * Builds a snapshot of one camera's capabilities from Camera2 CameraCharacteristics and offers
 * small helpers that turn such values into strings, lists and min/max records. fromCharacteristics
 * reads each characteristic with null fallbacks, removes duplicate frame-rate ranges and orders
 * the rest, and pairs each output size of format 35 with the frame-rate ranges its minimum frame
 * duration allows. It then passes everything to the constructor, which sorts and filters arrays,
 * drops invalid focal lengths and sensor dimensions, and stores the results in final fields.
 * contains, copyOrEmpty and distinctSorted feed that normalization; formatIds, listOf,
 * trimOrUnknown and rangeOf stand on their own.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.util.Range;
import android.util.Rational;
import android.util.Size;
import android.util.SizeF;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import util.CoordinateMapper;
import Messages.ShapeFactory;

public final class CameraInfo
{
    public final String cameraId;
    public final String lensFacing;
    public final boolean logicalMultiCamera;
    public final List physicalCameraIds;
    public final float[] focalLengths;
    public final float maxZoom;
    public final Integer sensitivityMin;
    public final Integer sensitivityMax;
    public final Long exposureTimeMin;
    public final Long exposureTimeMax;
    public final int[] awbModes;
    public final int[] afModes;
    public final boolean flashAvailable;
    public final boolean torchAvailable;
    public final int[] oisModes;
    public final int[] videoStabilizationModes;
    public final List jpegSizes;
    public final List yuvSizeRanges;
    public final List rawFormats;
    public final List emptyRanges;
    public final Float sensorWidth;
    public final Float sensorHeight;
    public final Integer hardwareLevel;

    public CameraInfo(String cameraId, String lensFacing, boolean logicalMultiCamera, ArrayList physicalCameraIds, float[] focalLengths, float maxZoom, Integer sensitivityMin, Integer sensitivityMax, Long exposureTimeMin, Long exposureTimeMax, int[] awbModes, int[] afModes, boolean flashAvailable, boolean torchAvailable, int[] oisModes, int[] videoStabilizationModes, List fpsRanges, List jpegSizes, List yuvSizeRanges, ArrayList rawFormats, Float sensorWidth, Float sensorHeight, Integer hardwareLevel)
    {
        List emptyList = Collections.EMPTY_LIST;
        this.cameraId = cameraId;
        this.lensFacing = lensFacing;
        this.logicalMultiCamera = logicalMultiCamera;
        this.physicalCameraIds = CoordinateMapper.copyList(physicalCameraIds);
        // Sorting a clone leaves the caller's array untouched, and sorting first lets the loop
        // catch duplicates by comparing with only the last kept value. Example: {4.2, NaN, 0, 4.2,
        // 6.0} sorts to {0, 4.2, 4.2, 6.0, NaN} and keeps {4.2, 6.0}.
        float[] sortedFocalLengths = (float[])focalLengths.clone();
        Arrays.sort(sortedFocalLengths);
        ArrayList uniqueFocalLengths = new ArrayList();
        // keep positive finite values, dropping repeats of the previous one
        for (float focalLength : sortedFocalLengths) {
            if (Float.isFinite(focalLength) && focalLength > 0.0f && (uniqueFocalLengths.isEmpty() || Float.compare(((Float)ShapeFactory.itemFromEnd(1, uniqueFocalLengths)).floatValue(), focalLength) != 0)) {
                uniqueFocalLengths.add(Float.valueOf(focalLength));
            }
        }
        // Copies the boxed list back into a primitive array sized to the survivors, so an input
        // with no valid lengths ends as an empty array.
        float[] filteredFocalLengths = new float[uniqueFocalLengths.size()];
        int index = 0;
        while (index < uniqueFocalLengths.size()) {
            filteredFocalLengths[index] = ((Float)uniqueFocalLengths.get(index)).floatValue();
            ++index;
        }
        this.focalLengths = filteredFocalLengths;
        this.maxZoom = maxZoom;
        this.sensitivityMin = sensitivityMin;
        this.sensitivityMax = sensitivityMax;
        this.exposureTimeMin = exposureTimeMin;
        this.exposureTimeMax = exposureTimeMax;
        // Mode arrays are reduced to distinct values in ascending order; a null array would throw
        // in distinctSorted, which fromCharacteristics avoids by passing copyOrEmpty results.
        this.awbModes = CameraInfo.distinctSorted(awbModes);
        this.afModes = CameraInfo.distinctSorted(afModes);
        this.flashAvailable = flashAvailable;
        this.torchAvailable = torchAvailable;
        this.oisModes = CameraInfo.distinctSorted(oisModes);
        this.videoStabilizationModes = CameraInfo.distinctSorted(videoStabilizationModes);
        Collections.unmodifiableList(new ArrayList(fpsRanges));
        this.jpegSizes = Collections.unmodifiableList(new ArrayList<Size>(jpegSizes));
        this.yuvSizeRanges = CoordinateMapper.copyList(yuvSizeRanges);
        this.rawFormats = CoordinateMapper.copyList(rawFormats);
        this.emptyRanges = CoordinateMapper.copyList(emptyList);
        // A sensor dimension that is null, NaN, infinite, zero or negative is stored as null, so
        // readers see either a positive finite size or nothing.
        this.sensorWidth = sensorWidth == null || !Float.isFinite(sensorWidth.floatValue()) || sensorWidth.floatValue() <= 0.0f ? null : sensorWidth;
        this.sensorHeight = sensorHeight == null || !Float.isFinite(sensorHeight.floatValue()) || sensorHeight.floatValue() <= 0.0f ? null : sensorHeight;
        this.hardwareLevel = hardwareLevel;
    }

    /**
     * Linear scan; a null array contains nothing, so the result is false rather than an exception.
     */
    public static boolean contains(int[] set, int value)
    {
        if (set != null) {
            int length = set.length;
            for (int i = 0; i < length; ++i) {
                int element = set[i];
                if (element != value) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns a clone so later sorting or filtering never touches the caller's array; null becomes
     * a fresh empty array.
     */
    public static int[] copyOrEmpty(int[] values)
    {
        if (values == null) {
            return new int[0];
        }
        return (int[])values.clone();
    }

    /**
     * Throws IllegalArgumentException when the id is null or empty; characteristics must be
     * non-null because it is dereferenced right away.
     */
    public static CameraInfo fromCharacteristics(String cameraId, CameraCharacteristics characteristics)
    {
        if (cameraId == null || cameraId.length() == 0) {
            throw new IllegalArgumentException("Camera identifier and characteristics are required");
        }
        // Capabilities default to an empty array, so the checks for capability 11 and 3 simply
        // fail when the key is absent.
        int[] capabilities = CameraInfo.copyOrEmpty(characteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES));
        int sdkInt = Build.VERSION.SDK_INT;
        boolean logicalMultiCamera = sdkInt >= 28 && CameraInfo.contains(capabilities, 11);
        ArrayList<String> physicalCameraIds = new ArrayList<String>();
        // getPhysicalCameraIds exists from API level 28, so below that the list stays empty;
        // sorting gives a stable order whatever the set's iteration order.
        if (sdkInt >= 28) {
            Set<String> ids = characteristics.getPhysicalCameraIds();
            if (ids != null) {
                physicalCameraIds.addAll(ids);
            }
            Collections.sort(physicalCameraIds);
        }
        Range aeCompensationRange = CameraPhotoUtils.getRangeSafely(characteristics, CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
        Rational aeCompensationStep = characteristics.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP);
        Range sensitivityRange = CameraPhotoUtils.getRangeSafely(characteristics, CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE);
        Range exposureTimeRange = CameraPhotoUtils.getRangeSafely(characteristics, CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE);
        Boolean flashInfoAvailable = characteristics.get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
        Float maxDigitalZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
        // The target frame-rate ranges are read through safeGetMetadata under the key's name; a
        // null result becomes an empty list, which also disables the per-size table below.
        Range[] fpsRangeArray = (Range[])CameraPhotoUtils.safeGetMetadata(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES.getName(), new FpsRangeSupplier(characteristics));
        List fpsRanges;
        if (fpsRangeArray == null) {
            fpsRanges = Collections.EMPTY_LIST;
        } else {
            // Null entries and ranges equal to one already kept are dropped, keeping first
            // occurrences, before RangeComparator orders the rest.
            List candidates = Arrays.asList((Range[])fpsRangeArray.clone());
            ArrayList uniqueRanges = new ArrayList();
            for (Range range : (List<Range>)candidates) {
                if (range == null || uniqueRanges.contains(range)) continue;
                uniqueRanges.add(range);
            }
            uniqueRanges.sort(new RangeComparator());
            fpsRanges = uniqueRanges;
        }
        StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Sizes for format 256 become jpegSizes; a missing stream map gives an empty list.
        List jpegSizes = CameraInfo.sortedOutputSizes(streamConfigurationMap, 256);
        List yuvSizeRanges;
        // For each format 35 output size, only ranges whose upper bound that size can reach are
        // kept, and sizes left with none are omitted.
        if (streamConfigurationMap != null && !fpsRanges.isEmpty()) {
            ArrayList<PageSlice> slices = new ArrayList<PageSlice>();
            for (Size size : (List<Size>)CameraInfo.sortedOutputSizes(streamConfigurationMap, 35)) {
                ArrayList<Range> supportedRanges = new ArrayList<Range>();
                // Zero means no duration limit is known, in which case every range is kept for
                // this size.
                long minFrameDuration = 0L;
                try {
                    minFrameDuration = streamConfigurationMap.getOutputMinFrameDuration(35, size);
                }
                catch (IllegalArgumentException illegalArgumentException) {
                    // size not supported for this format; leave the ranges unconstrained
                }
                for (Range range : (List<Range>)fpsRanges) {
                    // getOutputMinFrameDuration is in nanoseconds, so 1e9 divided by it is the
                    // highest reachable rate, and the 1e-4 slack absorbs rounding. Example:
                    // 33,333,333 ns gives about 30.0000003, so a range topping out at 30 is kept
                    // and one topping out at 60 is skipped.
                    if (minFrameDuration > 0L && (double)((Integer)range.getUpper()).intValue() > 1.0E9 / (double)minFrameDuration + 1.0E-4) continue;
                    supportedRanges.add(range);
                }
                if (supportedRanges.isEmpty()) continue;
                slices.add(new PageSlice(supportedRanges, size.getWidth(), size.getHeight()));
            }
            yuvSizeRanges = slices;
        } else {
            yuvSizeRanges = Collections.EMPTY_LIST;
        }
        ArrayList<String> rawFormats = new ArrayList<String>();
        // Raw formats are listed only when capability 3 is present and a stream map exists, always
        // in the order raw_sensor, raw10, raw12, each only if its format code is among the
        // outputs.
        if (CameraInfo.contains(capabilities, 3) && streamConfigurationMap != null) {
            int[] outputFormats = streamConfigurationMap.getOutputFormats();
            if (CameraInfo.contains(outputFormats, 32)) {
                rawFormats.add("raw_sensor");
            }
            if (CameraInfo.contains(outputFormats, 37)) {
                rawFormats.add("raw10");
            }
            if (CameraInfo.contains(outputFormats, 38)) {
                rawFormats.add("raw12");
            }
        }
        // A missing flash flag counts as no flash; the same value is passed for both
        // flashAvailable and torchAvailable.
        boolean flashAvailable = flashInfoAvailable != null && flashInfoAvailable.booleanValue();
        SizeF physicalSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);
        Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
        String lensFacing = "unknown";
        if (facing != null) {
            // Facing codes 0, 1 and 2 map to front, back and external; null or any other code
            // stays unknown.
            lensFacing = facing == 0 ? "front" : (facing == 1 ? "back" : (facing == 2 ? "external" : "unknown"));
        }
        float[] availableFocalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
        float[] focalLengths = availableFocalLengths == null ? new float[]{} : (float[])availableFocalLengths.clone();
        // Missing or sub-1 digital zoom is raised to 1: null gives 1.0, 0.5 gives 1.0, 8.0 stays
        // 8.0.
        float maxZoom = Math.max(1.0f, maxDigitalZoom == null ? 1.0f : maxDigitalZoom.floatValue());
        if (aeCompensationRange != null) {
            aeCompensationRange.getLower();
        }
        if (aeCompensationRange != null) {
            aeCompensationRange.getUpper();
        }
        if (aeCompensationRange != null && aeCompensationStep != null) {
            aeCompensationStep.floatValue();
        }
        // Each bound is null when its range could not be read, so sensitivity and exposure limits
        // may be absent.
        Integer sensitivityMin = sensitivityRange == null ? null : (Integer)sensitivityRange.getLower();
        Integer sensitivityMax = sensitivityRange == null ? null : (Integer)sensitivityRange.getUpper();
        Long exposureTimeMin = exposureTimeRange == null ? null : (Long)exposureTimeRange.getLower();
        Long exposureTimeMax = exposureTimeRange == null ? null : (Long)exposureTimeRange.getUpper();
        int[] awbModes = CameraInfo.copyOrEmpty(characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES));
        int[] afModes = CameraInfo.copyOrEmpty(characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES));
        int[] oisModes = CameraInfo.copyOrEmpty(characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_OPTICAL_STABILIZATION));
        int[] videoStabilizationModes = CameraInfo.copyOrEmpty(characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES));
        // Hardware level is passed through as read and may be null; sensor width and height are
        // null when the physical size is missing, and the constructor nulls invalid ones.
        return new CameraInfo(cameraId, lensFacing, logicalMultiCamera, physicalCameraIds, focalLengths, maxZoom, sensitivityMin, sensitivityMax, exposureTimeMin, exposureTimeMax, awbModes, afModes, flashAvailable, flashAvailable, oisModes, videoStabilizationModes, fpsRanges, jpegSizes, yuvSizeRanges, rawFormats, physicalSize == null ? null : Float.valueOf(physicalSize.getWidth()), physicalSize == null ? null : Float.valueOf(physicalSize.getHeight()), characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL));
    }

    /**
     * Prefixes each id and drops repeated strings while keeping first-seen order, e.g. {2, 1, 2}
     * with prefix "af_" gives af_2, af_1, then hands that list to listOf.
     */
    public static I1.p_2 formatIds(int[] ids, String prefix)
    {
        AbstractCollection collection = new LinkedHashSet();
        int length = ids.length;
        int i = 0;
        while (i < length) {
            collection.add(prefix + ids[i]);
            ++i;
        }
        return CameraInfo.listOf(new ArrayList<String>(collection));
    }

    /**
     * Null or whitespace-only input yields unknown; otherwise surrounding whitespace is removed,
     * so "  x " returns "x".
     */
    public static String trimOrUnknown(String string)
    {
        if (string == null || string.trim().length() == 0) {
            return "unknown";
        }
        return string.trim();
    }

    /**
     * Stores both numbers as given under the keys minimum and maximum.
     */
    public static I1.t_2 rangeOf(Number minimum, Number maximum)
    {
        I1.t_2 diagnosticsRecord = new I1.t_2();
        diagnosticsRecord.put("minimum", minimum);
        diagnosticsRecord.put("maximum", maximum);
        return diagnosticsRecord;
    }

    /**
     * Returns an empty list when the map or its size array for the format is missing; otherwise a
     * cloned, mutable list in ascending order of the long key LongKeyExtractor(1) yields.
     */
    public static List sortedOutputSizes(StreamConfigurationMap streamConfigurationMap, int format)
    {
        if (streamConfigurationMap == null) {
            return Collections.emptyList();
        }
        Size[] sizeArray = streamConfigurationMap.getOutputSizes(format);
        if (sizeArray == null) {
            return Collections.emptyList();
        }
        ArrayList<Size> sizes = new ArrayList<Size>(Arrays.asList((Size[])sizeArray.clone()));
        sizes.sort(Comparator.comparingLong(new LongKeyExtractor(1)));
        return sizes;
    }

    /**
     * Adds entries in list order; every element must be a String or the cast in the loop fails.
     */
    public static I1.p_2 listOf(List list)
    {
        I1.p_2 diagnosticsWriter = new I1.p_2();
        for (String entry : (List<String>)list) {
            diagnosticsWriter.add(entry);
        }
        return diagnosticsWriter;
    }

    /**
     * Example: {3, 1, 3, 0} becomes {0, 1, 3}; the input must be non-null.
     */
    public static int[] distinctSorted(int[] values)
    {
        return Arrays.stream(values).distinct().sorted().toArray();
    }
}
