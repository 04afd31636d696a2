package app.camera.device;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Range;
import android.util.Rational;
import android.util.Size;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the phone's cameras (host runs only): registers a back camera "0" and a front
 * camera "1" with Robolectric's camera manager, with the characteristics the camera screen and
 * the QR scanner read (facing, sensor orientation, output sizes for JPEG, YUV and the preview
 * texture, active array, flash, exposure compensation, AE target frame-rate ranges, zoom, focal
 * length, autofocus, white-balance and video stabilization modes).
 * Their frames come from InputCaptureSessionShadow and InputSurfaceImageShadow. The launcher or a
 * test calls install(context) once before the camera screen starts.
 */
public final class InputCamera {
    private static final Size[] SIZES = {
            new Size(4032, 3024), new Size(1920, 1440), new Size(1920, 1080),
            new Size(1280, 960), new Size(1280, 720), new Size(640, 480)};

    /** HAL_PIXEL_FORMAT_BLOB (JPEG outputs) and HAL_PIXEL_FORMAT_IMPLEMENTATION_DEFINED (SurfaceTexture outputs). */
    private static final int HAL_BLOB = 0x21;
    private static final int HAL_IMPLEMENTATION_DEFINED = 0x22;

    /** With this system property "true" the back camera has RAW: a 640x480 RGGB sensor with RAW_SENSOR output. */
    public static final String RAW_PROPERTY = "mm.camera.raw";
    static final android.hardware.camera2.params.ColorSpaceTransform IDENTITY =
            new android.hardware.camera2.params.ColorSpaceTransform(new int[]{1, 1, 0, 1, 0, 1, 0, 1, 1, 1, 0, 1, 0, 1, 0, 1, 1, 1});

    private InputCamera() {
    }

    public static void install(Context context) {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ShadowCameraManager cameras = Shadow.extract(manager);
        cameras.addCamera("0", characteristics(CameraMetadata.LENS_FACING_BACK, 90, true));
        cameras.addCamera("1", characteristics(CameraMetadata.LENS_FACING_FRONT, 270, false));
    }

    private static CameraCharacteristics characteristics(int facing, int sensorOrientation, boolean flash) {
        StreamConfigurationMapBuilder streams = StreamConfigurationMapBuilder.newBuilder();
        for (Size size : SIZES) {
            // The builder takes the HAL formats that camera2 maps from ImageFormat.
            streams.addOutputSize(HAL_BLOB, size);
            streams.addOutputSize(ImageFormat.YUV_420_888, size);
            streams.addOutputSize(HAL_IMPLEMENTATION_DEFINED, size);
        }
        StreamConfigurationMap map = streams.build();
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics values = Shadow.extract(characteristics);
        values.set(CameraCharacteristics.LENS_FACING, facing);
        values.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
        values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map);
        values.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4032, 3024));
        values.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(4032, 3024));
        values.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        values.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        // The frame rates the sensor streams at, as a phone's camera lists them (video modes).
        @SuppressWarnings("unchecked")
        Range<Integer>[] fpsRanges = new Range[] {new Range<>(15, 30), new Range<>(30, 30)};
        values.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, fpsRanges);
        values.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_STEP, new Rational(1, 6));
        values.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f);
        values.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, new float[]{4.25f});
        values.set(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AF_MODE_OFF, CameraMetadata.CONTROL_AF_MODE_AUTO,
                CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_VIDEO, CameraMetadata.CONTROL_AF_MODE_CONTINUOUS_PICTURE});
        // Auto white balance and the presets a phone's camera lists.
        values.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{
                CameraMetadata.CONTROL_AWB_MODE_AUTO, CameraMetadata.CONTROL_AWB_MODE_INCANDESCENT,
                CameraMetadata.CONTROL_AWB_MODE_FLUORESCENT, CameraMetadata.CONTROL_AWB_MODE_WARM_FLUORESCENT,
                CameraMetadata.CONTROL_AWB_MODE_DAYLIGHT, CameraMetadata.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT,
                CameraMetadata.CONTROL_AWB_MODE_TWILIGHT, CameraMetadata.CONTROL_AWB_MODE_SHADE});
        // One metering area each for focus and exposure, so a tap on the preview sets them.
        values.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AF, 1);
        values.set(CameraCharacteristics.CONTROL_MAX_REGIONS_AE, 1);
        // Electronic video stabilization, off or on, as a phone's camera lists it.
        values.set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES, new int[]{
                CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON});
        values.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
        values.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        if (facing == CameraMetadata.LENS_FACING_BACK && Boolean.getBoolean(RAW_PROPERTY)) {
            streams.addOutputSize(ImageFormat.RAW_SENSOR, new Size(640, 480));
            values.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, streams.build());
            values.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 640, 480));
            values.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, new Size(640, 480));
            values.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, new int[]{
                    CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE,
                    CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_RAW});
            values.set(CameraCharacteristics.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT,
                    CameraMetadata.SENSOR_INFO_COLOR_FILTER_ARRANGEMENT_RGGB);
            values.set(CameraCharacteristics.SENSOR_BLACK_LEVEL_PATTERN, new android.hardware.camera2.params.BlackLevelPattern(
                    new int[]{InputFrameSource.RAW_BLACK, InputFrameSource.RAW_BLACK, InputFrameSource.RAW_BLACK, InputFrameSource.RAW_BLACK}));
            values.set(CameraCharacteristics.SENSOR_INFO_WHITE_LEVEL, InputFrameSource.RAW_WHITE);
            values.set(CameraCharacteristics.SENSOR_REFERENCE_ILLUMINANT1, CameraMetadata.SENSOR_REFERENCE_ILLUMINANT1_D65);
            values.set(CameraCharacteristics.SENSOR_CALIBRATION_TRANSFORM1, IDENTITY);
            values.set(CameraCharacteristics.SENSOR_COLOR_TRANSFORM1, IDENTITY);
            values.set(CameraCharacteristics.SENSOR_FORWARD_MATRIX1, IDENTITY);
        }
        return characteristics;
    }
}
