/*
 * Collects the requested and applied values of one photo capture, with optional device
 * capabilities and a settings summary, and writes them out through toJson. toJson adds scalar
 * entries first and skips optional numbers that are null or not finite. It then nests a
 * single-camera device capability snapshot when deviceCapabilities is set. Last, it nests a
 * requested/applied/degradations fragment when captureSettingsSummary is set. captureResult must
 * be non-null, because toJson reads the requested zoom, white balance, tint, degradation reason
 * and focus point from it without a null check.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.util.Range;
import android.util.Size;

import json.JsonObjects;
import Messages.ShapeFactory;
import app.camera.state.CaptureProfile;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CaptureMetadata {
    public final OverlayState captureResult;
    public final Double appliedExposureCompensationEV;
    /**
     * Primitive, so it is always written, without the finiteness filter the boxed values get.
     */
    public final double exposureCompensationEV;
    public final Double appliedIso;
    public final Double appliedExposureDuration;
    public final Double appliedAperture;
    public final Double sceneEV100;
    public final Double requestedWhiteBalanceTemperature;
    public final Double appliedWhiteBalanceTemperature;
    public final Double appliedLensPosition;
    public final Double appliedZoomFactor;
    public final Integer appliedWhiteBalanceMode;
    public final Boolean appliedZeroShutterLag;
    /**
     * Written as given; nothing here checks it against the clock.
     */
    public final long capturedAtUnixMilliseconds;
    public final CameraInfo deviceCapabilities;
    public final CaptureProfile captureSettingsSummary;
    public final CaptureExposure photoSizeList;

    public CaptureMetadata(
            OverlayState captureResult,
            double exposureCompensationEV,
            Double appliedExposureCompensationEV,
            Double appliedIso,
            Double appliedExposureDuration,
            Double appliedAperture,
            Double sceneEV100,
            Double requestedWhiteBalanceTemperature,
            Double appliedWhiteBalanceTemperature,
            Double appliedLensPosition,
            Double appliedZoomFactor,
            Integer appliedWhiteBalanceMode,
            Boolean appliedZeroShutterLag,
            long capturedAtUnixMilliseconds,
            CameraInfo deviceCapabilities,
            CaptureProfile captureSettingsSummary,
            CaptureExposure photoSizeList
    ) {
        this.captureResult = captureResult;
        this.exposureCompensationEV = exposureCompensationEV;
        this.appliedExposureCompensationEV = appliedExposureCompensationEV;
        this.appliedIso = appliedIso;
        this.appliedExposureDuration = appliedExposureDuration;
        this.appliedAperture = appliedAperture;
        this.sceneEV100 = sceneEV100;
        this.requestedWhiteBalanceTemperature = requestedWhiteBalanceTemperature;
        this.appliedWhiteBalanceTemperature = appliedWhiteBalanceTemperature;
        this.appliedLensPosition = appliedLensPosition;
        this.appliedZoomFactor = appliedZoomFactor;
        this.appliedWhiteBalanceMode = appliedWhiteBalanceMode;
        this.appliedZeroShutterLag = appliedZeroShutterLag;
        this.capturedAtUnixMilliseconds = capturedAtUnixMilliseconds;
        this.deviceCapabilities = deviceCapabilities;
        this.captureSettingsSummary = captureSettingsSummary;
        this.photoSizeList = photoSizeList;
    }

    /**
     * Skips null, NaN and both infinities. For example, Double.NaN adds nothing, while 100.0 is
     * passed to putNumber under the key.
     */
    public static void putFiniteDouble(I1.t_2 json, String key, Double value) {
        if (value != null && Double.isFinite(value)) {
            json.putNumber(key, value);
        }
    }

    public final I1.t_2 toJson() {
        I1.t_2 json = new I1.t_2();
        json.putNumber("schemaVersion", 1);
        putFiniteDouble(json, "appliedISO", appliedIso);
        putFiniteDouble(json, "appliedExposureDurationSeconds", appliedExposureDuration);
        putFiniteDouble(json, "appliedAperture", appliedAperture);
        putFiniteDouble(json, "sceneEV100", sceneEV100);
        putFiniteDouble(json, "requestedWhiteBalanceTemperature", requestedWhiteBalanceTemperature);
        putFiniteDouble(json, "appliedWhiteBalanceTemperature", appliedWhiteBalanceTemperature);
        putFiniteDouble(json, "appliedLensPosition", appliedLensPosition);
        json.putNumber("requestedExposureCompensationEV", exposureCompensationEV);
        putFiniteDouble(json, "appliedExposureCompensationEV", appliedExposureCompensationEV);
        // The requested zoom is taken from captureResult.scale, not from a field of this class.
        json.putNumber("requestedZoomFactor", captureResult.scale);
        putFiniteDouble(json, "appliedZoomFactor", appliedZoomFactor);
        OverlayState processingState = captureResult;
        json.putNumber("requestedWhiteBalanceMode", processingState.level);
        json.putString("requestedWhiteBalanceModeName", processingState.label);
        // Requested tint comes from maxValue and applied tint from endValue, and each is dropped
        // when null or not finite.
        putFiniteDouble(json, "requestedWhiteBalanceTint", processingState.maxValue);
        putFiniteDouble(json, "appliedWhiteBalanceTint", processingState.endValue);
        String degradationReason = captureResult.text;
        if (degradationReason != null) json.putString("whiteBalanceDegradationReason", degradationReason);
        if (appliedWhiteBalanceMode != null) json.putNumber("appliedWhiteBalanceMode", appliedWhiteBalanceMode);
        if (appliedZeroShutterLag != null) json.putBoolean("appliedZeroShutterLag", appliedZeroShutterLag);
        Float requestedFocusPointX = captureResult.offsetX;
        Float requestedFocusPointY = captureResult.offsetY;
        // The focus point is written only as a pair; if either coordinate is null, neither key
        // appears.
        if (requestedFocusPointX != null && requestedFocusPointY != null) {
            json.putNumber("requestedFocusPointX", requestedFocusPointX);
            json.putNumber("requestedFocusPointY", requestedFocusPointY);
        }
        json.putNumber("capturedAtUnixMilliseconds", capturedAtUnixMilliseconds);
        json.putString("capturePlatform", "android_camera2");
        CameraInfo capabilities = deviceCapabilities;
        // The capabilities section is omitted entirely when no CameraInfo was supplied; when
        // present, cameras holds exactly one entry built from it.
        if (capabilities != null) {
            I1.t_2 snapshot = JsonObjects.objectOf(
                    "$schema", "https://schemas.example/contracts/DeviceCapabilitySnapshot.schema.json",
                    "contractName", "DeviceCapabilitySnapshot");
            snapshot.putNumber("contractVersion", 1);
            snapshot.putString("platform", "android");
            I1.t_2 device = new I1.t_2();
            // Manufacturer, model and OS version pass through CameraInfo.trimOrUnknown before
            // being written.
            device.putString("manufacturer", CameraInfo.trimOrUnknown(Build.MANUFACTURER));
            device.putString("model", CameraInfo.trimOrUnknown(Build.MODEL));
            device.putString("osName", "Android");
            String osVersion = CameraInfo.trimOrUnknown(Build.VERSION.RELEASE);
            device.putString("osVersion", osVersion);
            snapshot.put(device, "device");
            I1.p_2 cameras = new I1.p_2();
            I1.t_2 camera = new I1.t_2();
            camera.putString("cameraId", capabilities.cameraId);
            camera.putString("facing", capabilities.lensFacing);
            camera.putBoolean("isLogical", capabilities.logicalMultiCamera);
            camera.put(CameraInfo.listOf(capabilities.physicalCameraIds), "physicalCameraIds");
            I1.p_2 focal = new I1.p_2();
            for (float value : capabilities.focalLengths) {
                focal.addNumber(value);
            }
            camera.put(focal, "focalLengthsMm");
            Float sensorWidth = capabilities.sensorWidth, sensorHeight = capabilities.sensorHeight;
            if (sensorWidth != null && sensorHeight != null) {
                I1.t_2 size = new I1.t_2();
                size.putNumber("width", sensorWidth);
                size.putNumber("height", sensorHeight);
                camera.put(size, "sensorPhysicalSizeMm");
            }
            Integer capturedLevel = capabilities.hardwareLevel;
            if (capturedLevel != null) {
                int level = capturedLevel;
                String levelString;
                // The three older hardware-level constants are checked first; LEVEL_3 and EXTERNAL
                // follow. Any other value is passed to ShapeFactory.formatIndexed with an
                // "unknown:" prefix.
                if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY) {
                    levelString = "legacy";
                } else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED) {
                    levelString = "limited";
                } else if (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL) {
                    levelString = "full";
                } else {
                    int sdkInt = Build.VERSION.SDK_INT;
                    levelString = (level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3) ? "level3" :
                                   (sdkInt >= 28 && level == CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL) ? "external" :
                                   ShapeFactory.formatIndexed(level, "unknown:");
                }
                camera.putString("hardwareLevel", levelString);
            }
            // The zoom range always starts at 1.0 and ends at the device's maximum zoom.
            camera.put(CameraInfo.rangeOf(1.0, capabilities.maxZoom), "zoomFactorRange");
            Integer captureMode = capabilities.sensitivityMin;
            Integer captureScope = capabilities.sensitivityMax;
            // A missing sensitivity bound is written as 0 rather than omitted, so a fully missing
            // range becomes 0 to 0.
            camera.put(CameraInfo.rangeOf(captureMode == null ? 0 : captureMode, captureScope == null ? 0 : captureScope), "sensitivityIsoRange");
            Long renderMode = capabilities.exposureTimeMin;
            // Exposure bounds are divided by 1e9 to get seconds. For example, 33,333,333 gives
            // about 0.0333 s, and null gives 0.0.
            double exposureMin = renderMode == null ? 0.0 : renderMode / 1e9;
            Long skippedFrameCount = capabilities.exposureTimeMax;
            double exposureMax = skippedFrameCount == null ? 0.0 : skippedFrameCount / 1e9;
            camera.put(CameraInfo.rangeOf(exposureMin, exposureMax), "exposureDurationSecondsRange");
            camera.put(CameraInfo.formatIds(capabilities.awbModes, "awb:"), "whiteBalanceModes");
            camera.put(CameraInfo.formatIds(capabilities.afModes, "af:"), "focusModes");
            camera.putBoolean("hasFlash", capabilities.flashAvailable);
            camera.putBoolean("hasTorch", capabilities.torchAvailable);
            // The LinkedHashSet keeps optical modes ahead of video modes and drops repeated
            // labels, such as a mode value listed twice.
            Set<String> stabilizationModes = new LinkedHashSet<>();
            for (int mode : capabilities.oisModes) {
                stabilizationModes.add("optical:" + mode);
            }
            for (int mode : capabilities.videoStabilizationModes) {
                stabilizationModes.add("video:" + mode);
            }
            camera.put(CameraInfo.listOf(new ArrayList<>(stabilizationModes)), "stabilizationModes");
            camera.put(CameraInfo.listOf(capabilities.rawFormats), "rawFormats");
            camera.put(CameraInfo.listOf(capabilities.emptyRanges), "logProfiles");
            I1.p_2 photoSizes = new I1.p_2();
            // jpegSizes and yuvSizeRanges are cast without checks; an element of another type
            // throws ClassCastException during the loop.
            for (Size size : (List<Size>) capabilities.jpegSizes) {
                I1.t_2 sizeJson = new I1.t_2();
                sizeJson.putNumber("width", size.getWidth());
                sizeJson.putNumber("height", size.getHeight());
                photoSizes.add(sizeJson);
            }
            camera.put(photoSizes, "photoSizes");
            I1.p_2 videoFormats = new I1.p_2();
            for (PageSlice format : (List<PageSlice>) capabilities.yuvSizeRanges) {
                I1.t_2 formatJson = new I1.t_2();
                // For each video format, offset is written as the width and count as the height;
                // every entry is labelled yuv_420_888 with its own fps ranges.
                formatJson.putNumber("width", format.offset);
                formatJson.putNumber("height", format.count);
                formatJson.putString("pixelFormat", "yuv_420_888");
                I1.p_2 fpsRanges = new I1.p_2();
                for (Range range : (List<Range>) format.items) {
                    fpsRanges.add(CameraInfo.rangeOf((Number) range.getLower(), (Number) range.getUpper()));
                }
                formatJson.put(fpsRanges, "fpsRanges");
                videoFormats.add(formatJson);
            }
            camera.put(videoFormats, "videoFormats");
            cameras.add(camera);
            snapshot.put(cameras, "cameras");
            json.put(snapshot, "deviceCapabilitySnapshot");
        }
        CaptureProfile summary = captureSettingsSummary;
        if (summary != null) {
            I1.t_2 summaryJson = new I1.t_2();
            // The summary's secondary, tertiary and quaternary values are nested as requested,
            // applied and degradations, cast without checks. The first three are required whenever
            // a summary is present; only tokenBytes may be null.
            summaryJson.put(((I1.t_2) summary.secondaryValue).copy(), "requested");
            summaryJson.put(((I1.t_2) summary.tertiaryValue).copy(), "applied");
            summaryJson.put(((I1.p_2) summary.quaternaryValue).copy(), "degradations");
            I1.t_2 tokens = (I1.t_2) summary.tokenBytes;
            if (tokens != null) summaryJson.put(tokens.copy(), "exposureResolution");
            json.put(summaryJson, "captureAppliedSettingsFragment");
        }
        return json;
    }
}
