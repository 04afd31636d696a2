/*
 * Static helpers for a camera app, in groups that mostly work on their own. They turn Camera2
 * capture results and requested settings into metadata records, and write requested-versus-applied
 * capture, zoom, negative and toolbar fields into a diagnostics entry. They map camera types and
 * option cells to option keys and value lists, and they import, normalize, render and publish
 * photos through BitmapFactory, ExifInterface and MediaStore. The window helpers set up
 * edge-to-edge drawing and system bar visibility; setupEdgeToEdge keeps one focus listener per
 * decor view in the single shared static map, so repeated setup replaces the listener rather than
 * stacking it. Several methods chain: getOptionWeight falls back from getOptionKind,
 * getCellFrameOptions builds on isFrameOption and getCellOptionKeys, and exportEditedPhoto stores
 * in the library before inserting a MediaStore row.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Range;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import app.camera.async.AssetSource;
import app.camera.state.CaptureProfile;
import app.catalog.CameraCatalog;
import app.compat.ui.PlatformHelper;
import app.editor.PrivacyRenderer;
import app.strings.StringResources;
import app.window.BlendModeApplier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * Utility routines for capture metadata, camera information, settings mapping, media metadata, and photo operations.
 */
public abstract class CameraPhotoUtils {
    /** Looks up the string for the given key. */
    public static String getLabel(Context context, String labelID) {
        if (context == null) {
            throw new IllegalArgumentException("context is required");
        }
        // A null key short-circuits to null before StringResources is consulted, so only a
        // non-null key reaches the lookup; a null context throws before either case.
        return labelID == null ? null : StringResources.lookup(context, labelID);
    }

