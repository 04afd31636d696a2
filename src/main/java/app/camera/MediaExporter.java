/*
 * Grab bag of media export, settings and UI helpers that all share one untyped host field, whose
 * real type depends on the constructor used. Each instance method casts host to the type it
 * expects, so a call on an exporter built with a different host throws ClassCastException.
 * exportM3d renders timeline frames on the GPU into an H.264 Surface encoder, writes to a hidden
 * .part file, reopens it with verifyOutputContainer and only then renames it into place.
 * publishToMediaStore stages the video as a private record first and optionally copies it into the
 * system video collection, rolling back or retaining each side depending on which step failed.
 */
package app.camera;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.system.ErrnoException;
import android.system.Os;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import app.camera.core.WorkflowHolder;
import app.input.BitmapRecord;
import imaging.FrameSize;
import keyexchange.RotationState;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.GalleryActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MediaExporter {

    /**
     * Holds a SettingsStore, ImageDetailActivity, Dialog, GalleryActivity, Context, AtomicBoolean
     * or BitmapRecord, depending on which method this instance serves.
     */
    public Object host;

    public MediaExporter(Object host) {
        this.host = host;
    }

    // Only the second argument is kept.
    public MediaExporter(Object ignored, Object host) {
        this.host = host;
    }

    public MediaExporter(CameraPickerActivity context) {
        Context applicationContext = context.getApplicationContext();
        // Falls back to the passed activity when there is no application context, so preferences
        // resolve either way.
        SharedPreferences preferences =
                (applicationContext != null ? applicationContext : context)
                        .getSharedPreferences(
                                "mm-camera-runtime-preferences-v2", 0);
        host = new SettingsStore(preferences);
    }

    /**
     * Leaves host null; only valid when a factory assigns host right away, as fromDecodeSettings
     * does.
     */
    public MediaExporter() {}

    public static MediaExporter fromDecodeSettings(
            RawDecodeSettings request) throws IOException {
        MediaExporter exporter = new MediaExporter();
        // The rotation state is built from the request's orientation and enabled flag, with a
        // fixed 4 passed as its second argument.
        exporter.host = new BitmapRecord(
                request.payloadFingerprint,
                request.nativeWidth,
                request.nativeHeight,
                new RotationState(request.orientation, 4, request.enabled));
        return exporter;
    }

    /**
     * Turns the encoder search into a flag record instead of an exception. Success carries the
     * codec name as the value with enabled true; failure carries an error key and enabled false.
     * Zero or negative sizes are rejected before any codec query.
     */
    public static KeyValueFlag probeSurfaceEncoder(int width, int height) {
        if (width <= 0 || height <= 0) {
            return new KeyValueFlag(
                    "d3d_invalid_output_geometry", null, false);
        }
        try {
            String codecName = findH264Encoder(width, height);
            return new KeyValueFlag(null, codecName, true);
        } catch (IOException error) {
            return new KeyValueFlag(
                    "d3d_h264_surface_encoder_unavailable", null, false);
        }
    }

    /**
     * Returns the first codec, in codec-list order, that is an encoder, advertises video/avc,
     * accepts Surface input and supports the exact width and height.
     */
    public static String findH264Encoder(int width, int height)
            throws IOException {
        MediaCodecInfo[] codecs =
                new MediaCodecList(MediaCodecList.REGULAR_CODECS)
                        .getCodecInfos();
        for (MediaCodecInfo codec : codecs) {
            if (!codec.isEncoder()) {
                continue;
            }
            for (String type : codec.getSupportedTypes()) {
                // The MIME match ignores case, while capabilities are then fetched with the
                // canonical constant.
                if (!MediaFormat.MIMETYPE_VIDEO_AVC.equalsIgnoreCase(type)) {
                    continue;
                }
                try {
                    MediaCodecInfo.CodecCapabilities capabilities =
                            codec.getCapabilitiesForType(
                                    MediaFormat.MIMETYPE_VIDEO_AVC);
                    // Surface input is required because exportM3d feeds frames through the
                    // encoder's input surface rather than byte buffers.
                    boolean hasSurface = false;
                    for (int format : capabilities.colorFormats) {
                        if (format ==
                                MediaCodecInfo.CodecCapabilities
                                        .COLOR_FormatSurface) {
                            hasSurface = true;
                            break;
                        }
                    }
                    // Both conditions must hold; a codec with Surface input that rejects a
                    // 1920x1080 size is skipped.
                    if (hasSurface
                            && capabilities.getVideoCapabilities()
                                    .isSizeSupported(width, height)) {
                        return codec.getName();
                    }
                } catch (RuntimeException ignored) {
                    // This codec cannot prove Surface encoding for the size.
                }
                // Once a codec's AVC entry has been examined, its remaining types are skipped and
                // the search moves to the next codec.
                break;
            }
        }
        throw new IOException(String.format(
                Locale.US, "No H.264 Surface encoder supports %dx%d",
                width, height));
    }

    /**
     * True when any bit of flag is set in value, so hasFlag(5, 6) is true through the shared bit
     * 4.
     */
    public static boolean hasFlag(int value, int flag) {
        return (value & flag) != 0;
    }

    /**
     * Accepts only masks built from the two low bits: 0, 1, 2 and 3 pass, while 4 or any negative
     * value throws.
     */
    public static void validateLockMask(int mask) {
        if (mask < 0 || (mask & ~3) != 0) {
            throw new IllegalArgumentException(
                    "Unsupported Cine M capture lock bit mask " + mask);
        }
    }

    /**
     * Reads host as a SettingsStore and exposes only String-valued preferences. The schemaVersion
     * bookkeeping key and entries of other types are dropped.
     */
    public Map<String, String> getAllSettings() {
        SettingsStore store = (SettingsStore) host;
        Map<String, String> settings = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry
                : store.prefs.getAll().entrySet()) {
            if ("schemaVersion".equals(entry.getKey())
                    || !(entry.getValue() instanceof String)) {
                continue;
            }
            settings.put(entry.getKey(), (String) entry.getValue());
        }
        // The copy is wrapped read-only, so callers cannot edit the returned map or change it
        // later through the working map.
        return Collections.unmodifiableMap(new LinkedHashMap<>(settings));
    }

    /**
     * A null map counts as empty, so the call still stamps schemaVersion 2. Keys missing from the
     * map are not removed, and entries with a null key or value are skipped.
     */
    public void saveSettings(Map<String, String> settings) {
        Map<String, String> values = settings == null
                ? Collections.<String, String>emptyMap()
                : settings;
        SharedPreferences.Editor editor = ((SettingsStore) host).prefs
                .edit()
                .putInt("schemaVersion", 2);
        for (Map.Entry<String, String> entry : values.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                editor.putString(entry.getKey(), entry.getValue());
            }
        }
        // apply updates the in-memory preferences immediately and writes them to disk in the
        // background, so no result or error is reported here.
        editor.apply();
    }

    /**
     * Logs detail-screen timing once per activity: hasPendingChange doubles as the already-logged
     * guard, so later calls return early.
     */
    public void logDetailReady(
            long decodeElapsedNanos,
            boolean fullImageIsCurrent,
            int decodedWidth,
            int decodedHeight) {
        ImageDetailActivity activity = (ImageDetailActivity) host;
        if (activity.hasPendingChange) {
            return;
        }
        activity.hasPendingChange = true;
        // Both timings are printed in milliseconds; decodeElapsedNanos of 12_500_000 prints
        // decode_queue_ms=12.5, and detail_ready_ms counts from the activity's createdAtNanos.
        Log.i(
                "MMLibraryPerf",
                String.format(
                        Locale.US,
                        "detail_ready_ms=%.1f decode_queue_ms=%.1f"
                                + " cache_hit=%s decoded=%dx%d",
                        (SystemClock.elapsedRealtimeNanos()
                                    - activity.createdAtNanos) / 1_000_000.0,
                        decodeElapsedNanos / 1_000_000.0,
                        fullImageIsCurrent,
                        decodedWidth,
                        decodedHeight));
    }

    public void setWindowDim(float amount) {
        // amount is inverted, clamped to 0..1 and scaled by 0.58: amount 0.25 gives a dimAmount of
        // 0.75 × 0.58 = 0.435, and amount 1 or more removes the dim entirely.
        float dim = 1.0f - amount;
        Window window = ((android.app.Dialog) host).getWindow();
        // A dialog without a window has nothing to dim, so the call is a no-op.
        if (window == null) {
            return;
        }
        WindowManager.LayoutParams attributes = window.getAttributes();
        attributes.dimAmount =
                0.58f * Math.max(0.0f, Math.min(1.0f, dim));
        window.setAttributes(attributes);
    }

    /**
     * Starts the detail screen for one session from the gallery, passing its identifiers, media
     * type, the gallery's current filter and source as string extras.
     */
    public void openImageDetail(SessionMetadata session) {
        GalleryActivity activity = (GalleryActivity) host;
        Intent intent = new Intent(activity, ImageDetailActivity.class);
        intent.putExtra("com.mm.camera.extra.LIBRARY_ID", session.displayName);
        intent.putExtra(
                "com.mm.camera.extra.PRIVATE_PREVIEW", session.prefix);
        intent.putExtra("com.mm.camera.extra.MEDIA_TYPE", session.mediaType);
        LibraryView state = activity.galleryView;
        String filter;
        // A selected camera filter takes priority over the kind filter and is sent as "CAMERA:"
        // plus its name.
        if (state.selectedFilter == null) {
            switch (state.library.kindFilter) {
                case 1:
                    filter = "ALL";
                    break;
                case 2:
                    filter = "FAVORITES";
                    break;
                case 3:
                    filter = "PHOTOS";
                    break;
                case 4:
                    filter = "VIDEOS";
                    break;
                case 5:
                    filter = "NEGATIVES";
                    break;
                default:
                    // Kind values outside 1 to 5 throw a NullPointerException here instead of
                    // sending a filter.
                    throw null;
            }
        } else {
            filter = "CAMERA:" + state.selectedFilter;
        }
        intent.putExtra("com.mm.camera.extra.LIBRARY_FILTER", filter);
        String source;
        // Only scopes 1 and 2 map to a source; any other scope throws a NullPointerException as
        // above.
        switch (activity.galleryView.library.scope) {
            case 1:
                source = "FILM_ROLL";
                break;
            case 2:
                source = "DARKROOM";
                break;
            default:
                throw null;
        }
        intent.putExtra("com.mm.camera.extra.LIBRARY_SOURCE", source);
        // baseName is parsed as the intent's data URI only when present; otherwise the intent
        // carries extras alone.
        String contentUri = session.baseName;
        if (contentUri != null) {
            intent.setData(Uri.parse(contentUri));
        }
        activity.startActivityForResult(intent, 19713);
        activity.overridePendingTransition(2130772017, 2130772012);
    }

    /**
     * Builds per-camera preference keys, so lensKey("0") gives "0.lens".
     */
    public static String lensKey(String logicalId) {
        return logicalId + ".lens";
    }

    /**
     * lensVariantKey("0", "back") gives "0.lens_variant_back".
     */
    public static String lensVariantKey(
            String logicalId, String facing) {
        return logicalId + ".lens_variant_" + facing;
    }

    public static String displayZoomKey(
            String logicalId, boolean videoMode) {
        // A null or blank id yields null instead of a key. A non-blank id is used untrimmed, so
        // "1" in video mode gives "video.1.displayZoom".
        if (logicalId == null || logicalId.trim().isEmpty()) {
            return null;
        }
        return (videoMode
                ? "video."
                : "photo.") + logicalId + ".displayZoom";
    }

    /**
     * The delivery record of one encoded M3D video: the "d3d_depth_parallax_v1" workflow that
     * M3dExportSession.stageDelivery and the private-library archive require, and the zoom
     * timeline and size it was encoded with.
     */
    public static I1.t_2 describeM3dEncoding(ZoomTimeline timeline, FrameSize size) {
        I1.t_2 record = new I1.t_2();
        record.putString("workflowDescriptor", "d3d_depth_parallax_v1");
        record.putNumber("zoomMode", timeline.mode);
        record.putNumber("sampleCount", timeline.sampleCount);
        record.putNumber("frameCount", timeline.frameCount);
        // The frame rate is recorded as a fixed 30, not read from the timeline.
        record.putNumber("framesPerSecond", 30);
        // The duration is converted from microseconds, so 4_500_000 is recorded as 4.5 seconds.
        record.putNumber("durationSeconds", timeline.durationMicros / 1_000_000.0);
        record.putNumber("encodedWidth", size.width);
        record.putNumber("encodedHeight", size.height);
        return record;
    }

    /**
     * Needs an exporter whose host is the cancellation AtomicBoolean, since checkCancelled runs
     * before and during encoding. On any failure it releases the renderer and encoder, deletes
     * both the partial and final files and rethrows as IOException.
     */
    public WorkflowHolder exportM3d(
            Bitmap firstFrame,
            EncoderSession session,
            int selectedHz,
            File outputDirectory,
            ExportProgress progress)
            throws IOException {
        // A recycled bitmap has no pixels for the renderer to upload, so it is rejected before any
        // output is created.
        if (firstFrame.isRecycled()) {
            throw new IllegalArgumentException(
                    "M3D encoder input is incomplete");
        }
        // mkdirs is attempted only when the directory is missing; a path that exists but is not a
        // directory also fails here.
        if (!outputDirectory.isDirectory()
                && !outputDirectory.mkdirs()) {
            throw new IOException(
                    "Unable to create M3D output directory");
        }
        checkCancelled();
        // The output size is taken from the first frame, and the encoder probe and later container
        // check are held to that same size.
        FrameSize size = new FrameSize(
                firstFrame.getWidth(), firstFrame.getHeight());
        ZoomTimeline timeline = new ZoomTimeline(selectedHz);
        // The encoder is probed before any file is named or created, so a device without a
        // suitable encoder leaves nothing behind.
        KeyValueFlag capability = probeSurfaceEncoder(
                size.width, size.height);
        String encoderName = capability.value;
        if (!capability.enabled) {
            throw new IOException(
                    "M3D H.264 Surface encoder is unavailable");
        }
        // A random token keeps concurrent exports from colliding, and the leading dot on the
        // partial name keeps the unfinished file hidden from ordinary listings.
        String token = UUID.randomUUID().toString();
        File partial = new File(
                outputDirectory, ".d3d-" + token + ".mp4.part");
        File finalOutput = new File(
                outputDirectory, "d3d-" + token + ".mp4");
        if (partial.exists()) {
            partial.delete();
        }
        if (finalOutput.exists()) {
            finalOutput.delete();
        }
        M3dEncoder encoder = null;
        DepthGpuRenderer renderer = null;
        try {
            // The renderer draws into the encoder's input surface, so the encoder must exist
            // before the renderer is built.
            encoder = new M3dEncoder(
                    encoderName, size.width, size.height, partial);
            renderer = new DepthGpuRenderer(
                    encoder.inputSurface, size, firstFrame, session);
            for (int index = 0;
                    index < timeline.frameCount;
                    index++) {
                // Cancellation is checked once per frame, so a cancel stops the loop before the
                // next draw.
                checkCancelled();
                OutputLimits limits = timeline.sampleAt(index);
                if (limits == null) {
                    throw new IOException(
                            "M3D timeline emitted an invalid frame");
                }
                renderer.drawFrame(limits.maxSide, limits.maxPixels);
                // A non-final drain pulls out whatever the encoder has produced so far without
                // waiting for end of stream.
                encoder.drain(false);
                // Progress goes out on frame 0, every sixth frame and the last one; with 90 frames
                // that is indices 0, 6, …, 84 and 89, the last giving a fraction of exactly 1.0.
                if (index == timeline.frameCount - 1
                        || index % 6 == 0) {
                    double fraction =
                            (index + 1.0) / timeline.frameCount;
                    MainActivity activity =
                            (MainActivity) progress.activity;
                    // The update is posted with runOnUiThread because this loop runs off the main
                    // thread.
                    activity.runOnUiThread(new ExportUiTask(
                            activity,
                            (MediaExporter) progress.exporter,
                            fraction,
                            0));
                }
            }
            // The renderer is closed before end of input is signalled, and the variable is cleared
            // so the outer catch does not close it a second time.
            renderer.close();
            renderer = null;
            try {
                // End of stream must be signalled before the final drain(true), or that drain
                // would have no terminating buffer to reach.
                encoder.codec.signalEndOfInputStream();
                encoder.drain(true);
                encoder.stopAndFinish();
            } catch (Throwable finishError) {
                // A failure while finishing releases the encoder right away; IOExceptions pass
                // through unchanged and anything else is wrapped.
                encoder.releaseQuietly();
                if (finishError instanceof IOException) {
                    throw (IOException) finishError;
                }
                throw new IOException(
                        "Unable to finish M3D video", finishError);
            }
            // Clearing the reference marks the encoder as finished, so the outer catch will not
            // release it again.
            encoder = null;
            checkCancelled();
            // Opening in append mode leaves the muxed bytes untouched; the stream exists only to
            // reach the file descriptor and sync it to storage before verification and rename.
            try (FileOutputStream output =
                    new FileOutputStream(partial, true)) {
                output.flush();
                output.getFD().sync();
            }
            // The container is reopened and checked before commit, so a malformed file is deleted
            // by the catch below and never appears under its final name.
            verifyOutputContainer(partial, size, timeline);
            // Both names sit in the same directory, so the rename replaces the final path in one
            // step and readers never see a half-written video.
            try {
                Os.rename(
                        partial.getAbsolutePath(),
                        finalOutput.getAbsolutePath());
            } catch (ErrnoException error) {
                throw new IOException(
                        "Unable to commit M3D video atomically", error);
            }
            return new WorkflowHolder(
                    finalOutput, size, timeline, encoderName);
        } catch (Throwable error) {
            if (renderer != null) {
                renderer.close();
            }
            if (encoder != null) {
                encoder.releaseQuietly();
            }
            // Both files are removed on failure, including a final file that may already exist if
            // the failure came after the rename.
            if (partial.exists()) {
                partial.delete();
            }
            if (finalOutput.exists()) {
                finalOutput.delete();
            }
            if (error instanceof IOException) {
                throw (IOException) error;
            }
            throw new IOException("M3D GPU export failed", error);
        }
    }

    /**
     * Reopens the finished file with MediaExtractor and demands exactly one H.264 video track, no
     * audio, the requested width and height, and one sample per timeline frame with strictly
     * increasing timestamps.
     */
    public static void verifyOutputContainer(
            File file, FrameSize size, ZoomTimeline timeline)
            throws IOException {
        // Files shorter than 12 bytes are rejected before the extractor is involved.
        if (!file.isFile()
                || file.length() < 12L) {
            throw new IOException(
                    "M3D encoder produced no reopenable container");
        }
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(file.getAbsolutePath());
            int videoTrack = -1;
            for (int index = 0;
                    index < extractor.getTrackCount(); index++) {
                MediaFormat format =
                        extractor.getTrackFormat(index);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Any audio track fails the check, even when a valid video track is also present.
                if (mime != null && mime.startsWith("audio/")) {
                    throw new IOException(
                            "M3D output unexpectedly contains audio");
                }
                if (mime != null && mime.startsWith("video/")) {
                    // A second video track fails as soon as it is seen, so the track index kept
                    // below always belongs to the only one.
                    if (videoTrack >= 0) {
                        throw new IOException(
                                "M3D output contains multiple video tracks");
                    }
                    if (!MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
                        throw new IOException(
                                "M3D output video is not H.264");
                    }
                    // Missing size keys count as a mismatch, just like wrong values.
                    if (!format.containsKey(MediaFormat.KEY_WIDTH)
                            || !format.containsKey(
                                MediaFormat.KEY_HEIGHT)
                            || format.getInteger(MediaFormat.KEY_WIDTH)
                                    != size.width
                            || format.getInteger(
                                    MediaFormat.KEY_HEIGHT)
                                    != size.height) {
                        throw new IOException(
                                "M3D output geometry does not match "
                                        + "the frozen request");
                    }
                    videoTrack = index;
                }
            }
            if (videoTrack < 0) {
                throw new IOException("M3D output has no video track");
            }
            // Only the chosen track is selected, so getSampleTime and advance walk its samples
            // alone.
            extractor.selectTrack(videoTrack);
            int decodedFrames = 0;
            long lastPtsUs = -1L;
            // The walk ends when no sample remains (negative time) or advance reports the end, and
            // each timestamp must exceed the one before.
            while (true) {
                long ptsUs = extractor.getSampleTime();
                if (ptsUs < 0L) {
                    break;
                }
                if (ptsUs <= lastPtsUs) {
                    throw new IOException(
                            "M3D output PTS is not strictly ordered");
                }
                lastPtsUs = ptsUs;
                decodedFrames++;
                if (!extractor.advance()) {
                    break;
                }
            }
            // 89 samples for a 90-frame timeline fail here, as do extra samples.
            if (decodedFrames != timeline.frameCount) {
                throw new IOException(
                        "M3D output frame count does not match "
                                + "the timeline");
            }
            OutputLimits lastLimits =
                    timeline.sampleAt(timeline.frameCount - 1);
            if (Math.abs(lastPtsUs - lastLimits.maxPixels) > 2L) {
                throw new IOException(
                        "M3D output duration does not match "
                                + "the timeline");
            }
        } catch (RuntimeException error) {
            // Runtime errors from the extractor, such as a file it cannot parse, are reported as
            // IOException. IOExceptions thrown above pass through without being wrapped.
            throw new IOException(
                    "Unable to reopen M3D output", error);
        } finally {
            // The extractor is released on every path, success included.
            extractor.release();
        }
    }

    /**
     * Needs an exporter whose host is a Context. The private record is always staged first; with
     * copyToSystem false, that staged record is the whole result.
     */
    public PublishResult publishToMediaStore(
            File exportedVideo,
            StoryMode selector,
            String watermarkId,
            String workflowId,
            I1.t_2 descriptor,
            boolean copyToSystem,
            EventSink cancelled)
            throws IOException {
        // Missing or zero-length files are refused before anything is staged.
        if (!exportedVideo.isFile()
                || exportedVideo.length() <= 0L) {
            throw new IOException(
                    "Cannot publish an empty ordered-stills video");
        }
        if (selector == null || watermarkId == null) {
            throw new IOException(
                    "Publication inputs are incomplete");
        }
        // cancelled.release() is called before each irreversible step throughout this method.
        cancelled.release();
        FilmRollLibrary mediaLibrary = new FilmRollLibrary((Context) host);
        CaptureInfo pending = mediaLibrary
                .stagePrivateRecord(exportedVideo, selector.assetName,
                        watermarkId, ".MP4", descriptor, workflowId);
        if (!copyToSystem) {
            return new PublishResult(pending);
        }
        Context context = (Context) host;
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        String stamp = new SimpleDateFormat(
                "yyyyMMdd_HHmmss_SSS", Locale.US)
                .format(new Date());
        // Each run of characters other than letters, digits, underscore and hyphen becomes a
        // single underscore, so "Night Walk!" becomes "Night_Walk_" ahead of the timestamp.
        String safeAssetName =
                selector.label.replaceAll("[^A-Za-z0-9_-]+", "_");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME,
                safeAssetName + "_" + stamp + ".MP4");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
        values.put(MediaStore.MediaColumns.DATE_TAKEN,
                System.currentTimeMillis());
        values.put(MediaStore.Video.VideoColumns.DESCRIPTION,
                CameraMediaUtils.buildExportTag(
                        selector.assetName, watermarkId));
        // From API 29 the entry is placed under a relative path and inserted as pending, which
        // keeps it hidden from other apps until the writer's commit clears the flag.
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH,
                    "Movies/MM Cam");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        }
        // uri, stream and pendingCleared record how far the system copy got, and the cleanup below
        // reads them to decide what to roll back.
        Uri uri = null;
        boolean pendingCleared = false;
        JsonTypes.PendingVideoWriter stream = null;
        Exception failure = null;
        try {
            uri = resolver.insert(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException(
                        "MediaStore rejected the ordered-stills video");
            }
            // The writer is created only after a successful insert, so a non-null stream implies a
            // non-null uri.
            stream = new JsonTypes.PendingVideoWriter(resolver, uri);
            File pendingFile = pending.privateFile;
            if (pendingFile == null) {
                throw new IOException(
                        "Pending publication transaction is incomplete");
            }
            // Copy or commit errors abort the writer first, with any abort failure attached as
            // suppressed, then rethrow to the outer catch, which records them as failure.
            try {
                cancelled.release();
                stream.copyFrom(pendingFile, cancelled);
                cancelled.release();
                stream.commit();
                pendingCleared = true;
            } catch (IOException | RuntimeException copyError) {
                try {
                    stream.abort();
                } catch (IOException abortError) {
                    copyError.addSuppressed(abortError);
                }
                throw copyError;
            }
        } catch (Exception error) {
            // Errors are captured instead of thrown so a single cleanup path below can run for the
            // insert, copy and attach steps alike.
            failure = error;
        }
        if (failure == null) {
            try {
                cancelled.release();
                // Linking the system URI to the private record is the last step; on success the
                // staged record is returned.
                mediaLibrary.attachSystemUri(pending, uri, null);
                cancelled.release();
                return new PublishResult(pending);
            } catch (Exception error) {
                failure = error;
            }
        }
        // True when no system asset is left behind.
        boolean systemAssetRemoved = uri == null;
        // With a writer present, the system asset counts as removed only if abort completes
        // without an IOException. With a uri but no writer it counts as retained.
        if (stream != null) {
            systemAssetRemoved = true;
            try {
                stream.abort();
            } catch (IOException cleanupError) {
                failure.addSuppressed(cleanupError);
                systemAssetRemoved = false;
            }
        }
        // When nothing is left in the system collection, the error says only that the private copy
        // remains.
        if (systemAssetRemoved) {
            throw new IOException(
                    "System Photos export failed; the ordered-stills video remains in MM Cam",
                    failure);
        }
        String message;
        try {
            // When the system asset survives, it is still attached to the private record so the
            // two stay linked. The message depends on whether the commit had already completed.
            mediaLibrary.attachSystemUri(pending, uri, null);
            message = pendingCleared
                    ? "Ordered-stills publication failed; the associated system asset and private record were retained"
                    : "Ordered-stills publication failed and its incomplete system asset could not be removed; the associated private record was retained";
        } catch (IOException privateCleanupError) {
            failure.addSuppressed(privateCleanupError);
            throw new IOException(
                    "Ordered-stills publication failed; its retained system asset could not be associated with the private record",
                    failure);
        }
        // Every failure path throws, with the original error as the cause; only the returns above
        // report success.
        throw new IOException(message, failure);
    }

    /**
     * Used by exportM3d and only works when host is an AtomicBoolean. A set flag or an interrupted
     * thread both abort the export with an IOException.
     */
    public void checkCancelled() throws IOException {
        if (((AtomicBoolean) host).get()
                || Thread.currentThread().isInterrupted()) {
            throw new IOException("M3D export cancelled");
        }
    }
}
