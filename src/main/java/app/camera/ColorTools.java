/*
 * Static helpers for a camera app: publishing captured, edited and Image Studio media into
 * MediaStore, planning reference crops, building tone-curve and depth tables, decoding thumbnails
 * and opening TLS-PSK migration sockets. Publication generally writes the private record first and
 * touches MediaStore second. A FilmRollLibrary record is written, then a row is inserted pending,
 * filled, made visible on API 29+ and attached to the record; on failure, inserted rows are
 * deleted and the record is rolled back or re-attached, and buildMediaPublicationError,
 * buildLivePhotoError and buildSuppressedError build messages saying what survived. Live Photo
 * stills and videos are linked in a private SharedPreferences file under both Uris, written by
 * savePairRecord and pruned by loadLivePhotoPair. Crop planning flows from buildCropStage into
 * buildCropStageFromNode, which validates parameters through the readReference helpers and fits
 * the rectangle with roundHalfAway, roundOutRect and intersectRects.
 */
package app.camera;

import com.mm.camera.R;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.DngCreator;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.location.Location;
import android.media.ExifInterface;
import android.media.Image;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import app.depth.DepthPlan;
import app.editor.ExportResult;
import app.camera.UriSlot;
import app.camera.core.WorkflowHolder;
import app.catalog.CameraCatalog;
import app.transfer.PskTransport;
import migration.MigrationCrypto;
import migration.PskSession;
import migration.TransferConnection;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract with only static members, so it serves as a namespace and cannot be instantiated
 * directly.
 */
public abstract class ColorTools {