    /** Builds capture metadata from a capture result and the requested settings. */
    public static CaptureMetadata buildFrameSnapshot(WorkflowHolder actionHandlers, AssetSource assetSource,
            CaptureResult finalResult, ParamsSnapshot requestedParams, CameraCapabilities3 capabilities,
            OverlayState overlayState, CameraInfo cameraInfo, MeteringResult decision) {
        // The requested overlay state is first passed through capabilities.resolveRequest. The
        // resolved state, not the raw one, supplies the requested exposure index, the
        // white-balance level and the temperature and min-value fields used below.
        OverlayState state = capabilities.resolveRequest(overlayState);
        // Each result field is read only when a result exists; a null result leaves every one of
        // these values null rather than failing.
        Integer aeStep = finalResult == null ? null : finalResult.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION);
        Integer iso = finalResult == null ? null : finalResult.get(CaptureResult.SENSOR_SENSITIVITY);
        Long exposureNs = finalResult == null ? null : finalResult.get(CaptureResult.SENSOR_EXPOSURE_TIME);
        Float afDistance = finalResult == null ? null : finalResult.get(CaptureResult.LENS_FOCUS_DISTANCE);
        Integer awbMode = finalResult == null ? null : finalResult.get(CaptureResult.CONTROL_AWB_MODE);
        // CONTROL_ENABLE_ZSL exists from API 26, so older devices report null for zero shutter lag
        // instead of querying an unknown key.
        Boolean zsl = finalResult != null && Build.VERSION.SDK_INT >= 26 ? finalResult.get(CaptureResult.CONTROL_ENABLE_ZSL) : null;
        Rect crop = finalResult == null ? null : finalResult.get(CaptureResult.SCALER_CROP_REGION);
        // CONTROL_ZOOM_RATIO exists from API 30; below that, the zoom is derived from the crop
        // region instead.
        Float ratio = finalResult == null || Build.VERSION.SDK_INT < 30 ? null : finalResult.get(CaptureResult.CONTROL_ZOOM_RATIO);
        // Zoom prefers the reported ratio. Otherwise it is the larger of active-array width over
        // crop width and active-array height over crop height; for example, a 4000x3000 array with
        // a 2000x1600 crop gives max(2.0, 1.875) = 2.0. A missing array or crop, or a zero-sized
        // crop, yields null rather than dividing by zero.
        Double zoom = ratio != null
                ? Double.valueOf(ratio.doubleValue())
                : (capabilities.activeArray == null || crop == null || crop.width() <= 0 || crop.height() <= 0
                        ? null
                        : Double.valueOf(Math.max((double) capabilities.activeArray.width() / crop.width(),
                                (double) capabilities.activeArray.height() / crop.height())));
        // CaptureExposure.fromResult receives NaN as its second argument; its aperture, colour
        // temperature and EV fields are reused in the record below.
        CaptureExposure exposure = CaptureExposure.fromResult(finalResult, Double.NaN);
        // evComp converts the resolved state's requested index, while actualEv converts the AE
        // compensation step the device reported; both use the same capabilities conversion, so the
        // two are directly comparable.
        double evComp = capabilities.exposureStepsToEv(state.index);
        Double actualEv = aeStep == null ? null : Double.valueOf(capabilities.exposureStepsToEv(aeStep.intValue()));
        Double actualIso = iso == null ? null : Double.valueOf(iso.doubleValue());
        // Exposure time arrives in nanoseconds, and dividing by one billion gives seconds, for
        // example 8,333,333 ns becomes about 0.00833 s.
        Double shutterSecond = exposureNs == null ? null : Double.valueOf(exposureNs.longValue() / 1_000_000_000.0d);
        Double liveAperture = exposure.aperture;
        Double deviceTemperature = exposure.colorTemperature;
        // When no colour temperature came from the result, the resolved state's startValue is
        // used, but only if the reported AWB mode equals the requested level; a different mode
        // leaves the temperature null.
        if (deviceTemperature == null) {
            if (awbMode != null && awbMode.intValue() == state.level) {
                deviceTemperature = state.startValue;
            }
        }
        Double sliderFocus;
        // Focus is the reported distance over the lens minimum focus distance, clamped to 0..1.
        // For example, a distance of 2.5 over a minimum of 10.0 gives 0.25. A minimum of zero or
        // less gives null, and a non-finite ratio becomes 0.
        if (afDistance != null) {
            float minFocusDistance = capabilities.minFocusDistance;
            // The negated comparison lets a NaN minimum through; the ratio is then non-finite,
            // which the clamp below maps to 0.
            if (!(minFocusDistance <= 0.0f)) {
                float rawFocus = afDistance / minFocusDistance;
                sliderFocus = (double) (Float.isFinite(rawFocus) ? Math.max(0.0f, Math.min(1.0f, rawFocus)) : 0.0f);
            } else {
                sliderFocus = null;
            }
        } else {
            sliderFocus = null;
        }
        // updatedAt is the wall-clock time in milliseconds at snapshot creation, not a sensor
        // timestamp.
        long updatedAt = System.currentTimeMillis();
        // Exactly one of requestedParams and decision is forwarded: with a metering decision the
        // requested params slot gets null, and without one the decision slot gets null.
        CaptureProfile parameters = decision == null
                ? CaptureProfile.buildCaptureSettings(actionHandlers, assetSource, finalResult, requestedParams, capabilities, overlayState, cameraInfo, null)
                : CaptureProfile.buildCaptureSettings(actionHandlers, assetSource, finalResult, null, capabilities, overlayState, cameraInfo, decision);
        // state.minValue is passed in the slot after exposure.evValue, and the resolved state,
        // camera info, built settings and the exposure object itself are all carried into the
        // record.
        return new CaptureMetadata(state, evComp, actualEv, actualIso, shutterSecond, liveAperture,
                exposure.evValue, state.minValue, deviceTemperature, sliderFocus, zoom, awbMode, zsl,
                updatedAt, cameraInfo, parameters, exposure);
    }

    /** Short elastic edge resistance that still leaves a real distance-based gesture usable. */
    public static float applyRubberBand(float value, float minLimit, float maxLimit, float range, float dimension) {
        // Values inside minLimit to minLimit + max come back as plain offsets from minLimit.
        // Overshoot on either side is compressed with the saturating curve
        // elastic*range/(range+elastic), where elastic is 0.55 of the overshoot, and then capped
        // by dimension.
        float max = Math.max(0.0f, maxLimit);
        float offset = value - minLimit;
        // Below the lower limit the result is negative and does not depend on max. Example: value
        // 0, minLimit 100, range 200 and dimension 80 give an overshoot of 100 and elastic 55;
        // 55*200/255 is about 43.1, returned as -43.1.
        if (offset < 0.0f) {
            float ratio = Math.max(0.0f, -offset);
            // range is floored at 1 so the curve's denominator never reaches zero, and a
            // non-positive dimension clamps the overshoot to zero.
            float normalizedRange = Math.max(1.0f, range);
            float elastic = ratio * 0.55f;
            return -Math.min(Math.max(0.0f, dimension), elastic * normalizedRange / (normalizedRange + elastic));
        }
        // Above the upper limit the compressed overshoot is added to max, so the result exceeds
        // max by at most dimension. Example: offset 350 with max 300 and range 200 gives elastic
        // 27.5; 27.5*200/227.5 is about 24.2, so the result is about 324.2.
        if (offset > max) {
            float ratio = Math.max(0.0f, offset - max);
            float normalizedRange = Math.max(1.0f, range);
            float elastic = ratio * 0.55f;
            offset = Math.min(Math.max(0.0f, dimension), elastic * normalizedRange / (normalizedRange + elastic)) + max;
        }
        return offset;
    }

    /** Counts each value in first-seen order, as "value:count" pairs. */
    public static String summarizeCounts(ArrayList values) {
        // An empty list returns the literal none rather than an empty string, so the result is
        // always printable as is.
        if (values.isEmpty()) {
            return "none";
        }
        LinkedHashMap<String, Integer> grouped = new LinkedHashMap<>();
        int index = 0;
        int length = values.size();
        while (index < length) {
            Object item = values.get(index);
            // Each element is cast to String, so a list holding any other type throws
            // ClassCastException here.
            String segment = (String) item;
            // Null and empty strings are counted together under the unknown key.
            String key = segment == null || segment.isEmpty() ? "unknown" : segment;
            // LinkedHashMap keeps first-seen order; for example, [a, b, a, null] becomes
            // a:2,b:1,unknown:1.
            grouped.put(key, grouped.containsKey(key) ? 1 + grouped.get(key).intValue() : 1);
            index++;
        }
        StringBuilder summary = new StringBuilder();
        for (Map.Entry<String, Integer> entry : grouped.entrySet()) {
            // A comma goes only between pairs, never before the first or after the last.
            if (summary.length() > 0) {
                summary.append(',');
            }
            summary.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return summary.toString();
    }

    /** Draws a small white, black or checkerboard swatch circle. */
    public static void drawPatternCircle(Canvas canvas, Paint paint, RectF bounds, int pattern, float density) {
        // Pattern must be 0 for white, 1 for black or 2 for checkerboard; any other value, a null
        // paint or empty bounds draws nothing. The canvas itself must be non-null.
        if (paint == null || bounds == null || bounds.isEmpty() || pattern < 0 || pattern > 2) {
            return;
        }
        // The paint belongs to the caller, so its style, colour, alpha and stroke width are saved
        // here and restored at the end, leaving it as it was passed in.
        Paint.Style oldStyle = paint.getStyle();
        int oldColor = paint.getColor();
        int oldAlpha = paint.getAlpha();
        float oldStroke = paint.getStrokeWidth();
        // The radius is at most 15 density units and never more than 36% of the bounds' shorter
        // side; for example, density 3 with 100x60 bounds gives min(45, 21.6) = 21.6.
        float radius = Math.min(15.0f * density, Math.min(bounds.width(), bounds.height()) * 0.36f);
        float cx = bounds.centerX();
        float cy = bounds.centerY();
        Path mask = new Path();
        mask.addCircle(cx, cy, radius, Path.Direction.CW);

        // Clipping to the circle lets the checkerboard be drawn as plain squares while only the
        // circular area shows; restore must run before the outline so the ring itself is not
        // clipped.
        canvas.save();
        canvas.clipPath(mask);
        paint.setStyle(Paint.Style.FILL);
        paint.setAlpha(255);
        if (pattern == 0) {
            paint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, radius, paint);
        } else if (pattern == 1) {
            paint.setColor(Color.BLACK);
            canvas.drawCircle(cx, cy, radius, paint);
        } else {
            // Cells are at least 4 density units and otherwise 0.48 of the radius, so a row
            // crosses the diameter in about four to five cells.
            float cellSize = Math.max(4.0f * density, radius * 0.48f);
            int row = 0;
            for (float y = cy - radius; y < cy + radius; y += cellSize) {
                int column = 0;
                for (float x = cx - radius; x < cx + radius; x += cellSize) {
                    // The parity of row plus column alternates the light and dark grey shades to
                    // form the checker.
                    int channel = ((row + column) & 1) == 0 ? 0xe2 : 0x53;
                    paint.setColor(Color.rgb(channel, channel, channel));
                    canvas.drawRect(x, y, x + cellSize, y + cellSize, paint);
                    column++;
                }
                row++;
            }
        }
        canvas.restore();

        // The outline is a translucent white stroke at least one pixel wide, drawn after restore
        // so it sits over the clipped edge of the fill.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1.0f, density));
        paint.setColor(Color.argb(95, 255, 255, 255));
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setStyle(oldStyle);
        paint.setStrokeWidth(oldStroke);
        paint.setColor(oldColor);
        paint.setAlpha(oldAlpha);
    }

    /** Formats the movie clock as HH:MM:SS:FF for the selected capture frame rate. */
    public static String formatTimecode(int fps, long positionMs) {
        // fps is clamped to 1..240 and negative positions are treated as zero.
        int frameRate = Math.max(1, Math.min(240, fps));
        long clamped = Math.max(0L, positionMs);
        // Whole seconds and the millisecond remainder are converted separately, which keeps the
        // products small and drops partial frames; the modulo wraps the count every 24 hours.
        // Example: 30 fps at 61,500 ms gives 61*30 + 500*30/1000 = 1845 frames.
        long totalFrames = (clamped / 1000L * frameRate + clamped % 1000L * frameRate / 1000L)
                % (24L * 60L * 60L * frameRate);
        // Seconds are recovered from the frame count, and the leftover frames fill the last field:
        // 1845 frames at 30 fps is 61 s with 15 frames left, giving 00:01:01:15.
        long totalSeconds = totalFrames / frameRate;
        return String.format(Locale.US, "%02d:%02d:%02d:%02d",
                totalSeconds / 3600L, (totalSeconds / 60L) % 60L,
                totalSeconds % 60L, totalFrames % frameRate);
    }

    /** Creates the high-quality photo cover stored beside a Live Photo movie. */
    public static byte[] encodeLivePhotoCover(Bitmap photo) throws IOException {
        // A recycled bitmap cannot be compressed, so it is rejected up front with the same
        // IOException as a null one.
        if (photo == null || photo.isRecycled()) {
            throw new IOException("Live Photo cover is unavailable");
        }
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // The cover is encoded at JPEG quality 95, and a false return from compress becomes an
        // IOException instead of returning partial bytes.
        if (!photo.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
            throw new IOException("Unable to encode the Live Photo cover");
        }
        byte[] jpeg = output.toByteArray();
        // Fewer than four bytes cannot hold both a JPEG start and end marker, so such output is
        // treated as incomplete.
        if (jpeg.length < 4) {
            throw new IOException("Live Photo cover JPEG is incomplete");
        }
        return jpeg;
    }

    /** Returns MediaStore values for a newly edited photo revision. */
    public static ContentValues buildEditContentValues(int width, int height, String renderToken, String recipeGeneration) {
        // The display name carries a timestamp down to milliseconds, so edits saved in quick
        // succession get distinct names; Locale.US keeps the digits ASCII.
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
                .format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "MMCam_Edit_" + stamp + ".JPG");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.WIDTH, width);
        values.put(MediaStore.Images.Media.HEIGHT, height);
        // The description column carries the export tag built by CameraMediaUtils from the two
        // identifiers passed in.
        values.put(MediaStore.Images.Media.DESCRIPTION, CameraMediaUtils.buildExportTag(
                renderToken, recipeGeneration));
        // RELATIVE_PATH and IS_PENDING exist from API 29. The row starts pending, so it is not
        // visible to other apps until the caller clears the flag after writing the bytes, as
        // exportEditedPhoto does.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Images.Media.RELATIVE_PATH, "Pictures/MM Cam");
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        return values;
    }

    /** Encodes a recipe-preserving M3D thumbnail into one JPEG byte array. */
    public static byte[] encodeThumbnail(Bitmap source) throws IOException {
        java.io.ByteArrayOutputStream output = new java.io.ByteArrayOutputStream();
        // A recycled source and a failed compress both raise the same IOException; the source must
        // be non-null, and the thumbnail is encoded at quality 90.
        if (source.isRecycled()
                || !source.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
            throw new IOException("Unable to encode the filtered M3D thumbnail");
        }
        return output.toByteArray();
    }

    /** Orders indices 0 and 1 first, then the rest grouped by key in first-seen order. */
    public static ArrayList interleaveIndices(ArrayList keys) {
        // The result holds each index from 0 to count-1 exactly once: 0 and 1 first, then the rest
        // ordered key group by key group in order of each key's first appearance. Example: keys
        // [a, b, c, a, b] give groups a:[0,3], b:[1,4], c:[2], so the result is [0, 1, 3, 4, 2].
        int count = keys.size();
        ArrayList interleaved = new ArrayList(count);
        // The shared seen set makes addIndexIfUnique skip indices already placed, so 0 and 1 are
        // not repeated when their groups are appended.
        HashSet includedOriginal = new HashSet();
        addIndexIfUnique(interleaved, includedOriginal, 0, count);
        addIndexIfUnique(interleaved, includedOriginal, 1, count);
        addIndexIfUnique(interleaved, includedOriginal, -1, count);
        LinkedHashMap<String, ArrayList<Integer>> groups = new LinkedHashMap<>();
        for (int camera = 0; camera < keys.size(); camera++) {
            // Each key is cast to String; a null key forms its own group, because LinkedHashMap
            // accepts a null key.
            groups.computeIfAbsent((String) keys.get(camera), key -> new ArrayList<>()).add(camera);
        }

        // Append the remaining indices group by group.
        ArrayList<Integer> all = new ArrayList<>();
        for (ArrayList v : groups.values()) {
            all.addAll(v);
        }
        for (Integer orderedIndex : all) {
            addIndexIfUnique(interleaved, includedOriginal, orderedIndex, count);
        }
        return interleaved;
    }

    /** Writes one unsigned decimal rational of degrees, minutes, and seconds for EXIF GPS. */
    public static String toExifCoordinate(double value) {
        // NaN and infinite values are rejected because they cannot be written as EXIF rationals.
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException("EXIF coordinate must be finite");
        }
        // The absolute value is converted to millionths of an arc second, so the sign is dropped;
        // the caller must write the hemisphere as a reference tag, as writeGpsExif does.
        long milliSeconds = Math.round(Math.abs(value) * 3_600.0d * 1_000_000.0d);
        long degrees = milliSeconds / 3_600_000_000L;
        long minutes = (milliSeconds % 3_600_000_000L) / 60_000_000L;
        long seconds = milliSeconds % 60_000_000L;
        // Example: 37.5 gives 135,000,000,000 millionths, which splits into 37 degrees, 30 minutes
        // and 0, giving 37/1,30/1,0/1000000; 0.0001 gives 0/1,0/1,360000/1000000, that is 0.36
        // seconds.
        return degrees + "/1," + minutes + "/1," + seconds + "/1000000";
    }

    /** Converts EXIF orientation into a pixel transform matching Android's ExifInterface guidance. */
    public static Matrix exifOrientationMatrix(int orientation) {
        // Normal and unknown orientations fall through to the identity matrix, which
        // normalizeImportedJpeg detects with isIdentity so it can skip the transform.
        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.setScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.setRotate(180.0f);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.setScale(1.0f, -1.0f);
                break;
            // Transpose and transverse are a quarter-turn followed by a horizontal mirror; only
            // the direction of the rotation tells them apart.
            case ExifInterface.ORIENTATION_TRANSPOSE:
                matrix.setRotate(90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.setRotate(90.0f);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.setRotate(-90.0f);
                matrix.postScale(-1.0f, 1.0f);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.setRotate(-90.0f);
                break;
            default:
                break;
        }
        return matrix;
    }

    /** Maps a filter choice key to a compact value-list presentation. */
    public static int getOptionKind(String key) {
        // Null maps to the empty string so the String switch cannot throw. Unknown keys return 0,
        // which getOptionWeight treats as not classified here and resolves with its own table.
        switch (key == null ? "" : key) {
            case "pattern":
            case "frame_type":
            case "frame_style":
            case "background_type":
                return 1;
            case "mask_type":
            case "frame_spacing":
                return 2;
            case "border":
            case "random_angle":
            case "logo":
            case "grain":
            case "borderless":
            case "perforation":
                return 3;
            case "light_leak_percentage":
                return 4;
            default:
                return 0;
        }
    }

    /** Returns the frame option keys that a camera supports. */
    public static List getCameraOptionKeys(String cameraType) {
        ArrayList keys = new ArrayList();
        // cameraType must be non-null, since a switch on a null String throws
        // NullPointerException; unlisted camera types give an empty list.
        switch (cameraType) {
            case "mm_camera_135n":
                Collections.addAll(keys, "frame_type", "pattern", "random_angle", "borderless");
                break;
            case "mm_camera_m67":
                Collections.addAll(keys, "frame_type", "borderless");
                break;
            case "mm_camera_instant_c":
            case "mm_camera_instant_mono":
            case "mm_camera_instant_sq":
                Collections.addAll(keys, "frame_type", "background_type", "random_angle",
                        "borderless", "light_leak_percentage");
                break;
            case "mm_camera_mono_classic":
                Collections.addAll(keys, "frame_style", "random_angle", "borderless");
                break;
            case "mm_camera_mslide":
                Collections.addAll(keys, "frame_type", "background_type");
                break;
            default:
                break;
        }
        // Entries matched by a NotEqualsPredicate built from the camera type and mode 1 are
        // removed before the list is frozen, so the returned list is unmodifiable and must be
        // copied before editing.
        keys.removeIf(new NotEqualsPredicate(cameraType, 1));
        return Collections.unmodifiableList(keys);
    }

    /** Enumerates the valid values of a fixed-range option. */
    public static List getOptionValues(String type, String key) {
        // The key is first reduced to a kind so the range table can branch on an int; unknown keys
        // keep kind -1 and end in an empty list.
        int kind = -1;
        String safeKey = key == null ? "" : key;
        switch (safeKey) {
            case "pattern": kind = 0; break;
            case "frame_type": kind = 1; break;
            case "mask_type": kind = 2; break;
            case "frame_style": kind = 3; break;
            case "background_type": kind = 4; break;
            case "frame_spacing": kind = 5; break;
            default: break;
        }
        int minimum;
        int maximum;
        switch (kind) {
            case 0: minimum = 0; maximum = 2; break;
            // frame_type depends on the camera. The three instant types get a fixed list of 16
            // values, three other camera types get a sequential range from 0, and any other camera
            // gets no values.
            case 1:
                if ("mm_camera_instant_c".equals(type)
                        || "mm_camera_instant_mono".equals(type)
                        || "mm_camera_instant_sq".equals(type)) {
                    ArrayList values = new ArrayList();
                    // The instant order interleaves 0..4 with 5..9 and then lists 10..15 with two
                    // adjacent pairs swapped; it is returned exactly as written, not sorted.
                    for (int filter : new int[]{0, 5, 1, 6, 2, 7, 3, 8, 4, 9, 10, 11, 13, 12, 15, 14}) {
                        values.add(Integer.toString(filter));
                    }
                    return Collections.unmodifiableList(values);
                }
                if ("mm_camera_mslide".equals(type)) { minimum = 0; maximum = 14; }
                else if ("mm_camera_m67".equals(type)) { minimum = 0; maximum = 4; }
                else if ("mm_camera_135n".equals(type)) { minimum = 0; maximum = 3; }
                else return Collections.emptyList();
                break;
            case 2: minimum = 0; maximum = 1; break;
            case 3: minimum = 0; maximum = 3; break;
            case 4: minimum = 0; maximum = 2; break;
            // frame_spacing is the only range that starts below zero, giving -1, 0, 1, 2 and 3.
            case 5: minimum = -1; maximum = 3; break;
            default: return Collections.emptyList();
        }
        // Values are returned as decimal strings in ascending order; for example, minimum 0 and
        // maximum 2 give [0, 1, 2].
        ArrayList values = new ArrayList();
        for (int value = minimum; value <= maximum; value++) {
            values.add(Integer.toString(value));
        }
        return Collections.unmodifiableList(values);
    }

    /** Computes the requested screen zoom and actual camera zoom. */
    public static SettingsSnapshot computeDisplayZoom(float rawRequestedZoom,
            float rawActualZoom, boolean lockZoom) {
        // A non-finite or non-positive actual zoom is treated as 1x.
        float actualZoom = Float.isFinite(rawActualZoom) && rawActualZoom > 0.0f
                ? rawActualZoom: 1.0f;
        // Without the zoom lock the requested value is ignored, and every field reports the actual
        // zoom with a crop factor of 1.
        if (!lockZoom) {
            return new SettingsSnapshot(actualZoom, actualZoom, 1.0f, actualZoom, null);
        }
        // An invalid requested zoom falls back to the actual zoom, which leads to a crop factor of
        // 1 below.
        float requestedZoom = Float.isFinite(rawRequestedZoom) && rawRequestedZoom > 0.0f
                ? rawRequestedZoom : actualZoom;
        // The 0.0001 tolerance keeps float noise from flagging an equal request as a zoom-out. A
        // request below the camera's zoom cannot be met by cropping, so it gets a fallback reason
        // and no crop.
        if (requestedZoom + 0.0001f < actualZoom) {
            return new SettingsSnapshot(requestedZoom, actualZoom, 1.0f, actualZoom,
                            "requested_zoom_out_unavailable");
        }
        // Any remaining gap is made up by cropping the output, and the floor at 1 absorbs a
        // request that was within the tolerance but slightly low. Example: requested 3.0 over
        // actual 2.0 gives a crop factor of 1.5 and an applied zoom of 3.0.
        float outputCropFactor = Math.max(1.0f, requestedZoom / actualZoom);
        return new SettingsSnapshot(requestedZoom, actualZoom, outputCropFactor,
                actualZoom * outputCropFactor, null);
    }

    /** Validates and freezes an imported-photo request. */
    public static CaptureRecord createImportedPhotoRequest(String cameraIdentifier, String canonicalType,
            String lensIdentifier, String aspectRatio, long randomSeed,
            double frozenTimestampUnixSeconds, LibraryMigration options,
            CameraAssistSettings cameraAssist, int originalCaptureStyleIndex,
            WorkflowHolder actionHandlers,
            FilmFilterSettings recipeOptions, boolean renderOnly) {
        // cameraIdentifier and lensIdentifier are trimmed without a null check, so a null there
        // throws NullPointerException rather than IllegalArgumentException. Blank identifiers, a
        // missing aspect ratio, options, assist settings or handlers, and a timestamp that is not
        // finite and positive are all rejected.
        if (cameraIdentifier.trim().isEmpty()
                || lensIdentifier.trim().isEmpty()
                || aspectRatio == null || aspectRatio.trim().isEmpty()
                || options == null || cameraAssist == null || actionHandlers == null
                || !Double.isFinite(frozenTimestampUnixSeconds)
                || frozenTimestampUnixSeconds <= 0.0d) {
            throw new IllegalArgumentException("The imported-photo request is incomplete");
        }
        // The flags are changed on a new LibraryMigration built from options, not on the options
        // object itself.
        LibraryMigration requestedOptions = new LibraryMigration(options);
        if (renderOnly) {
            // A render-only request must not export, keep or locate its source photo.
            requestedOptions.setFlag("exportToPhotos", false);
            requestedOptions.setFlag("keepOriginalPhoto", false);
            requestedOptions.setFlag("saveLocation", false);
        }
        // Each request gets a fresh random UUID, and a blank canonical type is replaced by a
        // default label. The seed is masked to its low 32 bits, so -1 becomes 4294967295. The
        // recipe options receive the adjusted flags and the frozen timestamp, so the render sees
        // the same settings as the request.
        return new CaptureRecord(
                UUID.randomUUID().toString(), cameraIdentifier,
                canonicalType.trim().isEmpty()
                        ? "MM Cam" : canonicalType, lensIdentifier, aspectRatio,
                randomSeed & 0xffff_ffffL, frozenTimestampUnixSeconds, requestedOptions,
                cameraAssist, originalCaptureStyleIndex, actionHandlers,
                recipeOptions.withWatermark(requestedOptions)
                        .withTimestamp(frozenTimestampUnixSeconds), renderOnly);
    }

    /** Reads a bounded integer recipe option from a frozen request, or returns the default. */
    public static int readFrozenRecipeOption(I1.t_2 queueJson, String key,
            int linkedRecipeMaximum, int defaultValue) {
        // The bounds must satisfy 0 <= defaultValue <= linkedRecipeMaximum, which guarantees that
        // every value returned, default included, lies in that range.
        if (linkedRecipeMaximum < 0 || defaultValue < 0 || defaultValue > linkedRecipeMaximum) {
            throw new IllegalArgumentException("Frozen recipe option bounds are invalid");
        }
        // The recipeOptions member is used only when it is present and is an I1.t_2; otherwise the
        // method returns the default.
        I1.t_2 recipeOptions = queueJson.members.containsKey("recipeOptions")
                && queueJson.get("recipeOptions") instanceof I1.t_2
                ? queueJson.getObject("recipeOptions") : null;
        // The option must exist, be an I1.v_2 and hold a Number, so strings, booleans and nested
        // values all fall back to the default.
        if (recipeOptions == null
                || !recipeOptions.members.containsKey(key)
                || !(recipeOptions.get(key) instanceof I1.v_2)
                || !(recipeOptions.get(key).getAsPrimitive().value instanceof Number)) {
            return defaultValue;
        }
        try {
            // Any RuntimeException from the conversion is treated like an out-of-range value.
            // Example: with maximum 3 and default 0, a stored 5 returns 0 and a stored 2 returns
            // 2.
            int value = recipeOptions.get(key).getAsInt();
            return value >= 0 && value <= linkedRecipeMaximum ? value : defaultValue;
        } catch (RuntimeException invalidOption) {
            return defaultValue;
        }
    }

    /** Freezes the camera, recipe, random seed and requested capture settings of a request. */
    public static I1.t_2 buildFrozenRequestJson(String cameraIdentifier, String lensIdentifier,
            String sourceMimeType, String aspectRatio, OverlayState captureSettings,
            long randomSeed, long frozenTimestampUnixMilliseconds, FilmFilterSettings recipeOptions) {
        // Only captureSettings is required. The identifier and MIME strings are stored as given,
        // while the aspect ratio and recipe options are left out when null.
        if (captureSettings == null) {
            throw new IllegalArgumentException("Frozen request is incomplete");
        }
        I1.t_2 json = new I1.t_2();
        // readFrozenRecipeOption later looks up recipeOptions under the same key name written
        // here.
        json.putNumber("schemaVersion", 1);
        json.putString("cameraIdentifier", cameraIdentifier);
        // The lens identifier is stored under the recipeIdentifier key.
        json.putString("recipeIdentifier", lensIdentifier);
        json.putString("mediaKind", sourceMimeType);
        if (aspectRatio != null) {
            json.putString("aspectRatio", aspectRatio);
        }
        json.putNumber("randomSeed", randomSeed);
        json.putNumber("frozenAtUnixMilliseconds", frozenTimestampUnixMilliseconds);
        // The requested capture settings are nested under their own key: the index as the exposure
        // compensation index, scale as the zoom factor and level as the white-balance mode.
        I1.t_2 defaults = new I1.t_2();
        defaults.putNumber("exposureCompensationIndex",
                captureSettings.index);
        defaults.putNumber("zoomFactor", captureSettings.scale);
        defaults.putNumber("whiteBalanceMode", captureSettings.level);
        // A focus point is written only when both coordinates exist, so readers never see half a
        // point.
        if (captureSettings.offsetX != null && captureSettings.offsetY != null) {
            defaults.putNumber("focusPointX", captureSettings.offsetX);
            defaults.putNumber("focusPointY", captureSettings.offsetY);
        }
        json.put(defaults, "requestedCaptureSettings");
        if (recipeOptions != null) {
            json.put(recipeOptions.toBundle(), "recipeOptions");
        }
        return json;
    }

    /** Reads optional camera range metadata without converting a hardware capability gap into a crash. */
    @SuppressWarnings("unchecked")
    public static Range getRangeSafely(CameraCharacteristics characteristics,
            CameraCharacteristics.Key key) {
        // The read goes through safeGetMetadata, which turns the recognised optional-range
        // failures into null; a value that is not a Range would fail the cast.
        return (Range) safeGetMetadata(key.getName(), () -> characteristics.get(key));
    }

    /** Validates a requested neighbor jump against the current selection and catalog size. */
    public static boolean isValidIndexStep(int selectedIndex, int optionCount, int direction) {
        // A zero step, or a catalog of fewer than two options, is never valid; otherwise the
        // target index must lie in 0..optionCount-1. Example: index 0 with direction -1 is
        // rejected, while index 2 with direction 1 and four options is accepted.
        return direction != 0 && optionCount >= 2
                && selectedIndex + direction >= 0 && selectedIndex + direction < optionCount;
    }

    /** The focus listener most recently installed on each decor view. */
    private static final Map<View, WeakReference<ViewTreeObserver.OnWindowFocusChangeListener>> FOCUS_LISTENERS =
            new WeakHashMap<>();

    /**
     * Enables edge-to-edge drawing on the decor view and relays the window insets to the listener.
     */
    public static void setupEdgeToEdge(Window window,
            BoundsListener liveInsetsListener, boolean fullScreen) {
        // The window flags are applied immediately; the focus listener installed below takes over
        // for later focus changes.
        applyImmersiveWindow(window, fullScreen);
        // Reapply the window setup whenever focus returns.
        final View decorView = window.getDecorView();
        // The listener captures the window, the decor view and the fullscreen choice, so a later
        // call with a different choice must install a new listener.
        ViewTreeObserver.OnWindowFocusChangeListener focusListener =
                new WindowFocusListener(window, decorView, fullScreen);
        // The map holds the decor view weakly and the listener through a WeakReference, so the map
        // itself keeps neither alive.
        WeakReference<ViewTreeObserver.OnWindowFocusChangeListener> previous =
                FOCUS_LISTENERS.put(decorView, new WeakReference<>(focusListener));
        // The previous listener for this decor view is removed before the new one is added, so
        // repeated calls leave one listener from this method registered; a cleared reference is
        // skipped.
        if (previous != null && previous.get() != null) {
            decorView.getViewTreeObserver().removeOnWindowFocusChangeListener(previous.get());
        }
        decorView.getViewTreeObserver().addOnWindowFocusChangeListener(focusListener);
        // The insets listener replaces any earlier one on the decor view, and requestApplyInsets
        // triggers an immediate dispatch so the listener receives the current insets without
        // waiting for a layout change.
        decorView.setOnApplyWindowInsetsListener(new CutoutInsetsListener(liveInsetsListener));
        decorView.requestApplyInsets();
    }

    /** Accepts only generated camera background identifiers with a valid index. */
    public static boolean isCameraBackgroundUri(String backgroundId) {
        // Only the generated prefix followed by an index of 0 to 2 passes; for example, the prefix
        // followed by 1 is accepted and the prefix followed by 3 is not.
        return backgroundId != null
                && backgroundId.startsWith("generated://camera-background/")
                && parseBackgroundIndex(backgroundId) >= 0;
    }

    /** True for the automatic frame choice of instant and MSlide cameras. */
    public static boolean isInstantAutoFrame(String type, String key, String value) {
        // Only the frame_type key can qualify; every other key returns false.
        if ("frame_type".equals(key)) {
            int frameType = 0;
            try {
                // A null or unparsable value leaves frameType at 0, so it counts as the automatic
                // frame.
                frameType = Integer.parseInt(value);
            } catch (RuntimeException ignored) {
            }
            // type must be non-null here, because startsWith is called on it.
            return frameType == 0
                    && (type.startsWith("mm_camera_instant_")
                    || "mm_camera_mslide".equals(type));
        }
        return false;
    }

    /** Accepts a recent, accurate location fix with valid coordinates. */
    public static boolean isFreshLocation(Location location, long capturedAtMs) {
        if (location == null) {
            return false;
        }
        long fixedAtMs = location.getTime();
        boolean hasAccuracy = location.hasAccuracy();
        float accuracyMeters = location.getAccuracy();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // A fix qualifies only when it has a positive time no later than the capture and at most
        // 120 s before it, a reported finite accuracy between 0 and 2,000 m, and coordinates
        // within the latitude and longitude ranges. Example: a 90 s old fix with 35 m accuracy
        // passes, while one 121 s old, or one taken after the capture, fails.
        return fixedAtMs > 0 && fixedAtMs <= capturedAtMs
                && capturedAtMs - fixedAtMs <= 120_000L
                && hasAccuracy && Float.isFinite(accuracyMeters)
                && accuracyMeters >= 0.0f && accuracyMeters <= 2_000.0f
                && Double.isFinite(latitude) && Double.isFinite(longitude)
                && Math.abs(latitude) <= 90.0 && Math.abs(longitude) <= 180.0;
    }

    /** Returns the value keys addressed by one visual option cell. */
    public static List getCellOptionKeys(String cameraType, String cellType) {
        ArrayList keys = new ArrayList();
        // A null cell type becomes the empty string and falls to the default, which leaves the
        // list empty.
        switch (cellType == null ? "" : cellType) {
            case "MMOptionBlackMistCellModel":
                keys.add("recipe132_black_mist_grade"); break;
            case "MMOptionCCDNoiseCellModel":
                keys.add("recipe132_ccd_noise_enabled"); break;
            case "MMOptionSpeedCellModel":
            case "MMOptionLightleakCellModel":
            case "MMOptionRemoveBorderCellModel":
            case "MMOptionHalationCellModel":
            case "MMOptionM3DZoomCellModel":
            case "MMOptionTimestampCellModel": {
                // The inner switch picks the single key for the grouped one-key cells, and its
                // default serves the timestamp cell.
                String key = switch (cellType) {
                    case "MMOptionSpeedCellModel" -> "speed";
                    case "MMOptionLightleakCellModel" -> "light_leak_percentage";
                    case "MMOptionRemoveBorderCellModel" -> "borderless";
                    case "MMOptionHalationCellModel" -> "halation";
                    case "MMOptionM3DZoomCellModel" -> "d3d_zoom_effect";
                    default -> "timestamp_style";
                };
                keys.add(key);
                break;
            }
            case "MMOptionLockCellModel":
                Collections.addAll(keys, "lock_white_balance", "lock_exposure");
                break;
            case "MMOptionJitterCellModel":
                Collections.addAll(keys, "random_angle");
                break;
            case "MMOptionSlideStorySpeedCellModel":
                Collections.addAll(keys, "speed", "speed_jitter");
                break;
            case "MMOptionModeCellModel":
                Collections.addAll(keys, "mode");
                break;
            case "MMOptionInstFrameCellModel":
            case "MMOptionMSlideFrameCellModel":
                Collections.addAll(keys, "frame_type", "background_type");
                break;
            case "MMOptionK88FrameCellModel":
                Collections.addAll(keys, "border", "perforation", "halation", "random_angle");
                break;
            case "MMOptionM67FrameCellModel":
                Collections.addAll(keys, "frame_type");
                break;
            case "MMOption135NEFrameCellModel":
                Collections.addAll(keys, "frame_type");
                break;
            case "MMOption135PatternCellModel":
                Collections.addAll(keys, "pattern", "random_angle");
                break;
            case "MMOptionOldFilmFrameCellModel":
                Collections.addAll(keys, "border", "grain");
                break;
            case "MMOptionMonoClassicFrameCellModel":
                Collections.addAll(keys, "frame_style", "random_angle");
                break;
            case "MMOptionDVRetroScanLineRuntime":
                Collections.addAll(keys, "scan_line");
                break;
            default: break;
        }
        // Mode 2 of the predicate filters the keys against the camera type; isFrameOption decides
        // from whether anything survives this step.
        keys.removeIf(new NotEqualsPredicate(cameraType, 2));
        return Collections.unmodifiableList(keys);
    }

    /** Adds the layout flags and shows or hides the status bar. */
    public static int systemUiFlags(int token, boolean fullscreen) {
        // The token is the current visibility bit set. 0x700 is set in both results, and both
        // branches clear a common mask; they differ only in the 0x4 bit, which the fullscreen
        // branch clears and the other branch sets.
        int stableFlags = token | 0x700;
        int hiddenBarFlags = stableFlags & ~0x3813;
        if (fullscreen) {
            return stableFlags & ~0x3817;
        }
        return hiddenBarFlags | 4;
    }

    /**
     * Classifies a movement once it leaves the dead zone; states other than 0 and 1 pass through.
     */
    public static int classifyOrientation(int fallback, float x, float y,
            float tiltThreshold, boolean allowReverse) {
        // Only incoming states 0 and 1 are reclassified; any other state is returned untouched.
        if (fallback != 0 && fallback != 1) {
            return fallback;
        }
        float absX = Math.abs(x);
        float absY = Math.abs(y);
        // Inside the dead zone, where neither axis magnitude exceeds the threshold, the result is
        // 1; a negative threshold acts as zero.
        if (Math.max(absX, absY) <= Math.max(0.0f, tiltThreshold)) {
            return 1;
        }
        // Ties count as horizontal. A horizontal movement gives 2 only when reverse is allowed; a
        // vertical one, or a horizontal one without reverse, gives 3. Example: x 5, y 3 and
        // threshold 2 give 2 with reverse allowed and 3 without it.
        boolean horizontal = absX >= absY * 1.0f;
        if (horizontal && allowReverse) {
            return 2;
        }
        return 3;
    }

    /** Distinguishes an absent optional location from MediaStore column rejection. */
    public static void logLocationFallback(String columnName, CameraMediaUtils.SavedMedia value) {
        // A warning is logged only when location was requested but not saved, so a capture without
        // a location request logs nothing; value must be non-null.
        if (value.locationRequested && !value.locationSaved) {
            Log.w("MMGlobalSettings", Messages.ShapeFactory.newBuilder("MediaStore ", columnName, " location fallback: ")
                    .append((String) value.fallbackMessage).toString());
        }
    }

    /** Classifies an installer, manufacturer or brand name as a known vendor. */
    public static String detectBrandVendor(String value) {
        // Null, empty or blank input returns null, which lets detectInstallerVendor fall through
        // to its next source.
        String normalized = value == null ? null : value.trim();
        if (normalized == null || normalized.isEmpty()) {
            return null;
        }
        // Matching is by substring on the lower-cased value, checked group by group in a fixed
        // order, and the first group that matches wins. A value containing terms from two groups
        // therefore gets the earlier group's label, and unrecognised values return null.
        normalized = normalized.toLowerCase(Locale.US);
        if (containsAny(normalized, "hihonor", "honor"))
            return "honor";
        if (containsAny(normalized, "huawei"))
            return "huawei";
        if (containsAny(normalized, "xiaomi", "redmi", "miui"))
            return "xiaomi";
        if (containsAny(normalized, "vivo", "iqoo", "bbk"))
            return "vivo";
        if (containsAny(normalized, "oppo", "heytap", "realme", "oneplus"))
            return "oppo";
        return null;
    }

    /** Returns how far slots of the given size and gap overflow the available length. */
    public static float computeStripGap(float frameHeight, float horizontalPadding, float gap, int slotCount) {
        int safeSlots = slotCount;
        // The result is zero for a non-positive frame height, slot count or per-slot length
        // (horizontalPadding), or for a negative gap. Otherwise it is the total slot length minus
        // the frame height, floored at zero. Example: 4 slots of 30 with gap 5 in a height of 120
        // give 120 + 15 - 120 = 15.
        return (frameHeight <= 0.0f || safeSlots <= 0 || horizontalPadding <= 0.0f || gap < 0.0f)
                ? 0.0f
                : Math.max(0.0f,
                        safeSlots * horizontalPadding + Math.max(0, safeSlots - 1) * gap - frameHeight);
    }

    /** Writes the global settings used for one capture. */
    public static void writeGlobalSettings(I1.t_2 entry, LibraryMigration preferences,
            LocationSnapshot locationSnapshot, String locationStatus, boolean frontCamera, boolean mirrorApplied,
            NegativeResult negativeResult) {
        // Settings collect in a new nested object that is written under globalSettings at the end,
        // after writeWireframeSettings has written its fields directly into entry.
        I1.t_2 settings = new I1.t_2();
        // schemaVersion 9 labels the layout of this globalSettings block.
        settings.putNumber("schemaVersion", 9);
        settings.putBoolean("exportToPhotos", preferences.getFlag("exportToPhotos"));
        settings.putBoolean("keepOriginalPhoto", preferences.getFlag("keepOriginalPhoto"));
        settings.putBoolean("saveLocationEnabled", preferences.getFlag("saveLocation"));
        settings.putBoolean("mirrorFrontCamera", preferences.getFlag("mirrorFrontCamera"));
        settings.putString("manualSliderStyle", preferences.getSelection("manualSliderStyle"));
        settings.putString("zoomInteractionMode", preferences.getSelection("zoomInteractionMode"));
        // The wireframe zoom target and its focal-length code are recorded here whatever the
        // interaction mode; writeWireframeSettings adds its own top-level copy only in wireframe
        // mode.
        double wireframeTargetZoom = preferences.getNumber("wireframeTargetZoomFactor");
        settings.putNumber("wireframeTargetZoomFactor", wireframeTargetZoom);
        settings.putNumber("wireframeEquivalentFocalLengthMillimeters",
                CameraMediaUtils.getFocalCode((float) wireframeTargetZoom));
        settings.putString("timestampFormatIdentifier", preferences.getSelection("timestampFormat"));
        settings.putNumber("timestampFormatFrameContextValue", preferences.timestampFormatIndex());
        settings.putBoolean("preserveColorTemperature",
                preferences.getFlag("preserveColorTemperature"));
        settings.putBoolean("preserveExposure", preferences.getFlag("preserveExposure"));
        settings.putBoolean("preserveFocus", preferences.getFlag("preserveFocus"));
        settings.putBoolean("preserveNegative", preferences.getFlag("preserveNegative"));
        // Record the requested and the applied output format; they may differ.
        String requestedFormat = preferences.getSelection("photoOutputFormat");
        boolean rawRequested = "raw".equals(requestedFormat);
        // RAW counts as applied only when it was requested and the negative result is present,
        // usable and applied; every other case records jpeg as the applied format.
        boolean rawApplied = rawRequested
                && negativeResult != null && negativeResult.usable && negativeResult.applied;
        settings.putString("requestedPhotoOutputFormat", requestedFormat);
        settings.putString("appliedPhotoOutputFormat", rawApplied ? "raw" : "jpeg");
        settings.putNumber("requestedPhotoResolutionMegapixels",
                preferences.getNumber("photoResolutionMegapixels"));
        settings.putBoolean("frontFacing", frontCamera);
        settings.putBoolean("mirrorApplied", mirrorApplied);
        settings.putString("locationStatus", locationStatus);
        // The location object is written only when a snapshot exists, while locationStatus is
        // written either way.
        if (locationSnapshot != null) {
            settings.put(locationSnapshot.toJsonObject(), "location");
        }
        // A fallback reason appears only when RAW was requested, a result exists and RAW was not
        // applied; a missing reason is recorded as raw_output_unavailable, and a null result
        // writes no reason at all.
        if (rawRequested && negativeResult != null && !rawApplied) {
            String reason = negativeResult.fallbackReason;
            settings.putString("photoOutputFormatFallbackReason",
                    reason == null ? "raw_output_unavailable" : reason);
        }

        // The wireframe fields go into entry itself rather than into the nested settings object.
        writeWireframeSettings(entry, preferences);
        entry.put(settings, "globalSettings");
    }

    /** Returns the per-edge maximum of several left/top/right/bottom inset arrays. */
    public static int[] maxInsets(int[]... insetSets) {
        // The result starts at zeros, so negative insets never lower it. Null arrays are skipped,
        // and any other array must have exactly four entries. Example: {0,24,0,0} and {8,0,8,48}
        // give {8,24,8,48}.
        int[] result = {0, 0, 0, 0};
        for (int[] insets : insetSets) {
            if (insets == null) {
                continue;
            }
            if (insets.length != 4) {
                throw new IllegalArgumentException("Insets must contain left, top, right and bottom");
            }
            for (int edge = 0; edge < 4; edge++) {
                result[edge] = Math.max(result[edge], insets[edge]);
            }
        }
        return result;
    }

    /**
     * Appends index only when it lies in 0..optionCount-1 and has not been seen; HashSet.add both
     * tests and records membership, so the ordered list and the set stay in step.
     */
    public static void addIndexIfUnique(ArrayList orderedIndices, HashSet seenIndices, int index,
                int optionCount) {
        if (index >= 0 && index < optionCount && seenIndices.add(index)) {
            orderedIndices.add(index);
        }
    }

    /** Merges stable letterbox insets with transient keyboard/cutout insets and keeps the largest bottom. */
    public static int[] mergeInsets(int[] stableInsets, int[] dynamicInsets,
                int[] aspectRatio) {
        // Null stable or dynamic arrays pass through maxInsets, but aspectRatio must be a non-null
        // four-entry array; only its bottom edge takes part in the merge.
        int[] result = maxInsets(stableInsets, dynamicInsets);
        if (aspectRatio.length != 4) {
            throw new IllegalArgumentException("Insets must contain left, top, right and bottom");
        }
        result[3] = Math.max(result[3], aspectRatio[3]);
        return result;
    }

    /**
     * Stores the user's requested-versus-actual negative export outcome.
     */
    public static void writeNegativeSettings(
            I1.t_2 entry, boolean requested, NegativeResult result,
            CameraModel usedCamera) {
        // result must be non-null. Applied is recorded as true only when the negative was both
        // requested and applied.
        entry.putBoolean("saveNegativeRequested", requested);
        entry.putBoolean("saveNegativeApplied", requested && result.applied);
        boolean published = result.applied;
        // A fallback reason is written only for a request that was not applied, and a missing
        // reason becomes raw_output_unavailable.
        if (requested && !published) {
            String reason = result.fallbackReason;
            entry.putString("saveNegativeFallbackReason",
                    reason == null ? "raw_output_unavailable" : reason);
        }
        // An applied result writes DNG details even without a request: result.rotation goes under
        // the raw width, result.quality under the raw height, and the timestamp under the sensor
        // nanoseconds key.
        if (published) {
            entry.putString("negativeFormat", "dng");
            entry.putNumber("negativeRawWidth", result.rotation);
            entry.putNumber("negativeRawHeight", result.quality);
            entry.putNumber("negativeSensorTimestampNanoseconds", result.timestamp);
        } else if (requested) {
            entry.putString("negativeFormat",
                    "composite_source".equals(usedCamera == null ? null : usedCamera.sourceKind)
                            ? "jpeg_composite" : "jpeg_source");
            entry.putString("negativeSourceKind",
                    "composite_source".equals(usedCamera != null ? usedCamera.sourceKind : null)
                            ? "composite_source" : "single_source");
        }
    }

    /** Applies the EXIF orientation to the pixels and re-encodes the imported JPEG. */
    public static byte[] normalizeImportedJpeg(byte[] jpegBytes)
            throws IOException {
        // Null or empty input fails before any decoding is attempted.
        if (jpegBytes == null || jpegBytes.length == 0) {
            throw new IOException("The imported original is empty");
        }
        int orientation;
        // Unreadable EXIF is not fatal; the orientation defaults to normal, and the pixels are
        // re-encoded as stored.
        try (ByteArrayInputStream metadataInput =
                        new ByteArrayInputStream(jpegBytes)) {
            orientation = new ExifInterface(metadataInput).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException ignored) {
            orientation = ExifInterface.ORIENTATION_NORMAL;
        }

        Bitmap source;
        // Decode failures, including OutOfMemoryError, are wrapped as IOException so callers
        // handle one exception type; a null decode result is reported the same way.
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            source = BitmapFactory.decodeByteArray(
                    jpegBytes, 0, jpegBytes.length, options);
        } catch (RuntimeException | OutOfMemoryError error) {
            throw new IOException("The imported original could not be decoded", error);
        }
        if (source == null) {
            throw new IOException("The imported original could not be decoded");
        }

        Bitmap normalized = source;
        try {
            Matrix orientationMatrix = exifOrientationMatrix(orientation);
            // An identity matrix means no transform is needed, so the decoded bitmap is compressed
            // directly without making a copy.
            if (!orientationMatrix.isIdentity()) {
                normalized = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                                orientationMatrix, true);
            }
            // The output buffer starts at the input size, and at least 64 KiB, to limit regrowth
            // while compressing at quality 98.
            ByteArrayOutputStream jpegOutput = new ByteArrayOutputStream(
                    Math.max(64 * 1024, jpegBytes.length));
            if (!normalized.compress(Bitmap.CompressFormat.JPEG, 98, jpegOutput)) {
                throw new IOException("The imported original could not be encoded");
            }
            byte[] normalizedBytes = jpegOutput.toByteArray();
            if (normalizedBytes.length == 0) {
                throw new IOException("The imported original is empty");
            }
            return normalizedBytes;
        } catch (RuntimeException | OutOfMemoryError error) {
            throw new IOException("The imported original could not be normalized", error);
        } finally {
            // The finally block recycles the transformed copy and the decoded source on every
            // path, success included, because only the encoded bytes are returned and neither
            // bitmap leaves the method.
            if (normalized != source && !normalized.isRecycled()) {
                normalized.recycle();
            }
            if (!source.isRecycled()) {
                source.recycle();
            }
        }
    }

    /** Writes the requested and applied original capture style and highlight diffusion. */
    public static void writeCaptureStyleSettings(I1.t_2 entry,
                CameraAssistSettings cameraAssist, String developmentPath,
            Boolean selectedCaptureUsesZeroShutterLag, NegativeResult negativeResult) {
        // With assist absent or off, the requested style is recorded as standard.
        boolean active = cameraAssist != null && cameraAssist.enabled;
        String requestedStyle = active ? cameraAssist.originalCaptureStyle : "standard";
        boolean requestedNaturalNegative = "natural_negative".equals(requestedStyle);
        boolean requestedStreetSnap = "street_snap".equals(requestedStyle);
        // Natural negative counts as available only with a result that is present, usable and
        // applied.
        boolean negativeAvailable = requestedNaturalNegative
                && negativeResult != null && negativeResult.usable && negativeResult.applied;
        // The applied style falls back to standard when natural negative has no usable negative,
        // or when street snap ran without zero shutter lag confirmed as true; both a null and a
        // false flag count as not confirmed.
        String appliedStyle = (requestedNaturalNegative && !negativeAvailable)
                || (requestedStreetSnap && !Boolean.TRUE.equals(selectedCaptureUsesZeroShutterLag))
                ? "standard" : requestedStyle;
        // Diffusion counts as applied only when it exceeds 1e-6 and the development path is
        // cpu_filtercore; otherwise 0 is recorded as the applied strength.
        double requestedDiffusion = getHighlightDiffusion(cameraAssist);
        boolean diffusionApplied = requestedDiffusion > 1.0e-6
                && "cpu_filtercore".equals(developmentPath);

        I1.t_2 assist = new I1.t_2();
        assist.putNumber("schemaVersion", 1);
        assist.putBoolean("enabled", active);
        assist.putString("requestedCaptureStyle", requestedStyle);
        assist.putString("appliedCaptureStyle", appliedStyle);
        assist.putNumber("requestedHighlightDiffusionStrength", requestedDiffusion);
        assist.putNumber("appliedHighlightDiffusionStrength", diffusionApplied ? requestedDiffusion : 0.0);
        assist.putString("renderingPath", developmentPath);
        // A requested but unapplied diffusion records a fallback reason, while zero diffusion
        // records neither a fidelity nor a reason.
        if (diffusionApplied) {
            assist.putString("highlightDiffusionFidelity", "original_mm_hdf_v1");
        } else if (requestedDiffusion > 1.0e-6) {
            assist.putString("highlightDiffusionFallbackReason",
                    "gpu_recipe_does_not_include_original_mm_hdf_v1");
        }
        // The style fallback reason prefers the negative result's own reason. For street snap, a
        // null zero-shutter-lag flag selects the photo-only reason and a false flag selects the
        // not-applied reason.
        if (requestedNaturalNegative && !negativeAvailable) {
            String reason = negativeResult == null ? null : negativeResult.fallbackReason;
            assist.putString("captureStyleFallbackReason", reason
                    == null ? "natural_negative_is_photo_capture_only" : reason);
        } else if (requestedStreetSnap && !Boolean.TRUE.equals(selectedCaptureUsesZeroShutterLag)) {
            assist.putString("captureStyleFallbackReason",
                    selectedCaptureUsesZeroShutterLag == null
                            ? "street_snap_is_photo_capture_only"
                            : "android_camera2_zero_shutter_lag_not_applied");
        }
        entry.put(assist, "originalCameraScience");
    }

    /** Opens Android's package page for permanently denied runtime permissions. */
    public static void openAppSettings(Activity activity) {
        // The package URI targets this app's own details screen, and startActivity is called on
        // the given activity without first checking that an activity can handle the intent.
        activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + activity.getPackageName())));
    }

    /** Writes the requested and applied display zoom fields. */
    public static void writeDisplayZoom(I1.t_2 entry, SettingsSnapshot snapshot) {
        // A null snapshot writes nothing to entry.
        if (snapshot == null) {
            return;
        }
        entry.putNumber("requestedDisplayZoomFactor", snapshot.requestedZoomFactor);
        entry.putNumber("cameraDisplayZoomFactor", snapshot.cameraZoomFactor);
        entry.putNumber("outputCropFactor", snapshot.outputCropFactor);
        // The focal-length code is derived from the applied factor, which already includes any
        // output crop.
        float effectiveFactor = snapshot.appliedZoomFactor;
        entry.putNumber("appliedDisplayZoomFactor", effectiveFactor);
        entry.putNumber("effectiveEquivalentFocalLengthMillimeters",
                CameraMediaUtils.getFocalCode(effectiveFactor));
        // With no fallback reason, I1.s_2.a is stored under the reason key instead of leaving the
        // key out, the same way putNullableString handles null.
        if (snapshot.fallbackReason == null) {
            entry.put(I1.s_2.a, "outputFramingFallbackReason");
        } else {
            entry.putString("outputFramingFallbackReason", snapshot.fallbackReason);
        }
    }

    /** True only when the cell is the frame cell of this camera. */
    public static boolean isFrameOption(String cameraType, String cellType) {
        // A cell left with no keys after getCellOptionKeys filters them is never a frame option,
        // whatever the camera.
        if (getCellOptionKeys(cameraType, cellType).isEmpty()) {
            return false;
        }
        // Each camera type has one frame cell type, and the three instant types share one;
        // unlisted camera types return false. cameraType must be non-null here.
        return switch (cameraType) {
            case "mm_camera_mslide" -> "MMOptionMSlideFrameCellModel".equals(cellType);
            case "mm_camera_mono_classic" ->
                    "MMOptionMonoClassicFrameCellModel".equals(cellType);
            case "mm_camera_135n" -> "MMOption135NEFrameCellModel".equals(cellType);
            case "mm_camera_m67" -> "MMOptionM67FrameCellModel".equals(cellType);
            case "mm_camera_instant_c", "mm_camera_instant_mono", "mm_camera_instant_sq" ->
                    "MMOptionInstFrameCellModel".equals(cellType);
            default -> false;
        };
    }

    /** Writes the RAW developer backend and its stage timings. */
    public static void writeRawDeveloperTiming(I1.t_2 entry, DevelopedRawFrame rawFrame) {
        // A null frame writes nothing, while a non-null frame must carry its callback.
        if (rawFrame == null) {
            return;
        }
        InvocationSummary timing = rawFrame.callback;
        entry.putString("developerBackend", timing.label);
        entry.putBoolean("nativeAccelerated", timing.enabled);

        // The timings go into a nested object: durationMs as the total, then width, height, stride
        // and bufferSize as the four stage timings, usedBytes as the identity stage and peakBytes
        // as the byte count.
        I1.t_2 nativeTiming = new I1.t_2();
        nativeTiming.putNumber("totalNanos", timing.durationMs);
        nativeTiming.putNumber("demosaicNanos", timing.width);
        nativeTiming.putNumber("colorNoiseNanos", timing.height);
        nativeTiming.putNumber("moireNanos", timing.stride);
        nativeTiming.putNumber("sharpnessNanos", timing.bufferSize);
        nativeTiming.putNumber("normalizedRgbaIdentityNanos", timing.usedBytes);
        nativeTiming.putNumber("normalizedRgbaBytes", timing.peakBytes);
        entry.put(nativeTiming, "rawDeveloperTiming");
    }

    /** Scales a design value by the density, using at least 0.01. */
    public static float scaleForDensity(float designValue, float density) {
        // Density is floored at 0.01, so a zero or negative density cannot zero out the value or
        // flip its sign. Example: 12 at density 2.75 gives 33.
        return designValue * Math.max(0.01f, density);
    }

    /** Writes the requested and applied video toolbar settings. */
    public static void writeVideoToolbar(I1.t_2 entry, EffectSet state) {
        if (state == null) {
            return;
        }
        // Requested and applied values are written side by side, and each degradation reason goes
        // through putNullableString, so a missing reason is stored explicitly rather than omitted.
        I1.t_2 diagnostics = new I1.t_2();
        diagnostics.putNumber("schemaVersion", 1);
        diagnostics.putNumber("requestedStabilizationLevel", state.width);
        diagnostics.putNumber("appliedStabilizationLevel", state.height);
        putNullableString(diagnostics, "stabilizationDegradationReason", state.name);
        diagnostics.putBoolean("requestedLogEnabled", state.enabled);
        // The applied log state is recorded as false, whatever was requested.
        diagnostics.putBoolean("appliedLogEnabled", false);
        putNullableString(diagnostics, "logDegradationReason", state.label);
        // Long-press modes become names through ConstantLookups.getPhotoType, with layerCount used
        // for the requested mode and layerIndex for the applied one.
        diagnostics.putString("requestedLongPressMode", ConstantLookups.getPhotoType(state.layerCount));
        diagnostics.putString("appliedLongPressMode", ConstantLookups.getPhotoType(state.layerIndex));
        putNullableString(diagnostics, "longPressDegradationReason", state.tag);
        entry.put(diagnostics, "videoToolbar");
    }

    /** Stores null with an explicit name so readers can distinguish it from an absent schema field. */
    private static void putNullableString(I1.t_2 object, String fieldName, String value) {
        // A null value is stored as I1.s_2.a under the field name rather than skipped, so the key
        // is present either way.
        if (value == null) {
            object.put(I1.s_2.a, fieldName);
        } else {
            object.putString(fieldName, value);
        }
    }

    /**
     * Makes the window draw behind transparent system bars, enables cutout rendering according to
     * API level, then applies the system UI flags and, from API 30, bar visibility through the
     * insets controller; setupEdgeToEdge and setContentViewFullscreen both start with this call.
     */
    public static void applyImmersiveWindow(Window window, boolean fullscreen) {
        View decorView = window.getDecorView();
        // Draw the app behind transparent system bars.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        // Bar colours are set only below API 35; setSystemBarColors does nothing from API 35 on.
        setSystemBarColors(window, Color.TRANSPARENT);
        // The short-edge cutout attribute is applied through PlatformHelper for APIs 28 to 34
        // only, and the attributes must be written back with setAttributes for the change to take
        // effect.
        if (Build.VERSION.SDK_INT >= 28 && Build.VERSION.SDK_INT < 35) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            PlatformHelper.enableShortEdgeCutout(attributes);
            window.setAttributes(attributes);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            BlendModeApplier.applyCutoutMode(window);
            BlendModeApplier.applyLayoutNoLimits(window);
            // The navigation bar divider is cleared only for APIs 29 to 34.
            if (Build.VERSION.SDK_INT < 35) {
                CompatHelper.clearNavigationBarDivider(window);
            }
        }

        // From API 30 both the legacy flags and the insets controller are set; below that, the
        // legacy flags alone carry the fullscreen choice.
        if (Build.VERSION.SDK_INT >= 30) {
            SystemApiShim.disableFitsSystemWindows(window);
            decorView.setSystemUiVisibility(systemUiFlags(decorView.getSystemUiVisibility(), fullscreen));
            setSystemBarsVisible(window, decorView, fullscreen);
        } else {
            decorView.setSystemUiVisibility(systemUiFlags(decorView.getSystemUiVisibility(), fullscreen));
        }
    }

    /** Writes the wireframe zoom target and its equivalent focal length when wireframe zoom is active. */
    public static void writeWireframeSettings(I1.t_2 entry, LibraryMigration preferences) {
        // Nothing is written unless preferences exist and the zoom interaction mode is wireframe.
        if (preferences == null
                || !"wireframe".equals(preferences.getSelection("zoomInteractionMode"))) {
            return;
        }
        float requestedFactor = (float) preferences.getNumber("wireframeTargetZoomFactor");
        entry.putNumber("wireframeTargetZoomFactor", requestedFactor);
        // The 1x reference focal length is recorded as a fixed 24, and the effective focal length
        // comes from CameraMediaUtils.getFocalCode on the target factor.
        entry.putNumber("oneXEquivalentFocalLength", 24.0);
        entry.putNumber("effectiveEquivalentFocalLength",
                CameraMediaUtils.getFocalCode(requestedFactor));
    }

    /** Stores an edited JPEG in the library and, when export is enabled, publishes it to MediaStore. */
    public static Uri exportEditedPhoto(Context context, byte[] jpegBytes, String parentIdentifier,
                    String recipeIdentifier, String recipeGeneration) throws IOException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        // jpegBytes must be non-null, and fewer than four bytes is treated as an empty edit.
        if (jpegBytes.length < 4) {
            throw new IOException("Edited JPEG is empty");
        }
        // The application context is used for the library, preferences and resolver, so none of
        // them holds on to the caller's context.
        Context appContext = context.getApplicationContext();
        // Blank identifiers fall back to fixed defaults, and non-blank ones are trimmed.
        String parent = parentIdentifier == null || parentIdentifier.trim().isEmpty()
                ? "mm.photoEditor" : parentIdentifier.trim();
        String recipe = recipeIdentifier == null || recipeIdentifier.trim().isEmpty()
                ? "MMUnifiedEditorProjectV1" : recipeIdentifier.trim();
        // A bounds-only decode confirms that the bytes are a decodable image and supplies the
        // width and height for MediaStore without allocating pixels.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Edited JPEG dimensions are invalid");
        }
        FilmRollLibrary library = new FilmRollLibrary(appContext);
        // Store the original/recipe bytes before publishing the flattened photo asset.
        FilterPresetSelector storedRecord = library.addEditedPhoto(
                jpegBytes, parent, recipe, null, recipeGeneration);
        // With export turned off, the edit stays only in the library and the method returns null
        // instead of a Uri.
        if (!new PrefsStore(appContext).load().getFlag("exportToPhotos")) {
            return null;
        }
        ContentResolver resolver = appContext.getContentResolver();
        Uri inserted = null;
        boolean completed = false;
        try {
            // The row is inserted (pending on API 29 and later), written, and then published by
            // clearing IS_PENDING; publication must update exactly one row.
            inserted = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    buildEditContentValues(bounds.outWidth, bounds.outHeight, parent, recipe));
            if (inserted == null) {
                throw new IOException("MediaStore rejected the edited photo");
            }
            try (OutputStream output = resolver.openOutputStream(inserted, "w")) {
                if (output == null) {
                    throw new IOException("MediaStore returned no output stream");
                }
                output.write(jpegBytes);
                output.flush();
            }
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues published = new ContentValues();
                published.put(MediaStore.Images.Media.IS_PENDING, 0);
                if (resolver.update(inserted, published, null, null) != 1) {
                    throw new IOException("MediaStore did not publish the edited photo");
                }
            }
            // completed is set only after publication, so a failure in linkSystemUri can be told
            // apart from a failed insert, write or publish.
            completed = true;
            library.linkSystemUri(storedRecord, inserted, null);
            return inserted;
        } catch (Exception error) {
            // Rollback counts as successful when nothing was inserted or the inserted row was
            // deleted; an exception during deletion counts as failure.
            boolean rollbackSucceeded = inserted == null;
            if (inserted != null) {
                try {
                    rollbackSucceeded = resolver.delete(inserted, null, null) == 1;
                } catch (RuntimeException rollbackError) {
                    rollbackSucceeded = false;
                }
            }
            // After a successful rollback the library record is kept, and the IOException says the
            // edit remains there.
            if (rollbackSucceeded) {
                throw new IOException("System Photos export failed; the edited photo remains in MM Cam",
                        error);
            }
            // If the asset was published but could not be removed, linking is retried so the
            // library record points at the surviving asset.
            if (completed) {
                try {
                    library.linkSystemUri(storedRecord, inserted, null);
                } catch (IOException linkError) {
                    throw new IOException("Edited photo rollback failed and its retained system asset could not be associated with the private record",
                            linkError);
                }
            }
            // The final message tells whether the system asset was published and retained or left
            // incomplete.
            throw new IOException(completed
                    ? "Edited photo publication failed; the associated system asset and private record were retained"
                    : "Edited photo publication failed and its incomplete system asset could not be removed",
                    error);
        }
    }

    /** Reduces a preview frame to a luma histogram, a luma grid and an edge grid. */
    public static LibraryMigration analyzeFrame(Bitmap frame) {
        // A recycled frame yields null instead of throwing, but the frame itself must be non-null.
        if (frame.isRecycled()) {
            return null;
        }
        int sourceWidth = frame.getWidth();
        int sourceHeight = frame.getHeight();
        // All pixels are copied into one int array of width times height.
        int[] pixels = new int[sourceWidth * sourceHeight];
        frame.getPixels(pixels, 0, sourceWidth, 0, 0, sourceWidth, sourceHeight);
        if (sourceWidth <= 0 || sourceHeight <= 0) {
            throw new IllegalArgumentException("Creator monitoring frame geometry is invalid");
        }

        // The frame is reduced to a 24x18 grid, and each cell averages a 2x2 set of taps placed at
        // odd half-cell positions.
        final int width = 24;
        final int height = 18;
        double[] luma = new double[width * height];
        int[] histogram = new int[64];
        for (int sampleY = 0; sampleY < height; sampleY++) {
            for (int sampleX = 0; sampleX < width; sampleX++) {
                double accumulated = 0.0;
                for (int tapY = 0; tapY < 2; tapY++) {
                    for (int tapX = 0; tapX < 2; tapX++) {
                        // Tap coordinates are (2*cell + tap + 1) * size / (2*grid), clamped to the
                        // image. Example: with a width of 480, cell 0 samples x = 480/48 = 10 and
                        // x = 2*480/48 = 20.
                        int x = Math.min(sourceWidth - 1, Math.max(0,
                                ((sampleX * 2 + tapX + 1) * sourceWidth) / (width * 2)));
                        int y = Math.min(sourceHeight - 1, Math.max(0,
                                ((sampleY * 2 + tapY + 1) * sourceHeight) / (height * 2)));
                        int argb = pixels[y * sourceWidth + x];
                        // Luma uses the Rec. 709 weights on the stored channel values, scaled to
                        // 0..1.
                        double value = (Color.red(argb) * 0.2126
                                + Color.green(argb) * 0.7152
                                + Color.blue(argb) * 0.0722) / 255.0;
                        accumulated += value;
                    }
                }
                double value = Math.min(1.0, Math.max(0.0, accumulated / 4.0));
                luma[sampleY * width + sampleX] = value;
                // The histogram has 64 buckets. A value of exactly 1.0 would index 64, so it is
                // clamped into the last bucket; for example, 0.5 lands in bucket 32.
                histogram[Math.min(histogram.length - 1, (int) (value * histogram.length))]++;
            }
        }

        double[] edges = new double[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // Edges use central differences with borders clamped to the nearest cell; the
                // gradient magnitude is scaled by 2.4 and clamped to 1.
                double left = luma[row * width + Math.max(0, column - 1)];
                double right = luma[row * width + Math.min(width - 1, column + 1)];
                double up = luma[Math.max(0, row - 1) * width + column];
                double down = luma[Math.min(height - 1, row + 1) * width + column];
                edges[row * width + column] = Math.min(1.0,
                        Math.max(0.0, Math.hypot(right - left, down - up) * 2.4));
            }
        }

        // peak starts at 1, so the divisor is never zero, and the tallest bucket becomes 1.0 after
        // normalization.
        int peak = 1;
        for (int count : histogram) {
            peak = Math.max(peak, count);
        }
        double[] normalizedHistogram = new double[histogram.length];
        for (int bucket = 0; bucket < histogram.length; bucket++) {
            normalizedHistogram[bucket] = histogram[bucket] / (double) peak;
        }
        return new LibraryMigration(normalizedHistogram, luma, edges);
    }

    /**
     * Quantizes a fraction to a percentage in steps of five.
     */
    public static int quantizePercent(float fraction) {
        // Non-finite input gives 0.
        if (!Float.isFinite(fraction)) {
            return 0;
        }
        float clamped = Math.max(0f, Math.min(1f, fraction));
        // The clamped fraction is rounded to the nearest multiple of 5 percent. Example: 0.437
        // gives 43.7/5 = 8.74, which rounds to 9 and returns 45.
        return Math.min(100, Math.round(clamped * 100f / 5f) * 5);
    }

    /** Returns the highlight diffusion strength, or 0 when the settings are absent or off. */
    public static double getHighlightDiffusion(CameraAssistSettings cameraAssist) {
        // Requested diffusion is 0 whenever assist is absent or disabled, so callers can compare
        // the result against a threshold without their own null checks.
        return cameraAssist == null || !cameraAssist.enabled
                ? 0.0 : cameraAssist.highlightDiffusion;
    }

    /** Invokes a nullable/stable Camera2 metadata provider behind one explicit fault boundary. */
    public static Object safeGetMetadata(String keyName, Supplier getter) {
        // An IllegalArgumentException from the getter is logged with the key name and mapped to
        // null; other exception types propagate.
        try {
            return getter.get();
        } catch (IllegalArgumentException invalidOptional) {
            Log.w("MMCameraMetadata", "optional_range_unavailable key=" + keyName,
                    invalidOptional);
            return null;
        } catch (AssertionError invalidFactoryBounds) {
            // An AssertionError is swallowed only when its stack passes through the platform's
            // MarshalQueryableRange inner classes, or when it wraps an InvocationTargetException
            // caused by IllegalArgumentException; any other assertion is rethrown unchanged.
            if (!mentionsMarshalQueryableRange(invalidFactoryBounds)
                    && !(invalidFactoryBounds.getCause() instanceof InvocationTargetException
                    && invalidFactoryBounds.getCause().getCause()
                    instanceof IllegalArgumentException)) {
                throw invalidFactoryBounds;
            }
            Log.w("MMCameraMetadata", "optional_range_unavailable key=" + keyName,
                    invalidFactoryBounds);
            return null;
        }
    }

    /**
     * Scans only the assertion's own stack trace, not its causes, for a frame whose class name
     * starts with the prefix of the platform range marshaller's inner classes.
     */
    private static boolean mentionsMarshalQueryableRange(AssertionError error) {
        for (StackTraceElement frame : error.getStackTrace()) {
            if (frame.getClassName().startsWith(
                    "android.hardware.camera2.marshal.impl.MarshalQueryableRange$")) {
                return true;
            }
        }
        return false;
    }

    /** Shows or hides the status bar and keeps the navigation bar visible. */
    public static void setSystemBarsVisible(Window window, View decorView,
            boolean fullscreen) {
        // A missing insets controller leaves the bars unchanged.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller == null) {
                return;
            }
            SystemApiShim.clearBarAppearance(controller);
            // A true fullscreen flag shows the status bar and false hides it; the navigation bar
            // is shown in both cases.
            if (fullscreen) {
                controller.show(WindowInsets.Type.statusBars());
            } else {
                controller.hide(WindowInsets.Type.statusBars());
            }
            controller.show(WindowInsets.Type.navigationBars());
        } else {
            // Below API 30 the legacy flags from systemUiFlags carry the same choice.
            decorView.setSystemUiVisibility(systemUiFlags(
                    decorView.getSystemUiVisibility(), fullscreen));
        }
    }

    /** Reads a selected photo together with its capture time and MIME type. */
    public static LibraryMigration readImportedPhoto(Context context, Uri photoUri)
            throws IOException {
        ContentResolver resolver = context.getContentResolver();
        byte[] jpegBytes;
        // A null stream is reported as FileNotFoundException, and try-with-resources closes the
        // stream on every path.
        try (InputStream input = resolver.openInputStream(photoUri)) {
            if (input == null) {
                throw new FileNotFoundException("The selected photo is unavailable");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream(512 * 1024);
            byte[] buffer = new byte[64 * 1024];
            int read;
            int total = 0;
            // Reads until end of stream, skipping zero-length reads.
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                // Writing the test as total > limit - read keeps the int arithmetic from
                // overflowing; content over 128 MiB is rejected before the offending chunk is
                // copied.
                if (total > 128 * 1024 * 1024 - read) {
                    throw new IOException("The selected photo exceeds the import size limit");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            // Content with no bytes is an error rather than an empty import.
            if (total == 0) {
                throw new IOException("The selected photo is empty");
            }
            jpegBytes = output.toByteArray();
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // A bounds-only decode confirms that the bytes form a decodable image and provides a
        // fallback MIME type.
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("The selected photo has invalid dimensions");
        }

        Long capturedAtMs = null;
        try (ByteArrayInputStream metadataInput =
                new ByteArrayInputStream(jpegBytes)) {
            ExifInterface exif = new ExifInterface(metadataInput);
            long exifCapturedAtMs;
            // From API 31 ExifInterface parses the original date itself; earlier versions parse
            // DateTimeOriginal with a strict yyyy:MM:dd HH:mm:ss pattern.
            if (Build.VERSION.SDK_INT >= 31) {
                exifCapturedAtMs = exif.getDateTimeOriginal();
            } else {
                String dateTime = exif.getAttribute(
                        ExifInterface.TAG_DATETIME_ORIGINAL);
                exifCapturedAtMs = -1L;
                if (dateTime != null && !dateTime.trim().isEmpty()) {
                    // The parser uses the default time zone, and non-lenient parsing rejects
                    // impossible values such as month 13 instead of rolling them over.
                    SimpleDateFormat exifFormat = new SimpleDateFormat(
                            "yyyy:MM:dd HH:mm:ss", Locale.US);
                    exifFormat.setLenient(false);
                    try {
                        Date parsed = exifFormat.parse(dateTime.trim());
                        exifCapturedAtMs = parsed == null ? -1L : parsed.getTime();
                    } catch (ParseException ignored) {
                        exifCapturedAtMs = -1L;
                    }
                }
            }
            // Only positive times are accepted; -1, a non-positive time or any failure leaves
            // capturedAtMs null.
            if (exifCapturedAtMs > 0L) {
                capturedAtMs = exifCapturedAtMs;
            }
        } catch (IOException | RuntimeException ignored) {
            capturedAtMs = null;
        }
        // Without an EXIF time, MediaStore's DATE_TAKEN for the same Uri is tried; a null, zero or
        // failing query leaves the time null.
        if (capturedAtMs == null) {
            String[] projection = {MediaStore.Images.Media.DATE_TAKEN};
            try (Cursor cursor = resolver.query(photoUri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    long mediaStoreTime = cursor.getLong(0);
                    if (mediaStoreTime > 0L) {
                        capturedAtMs = mediaStoreTime;
                    }
                }
            } catch (RuntimeException ignored) {
                // The capture time is optional.
            }
        }

        String mimeType = resolver.getType(photoUri);
        if (mimeType == null || mimeType.trim().isEmpty()) {
            mimeType = bounds.outMimeType;
        }
        return new LibraryMigration(jpegBytes,
                capturedAtMs, mimeType == null ? "image/*" : mimeType);
    }

    /** Writes the location as EXIF GPS tags, with altitude only when the fix has one. */
    public static void writeGpsExif(ExifInterface exif, LocationSnapshot locationSnapshot) {
        // Coordinates are written as unsigned rationals, with the sign carried by the reference
        // tags: a negative latitude gives S and a negative longitude gives W. Non-finite
        // coordinates make toExifCoordinate throw.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE,
                toExifCoordinate(locationSnapshot.latitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                locationSnapshot.latitude < 0.0 ? "S" : "N");
        double longitude = locationSnapshot.longitude;
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toExifCoordinate(longitude));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, longitude < 0.0 ? "W" : "E");
        if (locationSnapshot.hasAltitude) {
            double altitude = locationSnapshot.altitude;
            // Altitude is written in thousandths of a metre, and reference 1 marks a value below
            // zero. Example: -12.3456 m becomes 12346/1000 with reference 1.
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE,
                    Math.round(Math.abs(altitude) * 1_000.0) + "/1000");
            exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF,
                    altitude < 0.0 ? "1" : "0");
        }
    }

    /** Reads a whole M3D staging file of at most 64 MiB. */
    public static byte[] readStagedFile(File file) throws IOException {
        // Rejects null, non-regular or empty files and any file over 64 MiB, which also keeps the
        // length within an int array.
        if (file == null || !file.isFile() || file.length() <= 0
                || file.length() > 64L * 1024 * 1024) {
            throw new IOException("M3D staging file is invalid");
        }
        byte[] bytes = new byte[(int) file.length()];
        try (FileInputStream input = new FileInputStream(file)) {
            int offset = 0;
            // Reads until the array is full; an earlier end of stream leaves offset short, which
            // raises the truncated error.
            while (offset < bytes.length) {
                int read = input.read(bytes, offset, bytes.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            if (offset != bytes.length) {
                throw new IOException("M3D staging file is truncated");
            }
        }
        return bytes;
    }

    /** Returns the icon asset path for a frame, frame style, pattern or background value. */
    public static String getFrameIconPath(String cameraType, String settingKey, String value) {
        // An unparsable or null value leaves the index at 0.
        int frameType = 0;
        try {
            frameType = Integer.parseInt(value);
        } catch (RuntimeException ignored) {
        }
        if ("frame_type".equals(settingKey)) {
            // Instant and slide frames have icons only above 0, so index 0 falls through and ends
            // with null; cameraType must be non-null here.
            if (cameraType.startsWith("mm_camera_instant_") && frameType > 0) {
                return Messages.ShapeFactory.indexedKey(frameType,
                        "UIAssets/Settings/CameraSpecific/InstantShared/icon_instant_shared_frame_",
                        ".png");
            }
            if ("mm_camera_mslide".equals(cameraType) && frameType > 0) {
                // Slide frame icons use two-digit zero padding, so 7 gives MSlide_frame_07.png.
                return String.format(Locale.US, "Textures/Frames/MSlide/MSlide_frame_%02d.png", frameType);
            }
            if ("mm_camera_m67".equals(cameraType)) {
                return Messages.ShapeFactory.indexedKey(frameType,
                        "UIAssets/Settings/CameraSpecific/M67/icon_m67_frame_",
                        ".png");
            }
            if ("mm_camera_135n".equals(cameraType)) {
                // The 135n icon numbers start at 1, so value 0 maps to frame_1.
                return "UIAssets/Settings/CameraSpecific/N135/icon_n135_frame_"
                        + (frameType + 1) + ".png";
            }
        }
        if ("frame_style".equals(settingKey)) {
            return Messages.ShapeFactory.indexedKey(frameType,
                    "UIAssets/Settings/CameraSpecific/MonoClassic/icon_mono_classic_frame_",
                    ".png");
        }
        if ("pattern".equals(settingKey)) {
            return Messages.ShapeFactory.indexedKey(frameType,
                    "UIAssets/Settings/CameraSpecific/Wide135/icon_w135_pattern_",
                    ".png");
        }
        // Only background value 2 has an icon; every other background value returns null.
        if ("background_type".equals(settingKey) && frameType == 2) {
            return "UIAssets/Settings/EffectControls/icon_background_transparent.png";
        }
        return null;
    }

    /** Maps native rendering failures to low-cardinality diagnostic categories without exposing raw paths. */
    public static String classifyFailure(String stage, Throwable error) {
        // Cause checks run before the stage checks, so memory and linkage failures get the same
        // category whichever stage raised them.
        if (hasCause(error, OutOfMemoryError.class)) {
            return "out_of_memory";
        }
        if (hasCause(error, LinkageError.class)) {
            return "filtercore_linkage_error";
        }
        if ("source_read".equals(stage)) {
            return hasCause(error, FileNotFoundException.class)
                    ? "missing_source_asset" : "source_read_failed";
        }
        if ("render".equals(stage)) {
            // In the render stage, the deepest cause's message is matched case-insensitively
            // against the recipe phrases.
            String message = describeError(error).toLowerCase(Locale.US);
            if (message.contains("recipe has no operations")
                    || message.contains("unknown recipe")
                    || message.contains("recipe identifier")) {
                return "invalid_recipe_binding";
            }
            return "filtercore_render_failed";
        }
        if ("output_decode".equals(stage)
                || "output_validate".equals(stage)
                || "cache_decode".equals(stage)
                || "cache_validate".equals(stage)) {
            return "invalid_rendered_jpeg";
        }
        // Unknown stages become the stage name plus _failed, and an empty stage becomes unknown;
        // stage must be non-null.
        return stage.isEmpty() ? "unknown" : stage.concat("_failed");
    }

    /** Parses the index 0 to 2 of a generated camera background identifier, or returns -1. */
    public static int parseBackgroundIndex(String value) {
        if (value == null
                || !value.startsWith("generated://camera-background/")) {
            return -1;
        }
        try {
            int index = Integer.parseInt(value.substring(30));
            return index >= 0 && index <= 2 ? index : -1;
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /** Renders an imported photo with its frozen request. */
    public static BackgroundSpec renderImportedPhoto(Context context,
            LibraryMigration photo, CaptureRecord request) throws IOException {
        if (request == null) {
            throw new IOException("The imported-photo render request is unavailable");
        }
        // photo.store is cast to Long as the capture time, and photo.context is cast to byte[]
        // below as the source image.
        Long capturedAtMs = (Long) photo.store;
        // The capture time replaces the frozen timestamp only when the request's settings ask for
        // it and a positive capture time exists; for example, 5,000 ms becomes 5.0 s.
        double renderTimestamp = request.settings.getFlag("timestampUsesCreationTime")
                && capturedAtMs != null
                && capturedAtMs > 0L
                ? capturedAtMs / 1_000.0d : request.frozenTimestampUnixSeconds;
        PhotoPipeline pipeline = new PhotoPipeline(context, true);
        FilmFilterSettings optionsWithRecordFields =
                request.recipeOptions.withTimestamp(renderTimestamp);
        byte[] jpegBytes;
        // Known device names take the reference path: fixed exposure values replace the recorded
        // runtime, and the camera must be found in the product catalog and match the device alias.
        if (ColorTools.isKnownDeviceName(request.deviceModel)) {
            FilmFilterSettings optionsWithReferenceRuntime =
                    optionsWithRecordFields.withCaptureRuntime(new CaptureExposure(
                            CaptureExposure.computeEv(100.0d, 0.008333333333333333d, 2.2d),
                            100.0d, 0.008333333333333333d, 2.2d, 5200.0d, Boolean.FALSE));
            String requestedCameraIdentifier = request.cameraIdentifier;
            String requestedDeviceModel = request.deviceModel;
            LibraryMigration captureSettings = new LibraryMigration(15);
            PromptState cameraType = ColorTools.findDeviceProfile(requestedCameraIdentifier);
            if (cameraType == null || !ColorTools.matchesDeviceAlias(
                    cameraType, requestedDeviceModel)) {
                // A camera missing from the catalog, or one whose alias does not match, fails with
                // IllegalArgumentException rather than IOException.
                throw new IllegalArgumentException(
                        "Reference capture camera/Profile identity is not in the product catalog");
            }
            CameraCatalog camera = ColorTools.selectRawCaptureMode(new WorkflowHolder(
                    requestedCameraIdentifier, requestedDeviceModel, captureSettings, null),
                    false, false, false, false);
            CameraAssistSettings cameraSnapshot = request.cameraSnapshot;
            jpegBytes = pipeline.renderRasterFallback((byte[]) photo.context,
                    camera, request.deviceModel, request.randomSeed, renderTimestamp,
                    request.settings.timestampFormatIndex(),
                    request.originalCaptureStyle,
                    cameraSnapshot.enabled ? cameraSnapshot.highlightDiffusion : 0.0,
                    (LensAccessory) request.accessory.editor,
                    optionsWithReferenceRuntime, 95);
        } else {
            CameraAssistSettings cameraSnapshot = request.cameraSnapshot;
            // Other devices render through the crop path with the recorded aspect ratio and a crop
            // factor of 1.
            jpegBytes = pipeline.renderPhotoWithCrop(
                    (byte[]) photo.context, request.deviceModel, request.aspectRatio,
                    request.randomSeed, renderTimestamp, request.settings.timestampFormatIndex(),
                    request.originalCaptureStyle,
                    cameraSnapshot.enabled ? cameraSnapshot.highlightDiffusion : 0.0,
                    (LensAccessory) request.accessory.editor, optionsWithRecordFields, 1.0f);
        }
        // After rendering, the pipeline's lastResult must exist with positive dimensions, or the
        // render is treated as failed.
        RenderReport report = pipeline.lastResult;
        if (report == null || report.outputWidth <= 0 || report.outputHeight <= 0) {
            throw new IOException("Imported-photo rendering did not publish its report");
        }
        return new BackgroundSpec(jpegBytes, renderTimestamp, report);
    }

    /** Clamps a value to the range from 0 to maxOffset. */
    public static float clampToRange(float value, float maxOffset) {
        // A negative maxOffset is treated as 0, so the result is then 0 for any value.
        return Math.max(0f, Math.min(Math.max(0f, maxOffset), value));
    }

    /**
     * Lays out the centered panel, its six pattern cells and up to three filter slots with their icon rectangles.
     */
    public static CaptureProfile computeLayout(int filterCount, float boundsLeft,
                float boundsTop, float boundsRight, float scaleFactor) {
        // Scale is floored at 0.01, and the filter count is clamped to 0..3.
        float scale = Math.max(0.01f, scaleFactor);
        int filters = Math.max(0, Math.min(3, filterCount));

        float panelWidth = 260.0f * scale;
        // The extra 34-unit slot row is added only when there are filters, so the panel is 48 or
        // 82 units tall before scaling.
        float slotRowExtra = filters > 0 ? 34.0f : 0.0f;
        // The panel is 260 units wide, centred between the left and right bounds, and sits 68
        // units below the top.
        float panelLeft = (boundsLeft + boundsRight - panelWidth) / 2.0f;
        float panelTop = 68.0f * scale + boundsTop;
        RectSpec frame = new RectSpec(panelLeft, panelTop, panelLeft + panelWidth,
                (slotRowExtra + 48.0f) * scale + panelTop);
        RectSpec[] patternCircles = new RectSpec[6];
        RectSpec[] patternIconDestinationRectes = new RectSpec[6];
        float padding = 6.0f * scale;
        float rowTop = panelTop + padding;
        for (int index = 0; index < 6; index++) {
            // Pattern cells are positioned by ConstantLookups.scaleOffsetFloat from the index and
            // a 42-unit pitch. Each cell is 38x36 units, and its icon is a 44-unit square centred
            // on it, so the icon overhangs the cell.
            float left = ConstantLookups.scaleOffsetFloat(index, 42.0f, scale, panelLeft + padding);
            float right = 38.0f * scale + left;
            float bottom = 36.0f * scale + rowTop;
            patternCircles[index] = new RectSpec(left, rowTop, right, bottom);
            float centerX = (left + right) / 2.0f;
            float centerY = (bottom + rowTop) / 2.0f;
            float iconHalf = 44.0f * scale / 2.0f;
            patternIconDestinationRectes[index] = new RectSpec(
                    centerX - iconHalf, centerY - iconHalf, centerX + iconHalf, centerY + iconHalf);
        }
        RectSpec[] filterRecipes = new RectSpec[filters];
        RectSpec[] effectIconDestinationRectes = new RectSpec[filters];
        if (filters > 0) {
            // Slot width splits the panel width minus 12 units of padding and 5-unit gaps; for
            // example, scale 1 with three filters gives (260 - 12 - 10) / 3, about 79.3.
            float slotWidth = (panelWidth - 12.0f * scale - (filters - 1) * 5.0f * scale) / filters;
            float slotTop = 36.0f * scale + rowTop + padding;
            for (int index = 0; index < filters; index++) {
                float left = (scale * 5.0f + slotWidth) * index + (panelLeft + padding);
                float right = left + slotWidth;
                float bottom = 28.0f * scale + slotTop;
                filterRecipes[index] = new RectSpec(left, slotTop, right, bottom);
                float centerX = (left + right) / 2.0f;
                float centerY = (bottom + slotTop) / 2.0f;
                float halfWidth = (right - left) / 2.0f;
                float halfHeight = scale * 44.0f / 2.0f;
                // Effect icons take the full slot width and a 44-unit height centred on the slot.
                effectIconDestinationRectes[index] = new RectSpec(
                        centerX - halfWidth, centerY - halfHeight, centerX + halfWidth, centerY + halfHeight);
            }
        }
        return new CaptureProfile(frame, patternCircles, patternIconDestinationRectes,
                filterRecipes, effectIconDestinationRectes);
    }

    /** Only a first attempt that failed in one of these categories may be retried. */
    public static boolean isRetryableFailure(int completedAttempts, String category) {
        // Only a first attempt (zero completed) may be retried, which allows at most one retry;
        // the accepted categories are strings that classifyFailure produces.
        if (completedAttempts != 0 || category == null) {
            return false;
        }
        switch (category) {
            case "filtercore_render_failed":
            case "invalid_rendered_jpeg":
            case "source_read_failed":
                return true;
            default:
                return false;
        }
    }

    /** Returns the EXIF orientation with its mirror state set as requested. */
    public static int mirrorOrientation(int orientation, boolean horizontal) {
        // Values outside the EXIF range 1 to 8 are treated as normal.
        int value = orientation >= ExifInterface.ORIENTATION_NORMAL
                && orientation <= ExifInterface.ORIENTATION_ROTATE_270
                ? orientation : ExifInterface.ORIENTATION_NORMAL;
        // The four mirrored EXIF orientations form one group; if the current mirror state already
        // matches the request, the value is returned unchanged.
        boolean alreadyHorizontal = value == ExifInterface.ORIENTATION_FLIP_HORIZONTAL
                || value == ExifInterface.ORIENTATION_FLIP_VERTICAL
                || value == ExifInterface.ORIENTATION_TRANSVERSE
                || value == ExifInterface.ORIENTATION_TRANSPOSE;
        if (alreadyHorizontal == horizontal) {
            return value;
        }
        // Otherwise each value is swapped with the partner that differs by one horizontal flip,
        // for example rotate 90 with transpose and rotate 180 with flip vertical.
        switch (value) {
            case ExifInterface.ORIENTATION_NORMAL:
                return ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                return ExifInterface.ORIENTATION_NORMAL;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                return ExifInterface.ORIENTATION_ROTATE_180;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return ExifInterface.ORIENTATION_FLIP_VERTICAL;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                return ExifInterface.ORIENTATION_ROTATE_90;
            case ExifInterface.ORIENTATION_ROTATE_90:
                return ExifInterface.ORIENTATION_TRANSPOSE;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                return ExifInterface.ORIENTATION_ROTATE_270;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return ExifInterface.ORIENTATION_TRANSVERSE;
            default:
                return ExifInterface.ORIENTATION_FLIP_HORIZONTAL;
        }
    }

    /** True when the ruler is active, the camera is original, or the effect is not. */
    public static boolean isEnabledWhen(boolean cameraOriginal, boolean effectOriginal, boolean rulerActive) {
        // Example: with the camera not original, the effect original and the ruler off, the result
        // is false; changing any one of the three makes it true.
        return rulerActive || cameraOriginal || !effectOriginal;
    }

    /** Maps the capture style to a device mode: 2 for street snap photos, otherwise 0. */
    public static int getCaptureStyleMode(CameraAssistSettings cameraAssist,
            boolean photoOutput) {
        // Absent or disabled assist gives 0, and so does the natural negative style.
        if (cameraAssist == null || !cameraAssist.enabled
                || "natural_negative".equals(cameraAssist.originalCaptureStyle)) {
            return 0;
        }
        // Street snap gives 2 only for photo output and 0 otherwise.
        if ("street_snap".equals(cameraAssist.originalCaptureStyle)) {
            return photoOutput ? 2 : 0;
        }
        if ("natural_negative".equals(cameraAssist.originalCaptureStyle)) {
            return 1;
        }
        return "street_snap".equals(cameraAssist.originalCaptureStyle) ? 2 : 0;
    }

    /** Returns the deepest actionable cause without process-specific localization. */
    public static String describeError(Throwable error) {
        Throwable current = error;
        // Walks to the deepest cause, and the self-reference check stops at a cause that points to
        // itself; error must be non-null.
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        String message = current.getMessage();
        // A blank message is replaced by the exception's simple class name, and line breaks become
        // spaces so the text stays on one log line.
        if (message == null || message.trim().isEmpty()) {
            message = current.getClass().getSimpleName();
        }
        return message.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /** Rotates one cover; callers own the source and result lifetimes. */
    public static Bitmap rotateBitmap(int degrees, Bitmap source) throws IOException {
        // Degrees are normalized into 0..359, so -90 becomes 270 and 450 becomes 90.
        int right = ((degrees % 360) + 360) % 360;
        // A zero rotation returns the same source instance, so a caller that recycles the source
        // must check whether the result is that same object.
        if (right == 0) {
            return source;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(right);
        try {
            // Any other rotation returns a new bitmap, and creation failures are reported as
            // IOException.
            return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                        matrix, true);
        } catch (IllegalArgumentException | OutOfMemoryError renderError) {
            throw new IOException("Unable to orient the Live Photo cover", renderError);
        }
    }

    /**
     * Each part is length-prefixed and newline-terminated, so part boundaries cannot collide: [ab,
     * c] gives 2:ab then 1:c, while [a, bc] gives 1:a then 2:bc. A null part writes -1:, which
     * keeps it distinct from an empty part written as 0:. At least one part is required.
     */
    public static String buildCacheKey(String... parts) {
        StringBuilder key = new StringBuilder();
        if (parts.length == 0) {
            throw new IllegalArgumentException("Missing picker sample cache identity");
        }
        for (String part : parts) {
            if (part == null) {
                key.append("-1:");
            } else {
                key.append(part.length()).append(':').append(part);
            }
            key.append('\n');
        }
        return key.toString();
    }

    /** Converts seconds to nanoseconds clamped to the range spanned by the two bounds. */
    public static long clampDuration(double seconds, long currentMinimumDuration,
            long currentMaximumDuration) {
        // Non-finite seconds fall back to the minimum bound.
        double safeSeconds = Double.isFinite(seconds)
                ? seconds : currentMinimumDuration / 1_000_000_000.0d;
        // Very large values saturate at Long.MAX_VALUE instead of overflowing, and negative values
        // become 0.
        long requested = safeSeconds >= Long.MAX_VALUE / 1_000_000_000.0d
                ? Long.MAX_VALUE
                : Math.round(Math.max(0.0d, safeSeconds) * 1_000_000_000.0d);
        // The two bounds may arrive in either order, and the lower one is floored at 1 ns.
        // Example: 0.5 s with bounds 1,000,000 and 100,000,000 requests 500,000,000 and is clamped
        // to 100,000,000.
        long nominal = Math.max(1L, Math.min(currentMinimumDuration,
                currentMaximumDuration));
        long maximum = Math.max(nominal, Math.max(currentMinimumDuration,
                currentMaximumDuration));
        return Math.max(nominal, Math.min(maximum, requested));
    }

    /** True when the throwable or one of its causes is of the given type. */
    public static boolean hasCause(Throwable error, Class type) {
        // Walks the cause chain starting with error itself; a null error returns false, and the
        // loop stops at a cause that refers to itself.
        Throwable current = error;
        while (current != null) {
            if (type.isInstance(current)) {
                return true;
            }
            if (current.getCause() == current) {
                break;
            }
            current = current.getCause();
        }
        return false;
    }

    /** Swaps the root view under the shared immersive and edge-to-edge policy. */
    public static void setContentViewFullscreen(Activity activity, View contentView, boolean fullscreen) {
        // The window flags are applied before the new content is attached.
        applyImmersiveWindow(activity.getWindow(), fullscreen);
        // 如调用方已经把 view attach 过，先摘下，避免重复 parent。
        ViewParent oldParent = contentView.getParent();
        if (oldParent instanceof ViewGroup) {
            ((ViewGroup) oldParent).removeView(contentView);
        }
        // The content view is wrapped in a new black FrameLayout that fills the window, and the
        // padding listener is attached to this wrapper, not to contentView.
        FrameLayout attachedContentView = new FrameLayout(activity);
        attachedContentView.setBackgroundColor(android.graphics.Color.BLACK);
        attachedContentView.addView(contentView, new FrameLayout.LayoutParams(-1, -1));
        activity.setContentView(attachedContentView);
        // The fullscreen value passed to setupEdgeToEdge sets the window flags used when focus
        // changes.
        if (fullscreen) {
            setupEdgeToEdge(activity.getWindow(),
                    new PaddingListener(attachedContentView, 0), true);
        } else {
            setupEdgeToEdge(activity.getWindow(),
                    new PaddingListener(attachedContentView, 0), false);
        }
    }

    /** True when the source contains any of the values. */
    public static boolean containsAny(String source, String... values) {
        // Plain substring search: an empty value matches any source, and source must be non-null.
        for (String value : values) {
            if (source.contains(value)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the status and navigation bar colors below API 35. */
    public static void setSystemBarColors(Window window, int color) {
        // From API 35 the call returns without setting colours, and a null window is ignored.
        if (window == null || Build.VERSION.SDK_INT >= 35) {
            return;
        }
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }

    /** Detects the vendor from the installer package, then the manufacturer, then the brand. */
    public static String detectInstallerVendor(Context context) {
        String installer = null;
        if (context != null) {
            PackageManager packageManager = context.getPackageManager();
            String packageName = context.getPackageName();
            try {
                // From API 30 the install source info is queried, and a blank installer name
                // counts as none.
                if (Build.VERSION.SDK_INT >= 30) {
                    String value = packageManager.getInstallSourceInfo(packageName)
                            .getInstallingPackageName();
                    installer = value == null ? null : value.trim();
                    if (installer != null && !installer.isEmpty()) {
                        installer = value;
                    } else {
                        installer = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            }
            // The older getInstallerPackageName call is tried whenever no installer was found,
            // including below API 30 and after the newer call failed.
            try {
                if (installer == null) {
                    installer = packageManager.getInstallerPackageName(packageName);
                }
            } catch (RuntimeException ignored) {
                installer = null;
            }
        }

        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        // Sources are checked in the order installer, manufacturer, brand, and the first that maps
        // to a vendor wins; with no match the result is domestic.
        String vendor = detectBrandVendor(installer);
        if (vendor == null) {
            vendor = detectBrandVendor(manufacturer);
            if (vendor == null) {
                vendor = detectBrandVendor(brand);
                if (vendor == null) {
                    vendor = "domestic";
                }
            }
        }
        return vendor;
    }

    /** Returns the value-list presentation kind of any option key. */
    public static int getOptionWeight(String key) {
        // getOptionKind is consulted first, so keys it knows keep its kind; only keys it maps to 0
        // are looked up in the table below.
        int kind = getOptionKind(key);
        if (kind != 0) {
            return kind;
        }
        switch (key == null ? "" : key) {
            case "d3d_zoom_effect":
            case "mode":
                return 1;
            case "speed":
            case "scan_line":
            case "recipe132_date_format":
            case "recipe132_border":
            case "recipe132_black_mist_grade":
            case "recipe132_capture_workflow":
            case "timestamp_style":
            case "speed_jitter":
                return 2;
            case "halation":
            case "lock":
            case "lock_exposure":
            case "recipe132_ccd_noise_enabled":
            case "recipe132_date_enabled":
            case "lock_white_balance":
                return 3;
            case "recipe132_date_year":
                return 4;
            default:
                return 0;
        }
    }

    /** Decodes an M3D JPEG, halving its size until the longer edge is below 1920 pixels. */
    public static Bitmap decodeDownsampled(byte[] jpegBytes) throws IOException {
        // jpegBytes must be non-null, and fewer than four bytes is treated as incomplete.
        if (jpegBytes.length < 4) {
            throw new IOException("M3D JPEG is incomplete");
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("M3D JPEG dimensions are unavailable");
        }
        final int maximumPreviewEdge = 1_920;
        int sampleSize = 1;
        // The sample size doubles while one more halving would still leave the longer edge at 1920
        // or more. Example: an 8000 px edge gives 4000, so size 2, then 2000, so size 4; 1000 is
        // below 1920, so it stops at 4 with a 2000 px edge.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2)
                >= maximumPreviewEdge) {
            sampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The full decode can still return null, and that null is passed on to the caller.
        return BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, options);
    }

    /** Returns the option keys that one cell shows for a camera. */
    public static List getCellFrameOptions(String cameraType, String cellType) {
        // The camera's own frame cell returns the camera-wide option list.
        if (isFrameOption(cameraType, cellType)) {
            return getCameraOptionKeys(cameraType);
        }
        ArrayList keys = new ArrayList();
        // Other pairs use this table, which also covers camera types that getCameraOptionKeys does
        // not list; cameraType must be non-null here.
        switch (cameraType) {
            case "mm_camera_135n":
                if ("MMOption135NEFrameCellModel".equals(cellType)) {
                    Collections.addAll(keys, "frame_type", "pattern", "random_angle", "borderless");
                }
                break;
            case "mm_camera_135wide":
                if ("MMOption135PatternCellModel".equals(cellType)) {
                    Collections.addAll(keys, "pattern", "random_angle", "borderless");
                }
                break;
            case "mm_camera_m67":
                if ("MMOptionM67FrameCellModel".equals(cellType)) {
                    Collections.addAll(keys, "frame_type", "borderless");
                }
                break;
            case "mm_camera_instant_c":
            case "mm_camera_instant_mono":
            case "mm_camera_instant_sq":
                if ("MMOptionInstFrameCellModel".equals(cellType)) {
                    Collections.addAll(keys, "frame_type", "background_type", "random_angle",
                            "borderless", "light_leak_percentage");
                }
                break;
            case "mm_camera_k80":
            case "mm_camera_k88":
                if ("MMOptionK88FrameCellModel".equals(cellType)) {
                    Collections.addAll(keys, "border", "perforation", "random_angle");
                }
                break;
            case "mm_camera_mono_classic":
                if ("MMOptionMonoClassicFrameCellModel".equals(cellType)) {
                    Collections.addAll(keys, "frame_style", "random_angle", "borderless");
                }
                break;
            default:
                break;
        }
        // If the table yields nothing, the cell's keys from getCellOptionKeys (already filtered
        // with mode 2) are used; the final list is then filtered again with mode 0.
        if (keys.isEmpty()) {
            keys.addAll(getCellOptionKeys(cameraType, cellType));
        }
        keys.removeIf(new NotEqualsPredicate(cameraType, 0));
        return Collections.unmodifiableList(keys);
    }

    /** Decodes a thumbnail JPEG. */
    public static Bitmap decodeThumbnail(byte[] jpegBytes) {
        return ColorTools.decodeThumbnail(jpegBytes, null);
    }

    /** Enumerates every persisted String choice exposed by one normal filter cell. */
    public static List getOptionChoices(String cameraType, String key) {
        // Lookup order is the recipe catalog, then the fixed ranges of getOptionValues, then the
        // table below; keys matched by none of them return an empty list.
        if (RecipeCatalog.isSupported(cameraType, key)) {
            return RecipeCatalog.getOptions(cameraType, key);
        }
        List values = getOptionValues(cameraType, key);
        if (!values.isEmpty()) {
            return values;
        }
        ArrayList choices = new ArrayList();
        switch (key == null ? "" : key) {
            case "d3d_zoom_effect":
            case "scan_line":
                Collections.addAll(choices, "0", "1");
                break;
            case "speed":
                if ("mm_video_slide_story".equals(cameraType)) {
                    Collections.addAll(choices, "0", "1", "2", "3", "4");
                } else {
                    // For cameras other than the slide story type, speed lists 1 before 0 and 2,
                    // and this order is returned exactly as written.
                    Collections.addAll(choices, "1", "0", "2");
                }
                break;
            case "mode":
                // mode offers 0..1 for the mhalf camera type and 0..3 for every other camera.
                int maximum = "mm_camera_mhalf".equals(cameraType) ? 1 : 3;
                for (int value = 0; value <= maximum; value++) {
                    choices.add(Integer.toString(value));
                }
                break;
            case "speed_jitter":
                Collections.addAll(choices, "0", "1", "2", "3", "4");
                break;
            case "timestamp_style":
                choices.addAll(RecipeOptions.allowedValues(cameraType));
                break;
            default:
                break;
        }
        return Collections.unmodifiableList(choices);
    }

    /** Decodes an M Half source upright as an ARGB_8888 bitmap. */
    public static Bitmap decodeMHalfSource(byte[] imported) throws IOException {
        if (imported.length < 4) {
            throw new IOException("M Half source is empty");
        }
        int orientation;
        // An EXIF read failure here propagates as IOException, since no fallback orientation is
        // applied.
        try (ByteArrayInputStream tag = new ByteArrayInputStream(imported)) {
            orientation = new ExifInterface(tag).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap decoded = BitmapFactory.decodeByteArray(
                imported, 0, imported.length, options);
        if (decoded == null) {
            throw new IOException("Unable to decode M Half source");
        }
        Bitmap normalized = null;
        try {
            // The code handles orientBitmap returning either the decoded bitmap itself or a new
            // one by comparing references.
            normalized = PrivacyRenderer.orientBitmap(orientation, decoded);
            // A result that is not ARGB_8888 is copied, a failed copy is an IOException, and an
            // intermediate oriented bitmap is recycled once the copy exists.
            if (normalized.getConfig() != Bitmap.Config.ARGB_8888) {
                Bitmap argb = normalized.copy(Bitmap.Config.ARGB_8888, false);
                if (argb == null) {
                    throw new IOException("Unable to convert M Half source");
                }
                if (normalized != decoded) {
                    normalized.recycle();
                }
                normalized = argb;
            }
            return normalized;
        } finally {
            // The decoded bitmap is recycled unless it is the one being returned, including when
            // an exception leaves normalized null.
            if (decoded != normalized && !decoded.isRecycled()) {
                decoded.recycle();
            }
        }
    }

    /** Keeps fling and settle time between 160 and 320 milliseconds. */
    public static long computeSnapDurationMillis(float fromOffset,
            float toOffset, float velocityPxSec, float travelRange) {
        // The base duration grows from 180 ms towards 320 ms as the distance approaches
        // travelRange.
        float absDistance = Math.abs(toOffset - fromOffset);
        float normalizedDistance = Math.min(1f, absDistance / Math.max(1f, travelRange));
        float absVelocity = Math.abs(velocityPxSec);
        float durationMs = normalizedDistance * 140f + 180f;
        // A velocity above 1 px/s caps the duration at the time needed to cover the distance at
        // that speed, and the final clamp keeps the result within 160..320 ms. Example: 200 px at
        // 2000 px/s gives 100 ms, which is raised to 160.
        if (absVelocity > 1f) {
            durationMs = Math.min(durationMs, absDistance * 1000f / absVelocity);
        }
        return Math.round(Math.max(160f, Math.min(320f, durationMs)));
    }

    /** Returns 1 for a negative value, -1 for a positive value and 0 otherwise. */
    public static int signOf(float velocityPxSec) {
        // The sign is inverted relative to the velocity, and NaN gives 0.
        return velocityPxSec < 0f ? 1 : velocityPxSec > 0f ? -1 : 0;
    }

    /** Returns true when the point lies outside the rectangle. */
    public static boolean isOutsideRect(float oldX, float oldY, RectSpec destinationRect) {
        // Negated comparisons make a NaN coordinate count as outside, while points exactly on an
        // edge count as inside.
        return !(oldX >= destinationRect.left) || !(oldX <= destinationRect.right)
                || !(oldY >= destinationRect.top) || !(oldY <= destinationRect.bottom);
    }
}
