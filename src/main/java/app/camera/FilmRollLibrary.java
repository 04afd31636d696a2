package app.camera;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The private MM Cam library under files/MMCameraLibrary/Local: the media in library/rendered,
 * library/videos, library/live and library/dngs, and the ledger metadata/library.json that lists
 * them ("photos" and "negatives", the same layout as an imported archive). A photo entry holds id,
 * cameraIdentifier, presetIdentifier, mediaType ("photo", "video", "livePhoto"),
 * renderedFileName/Size, mediaFileName/Size (video), pairedVideoFileName/Size (live photo),
 * createdAt (ISO-8601 UTC), favorite, negativeID, and systemURI / systemPairedVideoURI once it was
 * exported to Photos. Writers hold LOCK; the ledger is replaced atomically, and it is written
 * before files are deleted, so an entry never points at a file that is gone.
 */
public class FilmRollLibrary {
    /** Guards the ledger and the library files across every instance. */
    public static final ReentrantLock LOCK = new ReentrantLock();
    public static final ReentrantLock lock = LOCK;
    /** Guards the M3D archive writes. */
    public static final ReentrantLock archiveLock = new ReentrantLock();

    public final Context context;
    public final File rootDir;
    public final File libraryDir;
    public final File cacheRoot;
    public final File ledgerFile;

    public FilmRollLibrary(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.rootDir = new File(this.context.getFilesDir(), "MMCameraLibrary/Local");
        // The library's root, which holds its metadata and its library/ media folders: the root that
        // the migration export reads the media of this library from.
        this.libraryDir = rootDir;
        this.cacheRoot = new File(this.context.getCacheDir(), "MMCameraLibrary");
        this.ledgerFile = new File(rootDir, "metadata/library.json");
    }

    // ---- layout ----