    /**
     * Encodes the payload as a 900 by 900 QR code with medium error correction and a two-module
     * quiet zone. It then copies the BitMatrix into an opaque ARGB bitmap, black for set modules
     * and white for the rest. Null or empty payloads are rejected up front, so the caller gets an
     * IOException instead of an encoder argument error.
     */
    public static Bitmap renderMigrationQr(String payload) throws IOException {
        if (payload == null || payload.isEmpty()) {
            throw new IOException("Invalid MM Cam migration QR payload");
        }
        final int size = 900;
        final int margin = 2;
        EnumMap<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
        hints.put(EncodeHintType.MARGIN, margin);
        try {
            // ZXing returns a matrix at least as large as the requested size; only the top-left
            // size by size area is copied below.
            BitMatrix matrix = new QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    // Pixels are stored row-major, so index y * size + x matches the setPixels
                    // call that uses size as its stride.
                    pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (WriterException | IllegalArgumentException exception) {
            throw new IOException("Unable to generate MM Cam migration QR code", exception);
        }
    }

    /**
     * Summarises depth support for one camera: whether DEPTH_OUTPUT appears among the
     * capabilities, whether the depth stream is exclusive, and the JPEG and DEPTH16 output sizes.
     * Absent keys read as false or null rather than throwing. A missing stream map gives null size
     * arrays. A map with no sizes for a format gives an empty array through toCameraSizes.
     */
    public static MediaSource readCameraCapabilities(CameraCharacteristics characteristics) {
        int[] capabilities = characteristics.get(
                CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES
        );
        boolean depthOutput = false;
        if (capabilities != null) {
            for (int capability : capabilities) {
                if (capability == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT) {
                    depthOutput = true;
                    break;
                }
            }
        }
        Boolean depthExclusive = characteristics.get(
                CameraCharacteristics.DEPTH_DEPTH_IS_EXCLUSIVE
        );
        StreamConfigurationMap map = characteristics.get(
                CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP
        );
        Dimensions[] jpeg = map == null
                ? null
                : toCameraSizes(map.getOutputSizes(ImageFormat.JPEG));
        Dimensions[] depth = map == null
                ? null
                : toCameraSizes(map.getOutputSizes(ImageFormat.DEPTH16));
        // A null DEPTH_DEPTH_IS_EXCLUSIVE counts as not exclusive, because Boolean.TRUE.equals is
        // false for null.
        return new MediaSource(
                depthOutput,
                Boolean.TRUE.equals(depthExclusive),
                jpeg,
                depth
        );
    }

    /**
     * The DoubleRect here holds left, top, width and height, and its right and bottom fields are
     * used as extents. Edges are floored and ceiled outward so the whole-pixel rectangle covers
     * the original. Example: left 10.4 with width 5.2 has its far edge at 15.6, which ceils to 16,
     * giving left 10 and width 6.
     */
    public static DoubleRect roundOutRect(DoubleRect rect) {
        double left = Math.floor(rect.left);
        double top = Math.floor(rect.top);
        double right = Math.ceil(rect.left + rect.right);
        double bottom = Math.ceil(rect.top + rect.bottom);
        return new DoubleRect(
                left,
                top,
                right - left,
                bottom - top,
                false
        );
    }

    /**
     * Intersects two left/top/width/height rectangles by taking the larger near edges and the
     * smaller far edges. If the overlap is empty or any edge is non-finite, the second rectangle
     * is returned unchanged. buildCropStageFromNode passes the rounded bounding region second, so
     * it falls back to that region. Example: 0,0 at 100x50 with 20,10 at 200x200 gives left 20,
     * top 10, right 100 and bottom 50, which is 80x40.
     */
    public static DoubleRect intersectRects(DoubleRect first, DoubleRect second) {
        double left = Math.max(first.left, second.left);
        double top = Math.max(first.top, second.top);
        double right = Math.min(first.right + first.left, second.right + second.left);
        double bottom = Math.min(first.bottom + first.top, second.top + second.bottom);
        if (right > left && bottom > top
                && Double.isFinite(left) && Double.isFinite(top)
                && Double.isFinite(right) && Double.isFinite(bottom)) {
            return new DoubleRect(
                    left,
                    top,
                    right - left,
                    bottom - top,
                    false
            );
        }
        return second;
    }

    /**
     * Reports false instead of throwing when no activity can handle the chooser or the launch is
     * refused. A URL that is not HTTPS makes buildBrowserChooser throw IllegalStateException,
     * which this method does not catch.
     */
    public static boolean openUrlInBrowser(@StringRes int titleResource, @NonNull Context context,
                                           @NonNull String url) {
        try {
            context.startActivity(buildBrowserChooser(titleResource, context, url));
            return true;
        } catch (ActivityNotFoundException | SecurityException exception) {
            return false;
        }
    }

    /**
     * Returns the exception without throwing it. Callers write throw invalidBaseDevelopError(...)
     * so the compiler sees that the branch ends.
     */
    public static IllegalArgumentException invalidBaseDevelopError(String reason) {
        return new IllegalArgumentException("Invalid Reference baseDevelop: ".concat(reason));
    }

    /**
     * Checks an ISO base media header: bytes 4 to 7 must spell the ftyp box type, and bytes 8 to
     * 11 hold the major brand, which is compared against HEIF and AVIF brands. Input shorter than
     * 12 bytes returns false before any read. Only the major brand is examined, so a file that
     * lists these brands only as compatible brands is not matched.
     */
    public static boolean isHeifFamily(byte[] data) {
        if (data.length < 12 || !bytesStartWith(data, 4, "ftyp")) {
            return false;
        }
        String brand = new String(
                data,
                8,
                4,
                StandardCharsets.US_ASCII
        );
        return "heic".equals(brand)
                || "heix".equals(brand)
                || "hevc".equals(brand)
                || "hevx".equals(brand)
                || "mif1".equals(brand)
                || "msf1".equals(brand)
                || "avif".equals(brand)
                || "avis".equals(brand);
    }

    /**
     * True when any device profile matches the name, either directly as an alias or through an
     * option id of that profile's camera model. A null name is never known.
     */
    public static boolean isKnownDeviceName(String deviceName) {
        if (deviceName == null) {
            return false;
        }
        for (PromptState alias : CameraMediaUtils.deviceProfiles) {
            if (matchesDeviceAlias(alias, deviceName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Rounds numerator / denominator to the nearest int and clamps the result into
     * lowerBound..upperBound. Non-finite input, or a denominator of zero or less, is treated as a
     * ratio of 0 before clamping, so bounds 1..10 give 1. Example: 7.4 / 2 = 3.7, which rounds to
     * 4.
     */
    public static int ratioClamped(float numerator, float denominator, int lowerBound,
                                   int upperBound) {
        if (!Float.isFinite(numerator) || !Float.isFinite(denominator) || denominator <= 0f) {
            return Math.max(lowerBound, Math.min(upperBound, 0));
        }
        int ratio = Math.round(numerator / denominator);
        return Math.max(lowerBound, Math.min(upperBound, ratio));
    }

    /**
     * Null gives an empty list, and the source is not reordered. The order is by the
     * LongKeyExtractor(4) key (MediaItem4.sortKey), reversed.
     */
    @NonNull
    public static ArrayList copySortedDescending(@Nullable List source) {
        ArrayList sortedItems = source == null
                ? new ArrayList<>()
                : new ArrayList<>(source);
        // Sorting a copy leaves the caller's list untouched. reversed() puts the largest key
        // first, and List.sort is stable, so items with equal keys keep their input order.
        sortedItems.sort(Comparator.comparingLong(new LongKeyExtractor(4)).reversed());
        return sortedItems;
    }

    /**
     * Reads an optional finite number. A missing entry or an I1.s_2 entry returns null, so both
     * are treated as absent. Any other kind of value, a non-Number payload in field a, or NaN or
     * infinity raises an IOException naming the field.
     */
    @Nullable
    public static Double readReferenceNumber(I1.t_2 parameters, String name) throws IOException {
        I1.q_2 value = parameters.q(name);
        if (value == null || value instanceof I1.s_2) {
            return null;
        }
        if (!(value instanceof I1.v_2)) {
            throw new IOException("Reference crop " + name + " is invalid");
        }
        I1.v_2 primitive = value.i();
        if (!(primitive.a instanceof Number)) {
            throw new IOException("Reference crop " + name + " is invalid");
        }
        double number = primitive.d();
        if (!Double.isFinite(number)) {
            throw new IOException("Reference crop " + name + " is invalid");
        }
        return number;
    }

    /**
     * Returns the trimmed string under key. It returns null when the key is absent, holds an
     * I1.s_2, is not an I1.v_2, or carries a non-String payload. Blank strings also come back as
     * null, so callers need only one null check. Unlike readRequiredString, a bad type gives null
     * rather than an IOException.
     */
    @Nullable
    public static String readReferenceString(
            @NonNull I1.t_2 snapshot
            , String key
    ) {
        K1.o_2 members = snapshot.a;
        if (!members.containsKey(key) || snapshot.q(key) instanceof I1.s_2
                || !(snapshot.q(key) instanceof I1.v_2)
                || !(((I1.v_2) members.get(key)).a instanceof String)) {
            return null;
        }
        String value = snapshot.q(key).k().trim();
        return value.isEmpty() ? null : value;
    }

    /**
     * Keeps sizes near the protected aspect, one per megapixel value, by ascending megapixels.
     * Mismatched array lengths or no positive sizes give an empty list. The returned list is
     * unmodifiable.
     */
    @NonNull
    public static List<FrameSize> selectCropCandidates(
            int preferredWidth,
            int preferredHeight,
            @NonNull int[] widths,
            @NonNull int[] heights
    ) {
        if (widths.length != heights.length) {
            return Collections.emptyList();
        }
        List<FrameSize> candidates = new ArrayList<>();
        for (int index = 0; index < widths.length; index++) {
            if (widths[index] > 0 && heights[index] > 0) {
                candidates.add(new FrameSize(
                        index,
                        widths[index],
                        heights[index]
                ));
            }
        }
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }

        // The protected aspect comes from the preferred size when both of its sides are positive;
        // otherwise it comes from the candidate with the most pixels. Dividing the long side by
        // the short side makes it independent of orientation, so 4000x3000 and 3000x4000 both give
        // 1.333.
        double protectedLong;
        double protectedShort;
        if (preferredWidth > 0 && preferredHeight > 0) {
            protectedLong = Math.max(preferredWidth, preferredHeight);
            protectedShort = Math.min(preferredWidth, preferredHeight);
        } else {
            FrameSize largest = candidates.get(0);
            for (FrameSize candidate : candidates) {
                if (candidate.pixelCount() > largest.pixelCount()) {
                    largest = candidate;
                }
            }
            protectedLong = Math.max(largest.width, largest.height);
            protectedShort = Math.min(largest.width, largest.height);
        }
        double protectedAspect = protectedLong / protectedShort;

        List<FrameSize> sameAspect = new ArrayList<>();
        for (FrameSize candidate : candidates) {
            // This is the relative aspect difference, so 0.02 means within two percent. For a
            // 1.333 target, 1920x1080 has aspect 1.778, a difference of about 0.333, and is
            // dropped, while 4032x3024 has aspect 1.333 and is kept.
            double aspectDelta = Math.abs(
                    (double) Math.max(candidate.width, candidate.height)
                            / Math.min(candidate.width, candidate.height) - protectedAspect
            ) / protectedAspect;
            if (aspectDelta <= 0.02) {
                sameAspect.add(candidate);
            }
        }
        // If no size is that close, the aspect filter is dropped and every positive size goes
        // forward, rather than returning nothing.
        if (!sameAspect.isEmpty()) {
            candidates = sameAspect;
        }

        // Candidates with the same megapixels value collapse into the one with more pixels. On
        // equal pixel counts, the first one seen stays.
        List<FrameSize> uniqueResolutions = new ArrayList<>();
        for (FrameSize candidate : candidates) {
            int existingIndex = -1;
            for (int index = 0; index < uniqueResolutions.size(); index++) {
                if (uniqueResolutions.get(index).megapixels == candidate.megapixels) {
                    existingIndex = index;
                    break;
                }
            }
            if (existingIndex < 0) {
                uniqueResolutions.add(candidate);
            } else if (candidate.pixelCount() > uniqueResolutions.get(existingIndex).pixelCount()) {
                uniqueResolutions.set(existingIndex, candidate);
            }
        }
        uniqueResolutions.sort(Comparator.comparingInt(size -> size.megapixels));
        return Collections.unmodifiableList(uniqueResolutions);
    }

    /**
     * Looks up the pair string stored for uri. savePairRecord writes it under both the still Uri
     * and the video Uri as still, newline, video. If CameraMediaUtils.isMediaAvailable reports
     * either side unavailable, both keys are removed and null is returned, so stale pairs are
     * pruned when they are read.
     */
    @Nullable
    public static UriPair loadLivePhotoPair(
            @NonNull Context context,
            @NonNull Uri uri
    ) {
        String value = livePhotoPrefs(context).getString(uri.toString(), null);
        if (value == null) {
            return null;
        }
        int separator = value.indexOf('\n');
        if (separator <= 0 || separator >= value.length() - 1) {
            // A malformed value cannot name its partner, so only the key that was looked up is
            // removed.
            context.getSharedPreferences(
                    "mmcam-live-photo-pairs-v1",
                    Context.MODE_PRIVATE
            ).edit().remove(uri.toString()).apply();
            return null;
        }
        UriPair pair = new UriPair(
                Uri.parse(value.substring(0, separator)),
                Uri.parse(value.substring(separator + 1))
        );
        if (!CameraMediaUtils.isMediaAvailable(context, pair.sourceUri)
                || !CameraMediaUtils.isMediaAvailable(context, pair.resultUri)) {
            removeLivePhotoPair(context, pair);
            return null;
        }
        return pair;
    }

    /**
     * Parses a metadata string into a value above zero. Null, text that does not parse, zero and
     * negative values all end in one IOException whose cause is the NumberFormatException. Null is
     * mapped to -1 so that it takes the same path.
     */
    public static long parsePositiveLong(@Nullable String value)
            throws IOException {
        try {
            long parsed = value == null ? -1L : Long.parseLong(value);
            if (parsed <= 0L) {
                throw new NumberFormatException();
            }
            return parsed;
        } catch (NumberFormatException exception) {
            throw new IOException(
                    "Edited video metadata is missing",
                    exception
            );
        }
    }

    /**
     * Accepts only whole, finite values in 1..Integer.MAX_VALUE. The !(value > 0.0) form also
     * rejects NaN, because every comparison with NaN is false. Example: 1920.0 passes, while
     * 1919.5 fails because rint gives 1920.0.
     */
    public static int toPixelExtent(double value, String field)
            throws IOException {
        if (!(value > 0.0) || value > Integer.MAX_VALUE
                || !Double.isFinite(value) || value != Math.rint(value)) {
            throw new IOException("Reference crop output " + field + " is not an integer pixel extent");
        }
        return (int) value;
    }

    /**
     * This is the private preferences file that holds Live Photo pairs. The same file name is also
     * opened directly in loadLivePhotoPair and in saveLibraryItem, so renaming it means changing
     * all three places.
     */
    @NonNull
    public static SharedPreferences livePhotoPrefs(
            @NonNull Context context
    ) {
        return context.getSharedPreferences(
                "mmcam-live-photo-pairs-v1",
                Context.MODE_PRIVATE
        );
    }

    /**
     * Returns the first device profile whose primary id equals the name exactly. Unlike
     * isKnownDeviceName, it does not consult aliases or option ids.
     */
    @Nullable
    public static PromptState findDeviceProfile(@Nullable String deviceName) {
        if (deviceName == null) {
            return null;
        }
        for (PromptState profile : CameraMediaUtils.deviceProfiles) {
            if (deviceName.equals((String) profile.primary)) {
                return profile;
            }
        }
        return null;
    }

    /**
     * Looks for the device id among cameraModels first, then among extendedRecipes, whose entries
     * can be assigned to a CameraModel. An option matches when the recipe name equals its id or
     * key, or when its id ends with an underscore followed by the name; for example, recipe warm
     * matches option id cam_warm. A null recipe name never matches, and the first match in list
     * order wins.
     */
    @Nullable
    public static CameraOption findRecipeOption(
            @Nullable String deviceName,
            @Nullable String recipeName
    ) {
        CameraModel device = null;
        if (deviceName != null) {
            for (CameraModel candidate : CameraMediaUtils.cameraModels) {
                if (deviceName.equals(candidate.id)) {
                    device = candidate;
                    break;
                }
            }
            if (device == null) {
                for (ExtendedRecipe candidate : CameraMediaUtils.extendedRecipes) {
                    if (deviceName.equals(candidate.id)) {
                        device = candidate;
                        break;
                    }
                }
            }
        }
        if (device == null) {
            return null;
        }
        for (CameraOption option : device.options) {
            if (recipeName != null) {
                if (recipeName.equals(option.id) || recipeName.equals(option.key)) {
                    return option;
                }
                String id = option.id;
                if (id != null && id.endsWith("_".concat(recipeName))) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * Records an edited video in the private library and, when the exportToPhotos preference is
     * on, copies it into MediaStore. Metadata is checked before anything is written, so an
     * unreadable file leaves no record. The method returns null when export is off and the
     * published Uri on success. On failure it deletes the inserted row; if that fails and the
     * record may already point at the row, the record is re-attached before throwing.
     */
    @Nullable
    public static Uri publishEditedVideo(
            @NonNull Context context,
            @NonNull File video,
            @Nullable String bundleId,
            @Nullable String recipeId,
            String importedDisplayName,
            @Nullable String revisionId,
            @Nullable I1.t_2 automationParameters
    ) throws IOException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        if (!video.isFile() || video.length() <= 0L) {
            throw new IOException("Edited video is empty");
        }
        Context appContext = context.getApplicationContext();
        // Blank ids fall back to fixed editor defaults, so both the record and the MediaStore
        // description always carry a value.
        String effectiveBundleId = bundleId != null && !bundleId.trim().isEmpty()
                ? bundleId.trim()
                : "mm.videoEditor";
        String effectiveRecipeId = recipeId != null && !recipeId.trim().isEmpty()
                ? recipeId.trim()
                : "MMUnifiedEditorProjectV1";
        // MediaMetadataRetriever holds native resources, so it is released in finally whether or
        // not parsing succeeds.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        VideoMetadata metadata;
        try {
            retriever.setDataSource(video.getAbsolutePath());
            long width = parsePositiveLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            // Dimensions are parsed as long, so a value beyond int range is caught here instead of
            // wrapping when it is cast.
            if (width > Integer.MAX_VALUE) {
                throw new IOException("Edited video dimensions are invalid");
            }
            long height = parsePositiveLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            if (height > Integer.MAX_VALUE) {
                throw new IOException("Edited video dimensions are invalid");
            }
            long duration = parsePositiveLong(retriever.extractMetadata(
                    MediaMetadataRetriever.METADATA_KEY_DURATION));
            metadata = new VideoMetadata((int) width, (int) height, duration);
        } catch (RuntimeException exception) {
            throw new IOException("Edited video metadata is invalid", exception);
        } finally {
            retriever.release();
        }

        FilmRollLibrary library = new FilmRollLibrary(appContext);
        CaptureInfo record;
        // Both the instance monitor and the static LOCK are held. Each call creates a new
        // FilmRollLibrary, so the static lock is what orders writers across those instances.
        synchronized (library) {
            FilmRollLibrary.LOCK.lock();
            try {
                // This is checked inside the lock but before recordEditedVideo, so a missing
                // revision id leaves no record behind.
                if (revisionId == null || revisionId.trim().isEmpty()) {
                    throw new IOException("Edited video lineage metadata is incomplete");
                }
                record = library.recordEditedVideo(
                        video,
                        effectiveBundleId,
                        effectiveRecipeId,
                        ".MP4",
                        null,
                        importedDisplayName,
                        revisionId.trim(),
                        "ccd.video-effects",
                        automationParameters);
            } finally {
                FilmRollLibrary.LOCK.unlock();
            }
        }
        // With export off, the private record is the whole outcome, and null tells the caller that
        // nothing reached MediaStore.
        if (!new PrefsStore(appContext).load().getBoolean("exportToPhotos")) {
            return null;
        }
        ContentResolver resolver = appContext.getContentResolver();
        Uri publishedUri = null;
        boolean attachAttempted = false;
        Exception failure;
        try {
            publishedUri = resolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    buildVideoValues(metadata, effectiveBundleId, effectiveRecipeId));
            if (publishedUri == null) {
                throw new IOException("MediaStore rejected the edited video");
            }
            try (InputStream inputStream = new FileInputStream(video);
                 OutputStream outputStream = resolver.openOutputStream(publishedUri, "w")) {
                if (outputStream == null) {
                    throw new IOException("MediaStore returned no output stream");
                }
                // The file is copied in 256 KiB chunks. A zero-length read is skipped rather than
                // treated as the end of the stream, which only a negative count signals.
                byte[] buffer = new byte[256 * 1024];
                int readCount;
                while ((readCount = inputStream.read(buffer)) >= 0) {
                    if (readCount > 0) {
                        outputStream.write(buffer, 0, readCount);
                    }
                }
                outputStream.flush();
            }
            // buildVideoValues inserted the row with IS_PENDING set to 1 on these versions.
            // Clearing it is the step that makes the row visible, and exactly one updated row is
            // required.
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues completedValues = new ContentValues();
                completedValues.put(MediaStore.Video.Media.IS_PENDING, 0);
                if (resolver.update(publishedUri, completedValues, null, null) != 1) {
                    throw new IOException("MediaStore did not publish the edited video");
                }
            }
            // This is set before attaching, so that the failure path knows the record may already
            // refer to the row and must be re-attached if the row survives.
            attachAttempted = true;
            library.attachSystemMedia(record, publishedUri, null);
            return publishedUri;
        } catch (Exception error) {
            failure = error;
        }

        // If insert never produced a Uri, there is nothing to delete, so the row counts as
        // removed.
        boolean systemRemoved = publishedUri == null;
        if (publishedUri != null) {
            try {
                systemRemoved = resolver.delete(publishedUri, null, null) == 1;
            } catch (RuntimeException deleteError) {
                // The removal result stays false and is reported below.
            }
        }
        if (systemRemoved) {
            throw new IOException(
                    "System Photos export failed; the edited video remains in MM Cam",
                    failure);
        }
        // The row could not be deleted, so it is attached again to keep the private record and the
        // surviving MediaStore entry linked.
        if (attachAttempted) {
            try {
                library.attachSystemMedia(record, publishedUri, null);
            } catch (IOException restoreError) {
                throw new IOException("Edited video rollback failed and its retained system asset could not be associated with the private record",
                        restoreError);
            }
        }
        throw new IOException(
                "Edited video publication failed; retained assets require recovery",
                failure);
    }

    /**
     * Performs a single, non-batch Image Studio export under the fixed recipe id. Mirroring to
     * MediaStore follows the exportToPhotos preference.
     */
    public static PublishResult publishImageStudioRecipe(
            @NonNull Context context,
            @NonNull ExportResult result,
            @Nullable String bundleId
    ) throws IOException {
        if (context == null) {
            throw new NullPointerException("context");
        }
        return publishImageStudioOutput(
                context,
                result,
                bundleId,
                "MMImageStudioRecipeV1",
                false,
                new PrefsStore(context).load().getBoolean("exportToPhotos"));
    }

    /**
     * Records Image Studio bytes in the private library and can mirror them to MediaStore. A
     * MediaStore failure is reported inside the PublishResult instead of being thrown. In batch
     * mode, result.sha256 is passed to recordStudioImage, and an earlier matching output is
     * searched for before inserting, so a retried batch reuses it. A record that already has a
     * system Uri returns that Uri, which must be a content Uri. WebP output is not mirrored.
     */
    public static PublishResult publishImageStudioOutput(
            @NonNull Context context,
            @NonNull ExportResult result,
            @Nullable String bundleId,
            @Nullable String recipeId,
            boolean batch,
            boolean mirrorToPhotos
    ) throws IOException {
        if (context == null || result == null) {
            throw new NullPointerException("context/output");
        }
        Context appContext = context.getApplicationContext();
        FilmRollLibrary library = new FilmRollLibrary(appContext);
        CaptureInfo record;
        synchronized (library) {
            FilmRollLibrary.LOCK.lock();
            try {
                record = batch
                        ? library.recordStudioImage(
                        result.data,
                        result.extension,
                        result.mimeType,
                        result.width,
                        result.height,
                        bundleId,
                        recipeId,
                        result.sha256)
                        : library.recordStudioImage(
                        result.data,
                        result.extension,
                        result.mimeType,
                        result.width,
                        result.height,
                        bundleId,
                        recipeId,
                        null);
            } finally {
                FilmRollLibrary.LOCK.unlock();
            }
        }
        // A record that already has a system Uri was published earlier. Its result reports neither
        // a new record nor a new insert, so rollbackPublications leaves both in place.
        String systemIdentity = record.systemUri;
        if (systemIdentity != null) {
            Uri uri = Uri.parse(systemIdentity);
            if (!"content".equals(uri.getScheme())) {
                throw new IOException(
                        "Image Studio system publication identity is invalid");
            }
            return new PublishResult(
                    record.id,
                    uri,
                    null,
                    false,
                    false);
        }

        String format = result.format;
        if (mirrorToPhotos && !"webp".equals(format)) {
            ContentResolver resolver = appContext.getContentResolver();
            Uri publishedUri = null;
            boolean insertedBySession = false;
            Exception failure;
            try {
                if (batch) {
                    // Only batch runs search for an earlier output, because their display name
                    // comes from the content hash and therefore repeats across retries.
                    publishedUri = findExistingImageStudioOutput(resolver, result, recipeId);
                }
                if (publishedUri == null) {
                    publishedUri = resolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            buildImageValues(result, recipeId, batch));
                    // This is flagged before the null check, so cleanup deletes only rows this
                    // call created. A row reused from findExistingImageStudioOutput is never
                    // deleted here.
                    insertedBySession = true;
                    if (publishedUri == null) {
                        throw new IOException("MediaStore rejected the Image Studio output");
                    }
                    try (OutputStream outputStream = resolver.openOutputStream(publishedUri, "w")) {
                        if (outputStream == null) {
                            throw new IOException("MediaStore returned no output stream");
                        }
                        outputStream.write(result.data);
                        outputStream.flush();
                    }
                    if (Build.VERSION.SDK_INT >= 29) {
                        markPublished(resolver, publishedUri);
                    }
                }
                library.attachSystemMedia(record, publishedUri, null);
                return new PublishResult(
                        record.id,
                        publishedUri,
                        null,
                        !record.existing,
                        insertedBySession);
            } catch (Exception error) {
                failure = error;
            }
            // The private record is kept. Its id and the simple class name of the exception go
            // back to the caller, which can undo the record through rollbackPublications.
            if (insertedBySession && publishedUri != null) {
                try {
                    resolver.delete(publishedUri, null, null);
                } catch (RuntimeException ignored) {
                    // The failure is reported through the result.
                }
            }
            return new PublishResult(
                    record.id,
                    null,
                    failure.getClass().getSimpleName(),
                    !record.existing,
                    false);
        }
        return new PublishResult(
                record.id,
                null,
                null,
                !record.existing,
                false);
    }

    /**
     * Records the Live Photo privately and, when exporting, publishes the still and the video as
     * separate MediaStore items. It then links the two in the pair preferences and attaches both
     * to the record. The result holds both Uris, or two nulls when export is off. Any failure
     * hands whatever was created to buildLivePhotoError, which unwinds it in reverse order.
     */
    public static PromptState publishLivePhoto(
            Context context,
            byte[] photo,
            File video,
            String baseName,
            String bundleId,
            String recipeId,
            boolean exportToPhotos,
            Location location
    ) throws IOException {
        if (context == null || photo == null || photo.length < 4 || video == null
                || !video.isFile() || video.length() <= 0L) {
            throw new IOException("Live Photo capture payload is incomplete");
        }
        FilmRollLibrary library = new FilmRollLibrary(context);
        CaptureInfo record = library.recordLivePhoto(video, bundleId, recipeId, ".MP4", photo);
        if (!exportToPhotos) {
            return new PromptState((Object) null, (Object) null);
        }
        // Filled by the publishers as soon as MediaStore assigns a row.
        Uri[] insertedPhoto = {null};
        Uri[] insertedVideo = {null};
        Uri photoUri = null;
        Uri videoUri = null;
        boolean photoPublished = false;
        boolean videoPublished = false;
        Exception failure;
        try {
            photoUri = (Uri) CameraMediaUtils.publishPhoto(context, photo, baseName.concat("_Live"),
                    bundleId, recipeId, new UriSlot(insertedPhoto, 6), false, location).uri;
            photoPublished = true;
            videoUri = (Uri) CameraMediaUtils.publishVideo(context, video, baseName.concat("_Live"),
                    bundleId, recipeId, "video/mp4", ".MP4", new UriSlot(insertedVideo, 7),
                    false, location).uri;
            videoPublished = true;
            if (!savePairRecord(context, photoUri, videoUri)) {
                throw new IOException("Unable to preserve the Live Photo relationship");
            }
            library.attachSystemMedia(record, photoUri, videoUri);
            return new PromptState(photoUri, videoUri);
        } catch (Exception error) {
            failure = error;
        }
        // A publish call that fails after inserting its row returns no Uri, so the row captured
        // through the UriSlot is used to make sure it is rolled back.
        if (photoUri == null) {
            photoUri = insertedPhoto[0];
        }
        if (videoUri == null) {
            videoUri = insertedVideo[0];
        }
        // videoPublished is passed both as the video state and as forgetPair, because
        // savePairRecord only runs after the video has been published.
        throw buildLivePhotoError(
                failure,
                photoUri != null,
                photoPublished,
                videoUri != null,
                videoPublished,
                videoPublished,
                new LivePhotoUnlinkTask(context, photoUri, videoUri, 1),
                new MediaScanTask(context, videoUri, 4),
                new MediaScanTask(context, photoUri, 5),
                new LivePhotoRestoreTask(library, new FilterPresetSelector(record.thumbnailFile, record.privateFile, record.id),
                        photoUri, videoUri, context, 1),
                new PredicateTask(library, record, 4));
    }

    /**
     * Checks that both ids are 1 to 512 characters drawn from letters, digits, dot, underscore and
     * hyphen. It then derives a stable revision identity: the lowercase hex SHA-256 of assetId, a
     * zero byte, and editSessionId. The zero byte keeps ab plus c and a plus bc from hashing
     * alike. The same ids give the same identity and display name on a retry, and non-WebP output
     * is mirrored regardless of the preference.
     */
    public static PublishResult publishImageStudioBatch(
            @NonNull Context context,
            @NonNull ExportResult result,
            @NonNull String assetId,
            @NonNull String editSessionId
    ) throws IOException {
        if (assetId == null || editSessionId == null
                || !assetId.matches("[A-Za-z0-9._-]{1,512}")
                || !editSessionId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IOException(
                    "Image Studio batch publication identity is invalid");
        }
        String correlationId = assetId + "-" + editSessionId;
        String revisionIdentity;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(assetId.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            StringBuilder identity = new StringBuilder(64);
            for (byte value : digest.digest(
                    editSessionId.getBytes(StandardCharsets.UTF_8))) {
                identity.append(String.format(
                        Locale.US,
                        "%02x",
                        value & 0xff));
            }
            revisionIdentity = "MMImageStudioRecipeV1.batch." + identity;
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
        return publishImageStudioOutput(
                context,
                result,
                correlationId,
                revisionIdentity,
                true,
                true);
    }

    /**
     * Clears IS_PENDING so the row becomes visible, and fails unless exactly one row was updated.
     * Both call sites reach it only on API 29 and later, where the column exists.
     */
    public static void markPublished(
            ContentResolver resolver,
            Uri uri
    ) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.IS_PENDING, 0);
        if (resolver.update(uri, values, null, null) != 1) {
            throw new IOException("MediaStore did not publish Image Studio output");
        }
    }

    /**
     * Re-exports a library video through CameraMediaUtils.publishVideo, choosing the QuickTime or
     * MP4 type and extension from the file suffix, ignoring case. The bundle id is passed both as
     * the name base and as the bundle argument. CameraMediaUtils.ignoreInsert is the insert
     * callback, so the row is not captured early.
     */
    @NonNull
    public static Uri publishVideoFile(
            @NonNull Context context,
            @NonNull MediaItem4 item,
            @Nullable File file
    ) throws IOException {
        if (file == null) {
            throw new IOException("Missing MM Cam video file");
        }
        boolean quickTime = file.getName().toLowerCase(Locale.ROOT).endsWith(".mov");
        String bundleId = item.bundleId;
        String mimeType = quickTime ? "video/quicktime" : "video/mp4";
        String extension = quickTime ? ".MOV" : ".MP4";
        UriCallback callback = CameraMediaUtils.ignoreInsert;
        return (Uri) CameraMediaUtils.publishVideo(
                context,
                file,
                bundleId,
                bundleId,
                item.recipeId,
                mimeType,
                extension,
                callback,
                true,
                null).uri;
    }

    /**
     * Turns an accepted socket into a TLS 1.3 PSK server connection. It checks the peer address,
     * port and credentials, sets no-delay and a 60 second read timeout, and prepares the server
     * transport. It then hands a PskSession, built from copies of the identity info and the
     * secret, to an i4.S_2 running over the socket streams. If the handshake fails, the socket is
     * closed and one IOException with a fixed message is raised.
     */
    public static TransferConnection acceptMigrationSession(
            Socket socket,
            UUID tlsPskIdentity,
            UUID tlsPskKeyIdentifier,
            byte[] tlsPskSecret
    ) {
        try {
            if (socket == null) {
                throw new IOException("Accepted socket required");
            }
            validateMigrationEndpoint(
                    socket.getInetAddress(),
                    socket.getPort(),
                    tlsPskIdentity,
                    tlsPskKeyIdentifier,
                    tlsPskSecret
            );
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(60_000);
            byte[] identityInfo = MigrationCrypto.tlsIdentityInfo(tlsPskIdentity, tlsPskKeyIdentifier);
            PskTransport.prepareServer(socket, identityInfo, tlsPskSecret);
            // The session gets copies, so the zeroing in finally clears only this method's copy of
            // the secret and not the caller's array.
            byte[] identityCopy = identityInfo.clone();
            byte[] secretCopy = tlsPskSecret.clone();
            i4.N_2 protocol = null;
            try {
                Exception failure;
                try {
                    i4.S_2 serverProtocol = new i4.S_2(socket.getInputStream(), socket.getOutputStream());
                    protocol = serverProtocol;
                    PskSession session = new PskSession(identityCopy, secretCopy);
                    serverProtocol.L(session);
                    PskSession.release(session);
                    return new TransferConnection(socket, serverProtocol);
                } catch (IOException | RuntimeException exception) {
                    failure = exception;
                }
                if (protocol != null) {
                    try {
                        protocol.n(true);
                    } catch (Exception closeException) {
                        // The handshake failure is reported below.
                    }
                }
                try {
                    socket.close();
                } catch (IOException closeException) {
                    // The handshake failure is reported below.
                }
                // An exception that already carries the handshake message is not wrapped again, so
                // the message does not repeat in the cause chain.
                throw failure instanceof IOException
                        && "TLS 1.3 PSK server handshake failed".equals(failure.getMessage())
                        ? (IOException) failure
                        : new IOException("TLS 1.3 PSK server handshake failed", failure);
            } finally {
                Arrays.fill(secretCopy, (byte) 0);
            }
        } catch (Throwable thrown) {
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException closeException) {
                    // The original failure is reported below.
                }
            }
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Falls back to ORIENTATION_NORMAL when the bytes have no orientation tag or cannot be parsed,
     * so a parse failure never reaches the caller.
     */
    public static int readExifOrientation(@NonNull byte[] data) {
        try (ByteArrayInputStream input = new ByteArrayInputStream(data)) {
            return new ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL
            );
        } catch (IOException | RuntimeException exception) {
            return ExifInterface.ORIENTATION_NORMAL;
        }
    }

    /**
     * The negated comparison also rejects NaN. Infinity passes the comparison but fails isFinite,
     * and null is rejected before it is unboxed.
     */
    public static double requirePositive(@Nullable Double value, String field) {
        if (value == null || !(value > 0.0) || !Double.isFinite(value)) {
            throw new IllegalArgumentException(field.concat(" must be positive and finite"));
        }
        return value;
    }

    /**
     * Unwinds a failed single-item publication and returns, rather than throws, an exception
     * describing what survived. It first deletes the inserted media. If that fails and the record
     * was attached, the record is re-associated with the retained media. The private record is
     * rolled back only after the media is gone. The original error becomes the cause or a
     * suppressed exception, and cleanup errors are added as suppressed.
     */
    @NonNull
    public static IOException buildMediaPublicationError(
            @NonNull Exception originalError,
            boolean mediaInserted,
            boolean recordAttached,
            IoRunnable2 deleteMedia,
            IoRunnable2 associateRecord,
            PredicateTask rollbackRecord
    ) {
        boolean mediaRemoved = !mediaInserted;
        Exception cleanupError = null;
        if (mediaInserted) {
            try {
                deleteMedia.run();
                mediaRemoved = true;
            } catch (Exception exception) {
                cleanupError = exception;
            }
        }

        // The record is rolled back only after the media is confirmed removed; otherwise the
        // record is kept alongside the media that remains.
        if (!mediaRemoved) {
            if (recordAttached) {
                try {
                    associateRecord.run();
                } catch (Exception exception) {
                    IOException failure = new IOException(
                            "Media rollback failed and its retained system asset could not be associated with the private record",
                            exception
                    );
                    failure.addSuppressed(originalError);
                    if (cleanupError != null) {
                        failure.addSuppressed(cleanupError);
                    }
                    return failure;
                }
                IOException failure = new IOException(
                        "Media publication failed; the associated system asset and private record were retained",
                        originalError
                );
                if (cleanupError != null) {
                    failure.addSuppressed(cleanupError);
                }
                return failure;
            }
            IOException failure = new IOException(
                    "Media publication failed and its incomplete system asset could not be removed",
                    originalError
            );
            if (cleanupError != null) {
                failure.addSuppressed(cleanupError);
            }
            return failure;
        }

        boolean rolledBack;
        try {
            rolledBack = rollbackRecord.rollback();
        } catch (RuntimeException exception) {
            IOException failure = new IOException(
                    "Media publication failed and its private record could not be rolled back",
                    exception
            );
            failure.addSuppressed(originalError);
            return failure;
        }
        // false means the rollback ran but did not remove the record. It is reported like a thrown
        // failure, with the original error as the cause.
        if (!rolledBack) {
            return new IOException(
                    "Media publication failed and its private record could not be rolled back",
                    originalError
            );
        }

        // When every cleanup step succeeded, the original IOException is returned as is, so the
        // caller sees its message.
        if (originalError instanceof IOException) {
            return (IOException) originalError;
        }
        return new IOException("Unable to commit media", originalError);
    }

    /**
     * Entry i holds (byte) i, so entries 128 to 255 read back as negative unless they are masked
     * with 0xff.
     */
    @NonNull
    public static byte[] identityByteTable() {
        byte[] bytes = new byte[256];
        for (int index = 0; index < bytes.length; index++) {
            bytes[index] = (byte) index;
        }
        return bytes;
    }

    /**
     * Unwinds a failed Live Photo publication in reverse order of creation: pair entries first,
     * then the video, then the photo, then the private record. Each later step runs only once the
     * earlier media is gone. Where media cannot be removed and the photo had been published,
     * recordRestore re-links the surviving media to the record. The returned message names exactly
     * which parts remain, and the original and cleanup errors are attached.
     */
    @NonNull
    public static IOException buildLivePhotoError(
            @NonNull Exception originalError,
            boolean photoInserted,
            boolean photoPublished,
            boolean videoInserted,
            boolean videoPublished,
            boolean forgetPair,
            IoRunnable2 pairRollback,
            IoRunnable2 videoRollback,
            IoRunnable2 photoRollback,
            LivePhotoRestoreTask recordRestore,
            PredicateTask recordRollback
    ) {
        Exception pairError = null;
        // Pair entries are cleared first, and a failure here is only collected. loadLivePhotoPair
        // later prunes any leftover entry whose media no longer exists.
        if (forgetPair) {
            try {
                pairRollback.run();
            } catch (Exception exception) {
                pairError = exception;
            }
        }

        boolean videoRemoved = !videoInserted;
        Exception videoError = null;
        if (videoInserted) {
            try {
                videoRollback.run();
                videoRemoved = true;
            } catch (Exception exception) {
                videoError = exception;
            }
        }

        if (!videoRemoved) {
            if (photoPublished) {
                try {
                    // restore is told whether the video had been published. The photo-only path
                    // further down passes false.
                    recordRestore.restore(videoPublished);
                } catch (Exception exception) {
                    return buildSuppressedError(
                            "Live Photo rollback failed and its retained system media could not be associated with the private record",
                            exception,
                            originalError,
                            pairError,
                            videoError
                    );
                }
                if (!videoPublished) {
                    return buildSuppressedError(
                            "Live Photo publication failed; the system photo and private record were retained, but the incomplete paired video could not be removed",
                            originalError,
                            pairError,
                            videoError
                    );
                }
                return buildSuppressedError(
                        "Live Photo publication failed; the associated system pair and private record were retained",
                        originalError,
                        pairError,
                        videoError
                );
            }
            return buildSuppressedError(
                    "Live Photo publication failed and its incomplete paired video could not be removed",
                    originalError,
                    pairError,
                    videoError
            );
        }

        // This starts as true, so a photo that was never inserted counts as removed; only a failed
        // photoRollback makes it false.
        boolean photoRemoved = true;
        Exception photoError = null;
        if (photoInserted) {
            try {
                photoRollback.run();
            } catch (Exception exception) {
                photoError = exception;
                photoRemoved = false;
            }
        }

        if (!photoRemoved) {
            if (photoPublished) {
                try {
                    // At this point the video has been removed, since the branch above returned
                    // otherwise, so only the photo is restored to the record.
                    recordRestore.restore(false);
                } catch (Exception exception) {
                    return buildSuppressedError(
                            "Live Photo rollback failed and its retained system photo could not be associated with the private record",
                            exception,
                            originalError,
                            pairError,
                            photoError
                    );
                }
                return buildSuppressedError(
                        "Live Photo publication failed; the associated system photo and private record were retained",
                        originalError,
                        pairError,
                        photoError
                );
            }
            return buildSuppressedError(
                    "Live Photo publication failed and its incomplete system photo could not be removed",
                    originalError,
                    pairError,
                    photoError
            );
        }

        boolean rolledBack;
        try {
            rolledBack = recordRollback.rollback();
        } catch (RuntimeException exception) {
            return buildSuppressedError(
                    "Live Photo publication failed and its private record could not be rolled back",
                    exception,
                    originalError,
                    pairError
            );
        }
        if (!rolledBack) {
            return buildSuppressedError(
                    "Live Photo publication failed and its private record could not be rolled back",
                    originalError,
                    pairError
            );
        }

        // Everything was rolled back. The original IOException is returned, and the pair error is
        // added only if it is neither that exception nor its cause, because addSuppressed rejects
        // self-suppression.
        if (originalError instanceof IOException) {
            IOException failure = (IOException) originalError;
            if (pairError != null
                    && pairError != failure
                    && pairError != failure.getCause()) {
                failure.addSuppressed(pairError);
            }
            return failure;
        }
        return buildSuppressedError(
                "Unable to commit the Live Photo pair",
                originalError,
                pairError
        );
    }

    /**
     * Alternating xor-shifts and multiplications spread every input bit across the result, and int
     * multiplication simply wraps on overflow. Both multipliers are odd and each xor-shift can be
     * undone, so distinct inputs always give distinct outputs, and zero maps to zero.
     */
    public static int mixHash(int value) {
        value ^= value >>> 16;
        value *= 0x7feb352d;
        value ^= value >>> 15;
        value *= 0x846ca68b;
        value ^= value >>> 16;
        return value;
    }

    /**
     * Looks for a batch output already in MediaStore under the display name the current content
     * would receive. Each row with that name is checked for MIME type, width, height, size,
     * description and the SHA-256 of its stored bytes. A matching row is returned, and published
     * first if it is still pending. A pending row that does not match is deleted; a visible row
     * that does not match, or a second different match, raises an IOException. Null means nothing
     * matched.
     */
    @Nullable
    public static Uri findExistingImageStudioOutput(
            ContentResolver resolver,
            ExportResult result,
            String identity
    ) {
        try {
            // buildDisplayName ignores the timestamp when batch is true, so the name depends only
            // on the identity, the hash and the extension, and stays the same across retries.
            String displayName = buildDisplayName(
                    result,
                    identity,
                    true,
                    new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()));
            byte[] expectedBytes = result.data;
            String expectedDescription = CameraMediaUtils.describeRecipe("mm.imageStudio", identity);
            int sdk = Build.VERSION.SDK_INT;
            // IS_PENDING exists only from API 29, so older devices query without it and every row
            // counts as visible.
            String[] projection = sdk >= 29
                    ? new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DESCRIPTION,
                    MediaStore.Images.Media.IS_PENDING
            } : new String[] {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.Media.MIME_TYPE,
                    MediaStore.Images.Media.WIDTH,
                    MediaStore.Images.Media.HEIGHT,
                    MediaStore.Images.Media.SIZE,
                    MediaStore.Images.Media.DESCRIPTION};
            try (Cursor cursor = resolver.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Media.DISPLAY_NAME + " = ?",
                    new String[] {displayName},
                    null)) {
                if (cursor == null) {
                    throw new IOException("MediaStore did not expose Image Studio recovery state");
                }
                int idColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                int typeColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE);
                int widthColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH);
                int heightColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT);
                int sizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
                int descriptionColumn =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DESCRIPTION);
                int pendingColumn = sdk >= 29
                        ? cursor.getColumnIndexOrThrow(MediaStore.Images.Media.IS_PENDING)
                        : -1;
                Uri verifiedEntry = null;
                while (cursor.moveToNext()) {
                    Uri candidate = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            cursor.getLong(idColumn));
                    boolean pending = pendingColumn >= 0 && cursor.getInt(pendingColumn) != 0;
                    // The && chain stops at the first mismatch, so the stored bytes are read and
                    // hashed only for rows whose metadata already agree.
                    boolean metadataMatches = result.mimeType.equals(cursor.getString(typeColumn))
                            && result.width == cursor.getInt(widthColumn)
                            && result.height == cursor.getInt(heightColumn)
                            && expectedBytes.length == cursor.getLong(sizeColumn)
                            && expectedDescription.equals(cursor.getString(descriptionColumn))
                            && verifyContentDigest(
                            resolver,
                            candidate,
                            expectedBytes.length,
                            result.sha256);
                    if (metadataMatches) {
                        if (verifiedEntry != null && !verifiedEntry.equals(candidate)) {
                            throw new IOException(
                                    "Image Studio system publication identity is duplicated");
                        }
                        if (pending) {
                            markPublished(resolver, candidate);
                        }
                        verifiedEntry = candidate;
                    } else if (pending) {
                        if (resolver.delete(candidate, null, null) != 1) {
                            throw new IOException(
                                    "MediaStore could not remove incomplete Image Studio output");
                        }
                    } else {
                        throw new IOException(
                                "Image Studio system publication identity conflicts with existing output");
                    }
                }
                return verifiedEntry;
            } catch (IOException exception) {
                throw exception;
            } catch (RuntimeException exception) {
                throw new IOException("Unable to recover Image Studio system publication", exception);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Normalises curve control points to exactly five, sorted by x. Points within 1e-10 of each
     * other in x collapse to one, and fewer than two distinct points fail. Missing quarter
     * positions are added by interpolation until five points exist, and more than five distinct
     * points fail. Example: (0,0), (0.4,0.6), (1,1) gain (0.25, 0.375), then (0.5, 0.667), and
     * stop before 0.75.
     */
    public static ArrayList<ClampedPoint> prepareCurvePoints(
            ArrayList<ClampedPoint> source
    ) {
        ArrayList<ClampedPoint> points = new ArrayList<>(source);
        points.sort(Comparator.comparingDouble(
                (ClampedPoint point) -> point.x
        ));
        ArrayList<ClampedPoint> unique = new ArrayList<>();
        for (ClampedPoint point : points) {
            if (!unique.isEmpty()
                    && Math.abs(unique.get(unique.size() - 1).x - point.x) <= 1e-10) {
                // Replacing rather than skipping means that among near-equal x values, the last
                // one in sorted order wins.
                unique.set(unique.size() - 1, point);
            } else {
                unique.add(point);
            }
        }
        if (unique.size() < 2) {
            throw invalidBaseDevelopError("curve requires at least two unique points");
        }
        for (double x : new double[]{0.0, 0.25, 0.5, 0.75, 1.0}) {
            if (unique.size() >= 5) {
                break;
            }
            boolean exists = false;
            for (ClampedPoint point : unique) {
                if (Math.abs(point.x - x) <= 1e-10) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                continue;
            }

            unique.sort(Comparator.comparingDouble(
                    (ClampedPoint point) -> point.x
            ));
            double y;
            ClampedPoint last = unique.get(unique.size() - 1);
            // Outside the current range, the y of the nearest end point is used; inside, y is
            // interpolated linearly between the two neighbouring points.
            if (x <= unique.get(0).x) {
                y = unique.get(0).y;
            } else if (x >= last.x) {
                y = last.y;
            } else {
                y = last.y;
                for (int index = 0; index + 1 < unique.size(); index++) {
                    ClampedPoint left = unique.get(index);
                    ClampedPoint right = unique.get(index + 1);
                    if (x <= right.x) {
                        // The 1e-10 floor keeps a zero-width segment from dividing by zero.
                        double fraction = (x - left.x) / Math.max(right.x - left.x, 1e-10);
                        y = (right.y - left.y) * fraction + left.y;
                        break;
                    }
                }
            }
            unique.add(new ClampedPoint(x, y));
            unique.sort(Comparator.comparingDouble(
                    (ClampedPoint point) -> point.x
            ));
        }
        if (unique.size() != 5) {
            throw invalidBaseDevelopError("curve could not be prepared to five points");
        }
        return unique;
    }

    /**
     * Stores still, newline, video under both Uris so that either half can find its partner.
     * commit writes synchronously, and its result tells the caller whether the pair reached
     * storage.
     */
    public static boolean savePairRecord(
            @NonNull Context context,
            @NonNull Uri still,
            @NonNull Uri video
    ) {
        String value = still + "\n" + video;
        return livePhotoPrefs(context).edit()
                .putString(still.toString(), value)
                .putString(video.toString(), value)
                .commit();
    }

    // Natural cubic spline through the control points, sampled into a 256-entry table.
    public static byte[] buildCurveLut(ArrayList<ClampedPoint> points) {
        // Expects points sorted by strictly increasing x, with at least two entries, as
        // prepareCurvePoints produces. The arrays form a tridiagonal system for the second
        // derivatives: lower, diagonal and upper are its bands, and right is the right-hand side,
        // later overwritten with the solution.
        int count = points.size();
        double[] right = new double[count];
        double[] lower = new double[count];
        double[] diagonal = new double[count];
        double[] upper = new double[count];
        // The end rows are unit rows with a zero right side, which fixes the second derivative at
        // zero at both ends.
        diagonal[0] = 1.0;
        for (int index = 1; index + 1 < count; index++) {
            ClampedPoint previous = points.get(index - 1);
            ClampedPoint current = points.get(index);
            ClampedPoint next = points.get(index + 1);
            double leftWidth = current.x - previous.x;
            lower[index] = leftWidth / 6.0;
            diagonal[index] = (next.x - previous.x) / 3.0;
            double rightWidth = next.x - current.x;
            upper[index] = rightWidth / 6.0;
            right[index] = (next.y - current.y) / rightWidth
                    - (current.y - previous.y) / leftWidth;
        }
        int last = count - 1;
        diagonal[last] = 1.0;
        // The forward sweep eliminates the lower band row by row. lower is zero in the first and
        // last rows, so the last row's multiplier is zero.
        for (int index = 1; index < count; index++) {
            double multiplier = lower[index] / diagonal[index - 1];
            diagonal[index] -= upper[index - 1] * multiplier;
            right[index] -= multiplier * right[index - 1];
        }
        right[last] /= diagonal[last];
        // After back substitution, right[i] holds the second derivative at point i.
        for (int index = count - 2; index >= 0; index--) {
            right[index] = (right[index] - upper[index] * right[index + 1])
                    / diagonal[index];
        }

        byte[] lut = new byte[256];
        for (int code = 0; code < 256; code++) {
            double x = code / 255.0;
            // The first segment whose right end is at or past x is chosen. An x beyond the last
            // point falls into the final segment.
            int segment = count - 2;
            for (int index = 0; index + 1 < count; index++) {
                if (x <= points.get(index + 1).x) {
                    segment = index;
                    break;
                }
            }
            ClampedPoint left = points.get(segment);
            ClampedPoint next = points.get(segment + 1);
            double width = next.x - left.x;
            // At a knot, one weight is 1 and the other is 0, so both cubic terms vanish and the
            // curve passes exactly through the point.
            double toNext = (next.x - x) / width;
            double fromLeft = (x - left.x) / width;
            double linear = next.y * fromLeft + left.y * toNext;
            double leftTerm = (toNext * toNext * toNext - toNext) * right[segment];
            double value = ((fromLeft * fromLeft * fromLeft - fromLeft) * right[segment + 1] + leftTerm)
                    * (width * width / 6.0) + linear;
            // The value is clamped to 0..1 before scaling, and a non-finite value throws through
            // clampCurveValue. Example: 0.5 becomes round(127.5) = 128, which is stored as the
            // Java byte -128 and reads back as 128 when masked.
            lut[code] = (byte) (int) Math.round(clampCurveValue(value, 0.0) * 255.0);
        }
        return lut;
    }

    /**
     * Accepts only an https scheme, in any case, with a host. Null becomes an empty string so it
     * fails the same check. The trimmed, parsed form is returned, so callers open exactly the URL
     * that was checked.
     */
    @NonNull
    public static String requireHttpsUrl(String value) {
        Uri uri = Uri.parse(value == null ? "" : value.trim());
        if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
            throw new IllegalStateException("Legal document URL must use HTTPS");
        }
        return uri.toString();
    }

    /**
     * Compares each byte, read unsigned, with the char code in expected, so expected must use
     * single-byte characters such as ASCII. A negative offset or a source that is too short
     * returns false instead of throwing.
     */
    public static boolean bytesStartWith(@NonNull byte[] source, int offset,
                                         @NonNull String expected) {
        if (offset < 0 || source.length < expected.length() + offset) {
            return false;
        }
        for (int index = 0; index < expected.length(); index++) {
            if ((source[offset + index] & 0xff) != expected.charAt(index)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the child named name as an I1.t_2. A missing entry or any other kind of value raises
     * an IOException naming the field.
     */
    @NonNull
    public static I1.t_2 readReferenceObject(
            @NonNull I1.t_2 parent,
            @NonNull String name
    ) throws IOException {
        I1.q_2 value = parent.q(name);
        if (value == null || !(value instanceof I1.t_2)) {
            throw new IOException("Reference crop " + name + " is invalid");
        }
        return value.h();
    }

    /**
     * Clamps into lowerBound..1. Non-finite values throw instead of being clamped, so NaN never
     * reaches the table.
     */
    public static double clampCurveValue(double value, double lowerBound) {
        if (!Double.isFinite(value)) {
            throw invalidBaseDevelopError("curve value must be finite");
        }
        return Math.max(lowerBound, Math.min(1.0, value));
    }

    /**
     * Unlike readReferenceString, the value is required: it must be present, an I1.v_2 carrying a
     * String, and not empty, or an IOException is raised. The value is returned untrimmed, and a
     * string of spaces passes because only isEmpty is checked.
     */
    @NonNull
    public static String readRequiredString(I1.t_2 parameters, String name) throws IOException {
        I1.q_2 value = parameters.q(name);
        if (value == null || !(value instanceof I1.v_2) || !(value.i().a instanceof String)
                || value.k().isEmpty()) {
            throw new IOException("Reference crop " + name + " is invalid");
        }
        return value.k();
    }

    /**
     * Returns -1 when count is zero or negative, so callers must handle -1 before indexing.
     * Example: with count 3, index 7 gives 2 and index -4 gives 0.
     */
    public static int clampIndex(int count, int index) {
        if (count <= 0) {
            return -1;
        }
        return Math.max(0, Math.min(index, count - 1));
    }

    /**
     * Finds the stage named crop and plans it for the given image size. All checks, including a
     * null stage, happen in buildCropStageFromNode.
     */
    @NonNull
    public static UriSlot buildCropStage(@NonNull ResolvedTrace geometry,
                                         int imageWidthPixels,
                                         int imageHeightPixels)
            throws IOException {
        return buildCropStageFromNode(
                geometry.findStage("crop"),
                imageWidthPixels,
                imageHeightPixels
        );
    }

    /**
     * Client side of the migration link. It checks the endpoint and credentials, sets no-delay and
     * a 60 second read timeout, connects with a 60 second connect timeout, and runs the PSK
     * handshake through PskTransport.connect. On failure the socket is closed before the error is
     * rethrown, and runtime failures are wrapped so callers handle only IOException.
     */
    public static TransferConnection connectMigrationSession(
            @NonNull InetAddress receiverAddress,
            int receiverPort,
            @NonNull UUID tlsPskIdentity,
            @NonNull UUID tlsPskKeyIdentifier,
            @NonNull byte[] tlsPskSecret
    ) throws IOException {
        validateMigrationEndpoint(
                receiverAddress,
                receiverPort,
                tlsPskIdentity,
                tlsPskKeyIdentifier,
                tlsPskSecret
        );
        Socket socket = new Socket();
        try {
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(60_000);
            socket.connect(
                    new InetSocketAddress(receiverAddress, receiverPort),
                    60_000
            );
            return PskTransport.connect(
                    socket,
                    MigrationCrypto.tlsIdentityInfo(
                            tlsPskIdentity,
                            tlsPskKeyIdentifier
                    ),
                    tlsPskSecret
            );
        } catch (IOException | RuntimeException exception) {
            try {
                socket.close();
            } catch (IOException closeException) {
                // Preserve the original transport failure.
            }
            if (exception instanceof IOException) {
                throw (IOException) exception;
            }
            throw new IOException("Migration connection failed", exception);
        }
    }

    /**
     * Checks a reference crop node and turns it into an input rectangle, an output size and a
     * parameter hash for an image of the given size. The node must be type 4 with the fixed name,
     * label and description, a start value, no end value and an empty item list. Its parameters
     * must carry the expected $type string, a cameraWHRatio number and an isEnableOutputLongSide
     * boolean. An IllegalArgumentException from CropSettings is reported as an IOException.
     */
    @NonNull
    public static UriSlot buildCropStageFromNode(
            @Nullable ItemDescriptor crop,
            int imageWidthPixels,
            int imageHeightPixels
    ) throws IOException {
        if (crop == null || crop.type != 4
                || !"crop".equals(crop.name)
                || !"crop".equals(crop.label)
                || !"captureCropExecutor".equals(crop.description)
                || crop.startValue == null
                || crop.endValue != null
                || crop.items == null
                || !crop.items.isEmpty()) {
            throw new IOException("Reference crop stage does not match its canonical contract");
        }
        I1.t_2 parameters = crop.startValue;

        I1.q_2 type = parameters.q("$type");
        if (type == null || !(type instanceof I1.v_2)
                || !(type.i().a instanceof String)
                || !"LusterPipelineKit.CameraCapturePreset".equals(type.k())) {
            throw new IOException("Reference crop parameter type is invalid");
        }
        Double cameraRatio = readReferenceNumber(parameters, "cameraWHRatio");
        if (cameraRatio == null) {
            throw new IOException("Reference crop cameraWHRatio is missing");
        }
        I1.q_2 enableOutputLongSideValue = parameters.q("isEnableOutputLongSide");
        if (enableOutputLongSideValue == null || !(enableOutputLongSideValue instanceof I1.v_2)
                || !(enableOutputLongSideValue.i().a instanceof Boolean)) {
            throw new IOException("Reference crop isEnableOutputLongSide is invalid");
        }
        boolean enableOutputLongSide = enableOutputLongSideValue.c();
        Double outputLongSide = readReferenceNumber(parameters, "outputLongSide");
        // The value is read only to check it: a present value that is not a finite number fails
        // here, although the number is not used afterwards.
        readReferenceNumber(parameters, "digitalCropCompensationK");

        CropSettings values;
        try {
            values = new CropSettings(
                    cameraRatio,
                    enableOutputLongSide,
                    outputLongSide
            );
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage(), exception);
        }
        if (imageWidthPixels <= 0 || imageHeightPixels <= 0) {
            throw new IOException("Reference crop inputs are invalid");
        }

        double imageWidth = imageWidthPixels;
        double imageHeight = imageHeightPixels;
        DoubleRect cropRegion = new DoubleRect(
                0.0,
                0.0,
                imageWidth,
                imageHeight,
                false
        );
        // With a ratio set, the image is centre-cropped to that ratio. It is used as given for a
        // landscape image and inverted otherwise, which includes square images. Example: ratio 1.5
        // on 4000x3000 gives image aspect 1.333, which is below 1.5, so height = 4000 / 1.5 =
        // 2666.67 and top = round(166.67) = 167.
        Double fixedRatio = values.cropRatio;
        boolean fixedAspect = values.fixedAspect;
        if (fixedRatio != null) {
            // The 0.0001 floor keeps a zero or negative ratio from causing a division by zero.
            double targetRatio = Math.max(0.0001, fixedRatio.doubleValue());
            if (!(imageHeight < imageWidth)) {
                targetRatio = 1.0 / targetRatio;
            }
            double imageAspectRatio = imageWidth / imageHeight;
            DoubleRect fittedCrop;
            if (imageAspectRatio > targetRatio) {
                double width = targetRatio * imageHeight;
                // Adding 0.0 turns a -0.0 from roundHalfAway, such as ceil(-0.8), into +0.0.
                double left = roundHalfAway((imageWidth - width) * 0.5) + 0.0;
                fittedCrop = new DoubleRect(
                        left,
                        0.0,
                        width,
                        imageHeight,
                        false
                );
            } else if (imageAspectRatio < targetRatio) {
                double height = imageWidth / targetRatio;
                double top = roundHalfAway((imageHeight - height) * 0.5) + 0.0;
                fittedCrop = new DoubleRect(
                        0.0,
                        top,
                        imageWidth,
                        height,
                        false
                );
            } else {
                fittedCrop = cropRegion;
            }
            // With fixedAspect, the fitted crop is rounded outward to whole pixels; in either case
            // it is clipped to the image bounds.
            cropRegion = intersectRects(
                    fixedAspect ? roundOutRect(fittedCrop) : fittedCrop,
                    roundOutRect(cropRegion)
            );
        }

        // The coefficient zooms in around the centre of the crop region. It is clamped to
        // 0.0001..1, so a value above 1 leaves the region at full size. Example: 0.5 on a
        // 4000x3000 region gives a 2000x1500 input at left 1000 and top 750.
        double cropCoefficient = values.cropCoefficient;
        double scale = Math.max(0.0001, Math.min(1.0, cropCoefficient));
        double regionWidth = cropRegion.right;
        double cropWidth = regionWidth * scale;
        double regionHeight = cropRegion.bottom;
        double cropHeight = regionHeight * scale;
        double cropLeft = roundHalfAway((regionWidth - cropWidth) * 0.5) + cropRegion.left;
        double cropTop = roundHalfAway((regionHeight - cropHeight) * 0.5) + cropRegion.top;
        DoubleRect inputRect = new DoubleRect(
                cropLeft,
                cropTop,
                cropWidth,
                cropHeight,
                false
        );
        inputRect = intersectRects(
                fixedAspect ? roundOutRect(inputRect) : inputRect,
                roundOutRect(cropRegion)
        );
        double inputWidth = inputRect.right;
        double inputHeight = inputRect.bottom;
        // noCrop means the final input rectangle covers the full image to within 0.0001 pixels.
        boolean noCrop = Math.abs(0.0 - inputRect.left) <= 0.0001
                && Math.abs(0.0 - inputRect.top) <= 0.0001
                && Math.abs(imageWidth - inputWidth) <= 0.0001
                && Math.abs(imageHeight - inputHeight) <= 0.0001;
        boolean lockOrientation = values.lockOrientation;
        Double lockedLongSide = values.outputLongSide;
        boolean lockedOutputLongSide = lockOrientation && lockedLongSide != null;
        boolean keepAspect = values.keepAspect;
        // Output is rescaled only when keepAspect is on and either a crop happened or a locked
        // long side applies. The target is then the locked long side or the image's own long side;
        // otherwise the crop keeps its size. Example: a 2000x1500 crop of a 4000x3000 image scales
        // by 2 to 4000x3000.
        boolean resizeOutput = keepAspect && (!noCrop || lockedOutputLongSide);
        double cropLongSide = Math.max(inputWidth, inputHeight);
        double targetLongSide;
        if (resizeOutput) {
            if (lockedOutputLongSide) {
                targetLongSide = lockedLongSide;
            } else {
                targetLongSide = Math.max(imageWidthPixels, imageHeightPixels);
            }
        } else {
            targetLongSide = cropLongSide;
        }
        double planningScale = targetLongSide / cropLongSide;
        if (!(planningScale > 0.0) || !Double.isFinite(planningScale)) {
            throw new IOException("Reference crop scale is invalid");
        }
        double outputWidthFloat = inputWidth * planningScale;
        double outputHeightFloat = planningScale * inputHeight;
        // Without fixedAspect nothing is rounded, so a fractional size fails toPixelExtent instead
        // of being truncated.
        int outputWidth = toPixelExtent(
                fixedAspect ? roundHalfAway(outputWidthFloat) : outputWidthFloat,
                "width"
        );
        int outputHeight = toPixelExtent(
                fixedAspect ? roundHalfAway(outputHeightFloat) : outputHeightFloat,
                "height"
        );
        if (fixedRatio == null) {
            int coefficientDirection = cropCoefficient > 1.0 ? 1 : cropCoefficient == 1.0 ? 0 : -1;
        }

        // Builds the canonical text that is hashed below. Each value sits on its own line: doubles
        // as the hex of their raw bits, absent values as none, and flags as 1 or 0, followed by
        // two fixed 0 lines. Changing the format or the header line changes every hash.
        StringBuilder parameterDigest = new StringBuilder("recipe132-crop-params-v1\n");
        parameterDigest.append(fixedRatio == null
                ? "none"
                : Long.toHexString(Double.doubleToLongBits(fixedRatio.doubleValue())));
        parameterDigest.append("\n");
        parameterDigest.append(Long.toHexString(Double.doubleToLongBits(cropCoefficient)));
        parameterDigest.append("\n");
        parameterDigest.append(fixedAspect ? "1" : "0");
        parameterDigest.append("\n");
        parameterDigest.append(keepAspect ? "1" : "0");
        parameterDigest.append("\n");
        parameterDigest.append(lockOrientation ? "1" : "0");
        parameterDigest.append("\n");
        parameterDigest.append(lockedLongSide != null
                ? Long.toHexString(Double.doubleToLongBits(lockedLongSide.doubleValue()))
                : "none");
        parameterDigest.append("\n");
        parameterDigest.append("0");
        parameterDigest.append("\n");
        parameterDigest.append("0");
        parameterDigest.append("\n");
        String canonicalParameters = parameterDigest.toString();
        String parameterHash;
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(canonicalParameters.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(64);
            for (byte value : hash) {
                hex.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            parameterHash = hex.toString();
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }

        // The hash covers the settings only, not the image size, so the same settings give the
        // same hash for images of any size.
        return new UriSlot(
                values,
                inputRect,
                outputWidth,
                outputHeight,
                parameterHash
        );
    }

    /**
     * profile.primary is the camera model id and profile.secondary its alias array, which may be null.
     * Only the first camera model with that id is searched.
     */
    public static boolean matchesDeviceAlias(PromptState profile, String deviceName) {
        String[] aliases = (String[]) profile.secondary;
        if (aliases != null && deviceName != null) {
            for (String alias : aliases) {
                if (deviceName.equals(alias)) {
                    return true;
                }
            }
        }
        // A name that is not an alias still matches when it equals an option id of the profile's
        // camera model.
        for (CameraModel device : CameraMediaUtils.cameraModels) {
            if (((String) profile.primary).equals(device.id)) {
                for (CameraOption option : device.options) {
                    if (deviceName.equals(option.id)) {
                        return true;
                    }
                }
                break;
            }
        }
        return false;
    }

    /**
     * Builds the camera and recipe names shown for a library item. The camera name is the model's
     * display name, then a non-blank bundle id, then a fixed fallback. The recipe name is the
     * matching option's title, then a non-blank recipe id, then Default.
     */
    @NonNull
    public static VideoDecodeFallback buildLibraryLabel(
            String bundleId,
            String recipeId
    ) {
        CameraModel device = CameraMediaUtils.findCameraModel(bundleId);
        String cameraName = device == null
                ? bundleId != null && !bundleId.trim().isEmpty()
                ? bundleId
                : "MM Cam"
                : device.displayName;
        CameraOption preset = findRecipeOption(bundleId, recipeId);
        String filmName = preset == null ? null : preset.title;
        String rawRecipeName = recipeId == null || recipeId.trim().isEmpty()
                ? "Default"
                : recipeId;
        String recipeName = filmName == null || filmName.trim().isEmpty()
                ? rawRecipeName
                : filmName;
        return new VideoDecodeFallback(
                cameraName,
                recipeName,
                false);
    }

    /**
     * Decodes a file into a thumbnail using a power-of-two sample size and RGB_565, then applies
     * the EXIF orientation. Failures and running out of memory during decoding return null. A
     * failure reading EXIF keeps the stored orientation.
     */
    @Nullable
    public static Bitmap loadFileThumbnail(@Nullable File file) {
        if (file == null || !file.isFile() || file.length() <= 0L) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            try {
                BitmapFactory.Options bounds = new BitmapFactory.Options();
                // The bounds pass reads only the header, so the image size is known without
                // allocating pixels.
                bounds.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
                if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
                    return null;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                int sampleSize = 1;
                // The sample size doubles while the next step would still leave the long side at
                // 320 or more. Example: for 4000 pixels, 2000, 1000 and 500 qualify but 250 does
                // not, so the sample size is 8 and the long side is 500.
                while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 320) {
                    sampleSize *= 2;
                }
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                if (bitmap == null) {
                    return null;
                }
            } catch (RuntimeException | OutOfMemoryError error) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                return null;
            }
            int orientation = ExifInterface.ORIENTATION_NORMAL;
            try {
                orientation = new ExifInterface(file.getAbsolutePath()).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
            } catch (IOException | RuntimeException exception) {
                // Fall back to the stored pixel orientation.
            }
            Matrix matrix = orientationMatrix(orientation);
            if (matrix == null) {
                return bitmap;
            }
            Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            // createBitmap can return the same bitmap, so the source is recycled only when a new
            // bitmap was made.
            if (rotated != bitmap) {
                bitmap.recycle();
            }
            return rotated;
        } catch (RuntimeException | OutOfMemoryError error) {
            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
            return null;
        }
    }

    /**
     * Edits the object returned by library.a() and drops the negatives of the given photos. The
     * first pass collects the negativeID of each selected photo. The second calls t("negativeID")
     * on every photo that shares one of those negatives, including unselected ones, and records
     * their ids. The third passes the non-matching negatives to copy.l under negatives and
     * collects raw file names. An absent key, or one that is not an I1.p_2, fails.
     */
    public static LibraryMigration removeNegativesForPhotos(I1.t_2 library, Set photoIds) {
        K1.o_2 members = library.a;
        if (members.containsKey("photos") && library.q("photos") instanceof I1.p_2
                && members.containsKey("negatives") && library.q("negatives") instanceof I1.p_2) {
            I1.t_2 copy = library.a();
            I1.p_2 photos = copy.r("photos");
            if (photoIds == null) {
                // Null photo ids act as an empty set, so nothing is matched and the negatives are
                // passed on unchanged.
                photoIds = Collections.EMPTY_SET;
            }
            LinkedHashSet<String> negativeIds = new LinkedHashSet<>();
            for (Object element : photos.a) {
                I1.q_2 value = (I1.q_2) element;
                if (!(value instanceof I1.t_2)) {
                    continue;
                }
                I1.t_2 photo = value.h();
                String id = readReferenceString(photo, "id");
                String negativeId = readReferenceString(photo, "negativeID");
                if (id != null && photoIds.contains(id) && negativeId != null) {
                    negativeIds.add(negativeId);
                }
            }
            LinkedHashSet<String> detachedPhotoIds = new LinkedHashSet<>();
            if (!negativeIds.isEmpty()) {
                for (Object element : photos.a) {
                    I1.q_2 value = (I1.q_2) element;
                    if (!(value instanceof I1.t_2)) {
                        continue;
                    }
                    I1.t_2 photo = value.h();
                    if (!negativeIds.contains(readReferenceString(photo, "negativeID"))) {
                        continue;
                    }
                    String id = readReferenceString(photo, "id");
                    if (id != null) {
                        detachedPhotoIds.add(id);
                    }
                    photo.t("negativeID");
                }
            }
            ArrayList<String> rawFileNames = new ArrayList<>();
            I1.p_2 remainingNegatives = new I1.p_2();
            for (Object element : copy.r("negatives").a) {
                I1.q_2 value = (I1.q_2) element;
                if (!(value instanceof I1.t_2)) {
                    // Entries that are not I1.t_2 are kept as they are, not dropped.
                    remainingNegatives.l(value);
                    continue;
                }
                I1.t_2 negative = value.h();
                if (!negativeIds.contains(readReferenceString(negative, "id"))) {
                    remainingNegatives.l(negative);
                    continue;
                }
                String rawFileName = readReferenceString(negative, "rawFileName");
                if (rawFileName != null) {
                    // Only plain file names are accepted. A name with a slash or backslash, or
                    // equal to . or .., fails the whole call before anything is returned.
                    if (rawFileName.contains("/") || rawFileName.contains("\\")
                            || ".".equals(rawFileName) || "..".equals(rawFileName)) {
                        throw new IllegalArgumentException("Negative RAW file name is unsafe");
                    }
                    rawFileNames.add(rawFileName);
                }
            }
            copy.l(remainingNegatives, "negatives");
            return new LibraryMigration(copy, negativeIds, detachedPhotoIds, rawFileNames);
        }
        throw new IllegalArgumentException("MM Cam library payload is incomplete");
    }

    /**
     * Byte-array counterpart of loadFileThumbnail, with the same 320-pixel power-of-two sampling
     * and RGB_565 decoding. The EXIF orientation is read from the same bytes. When mirrored is not
     * null, the orientation is first adjusted through CameraPhotoUtils.mirrorOrientation. Data
     * shorter than 4 bytes, data that cannot be decoded, and running out of memory all give null.
     */
    @Nullable
    public static Bitmap decodeThumbnail(@Nullable byte[] data, @Nullable Boolean mirrored) {
        if (data == null || data.length < 4) {
            return null;
        }
        Bitmap bitmap = null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth > 0 && bounds.outHeight > 0) {
                int sampleSize = 1;
                while (Math.max(bounds.outWidth, bounds.outHeight) / (sampleSize * 2) >= 320) {
                    sampleSize *= 2;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
                if (bitmap == null) {
                    return null;
                }
                int orientation = readExifOrientation(data);
                Matrix matrix = orientationMatrix(mirrored != null
                        ? CameraPhotoUtils.mirrorOrientation(orientation, mirrored.booleanValue())
                        : orientation);
                if (matrix == null) {
                    return bitmap;
                }
                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
                if (rotated != bitmap) {
                    bitmap.recycle();
                }
                return rotated;
            }
        } catch (RuntimeException | OutOfMemoryError error) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        return null;
    }

    /**
     * Returns 3 when y is above 4 and above 1.08 times |x| at a distance of at least 16. It
     * returns 2 at that distance when |x| exceeds 10, and 1 otherwise; zone 3 is tested first.
     * Example: (5, 20) is about 20.6 away with 20 > 5.4, giving 3; (20, 5) gives 2; (3, 3) is
     * closer than 16 and gives 1.
     */
    public static int classifyLensZone(float normalizedX, float normalizedY) {
        float angle = Math.abs(normalizedX);
        if (normalizedY > 4f && normalizedY > 1.08f * angle
                && (float) Math.hypot(normalizedX, normalizedY) >= 16f) {
            return 3;
        }
        if (angle > 10f && (float) Math.hypot(normalizedX, normalizedY) >= 16f) {
            return 2;
        }
        return 1;
    }

    /**
     * Converts a single-plane DEPTH16 image into an oriented float map. Each range becomes 1000 /
     * range, and samples with zero range or zero confidence are invalid. Valid values are scaled
     * to 0..1 between the smallest and largest, so the nearest surface maps to 1, and invalid
     * pixels are stored as -1. The map is turned by a multiple of a quarter turn and can be
     * mirrored horizontally.
     */
    @NonNull
    public static EncoderSession buildDepthMap(Image depth, int rotationDegrees,
                                           boolean mirrored) throws IOException {
        if (depth == null || depth.getFormat() != ImageFormat.DEPTH16
                || depth.getPlanes() == null || depth.getPlanes().length != 1) {
            throw new IOException("M3D requires a single-plane DEPTH16 image");
        }
        Image.Plane plane = depth.getPlanes()[0];
        ByteBuffer buffer = plane.getBuffer();
        int width = depth.getWidth();
        int height = depth.getHeight();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // Brings any angle into 0..359, so -90 becomes 270 and 450 becomes 90.
        int normalizedRotation = ((rotationDegrees % 360) + 360) % 360;
        if (normalizedRotation != 0 && normalizedRotation != 90
                && normalizedRotation != 180 && normalizedRotation != 270) {
            throw new IOException("M3D depth orientation must be a quarter-turn");
        }
        if (buffer == null || width <= 0 || height <= 0 || pixelStride < 2
                || rowStride < width * pixelStride) {
            throw new IOException("M3D DEPTH16 plane layout is invalid");
        }
        int lastRow = height - 1;
        int lastColumn = width - 1;
        // The last pixel's offset must leave two readable bytes. It is computed in long so large
        // strides cannot overflow.
        long lastPixelOffset = (long) lastColumn * pixelStride + (long) lastRow * rowStride;
        if (lastPixelOffset + 2L > buffer.remaining()) {
            throw new IOException("M3D DEPTH16 plane is truncated");
        }

        // duplicate has its own position and byte order, so the caller's buffer is not changed.
        // Absolute reads are offset by the original position.
        ByteBuffer depthBuffer = buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        int basePosition = buffer.position();
        int pixelCount = width * height;
        float[] sourceDepth = new float[pixelCount];
        float minimumDepth = Float.POSITIVE_INFINITY;
        float maximumDepth = Float.NEGATIVE_INFINITY;
        int finitePixels = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // DEPTH16: low 13 bits hold the range, the top 3 bits the confidence code.
                short sample = depthBuffer.getShort(x * pixelStride + (y * rowStride + basePosition));
                int range = sample & 0x1fff;
                int confidenceCode = (sample & 0xffff) >>> 13 & 7;
                float confidence;
                // Code 0 counts as full confidence and code 1 as none. Codes 2 to 7 map to (code -
                // 1) / 7, so 4 gives 3/7.
                if (confidenceCode == 0) {
                    confidence = 1f;
                } else if (confidenceCode == 1) {
                    confidence = 0f;
                } else {
                    confidence = (confidenceCode - 1) / 7f;
                }
                // For example, a range of 500 gives 2.0 and 2000 gives 0.5. NaN marks samples that
                // carry no usable depth.
                float inverseDepth = range > 0 && confidence > 0f
                        ? 1000f / range
                        : Float.NaN;
                sourceDepth[y * width + x] = inverseDepth;
                if (Float.isFinite(inverseDepth) && inverseDepth > 0f) {
                    minimumDepth = Math.min(minimumDepth, inverseDepth);
                    maximumDepth = Math.max(maximumDepth, inverseDepth);
                    finitePixels++;
                }
            }
        }
        // A map whose valid samples all share one value is also rejected, since the scaling below
        // would divide by zero.
        if (finitePixels == 0 || !Float.isFinite(minimumDepth)
                || !Float.isFinite(maximumDepth) || maximumDepth <= minimumDepth) {
            throw new IOException("M3D DEPTH16 image has no finite non-zero depth range");
        }

        int outputWidth = normalizedRotation == 90 || normalizedRotation == 270
                ? height
                : width;
        int outputHeight = normalizedRotation == 90 || normalizedRotation == 270
                ? width
                : height;
        float[] values = new float[outputWidth * outputHeight];
        float range = 1f / (maximumDepth - minimumDepth);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int[] oriented;
                // oriented holds the destination x and y. At 90 degrees, source (x, y) goes to
                // (lastRow - y, x), a clockwise turn: in a 2x3 image, pixel (0, 0) lands at (2, 0)
                // of the 3x2 output.
                switch (normalizedRotation) {
                    case 90:
                        oriented = new int[] {lastRow - y, x};
                        break;
                    case 180:
                        oriented = new int[] {lastColumn - x, lastRow - y};
                        break;
                    case 270:
                        oriented = new int[] {y, lastColumn - x};
                        break;
                    default:
                        oriented = new int[] {x, y};
                        break;
                }
                // Mirroring is applied after rotation, in output coordinates.
                int outputX = mirrored ? outputWidth - 1 - oriented[0] : oriented[0];
                float value = sourceDepth[y * width + x];
                values[oriented[1] * outputWidth + outputX] = Float.isFinite(value)
                        ? Math.max(0f, Math.min(1f, (value - minimumDepth) * range))
                        : -1f;
            }
        }
        return new EncoderSession(
                outputWidth,
                outputHeight,
                values,
                normalizedRotation,
                mirrored,
                finitePixels,
                pixelCount - finitePixels,
                minimumDepth,
                maximumDepth);
    }

    /**
     * Chooses Bayer RAW or a raster fallback for a lens. Front cameras always fall back, with
     * reason front_camera, even if they report RAW support. Other cameras get RAW only when the
     * capability, the stream map and a RAW output are all present, and otherwise fall back with
     * raw_unavailable. A null lens gives null.
     */
    @Nullable
    public static CameraCatalog selectRawCaptureMode(
            @Nullable WorkflowHolder lens,
            boolean frontFacing,
            boolean supportsRawCapabilities,
            boolean streamMapAvailable,
            boolean rawOutputAvailable) {
        if (lens == null) {
            return null;
        }
        if (frontFacing) {
            return new CameraCatalog(
                    lens,
                    false,
                    "raster_fallback",
                    "front_camera");
        }
        if (supportsRawCapabilities && streamMapAvailable && rawOutputAvailable) {
            return new CameraCatalog(
                    lens,
                    true,
                    "bayer_raw",
                    null);
        }
        return new CameraCatalog(
                lens,
                false,
                "raster_fallback",
                "raw_unavailable");
    }

    /**
     * Best-effort delete: a null Uri does nothing, and the number of deleted rows is not checked.
     */
    public static void deleteQuietly(Context context, Uri uri) {
        if (uri != null) {
            try {
                context.getContentResolver().delete(uri, null, null);
            } catch (RuntimeException ignored) {
                // Preserve the public operation's original failure.
            }
        }
    }

    /**
     * Wraps originalError with the message and attaches each non-null extra error as suppressed.
     * Any that is the new exception or its cause is skipped, since addSuppressed rejects
     * self-suppression and the cause is already reported.
     */
    @NonNull
    public static IOException buildSuppressedError(
            @NonNull String message,
            Exception originalError,
            @Nullable Exception... suppressedErrors
    ) {
        IOException failure = new IOException(message, originalError);
        for (Exception suppressedError : suppressedErrors) {
            if (suppressedError != null && suppressedError != failure
                    && suppressedError != failure.getCause()) {
                failure.addSuppressed(suppressedError);
            }
        }
        return failure;
    }

    /**
     * A strict delete: a null Uri, or anything other than exactly one deleted row, is a failure,
     * and part names what could not be rolled back. A runtime failure from the resolver propagates
     * unchanged.
     */
    public static void rollbackLivePhotoVideo(
            @NonNull Context context,
            @Nullable Uri uri,
            @NonNull String part
    ) throws IOException {
        if (uri == null
                || context.getContentResolver().delete(uri, null, null) != 1) {
            throw new IOException("Unable to roll back the Live Photo ".concat(part));
        }
    }

    /**
     * Undoes PublishResult entries from last to first, so later publications are reversed before
     * earlier ones. A row inserted by the session is deleted. For a record that existed before,
     * the system Uri is detached, and only once its row was deleted. A record the session created
     * is deleted. Errors do not stop the loop: the first becomes the thrown exception, and later
     * ones are added as suppressed.
     */
    public static void rollbackPublications(
            @NonNull Context context,
            @NonNull ArrayList<PublishResult> results
    ) {
        try {
            if (context == null) {
                throw new NullPointerException("context/results");
            }
            Context appContext = context.getApplicationContext();
            ContentResolver resolver = appContext.getContentResolver();
            FilmRollLibrary library = new FilmRollLibrary(appContext);
            IOException failure = null;
            for (int index = results.size() - 1; index >= 0; index--) {
                PublishResult result = results.get(index);
                if (result == null) {
                    continue;
                }
                Uri uri = result.uri;
                boolean mediaDeleted = false;
                if (result.mediaInserted && uri != null) {
                    try {
                        // The delete count is not checked, so any delete that does not throw
                        // counts as removed.
                        resolver.delete(uri, null, null);
                        mediaDeleted = true;
                    } catch (RuntimeException deleteError) {
                        if (failure == null) {
                            failure = new IOException(
                                    "Unable to roll back a system photo", deleteError);
                        } else {
                            failure.addSuppressed(deleteError);
                        }
                    }
                }
                String id = result.id;
                boolean recordCreated = result.created;
                if (mediaDeleted && !recordCreated) {
                    try {
                        library.detachSystemMedia(id, uri.toString());
                    } catch (IOException detachError) {
                        if (failure == null) {
                            failure = detachError;
                        } else {
                            failure.addSuppressed(detachError);
                        }
                    }
                }
                if (recordCreated) {
                    try {
                        library.deleteRecord(id);
                    } catch (IOException removalError) {
                        if (failure == null) {
                            failure = removalError;
                        } else {
                            failure.addSuppressed(removalError);
                        }
                    }
                }
            }
            if (failure != null) {
                throw failure;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * If the immediate delete fails, the file is scheduled for deletion when the VM exits. A null
     * or missing file is ignored.
     */
    public static void deleteFileQuietly(@Nullable File file) {
        if (file != null && file.exists() && !file.delete()) {
            file.deleteOnExit();
        }
    }

    /**
     * Rounds halves away from zero, unlike Math.round, which takes -2.5 to -2; here 2.5 gives 3
     * and -2.5 gives -3. Negative inputs that round to zero come back as -0.0, because Math.ceil
     * keeps the sign.
     */
    public static double roundHalfAway(double value) {
        return value < 0.0
                ? Math.ceil(value - 0.5)
                : Math.floor(value + 0.5);
    }

    /**
     * Null input gives an empty array. Null entries stay null at the same index, so positions line
     * up with the source, and planDepthCapture skips them.
     */
    @NonNull
    public static Dimensions[] toCameraSizes(Size[] source) {
        if (source == null) {
            return new Dimensions[0];
        }
        Dimensions[] result = new Dimensions[source.length];
        for (int index = 0; index < source.length; index++) {
            Size size = source[index];
            result[index] = size == null
                    ? null
                    : new Dimensions(size.getWidth(), size.getHeight());
        }
        return result;
    }

    /**
     * Returns the element closest to requested. On a tie the earlier element wins, since only a
     * strictly smaller distance replaces it. Null or empty lists give 0. Example: values 30 and 60
     * with requested 45 give 30.
     */
    public static int nearestValue(List<Integer> values, int requested) {
        int bestValue = 0;
        if (values != null && !values.isEmpty()) {
            bestValue = values.get(0);
            int bestDistance = Math.abs(bestValue - requested);
            for (Integer candidate : values) {
                int value = candidate;
                int distance = Math.abs(value - requested);
                if (distance < bestDistance) {
                    bestValue = value;
                    bestDistance = distance;
                }
            }
        }
        return bestValue;
    }

    /**
     * gentleUnit is the gain divided by the larger of 180 and 0.36 times electronicShutterInverse,
     * clamped to 0..1, and most outputs are linear in it. A negative gain counts as 0, and
     * highlight compression depends only on thermalDiffuser. Example: gain 90 with
     * electronicShutterInverse 100 gives 0.5, so highlight protection is 0.88, black lift 13,
     * shadow balance 0.58 and film stock 0.15.
     */
    public static ColorAppearance buildToneParams(float thermalDiffuser,
                                                  float sensorGain,
                                                  float electronicShutterInverse) {
        float gain = Math.max(0f, sensorGain);
        float gentleUnit = Math.max(0f, Math.min(1f,
                gain / Math.max(180f, electronicShutterInverse * 0.36f)));
        float exposureCompensation = 1f - 0.24f * gentleUnit;
        float highlightProtection = Math.max(0.72f, exposureCompensation);
        float highlightCompression = 0.55f * thermalDiffuser;
        float blackLift = gentleUnit * 26f;
        float shadowBalance = Math.max(0f, 1f - 0.84f * gentleUnit);
        float filmStock = Math.max(0f, 1f - gentleUnit * 1.7f);
        return new ColorAppearance(
                highlightProtection,
                highlightCompression,
                gain,
                blackLift,
                shadowBalance,
                filmStock);
    }

    /**
     * Writes a Camera2 RAW image to a private DNG through DngCreator. It stages the data as
     * name.dng.partial, syncs it to storage and renames it to name.dng, so a file with the final
     * name is complete. The image is closed on every path, including incomplete inputs. IO
     * failures delete both files and are rethrown, runtime failures are wrapped in an IOException,
     * and OutOfMemoryError deletes the files before propagating.
     */
    public static NegativeResult writeRawDng(File cacheDirectory, CameraCharacteristics characteristics,
                                               CaptureResult captureResult, Image image) throws IOException {
        if (cacheDirectory == null || characteristics == null || captureResult == null || image == null) {
            if (image != null) {
                try {
                    image.close();
                } catch (RuntimeException ignored) {
                    // The missing inputs are reported below.
                }
            }
            throw new IOException("RAW capture inputs are incomplete");
        }
        File partialFile = null;
        File dngFile = null;
        try {
            NegativeResult result;
            try {
                File directory = new File(cacheDirectory, "mm-negative-capture");
                if (!directory.isDirectory() && !directory.mkdirs() || !directory.isDirectory()) {
                    throw new IOException("Unable to create private DNG staging directory");
                }
                // A random UUID name keeps separate captures from colliding in the shared staging
                // directory.
                String name = UUID.randomUUID().toString();
                partialFile = new File(directory, name + ".dng.partial");
                dngFile = new File(directory, name + ".dng");
                int width = image.getWidth();
                int height = image.getHeight();
                // Size and timestamp are read before the image is written and closed, since an
                // Image cannot be read after close.
                long timestamp = image.getTimestamp();
                try (DngCreator creator = new DngCreator(characteristics, captureResult)) {
                    try (FileOutputStream output = new FileOutputStream(partialFile)) {
                        creator.writeImage(output, image);
                        output.flush();
                        // sync forces the bytes to storage before the rename below.
                        output.getFD().sync();
                    }
                }
                // Publish the DNG only once it is complete on disk.
                if (!partialFile.isFile() || partialFile.length() <= 0L || !partialFile.renameTo(dngFile)) {
                    throw new IOException("Unable to atomically stage Camera2 DNG");
                }
                result = new NegativeResult(true, true, null, dngFile, width, height, timestamp);
            } catch (Throwable error) {
                try {
                    image.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
            image.close();
            return result;
        } catch (IOException error) {
            deleteFileQuietly(partialFile);
            deleteFileQuietly(dngFile);
            throw error;
        } catch (RuntimeException error) {
            deleteFileQuietly(partialFile);
            deleteFileQuietly(dngFile);
            throw new IOException("Unable to encode Camera2 RAW as DNG", error);
        } catch (OutOfMemoryError error) {
            deleteFileQuietly(partialFile);
            deleteFileQuietly(dngFile);
            throw error;
        }
    }

    /**
     * Picks the largest DEPTH16 size and, when depth output exists and is not exclusive, the JPEG
     * size whose aspect best matches the target. Otherwise the plan is disabled with the first
     * failing reason: no depth output, an exclusive stream, no depth size, or no JPEG size.
     * Example: for a 4:3 target, 4032x3024 beats 1920x1440 on area, and both beat 3840x2160 on
     * aspect.
     */
    public static DepthPlan planDepthCapture(MediaSource capabilities, Dimensions target) {
        Dimensions jpegSize = null;
        Dimensions[] depthSizes = (Dimensions[]) capabilities.payload;
        Dimensions depthSize = null;
        if (depthSizes != null) {
            long largestArea = -1L;
            for (Dimensions candidate : depthSizes) {
                if (candidate != null) {
                    long area = (long) candidate.width * candidate.height;
                    if (area > largestArea) {
                        depthSize = candidate;
                        largestArea = area;
                    }
                }
            }
        }
        boolean depthExclusive = capabilities.allowShare;
        boolean depthOutput = capabilities.allowEdit;
        if (depthOutput && !depthExclusive && depthSize != null) {
            Dimensions[] jpegSizes = (Dimensions[]) capabilities.source;
            if (jpegSizes != null && jpegSizes.length != 0) {
                double targetAspect = (double) target.width / target.height;
                double bestDelta = Double.MAX_VALUE;
                long bestArea = -1L;
                for (Dimensions candidate : jpegSizes) {
                    if (candidate != null) {
                        int width = candidate.width;
                        int height = candidate.height;
                        double delta = Math.abs((double) width / height - targetAspect);
                        long area = (long) width * height;
                        // A smaller aspect difference wins outright; within 1e-9 of the best
                        // difference, the larger area wins.
                        if (delta < bestDelta - 1e-09 || Math.abs(delta - bestDelta) <= 1e-09 && area > bestArea) {
                            bestDelta = delta;
                            jpegSize = candidate;
                            bestArea = area;
                        }
                    }
                }
            }
            if (jpegSize != null) {
                return new DepthPlan(true, "camera2_depth16", null, jpegSize, depthSize);
            }
        }
        String reason = !depthOutput ? "d3d_camera2_depth_output_unavailable"
                : depthExclusive ? "d3d_depth_stream_is_exclusive"
                : depthSize == null ? "d3d_depth16_stream_unavailable"
                : "d3d_synchronized_jpeg_stream_unavailable";
        return new DepthPlan(false, null, reason, null, null);
    }

    /**
     * Streams the content through SHA-256 and compares the lowercase hex with expectedSha256, so
     * an uppercase expected value does not match. It stops and returns false as soon as more than
     * expectedLength bytes arrive, and also returns false for a shorter stream or a null stream.
     */
    public static boolean verifyContentDigest(
            ContentResolver resolver,
            Uri uri,
            int expectedLength,
            String expectedSha256
    ) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = resolver.openInputStream(uri)) {
                if (input == null) {
                    return false;
                }
                byte[] buffer = new byte[256 * 1024];
                int total = 0;
                int read;
                while ((read = input.read(buffer)) >= 0) {
                    if (read == 0) {
                        continue;
                    }
                    total += read;
                    if (total > expectedLength) {
                        return false;
                    }
                    digest.update(buffer, 0, read);
                }
                if (total != expectedLength) {
                    return false;
                }
            }
            StringBuilder actual = new StringBuilder(64);
            for (byte value : digest.digest()) {
                actual.append(String.format(Locale.US, "%02x", value & 0xff));
            }
            return expectedSha256.equals(actual.toString());
        } catch (NoSuchAlgorithmException error) {
            throw new IOException("SHA-256 is unavailable", error);
        }
    }

    // Maps an EXIF orientation to the matrix that displays the image upright.
    @Nullable
    public static Matrix orientationMatrix(int orientation) {
        Matrix matrix = new Matrix();
        // Values 2 to 8 are handled. Normal and unknown values return null, which lets callers
        // skip the extra bitmap copy. For 5 and 7, the rotation is applied first and the
        // horizontal flip after it.
        switch (orientation) {
            case 2:
                matrix.setScale(-1.0F, 1.0F);
                return matrix;
            case 3:
                matrix.setRotate(180.0F);
                return matrix;
            case 4:
                matrix.setScale(1.0F, -1.0F);
                return matrix;
            case 5:
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                return matrix;
            case 6:
                matrix.setRotate(90.0F);
                return matrix;
            case 7:
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                return matrix;
            case 8:
                matrix.setRotate(-90.0F);
                return matrix;
            default:
                return null;
        }
    }

    /**
     * Single exports use the timestamp. Batch exports ignore it and join the first 24 characters
     * after the last dot in bundleId with the first 16 hex digits of the content hash. Both parts
     * must be that long, or substring throws. With the batch identity MMImageStudioRecipeV1.batch.
     * followed by 64 hex digits, the name is MMStudio_Batch_ plus 24 hex digits, an underscore and
     * 16 hash digits.
     */
    @NonNull
    public static String buildDisplayName(
            @NonNull ExportResult result,
            @NonNull String bundleId,
            boolean batch,
            @NonNull String stamp
    ) {
        String extension = result.extension;
        return !batch
                ? "MMStudio_" + stamp + "." + extension
                : "MMStudio_Batch_"
                + bundleId.substring(bundleId.lastIndexOf('.') + 1)
                .substring(0, 24)
                + "_" + result.sha256.substring(0, 16)
                + "." + extension;
    }

    /**
     * Exports a private library item to MediaStore and marks it exported. It returns 2 when the
     * item's existing system Uri is still available and 1 after a new export. Videos are published
     * as video files, other kinds as a still, and livePhoto items publish the video too and store
     * the pair. If a later step fails, every Uri published in this call is deleted before the
     * error is rethrown.
     */
    public static int saveLibraryItem(
            Context context,
            FilmRollLibrary library,
            MediaItem4 item
    ) {
        try {
            if (item == null) {
                throw new IOException("Missing MM Cam library item");
            }
            Uri systemUri = item.systemUri;
            if (systemUri != null
                    && CameraMediaUtils.isMediaAvailable(context, systemUri)) {
                return 2;
            }
            String kind = item.kind;
            boolean video = "video".equals(kind);
            Uri videoUri = null;
            File videoFile = item.video;
            String id = item.id;
            if (video) {
                Uri publishedVideo = publishVideoFile(context, item, videoFile);
                try {
                    library.markExported(id, publishedVideo, null);
                    return 1;
                } catch (Exception error) {
                    deleteQuietly(context, publishedVideo);
                    throw error instanceof IOException
                            ? (IOException) error
                            : new IOException(
                            "Unable to save MM Cam media to Photos",
                            error);
                }
            }
            UriCallback photoPlan = CameraMediaUtils.ignoreInsert;
            String bundleId = item.bundleId;
            String recipeId = item.recipeId;
            Uri stillUri = CameraMediaUtils.publishStill(
                    context,
                    item.photo,
                    bundleId,
                    bundleId,
                    recipeId,
                    photoPlan);
            if (!"livePhoto".equals(kind)) {
                try {
                    library.markExported(id, stillUri, null);
                    return 1;
                } catch (Exception error) {
                    deleteQuietly(context, stillUri);
                    throw error instanceof IOException
                            ? (IOException) error
                            : new IOException(
                            "Unable to save MM Cam media to Photos",
                            error);
                }
            }
            boolean pairStored = false;
            try {
                videoUri = publishVideoFile(context, item, videoFile);
                pairStored = savePairRecord(context, stillUri, videoUri);
                if (!pairStored) {
                    throw new IOException("Unable to preserve the Live Photo relationship");
                }
                library.markExported(id, stillUri, videoUri);
                return 1;
            } catch (Exception error) {
                // Only entries this call wrote are removed.
                if (pairStored) {
                    context.getSharedPreferences("mmcam-live-photo-pairs-v1", Context.MODE_PRIVATE).edit()
                            .remove(stillUri.toString())
                            .remove(videoUri.toString())
                            .commit();
                }
                // deleteQuietly accepts the null videoUri that remains when publishVideoFile
                // itself threw.
                deleteQuietly(context, videoUri);
                deleteQuietly(context, stillUri);
                throw error instanceof IOException
                        ? (IOException) error
                        : new IOException(
                        "Unable to save MM Cam media to Photos",
                        error);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Rejects a null address, a port outside 1..65535, null identities, or a secret that is not
     * exactly 32 bytes long.
     */
    public static void validateMigrationEndpoint(
            InetAddress receiverAddress,
            int receiverPort,
            UUID tlsPskIdentity,
            UUID tlsPskKeyIdentifier,
            byte[] tlsPskSecret
    ) throws IOException {
        if (receiverAddress == null || receiverPort < 1 || receiverPort > 65535) {
            throw new IOException("Valid migration endpoint required");
        }
        if (tlsPskIdentity == null || tlsPskKeyIdentifier == null
                || tlsPskSecret.length != 32) {
            throw new IOException("Valid migration session credentials required");
        }
    }

    /**
     * Combines a scene value and a highlight lock into an EV bias clamped to -3..3. Non-finite
     * inputs become 0, and a non-finite or non-positive gain becomes 1. Example: scene 1.0, lock
     * 144 and gain 2 give 1 - 144 / 144 = 0.
     */
    public static float computeEvBias(
            float sceneMeasurementZ,
            float highlightLockValue,
            float systemGain
    ) {
        float scene = Float.isFinite(sceneMeasurementZ) ? sceneMeasurementZ : 0f;
        float relativeLock = Float.isFinite(highlightLockValue) ? highlightLockValue : 0f;
        float gain = Float.isFinite(systemGain) && systemGain > 0f ? systemGain : 1f;
        float normalizedLock = relativeLock / (gain * 72f);
        return Math.max(
                -3f,
                Math.min(3f, scene - normalizedLock)
        );
    }

    /**
     * Free users get the free label. Premium monthly and annual plans use a store-specific label
     * when source is google_play, and lifetime has a single label. Any other or null period falls
     * back to the generic access message.
     */
    @StringRes
    public static int selectPlanLabel(
            boolean premium,
            BillingPeriod period,
            String source
    ) {
        if (!premium) {
            return R.string.paywall_status_free;
        }
        boolean google = "google_play".equals(source);
        if (period == BillingPeriod.MONTHLY) {
            return google
                    ? R.string.paywall_option_google_play_monthly
                    : R.string.paywall_option_monthly;
        }
        if (period == BillingPeriod.ANNUAL) {
            return google
                    ? R.string.paywall_option_google_play_annual
                    : R.string.paywall_option_annual;
        }
        if (period == BillingPeriod.LIFETIME) {
            return R.string.paywall_option_lifetime;
        }
        return R.string.billing_access_message;
    }

    /**
     * Builds a browsable VIEW intent for the checked HTTPS URL and wraps it in a chooser. A
     * non-Activity context needs FLAG_ACTIVITY_NEW_TASK to start an activity, so the flag is added
     * only there.
     */
    @NonNull
    public static Intent buildBrowserChooser(@StringRes int titleResource,
                                             @NonNull Context context,
                                             @NonNull String url) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(requireHttpsUrl(url)));
        view.addCategory(Intent.CATEGORY_BROWSABLE);
        Intent chooser = Intent.createChooser(view, context.getString(titleResource));
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return chooser;
    }

    /**
     * Sets the display name from a millisecond timestamp, the MP4 type, the capture time, the
     * size, the duration and the recipe description. On API 29+ the row goes to a fixed Movies
     * subfolder and is created pending, so it stays hidden until publishEditedVideo clears
     * IS_PENDING.
     */
    @NonNull
    public static ContentValues buildVideoValues(
            @NonNull VideoMetadata metadata,
            String bundleId,
            String recipeId
    ) {
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.Video.Media.DISPLAY_NAME, "MMCam_Edit_" + stamp + ".MP4");
        values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
        values.put(MediaStore.Video.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Video.Media.WIDTH, metadata.width);
        values.put(MediaStore.Video.Media.HEIGHT, metadata.height);
        values.put(MediaStore.Video.Media.DURATION, metadata.durationMs);
        values.put(MediaStore.Video.Media.DESCRIPTION, CameraMediaUtils.describeRecipe(bundleId, recipeId));
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/MM Cam");
            values.put(MediaStore.Video.Media.IS_PENDING, 1);
        }
        return values;
    }

    /**
     * A null pair counts as success. Otherwise the result is that of commit, which is false when
     * the change did not reach storage.
     */
    public static boolean removeLivePhotoPair(
            @NonNull Context context,
            @Nullable UriPair pair
    ) {
        return pair == null || livePhotoPrefs(context).edit()
                .remove(pair.sourceUri.toString())
                .remove(pair.resultUri.toString())
                .commit();
    }

    /**
     * Batch rows take their description from the bundleId argument, which the batch path fills
     * with the revision identity, so findExistingImageStudioOutput can compute the same
     * description. Single exports use the fixed recipe id. On API 29+ rows are created pending in
     * a fixed Pictures subfolder.
     */
    @NonNull
    public static ContentValues buildImageValues(
            @NonNull ExportResult result,
            @Nullable String bundleId,
            boolean batch
    ) {
        String stamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss_SSS",
                Locale.US
        ).format(new Date());
        ContentValues values = new ContentValues();
        values.put(
                MediaStore.Images.Media.DISPLAY_NAME,
                buildDisplayName(result, bundleId, batch, stamp)
        );
        values.put(MediaStore.Images.Media.MIME_TYPE, result.mimeType);
        values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
        values.put(MediaStore.Images.Media.WIDTH, result.width);
        values.put(MediaStore.Images.Media.HEIGHT, result.height);
        values.put(
                MediaStore.Images.Media.DESCRIPTION,
                CameraMediaUtils.describeRecipe("mm.imageStudio", batch
                        ? bundleId : "MMImageStudioRecipeV1")
        );
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(
                    MediaStore.Images.Media.RELATIVE_PATH,
                    "Pictures/MM Cam"
            );
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
        }
        return values;
    }

    /**
     * Makes sure the text has a dot or an exponent, so it reads as a float literal. Non-finite
     * values throw because there is no numeric literal for them.
     */
    @NonNull
    public static String formatShaderFloat(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite shader value");
        }
        String text = Float.toString(value);
        return text.indexOf('.') < 0 && text.indexOf('E') < 0 && text.indexOf('e') < 0
                ? text.concat(".0")
                : text;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast a no-op, so the original throwable is thrown unchanged. The
        // RuntimeException return type lets callers write throw sneakyThrow(...) to end a branch.
        throw (T) thrown;
    }
}