    /** ensureDirectories for callers that declare no IOException: a failure is thrown unchecked. */
    public void prepare() {
        try {
            ensureDirectories();
        } catch (IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public void ensureLayout() throws IOException {
        ensureDirectories();
    }

    public void ensureDirectories() throws IOException {
        for (String name : new String[]{"metadata", "library/rendered", "library/videos", "library/live",
                "library/dngs", "library/frames"}) {
            File dir = new File(rootDir, name);
            if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Unable to create " + dir);
        }
        if (!cacheRoot.isDirectory() && !cacheRoot.mkdirs()) throw new IOException("Unable to create " + cacheRoot);
    }

    /** Nothing is buffered: every change is written when it is made. */
    public void flush() throws IOException {
        ensureDirectories();
    }

    public File frameFile(String key) {
        return new File(rootDir, "library/frames/" + key + ".jpg");
    }

    // ---- ledger ----

    public JSONObject readLedger() throws IOException {
        LOCK.lock();
        try {
            if (!ledgerFile.isFile()) {
                JSONObject empty = emptyLedger();
                writeLedger(empty);
                return empty;
            }
            JSONObject root = new JSONObject(new String(readLimited(ledgerFile, 64 << 20), StandardCharsets.UTF_8));
            if (root.optJSONArray("photos") == null || root.optJSONArray("negatives") == null) {
                throw new IOException("MM Cam library ledger is incomplete");
            }
            return root;
        } catch (JSONException e) {
            throw wrapFailure("Unreadable MM Cam library ledger", e);
        } finally {
            LOCK.unlock();
        }
    }

    public void writeLedger(JSONObject root) throws IOException {
        LOCK.lock();
        try {
            ensureDirectories();
            writeFile(ledgerFile, root.toString().getBytes(StandardCharsets.UTF_8), null);
        } finally {
            LOCK.unlock();
        }
    }

    public static JSONObject emptyLedger() {
        try {
            // A new library gets its identifier, which a migration names it by, and empty
            // preferences (camera catalogue, defaults and aspect choices).
            return new JSONObject().put("schemaVersion", 1)
                    .put("sourceLibraryIdentifier", UUID.randomUUID().toString().toUpperCase(Locale.US))
                    .put("photos", new JSONArray())
                    .put("negatives", new JSONArray()).put("colorProfiles", new JSONArray())
                    .put("filmRolls", new JSONObject().put("schemaVersion", 1).put("activeProjectID", JSONObject.NULL)
                            .put("projects", new JSONArray()))
                    .put("preferences", new JSONObject().put("schemaVersion", 1)
                            .put("catalog", new JSONObject().put("schemaVersion", 1)
                                    .put("favoriteCameraIdentifiers", new JSONArray())
                                    .put("recentCameraIdentifiers", new JSONArray())
                                    .put("hiddenCameraIdentifiers", new JSONArray()))
                            .put("standardDefaults", new JSONArray()).put("aspectSelections", new JSONObject()));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int indexOf(JSONArray entries, String id) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && id != null && id.equals(entry.optString("id", null))) return i;
        }
        return -1;
    }

    /** The ledger as the JSON tree that the Film Roll code edits. */
    public I1.t_2 loadDocument(Object unused) throws IOException {
        return w0.a_2.q(readLedger().toString()).h();
    }

    /** The whole ledger (photos, negatives, color profiles, film rolls) as a detached copy. */
    public I1.t_2 buildCatalog() throws IOException {
        return loadDocument(null);
    }

    public I1.t_2 snapshot() throws IOException {
        return loadDocument(null);
    }

    public void saveDocument(I1.t_2 document, Object unused) throws IOException {
        try {
            writeLedger(new JSONObject(document.toString()));
        } catch (JSONException e) {
            throw wrapFailure("Unable to write the MM Cam library ledger", e);
        }
    }

    /** The ledger's root object (photos, negatives, color profiles, film rolls). */
    public I1.t_2 readRoot(Object unused) throws IOException {
        return loadDocument(null);
    }

    public void writeRoot(I1.t_2 root, Object unused) throws IOException {
        saveDocument(root, null);
    }

    /** The ledger to add entries to; saveDocument writes it back. */
    public I1.t_2 createDocument(Object unused) throws IOException {
        return loadDocument(null);
    }

    /**
     * The photo entry of a delivered M3D video: its id, the camera (assetId) and recipe (category)
     * that made it, its label, and when. The caller adds the file members.
     */
    public static I1.t_2 buildDeliveryRecord(String id, String assetId, String category, Object payload,
            String description, Object unused) {
        I1.t_2 entry = createPhotoEntry(id, assetId, category, null, null, null);
        if (description != null) entry.putString("displayName", description);
        return entry;
    }

    /**
     * Stores a captured photo: its camera and preset come from the capture's selection
     * (selectedKey and selectedValue), and record adds the capture's own members (id, location).
     */
    public MediaItem4 storePhoto(FilterPresetSelector selection, byte[] jpeg, I1.t_2 record) throws IOException {
        String cameraId = selection != null && selection.selectedKey instanceof String ? (String) selection.selectedKey : null;
        String presetId = selection != null && selection.selectedValue instanceof String
                ? (String) selection.selectedValue : null;
        JSONObject extra = toJson(record);
        CaptureInfo info = recordMedia(jpeg, ".jpg", null, false, cameraId, presetId, null, extra);
        for (MediaItem4 item : items()) {
            if (item.id.equals(info.id)) return item;
        }
        throw new IOException("The stored photo is not listed");
    }

    /** A string member of an entry, or null when it is missing or not a string. */
    public static String getString(I1.t_2 entry, String key) {
        I1.q_2 value = entry.a.get(key);
        return value instanceof I1.v_2 && ((I1.v_2) value).a instanceof String ? (String) ((I1.v_2) value).a : null;
    }

    /** A new photo entry: its id, camera and preset, created now and not a favorite. */
    public static I1.t_2 createPhotoEntry(String id, String cameraIdentifier, String presetIdentifier,
            Object unused, String tag, Object unused2) {
        I1.t_2 entry = new I1.t_2();
        entry.o("id", id);
        entry.o("cameraIdentifier", cameraIdentifier == null ? "mm_camera_native" : cameraIdentifier);
        entry.o("presetIdentifier", presetIdentifier == null ? "original" : presetIdentifier);
        entry.o("createdAt", formatTime(System.currentTimeMillis()));
        entry.m("favorite", Boolean.FALSE);
        if (tag != null) entry.o("tag", tag);
        return entry;
    }

    /** The capture's location ("latitude", "longitude", optional "altitude"), or null. */
    public static android.location.Location locationFrom(I1.t_2 capture) {
        if (capture == null || !(capture.a.get("latitude") instanceof I1.v_2)
                || !(capture.a.get("longitude") instanceof I1.v_2)) {
            return null;
        }
        android.location.Location location = new android.location.Location("mmcam");
        location.setLatitude(capture.a.get("latitude").d());
        location.setLongitude(capture.a.get("longitude").d());
        if (capture.a.get("altitude") instanceof I1.v_2) location.setAltitude(capture.a.get("altitude").d());
        return location;
    }

    // ---- reading ----

    /**
     * Every entry whose still (or, for a video without a poster, whose video) exists, oldest first:
     * this library's and those of the libraries it received, each archive under ImportedArchives
     * with its own ledger and media (CameraLibraryMigrator), as the migration export reads them.
     * A damaged archive is skipped, as CameraLibraryMigrator.deleteMatchingMedia skips it.
     */
    public List<MediaItem4> items() throws IOException {
        ArrayList<MediaItem4> items = new ArrayList<>();
        addItems(readLedger(), rootDir, items);
        for (File archive : archives()) {
            JSONObject ledger = archiveLedger(archive);
            if (ledger != null) addItems(ledger, archive, items);
        }
        items.sort(Comparator.comparingLong((MediaItem4 item) -> item.createdAt).thenComparing(item -> item.id));
        return Collections.unmodifiableList(items);
    }

    /** The archives of the received libraries under ImportedArchives (CameraLibraryMigrator). */
    public List<File> archives() {
        ArrayList<File> found = new ArrayList<>();
        File[] sources = ((File) new CameraLibraryMigrator(context).importedArchivesDir).listFiles();
        for (File source : sources == null ? new File[0] : sources) {
            File[] archives = source.listFiles();
            for (File archive : archives == null ? new File[0] : archives) {
                if (new File(archive, "metadata/library.json").isFile()) found.add(archive);
            }
        }
        return found;
    }

    /** The ledger of a received library's archive, or null when it is damaged. */
    public static JSONObject archiveLedger(File archive) {
        try {
            return new JSONObject(new String(readLimited(new File(archive, "metadata/library.json"), 64 << 20),
                    StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    public void addItems(JSONObject ledger, File root, List<MediaItem4> items) {
        JSONArray photos = ledger.optJSONArray("photos");
        for (int i = 0; photos != null && i < photos.length(); i++) {
            JSONObject entry = photos.optJSONObject(i);
            if (entry == null) continue;
            MediaItem4 item = toItem(entry, root);
            if (item.file != null && (item.file.isFile() || item.mediaFile != null && item.mediaFile.isFile())) {
                items.add(item);
            }
        }
    }

    public List<MediaItem4> getItems() throws IOException {
        return items();
    }

    public List<MediaItem4> listMediaItems() throws IOException {
        return items();
    }

    public List<MediaItem4> listEntries() throws IOException {
        return items();
    }

    /** The item of a ledger entry whose media lie under root (this library's, or a received one's). */
    public MediaItem4 toItem(JSONObject entry, File root) {
        String id = entry.optString("id", null);
        String mediaType = entry.optString("mediaType", "photo");
        File media = entry.has("mediaFileName") ? file(root, "library/videos/", entry.optString("mediaFileName", null))
                : file(root, "library/live/", entry.optString("pairedVideoFileName", null));
        return new MediaItem4(id, parseUri(entry.optString("systemURI", null)),
                parseUri(entry.optString("systemPairedVideoURI", null)),
                file(root, "library/rendered/", entry.optString("renderedFileName", null)), media,
                entry.has("mediaFileName") && !"livePhoto".equals(mediaType) ? "video" : mediaType,
                entry.optString("cameraIdentifier", "mm_camera_native"),
                entry.optString("presetIdentifier", "original"), parseTime(entry.opt("createdAt")),
                entry.optBoolean("favorite"), entry.optString("negativeID", null) != null
                        && !entry.isNull("negativeID"), id, 0);
    }

    public File file(String folder, String name) {
        return file(rootDir, folder, name);
    }

    public static File file(File root, String folder, String name) {
        return name == null || name.isEmpty() ? null : new File(root, folder + name);
    }

    public static Uri parseUri(String value) {
        return value == null || value.isEmpty() ? null : Uri.parse(value);
    }

    public static String formatTime(long millis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    /** createdAt is an ISO-8601 UTC string; a number is read as milliseconds. */
    public static long parseTime(Object value) {
        if (value instanceof Number) return ((Number) value).longValue();
        if (!(value instanceof String)) return 0L;
        String text = (String) value;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return format.parse(text).getTime();
            } catch (ParseException e) {
                // try the next form
            }
        }
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    // ---- writing ----

    /**
     * Stores a new still, with the video of a video or live photo and the RAW negative when
     * given, and lists it. The files are written first and deleted again if the ledger can't be
     * written.
     */
    public MediaItem4 addPhoto(byte[] jpeg, File video, byte[] rawNegative, String mediaType, String cameraId,
            String presetId, long createdAt) throws IOException {
        validateImage(jpeg);
        String id = newArchiveId();
        boolean live = "livePhoto".equals(mediaType);
        File photoFile = new File(rootDir, "library/rendered/" + id + ".jpg");
        File videoFile = video == null ? null : new File(rootDir, (live ? "library/live/" : "library/videos/") + id + ".MP4");
        String negativeId = rawNegative == null ? null : newArchiveId();
        File rawFile = rawNegative == null ? null : new File(rootDir, "library/dngs/" + negativeId + ".dng");
        LOCK.lock();
        try {
            ensureDirectories();
            JSONObject root = readLedger();
            writeFile(photoFile, jpeg, null);
            if (videoFile != null) copyFile(video, videoFile);
            if (rawFile != null) writeFile(rawFile, rawNegative, null);
            JSONObject entry = new JSONObject()
                    .put("id", id)
                    .put("cameraIdentifier", cameraId == null ? "mm_camera_native" : cameraId)
                    .put("presetIdentifier", presetId == null ? "original" : presetId)
                    .put("mediaType", mediaType == null ? "photo" : mediaType)
                    .put("createdAt", formatTime(createdAt))
                    .put("favorite", false)
                    .put("renderedFileName", photoFile.getName())
                    .put("renderedFileSize", photoFile.length());
            if (videoFile != null) {
                entry.put(live ? "pairedVideoFileName" : "mediaFileName", videoFile.getName())
                        .put(live ? "pairedVideoFileSize" : "mediaFileSize", videoFile.length());
            }
            if (rawFile != null) {
                entry.put("negativeID", negativeId);
                root.getJSONArray("negatives").put(new JSONObject().put("id", negativeId)
                        .put("rawFileName", rawFile.getName()).put("rawFileSize", rawFile.length())
                        .put("createdAt", formatTime(createdAt)));
            }
            root.getJSONArray("photos").put(entry);
            writeLedger(root);
            return toItem(entry, rootDir);
        } catch (IOException | JSONException | RuntimeException e) {
            deleteQuietly(photoFile);
            deleteQuietly(videoFile);
            deleteQuietly(rawFile);
            throw wrapFailure("Unable to add the photo to the MM Cam library", e);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Stores a still with an optional video (a video item, or with live true the motion of a live
     * photo), both copied or written before the ledger lists them, and returns what was recorded.
     * extra holds more members for the entry (editor ids, timeline metadata) and may be null.
     */
    public CaptureInfo recordMedia(byte[] still, String stillExtension, File video, boolean live, String cameraId,
            String presetId, String displayName, JSONObject extra) throws IOException {
        String id = newArchiveId();
        String ext = stillExtension == null || stillExtension.isEmpty() ? ".jpg"
                : (stillExtension.startsWith(".") ? stillExtension : "." + stillExtension).toLowerCase(Locale.ROOT);
        File photoFile = new File(rootDir, "library/rendered/" + id + ext);
        File videoFile = video == null ? null
                : new File(rootDir, (live ? "library/live/" : "library/videos/") + id + ".MP4");
        LOCK.lock();
        try {
            ensureDirectories();
            JSONObject root = readLedger();
            if (still != null) writeFile(photoFile, still, null);
            if (videoFile != null) copyFile(video, videoFile);
            JSONObject entry = extra == null ? new JSONObject() : new JSONObject(extra.toString());
            entry.put("id", id)
                    .put("cameraIdentifier", cameraId == null ? "mm_camera_native" : cameraId)
                    .put("presetIdentifier", presetId == null ? "original" : presetId)
                    .put("mediaType", video == null ? "photo" : live ? "livePhoto" : "video")
                    .put("createdAt", formatTime(System.currentTimeMillis()))
                    .put("favorite", false)
                    .put("renderedFileName", photoFile.getName())
                    .put("renderedFileSize", photoFile.length());
            if (displayName != null) entry.put("displayName", displayName);
            if (videoFile != null) {
                entry.put(live ? "pairedVideoFileName" : "mediaFileName", videoFile.getName())
                        .put(live ? "pairedVideoFileSize" : "mediaFileSize", videoFile.length());
            }
            root.getJSONArray("photos").put(entry);
            writeLedger(root);
            return new CaptureInfo(id, photoFile, videoFile == null ? photoFile : videoFile, null, false);
        } catch (IOException | JSONException | RuntimeException e) {
            deleteQuietly(photoFile);
            deleteQuietly(videoFile);
            throw wrapFailure("Unable to record the media in the MM Cam library", e);
        } finally {
            LOCK.unlock();
        }
    }

    /** The first frame of a video as a JPEG, or null when it can't be read. */
    public static byte[] posterOf(File video) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            android.graphics.Bitmap frame = retriever.getFrameAtTime(0L);
            if (frame == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            frame.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
            frame.recycle();
            return out.toByteArray();
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }

    public static JSONObject toJson(Object value) {
        if (value == null) return null;
        try {
            return new JSONObject(value.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    /** A recorded video: the video and its first frame as the still. */
    public CaptureInfo importVideo(File video, String cameraId, String presetId, String extension,
            Object timelineMetadata, String displayName) throws IOException {
        JSONObject extra = new JSONObject();
        try {
            JSONObject timeline = toJson(timelineMetadata);
            if (timeline != null) extra.put("sourceTimeline", timeline);
        } catch (JSONException e) {
            throw wrapFailure("Invalid video timeline metadata", e);
        }
        return recordMedia(posterOf(video), ".jpg", video, false, cameraId, presetId, displayName, extra);
    }

    /**
     * An ordered-stills video (or another exported video), staged privately before any system
     * copy: the video, its first frame, the workflow and the descriptor it was made from.
     */
    public CaptureInfo stagePrivateRecord(File video, String cameraId, String watermarkId, String extension,
            Object descriptor, String workflowId) throws IOException {
        JSONObject extra = new JSONObject();
        try {
            extra.put("watermarkIdentifier", watermarkId).put("workflowIdentifier", workflowId);
            JSONObject workflow = toJson(descriptor);
            if (workflow != null) extra.put("workflowDescriptor", workflow);
        } catch (JSONException e) {
            throw wrapFailure("Invalid workflow descriptor", e);
        }
        return recordMedia(posterOf(video), ".jpg", video, false, cameraId, watermarkId, null, extra);
    }

    /** A video made by the video editor, with its lineage. */
    public CaptureInfo recordEditedVideo(File video, String bundleId, String recipeId, String extension,
            Object unused, String displayName, String revisionId, String editorId, Object automationParameters)
            throws IOException {
        JSONObject extra = new JSONObject();
        try {
            extra.put("revisionID", revisionId).put("editorIdentifier", editorId);
            JSONObject parameters = toJson(automationParameters);
            if (parameters != null) extra.put("automationParameters", parameters);
        } catch (JSONException e) {
            throw wrapFailure("Invalid edited video metadata", e);
        }
        return recordMedia(posterOf(video), ".jpg", video, false, bundleId, recipeId, displayName, extra);
    }

    public CaptureInfo recordLivePhoto(File video, String bundleId, String recipeId, String extension, byte[] photo)
            throws IOException {
        validateImage(photo);
        return recordMedia(photo, ".jpg", video, true, bundleId, recipeId, null, null);
    }

    /**
     * An Image Studio export. With a sha256, an entry already holding the same export is returned
     * (existing, with its system copy) instead of a second one.
     */
    public CaptureInfo recordStudioImage(byte[] data, String extension, String mimeType, int width, int height,
            String bundleId, String recipeId, String sha256) throws IOException {
        if (width <= 0 || height <= 0) throw new IOException("Image Studio export has no size");
        LOCK.lock();
        try {
            if (sha256 != null) {
                JSONArray photos = readLedger().getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++) {
                    JSONObject entry = photos.getJSONObject(i);
                    if (sha256.equals(entry.optString("sha256", null))) {
                        File still = file("library/rendered/", entry.optString("renderedFileName", null));
                        return new CaptureInfo(entry.getString("id"), still, still,
                                entry.optString("systemURI", null), true);
                    }
                }
            }
            JSONObject extra = new JSONObject().put("mimeType", mimeType).put("width", width).put("height", height);
            if (sha256 != null) extra.put("sha256", sha256);
            return recordMedia(data, extension, null, false, bundleId, recipeId, null, extra);
        } catch (JSONException e) {
            throw wrapFailure("Unable to record the Image Studio export", e);
        } finally {
            LOCK.unlock();
        }
    }

    public void attachSystemMedia(CaptureInfo record, Uri uri, Uri pairedVideo) throws IOException {
        markExported((String) record.id, uri, pairedVideo);
    }

    public void attachSystemUri(CaptureInfo record, Uri uri, Uri pairedVideo) throws IOException {
        markExported((String) record.id, uri, pairedVideo);
    }

    public void attachPublishedUri(CaptureInfo record, Uri uri, Uri pairedVideo) throws IOException {
        markExported((String) record.id, uri, pairedVideo);
    }

    /** An edited photo from the editor; the record's smoothed field carries its id. */
    public FilterPresetSelector addEditedPhoto(byte[] jpeg, String parentId, String recipeId, Object unused,
            String revisionId) throws IOException {
        MediaItem4 item = addPhoto(jpeg, null, null, "photo", parentId, recipeId, System.currentTimeMillis());
        return new FilterPresetSelector(item.file, null, item.id);
    }

    public void linkSystemUri(FilterPresetSelector record, Uri uri, Uri secondary) throws IOException {
        markExported((String) record.smoothed, uri, secondary);
    }

    /** Points the entry at its restored system copies; a null video drops the paired video. */
    public void relink(FilterPresetSelector record, Uri photo, Uri video) throws IOException {
        update((String) record.smoothed, entry -> {
            if (photo == null) entry.remove("systemURI");
            else entry.put("systemURI", photo.toString());
            if (video == null) entry.remove("systemPairedVideoURI");
            else entry.put("systemPairedVideoURI", video.toString());
        });
    }

    /** Records the system copies of an entry (its still, and the video of a live photo). */
    public void markExported(String id, Uri uri, Uri pairedVideo) throws IOException {
        update(id, entry -> {
            if (uri != null) entry.put("systemURI", uri.toString());
            if (pairedVideo != null) entry.put("systemPairedVideoURI", pairedVideo.toString());
        });
    }

    /** Forgets a system copy that is gone; another URI stored there is left alone. */
    public void detachSystemMedia(String id, String uri) throws IOException {
        update(id, entry -> {
            if (uri.equals(entry.optString("systemURI", null))) entry.remove("systemURI");
            if (uri.equals(entry.optString("systemPairedVideoURI", null))) entry.remove("systemPairedVideoURI");
        });
    }

    public void persist(String id, boolean favorite) throws IOException {
        update(id, entry -> entry.put("favorite", favorite));
    }

    /**
     * Deletes the negatives of the given photos. Every photo that shares one of them loses its
     * negativeID; the rendered photos stay listed.
     */
    public void deleteNegatives(Set<String> ids) throws IOException {
        LOCK.lock();
        try {
            JSONObject root = readLedger();
            JSONArray photos = root.getJSONArray("photos");
            LinkedHashSet<String> negativeIds = new LinkedHashSet<>();
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                if (ids.contains(photo.optString("id", null)) && !photo.isNull("negativeID")
                        && photo.has("negativeID")) {
                    negativeIds.add(photo.getString("negativeID"));
                }
            }
            for (int i = 0; i < photos.length(); i++) {
                JSONObject photo = photos.getJSONObject(i);
                if (negativeIds.contains(photo.optString("negativeID", null))) photo.remove("negativeID");
            }
            ArrayList<File> removed = removeNegatives(root, negativeIds);
            writeLedger(root);
            for (File file : removed) deleteQuietly(file);
        } catch (JSONException e) {
            throw wrapFailure("Unable to delete the negatives", e);
        } finally {
            LOCK.unlock();
        }
    }

    /** Drops the listed negatives from the ledger and returns their RAW files. */
    public ArrayList<File> removeNegatives(JSONObject root, Set<String> negativeIds) throws JSONException {
        JSONArray negatives = root.getJSONArray("negatives");
        ArrayList<File> files = new ArrayList<>();
        for (int i = negatives.length() - 1; i >= 0; i--) {
            JSONObject negative = negatives.getJSONObject(i);
            if (!negativeIds.contains(negative.optString("id", null))) continue;
            File raw = file("library/dngs/", negative.optString("rawFileName", null));
            if (raw != null) files.add(raw);
            negatives.remove(i);
        }
        return files;
    }

    /**
     * Removes the photo from the ledger, then its files. Its negative goes too unless another
     * photo still uses it. An unknown id throws.
     */
    public void deleteRecord(String id) throws IOException {
        LOCK.lock();
        try {
            JSONObject root = readLedger();
            JSONArray photos = root.getJSONArray("photos");
            int index = indexOf(photos, id);
            if (index < 0) {
                for (MediaItem4 item : items()) {
                    // An item of a received library leaves its archive, where CameraLibraryMigrator
                    // finds it by its system copy.
                    if (item.id.equals(id) && item.uri != null) {
                        CameraLibraryMigrator.deleteMatchingMedia(context, item.uri);
                        return;
                    }
                }
                throw new IOException("MM Cam library item not found: " + id);
            }
            JSONObject entry = photos.getJSONObject(index);
            photos.remove(index);
            ArrayList<File> removed = new ArrayList<>();
            String negativeId = entry.isNull("negativeID") ? null : entry.optString("negativeID", null);
            boolean shared = false;
            for (int i = 0; i < photos.length() && negativeId != null; i++) {
                shared |= negativeId.equals(photos.getJSONObject(i).optString("negativeID", null));
            }
            if (negativeId != null && !shared) removed.addAll(removeNegatives(root, Collections.singleton(negativeId)));
            writeLedger(root);
            removed.add(file("library/rendered/", entry.optString("renderedFileName", null)));
            removed.add(file("library/videos/", entry.optString("mediaFileName", null)));
            removed.add(file("library/live/", entry.optString("pairedVideoFileName", null)));
            for (File file : removed) deleteQuietly(file);
        } catch (JSONException e) {
            throw wrapFailure("Unable to delete the MM Cam library item", e);
        } finally {
            LOCK.unlock();
        }
    }

    public void deleteEntry(String id) throws IOException {
        deleteRecord(id);
    }

    public interface EntryEdit {
        void apply(JSONObject entry) throws JSONException;
    }

    public void update(String id, EntryEdit edit) throws IOException {
        LOCK.lock();
        try {
            JSONObject root = readLedger();
            JSONArray photos = root.getJSONArray("photos");
            int index = indexOf(photos, id);
            if (index < 0) {
                // An item of a received library (items()) is edited in its archive's own ledger.
                for (File archive : archives()) {
                    JSONObject ledger = archiveLedger(archive);
                    JSONArray entries = ledger == null ? null : ledger.optJSONArray("photos");
                    int found = entries == null ? -1 : indexOf(entries, id);
                    if (found < 0) continue;
                    edit.apply(entries.getJSONObject(found));
                    writeFile(new File(archive, "metadata/library.json"), ledger.toString().getBytes(StandardCharsets.UTF_8), null);
                    return;
                }
                throw new IOException("MM Cam library item not found: " + id);
            }
            edit.apply(photos.getJSONObject(index));
            writeLedger(root);
        } catch (JSONException e) {
            throw wrapFailure("Unable to update the MM Cam library item", e);
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Measures the library (stills and live videos as photos, videos, negatives) and every file
     * under the given temporary folders. Each fingerprint hashes the paths, sizes and times of
     * its files.
     */
    public BundleRecord measure(List<File> temporaryDirs) throws IOException {
        LOCK.lock();
        try {
            long[] photo = sizeOf(new File(rootDir, "library/rendered"), new File(rootDir, "library/live"));
            long[] video = sizeOf(new File(rootDir, "library/videos"));
            long[] negative = sizeOf(new File(rootDir, "library/dngs"));
            long[] temporary = sizeOf(temporaryDirs.toArray(new File[0]));
            return new BundleRecord(photo[0], video[0], negative[0], temporary[0], (int) photo[1], (int) video[1],
                    (int) negative[1], (int) temporary[1], libraryFingerprint(photo, video, negative),
                    Long.toHexString(temporary[2]));
        } finally {
            LOCK.unlock();
        }
    }

    public static String libraryFingerprint(long[] photo, long[] video, long[] negative) {
        return Long.toHexString(photo[2] * 31 + video[2] * 17 + negative[2]);
    }

    /**
     * Carries out a confirmed deletion. Scope 1 clears the library's cache: every negative (the
     * photos stay, without their negativeID) and the previews under cacheRoot. Scope 2 deletes the
     * whole library: every photo, video and negative and their entries (film rolls and color
     * profiles stay). The library must still match the fingerprint the confirmation showed.
     * The result holds the number of files and the bytes removed.
     */
    public BitmapCropper createDeletion(int scope, String fingerprint) throws IOException {
        LOCK.lock();
        try {
            long[] photo = sizeOf(new File(rootDir, "library/rendered"), new File(rootDir, "library/live"));
            long[] video = sizeOf(new File(rootDir, "library/videos"));
            long[] negative = sizeOf(new File(rootDir, "library/dngs"));
            if (fingerprint == null || !fingerprint.equals(libraryFingerprint(photo, video, negative))) {
                throw new IOException("MM Cam library changed after the confirmation");
            }
            long[] removed = new long[2];
            if (scope == 2) {
                JSONObject root = readLedger();
                root.put("photos", new JSONArray()).put("negatives", new JSONArray());
                writeLedger(root);
                for (String folder : new String[]{"library/rendered", "library/live", "library/videos", "library/dngs"}) {
                    deleteContents(new File(rootDir, folder), removed);
                }
            } else {
                JSONObject root = readLedger();
                JSONArray photos = root.getJSONArray("photos");
                for (int i = 0; i < photos.length(); i++) photos.getJSONObject(i).remove("negativeID");
                root.put("negatives", new JSONArray());
                writeLedger(root);
                deleteContents(new File(rootDir, "library/dngs"), removed);
                deleteContents(cacheRoot, removed);
            }
            return new BitmapCropper((int) removed[0], removed[1]);
        } catch (JSONException e) {
            throw wrapFailure("Unable to delete the MM Cam library", e);
        } finally {
            LOCK.unlock();
        }
    }

    /** Deletes everything inside the folder, counting {files, bytes}. */
    public static void deleteContents(File folder, long[] removed) {
        File[] children = folder == null ? null : folder.listFiles();
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) {
                deleteContents(child, removed);
                child.delete();
                continue;
            }
            long length = child.length();
            if (child.delete()) {
                removed[0]++;
                removed[1] += length;
            }
        }
    }

    /** {bytes, file count, fingerprint} of every file under the folders (recursively). */
    public static long[] sizeOf(File... dirs) {
        long[] total = new long[3];
        for (File dir : dirs) addSizes(dir, total);
        return total;
    }

    public static void addSizes(File file, long[] total) {
        if (file == null || !file.exists()) return;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) addSizes(child, total);
            return;
        }
        total[0] += file.length();
        total[1]++;
        total[2] = total[2] * 1_000_003L + (file.getPath().hashCode() ^ file.length() ^ file.lastModified());
    }

    // ---- files ----

    public static String newArchiveId() {
        return UUID.randomUUID().toString().toUpperCase(Locale.ROOT);
    }

    /** Writes through a temporary file and renames it, so readers never see half a file. */
    public static void writeFile(File file, byte[] bytes, Object unused) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        File temp = new File(parent, file.getName() + ".tmp");
        try (OutputStream out = new FileOutputStream(temp)) {
            out.write(bytes);
            out.flush();
        }
        if (!temp.renameTo(file)) {
            deleteQuietly(temp);
            throw new IOException("Unable to replace " + file);
        }
    }

    public static void writeRenderedJpeg(File file, byte[] jpeg, Object unused) throws IOException {
        validateImage(jpeg);
        writeFile(file, jpeg, unused);
    }

    public static byte[] readLimited(File file, int limit) throws IOException {
        if (file.length() > limit) throw new IOException("File is too large: " + file.getName());
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0L, file.length()));
            byte[] buffer = new byte[65536];
            int total = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                total += n;
                if (total > limit) throw new IOException("File is too large: " + file.getName());
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Unable to create " + parent);
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        }
    }

    public static void deleteFile(File file) throws IOException {
        if (file != null && file.exists() && !file.delete()) throw new IOException("Unable to delete " + file);
    }

    public static void deleteQuietly(File file) {
        if (file != null && file.exists() && !file.delete()) file.deleteOnExit();
    }

    /** A still must decode to a positive size. */
    public static void validateImage(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 4) throw new IOException("Image data is empty");
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Image data is not decodable");
    }

    /** The still of an M3D archive is a JPEG: it starts with the SOI marker. */
    public static void validateM3dBytes(byte[] bytes) throws IOException {
        if (bytes == null || bytes.length < 4 || (bytes[0] & 0xFF) != 0xFF || (bytes[1] & 0xFF) != 0xD8) {
            throw new IOException("M3D still is not a JPEG");
        }
    }

    /** The video's duration in seconds. */
    public static double readDuration(File video) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(video.getAbsolutePath());
            String value = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long millis = value == null ? -1L : Long.parseLong(value);
            if (millis < 0L) throw new IOException("Video has no duration");
            return millis / 1000.0;
        } catch (RuntimeException e) {
            throw new IOException("Video metadata is unreadable", e);
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
                // nothing more to free
            }
        }
    }

    public static IOException wrapFailure(String message, Exception cause) {
        return cause instanceof IOException && message.equals(cause.getMessage())
                ? (IOException) cause : new IOException(message, cause);
    }

    public static IOException wrapError(String message, Exception cause) {
        return wrapFailure(message, cause);
    }
}
