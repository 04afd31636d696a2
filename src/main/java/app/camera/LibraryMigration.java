/*
 * Bundles several jobs behind three untyped fields, context, store and state. Their types depend
 * on the constructor, so each instance method works only on an object built by the constructor
 * that stored the types it casts to. The settings constructor fills ordered maps of flags,
 * selections and numbers, which the get, set and toggle methods read and write. The film-roll
 * constructor loads projects into a list and keeps the active id in state. Mutators such as
 * activateProject and createProject edit that list, call persist, and restore the previous list
 * and id if persisting fails. Static helpers validate migration paths, names, sizes and JPEG
 * markers, and hash sources in chunks.
 */
package app.camera;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.LocaleList;
import android.os.PowerManager;
import android.os.StatFs;
import android.util.Size;

import com.mm.camera.SettingsActivity;
import com.mm.camera.SettingsExportProvider;

import app.camera.core.WorkflowHolder;
import app.camera.mapping.ButtonIdMapper;
import app.geometry.Orientation;
import app.camera.request.ChromaPlanes;
import app.camera.state.CaptureProfile;
import util.ListUtil;
import app.input.ActionRouter;
import app.input.BitmapRecord;
import app.migration.CropTiming;
import app.migration.MigrationStaging;
import app.recipe.FilmRecipe;
import Messages.ShapeFactory;
import app.transfer.TransferCodec;
import app.channel.ChannelFrame;
import imaging.FrameSize;
import app.launch.LaunchRequest;
import migration.FileEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

public final class LibraryMigration {
    /**
     * Shared cropper handed to every instance built by the reference-crop constructor. There it
     * becomes store, and cropReference uses it for its empty-bitmap checks; one object serves all
     * such instances.
     */
    public static final BitmapCropper defaultHandle = new BitmapCropper(5);
    /**
     * Allowed timestampFormat selections in index order. normalizeSetting accepts only these
     * names, and timestampFormatIndex returns a position in this array, so reordering entries
     * changes the index that a stored format maps to.
     */
    public static final String[] timestampFormats = {"yearMonthDayDots", "dateAndTime", "time",
            "dayMonthYearDots", "monthDayYear", "shortYearMonthDay", "monthDay", "englishDate",
            "englishShort", "compactDate"};

    /**
     * Holds a different type per constructor: the flag map for settings, a UiContract for film
     * rolls, the SettingsActivity, a CaptureProfile, the glyph resource map, a recipe, or a list.
     * Being final, its role is fixed once constructed.
     */
    public final Object context;
    /**
     * Per constructor: the selection map, the FilmRollLibrary, the project ArrayList, the shared
     * cropper, the texture loader, a name or style, or a copied list.
     */
    public final Object store;
    /**
     * The only non-final field, because the film-roll methods replace it with the active project
     * id, or with null when no project is active.
     */
    public Object state;

    /**
     * Stores the three values exactly as given, with no checks or copying.
     */
    public LibraryMigration(Object context, Object store, Object state) {
        this.context = context;
        this.store = store;
        this.state = state;
    }

    public LibraryMigration(I1.t_2 record, LinkedHashSet values, LinkedHashSet otherValues,
            ArrayList list) {
        // The store and state fields hold unmodifiable views, so they reflect later changes made
        // through the caller's own set and list but cannot be changed through this object.
        this.context = record;
        this.store = Collections.unmodifiableSet(values);
        Collections.unmodifiableSet(otherValues);
        this.state = Collections.unmodifiableList(list);
    }

    /**
     * Two-string form read by matchesPair, which compares context and store against its arguments;
     * state starts as an empty ordered map.
     */
    public LibraryMigration(String first, String second) {
        this.state = new LinkedHashMap<>();
        this.context = first;
        this.store = second;
    }

    public LibraryMigration(Context context) {
        this.context = context.getApplicationContext();
        this.store = new FilmRollLibrary((Context) this.context);
        // The lock is a static field of FilmRollLibrary, shared by every library instance. prepare
        // and the libraryDir read therefore happen under the same lock that guards the root reads
        // and writes elsewhere in this class.
        ReentrantLock lock = FilmRollLibrary.lock;
        lock.lock();
        File libraryDir;
        try {
            ((FilmRollLibrary) this.store).prepare();
            libraryDir = ((FilmRollLibrary) this.store).libraryDir;
        } finally {
            lock.unlock();
        }
        // deleteIfInside treats this directory as its boundary and only deletes paths that resolve
        // under it.
        this.state = new File(libraryDir, "MigrationExports");
    }

    /**
     * Settings defaults. Mode 15 leaves all three fields null, so no settings getter or setter can
     * be used on that instance. Every other mode fills the flag, selection and number maps below.
     */
    public LibraryMigration(int mode) {
        switch (mode) {
            case 15: {
                Fingerprints.requireFinite(0.0, "RAW user exposure adjustment");
                this.context = null;
                this.store = null;
                this.state = null;
                return;
            }
            default: {
                // Insertion-ordered maps keep keys in the order they are written here. setFlag,
                // setSelection and setNumber reject any key not put below, so these lines also
                // define the full set of known settings.
                Map<String, Object> flags = new LinkedHashMap<>();
                this.context = flags;
                Map<String, Object> selections = new LinkedHashMap<>();
                this.store = selections;
                Map<String, Object> numbers = new LinkedHashMap<>();
                this.state = numbers;
                flags.put("exportToPhotos", Boolean.valueOf(true));
                flags.put("keepOriginalPhoto", Boolean.valueOf(false));
                flags.put("saveLocation", Boolean.valueOf(false));
                flags.put("mirrorFrontCamera", Boolean.valueOf(false));
                flags.put("viewfinderRealtimeEffects", Boolean.valueOf(false));
                flags.put("livePhotoEnabled", Boolean.valueOf(false));
                flags.put("gridEnabled", Boolean.valueOf(false));
                flags.put("levelEnabled", Boolean.valueOf(true));
                flags.put("shutterHaptics", Boolean.valueOf(true));
                flags.put("preserveColorTemperature", Boolean.valueOf(true));
                flags.put("preserveExposure", Boolean.valueOf(true));
                flags.put("preserveFocus", Boolean.valueOf(true));
                flags.put("preserveNegative", Boolean.valueOf(true));
                flags.put("saveNegative", Boolean.valueOf(true));
                flags.put("audioEnabled", Boolean.valueOf(true));
                flags.put("timestampUsesCreationTime", Boolean.valueOf(true));
                selections.put("language", "system");
                selections.put("livePhotoCover", "start");
                selections.put("manualSliderStyle", "stepped");
                selections.put("latestPhotoPlacement", "bottom");
                selections.put("videoFocusMode", "continuous");
                selections.put("zoomInteractionMode", "fullScreen");
                selections.put("timestampFormat", "yearMonthDayDots");
                selections.put("timestampPosition", "0");
                selections.put("timestampOrientation", "0");
                // timestampOpacity goes in the number map while the other timestamp options are
                // selections; setNumber later clamps it to whole values from 0 to 100.
                numbers.put("timestampOpacity", Double.valueOf(100.0));
                selections.put("photoOutputFormat", "jpeg");
                selections.put("aspectRatio", "4:3");
                selections.put("resolution", "1080p");
                selections.put("fps", "30");
                selections.put("colorProfile", "standard");
                selections.put("whiteBalanceMode", "automatic");
                numbers.put("wireframeTargetZoomFactor", Double.valueOf(1.0));
                numbers.put("photoResolutionMegapixels", Double.valueOf(12.0));
                numbers.put("exposureCompensationEV", Double.valueOf(0.0));
                numbers.put("whiteBalanceTemperature", Double.valueOf(5500.0));
                numbers.put("whiteBalanceTint", Double.valueOf(0.0));
                return;
            }
        }
    }

    /**
     * Copy constructor: each of the three maps is copied into a fresh LinkedHashMap, so setter
     * calls on the copy leave the source's maps untouched. other must carry settings maps, or the
     * casts fail.
     */
    public LibraryMigration(LibraryMigration other) {
        this.context = new LinkedHashMap<>();
        this.store = new LinkedHashMap<>();
        Map numbers = new LinkedHashMap<>();
        this.state = numbers;
        ((Map) this.context).putAll((LinkedHashMap) other.context);
        ((Map) this.store).putAll((LinkedHashMap) other.store);
        numbers.putAll((LinkedHashMap) other.state);
    }

    /**
     * Film-roll form: context is a UiContract over the library, store is the project list, and
     * state is the active project id. The projects are read from the root's filmRolls record and
     * each is passed through advanceToDevelopState, all with one shared timestamp. The active id
     * and project states are then reconciled, and the cleaned list is written back through persist
     * before the constructor returns.
     */
    public LibraryMigration(LocalizedActivity activity) throws IOException {
        UiContract contract = new UiContract(activity.getApplicationContext());
        this.store = new ArrayList<>();
        this.context = contract;
        FilmRollLibrary library = (FilmRollLibrary) ((UiContract) this.context).delegate;
        I1.t_2 filmRolls;
        // Holds the library's monitor and the shared static lock together, the same pair persist
        // takes, so a load cannot interleave with a write of the root.
        synchronized (library) {
            ReentrantLock lock = FilmRollLibrary.lock;
            lock.lock();
            try {
                filmRolls = library.readRoot(null).getObject("filmRolls").copy();
            } finally {
                lock.unlock();
            }
        }
        // The record needs schemaVersion exactly 1 and a projects value of type I1.p_2. Anything
        // else, including another schema version, falls through to the exception at the end of the
        // constructor.
        if (filmRolls.members.containsKey("schemaVersion") && filmRolls.get("schemaVersion").getAsInt() == 1
                && filmRolls.members.containsKey("projects")) {
            I1.q_2 projects = filmRolls.get("projects");
            if (projects instanceof I1.p_2) {
                this.state = FilmRollProject.getStringOrNull(filmRolls, "activeProjectID");
                long now = System.currentTimeMillis();
                for (Object element : filmRolls.getArray("projects").items) {
                    I1.q_2 value = (I1.q_2) element;
                    // One malformed project aborts the whole load. Its runtime failure becomes the
                    // cause of an IOException.
                    try {
                        ((ArrayList) this.store).add(
                                FilmRollProject.advanceToDevelopState(new FilmRollProject(value.getAsObject()), now));
                    } catch (RuntimeException e) {
                        throw new IOException("Invalid Film Roll project", e);
                    }
                }
                FilmRollProject active = findProject((String) this.state);
                // The stored active id survives only if it names an existing project in state 1; a
                // stale or missing id becomes null.
                if (active == null || active.getStateCode() != 1) {
                    this.state = null;
                }
                // Any other project still in state 1 moves to state 2 with the load timestamp, so
                // afterwards at most the project named by state is in state 1.
                for (int index = 0; index < ((ArrayList) this.store).size(); index++) {
                    FilmRollProject project = (FilmRollProject) ((ArrayList) this.store).get(index);
                    if (project.getStateCode() == 1 && !project.getId().equals((String) this.state)) {
                        ((ArrayList) this.store).set(index, project.withState(2, null, now));
                    }
                }
                // A persist failure propagates out of the constructor, so no instance exists whose
                // list differs from what was written.
                persist();
                return;
            }
        }
        throw new IOException("Invalid Film Roll V1 payload");
    }

    /**
     * Reference-crop form: context is the CaptureProfile for the catalog binding, store the shared
     * defaultHandle, and state the clear policy. The template at index 4 of the binding's metadata
     * profile must be a canonical crop stage. That means order 4, stage, disposition,
     * operationType and executor set to crop, required, crop and captureCropExecutor, an empty
     * candidateResources list, and no sourcePrimitive key.
     */
    public LibraryMigration(CameraProfiles catalog, String bindingName) throws IOException {
        BitmapCropper handle = LibraryMigration.defaultHandle;
        BitmapCropper protectedHandle = ReferenceCropSession.CLEAR_POLICY;
        if (catalog == null || bindingName == null || bindingName.isEmpty()) {
            throw new IOException("Reference crop executor inputs are incomplete");
        }
        this.context = CaptureProfile.fromCatalogIdentity(catalog, bindingName);
        if (bindingName.isEmpty()) {
            throw new IOException("Reference crop catalog binding is missing");
        }
        I1.p_2 stages = catalog.getMetadataProfile(bindingName);
        // Fewer than five stage entries, or a fifth entry that is not an I1.t_2, ends construction
        // with the missing-template exception.
        if (stages.items.size() > 4 && stages.get(4) instanceof I1.t_2) {
            I1.t_2 template = stages.get(4).getAsObject();
            I1.t_2 parameters = MediaPublisher.readReferenceObject(
                    MediaPublisher.readReferenceObject(template, "parameters"), "value");
            I1.q_2 candidates = template.get("candidateResources");
            if (candidates == null || !(candidates instanceof I1.p_2)) {
                throw new IOException("Reference crop candidateResources is invalid");
            }
            I1.p_2 candidateResources = candidates.getAsArray();
            I1.q_2 order = template.get("order");
            // order must be an I1.v_2 holding a Number, so a numeric string is rejected before any
            // conversion.
            if (order == null || !(order instanceof I1.v_2)
                    || !(order.getAsPrimitive().value instanceof Number)) {
                throw new IOException("Reference crop order is invalid");
            }
            double orderValue;
            try {
                orderValue = order.getAsDouble();
            } catch (RuntimeException e) {
                throw new IOException("Reference crop order is invalid", e);
            }
            // Checks that the double is whole and within int range before the cast below. For
            // example 4.0 passes, 4.5 fails here, and 1e12 fails rather than saturating to
            // Integer.MAX_VALUE in the cast.
            if (!Double.isFinite(orderValue) || orderValue != Math.rint(orderValue) || orderValue < -2.147483648E9
                    || orderValue > 2.147483647E9) {
                throw new IOException("Reference crop order is invalid");
            }
            // Only after the range check is the cast exact; an order of 3 passes the earlier
            // checks but fails here.
            if ((int) orderValue != 4 || !"crop".equals(MediaPublisher.readRequiredString(template, "stage"))
                    || !"required".equals(MediaPublisher.readRequiredString(template, "disposition"))
                    || !"crop".equals(MediaPublisher.readRequiredString(template, "operationType"))
                    || !"captureCropExecutor".equals(MediaPublisher.readRequiredString(template, "executor"))
                    || candidateResources.items.size() != 0 || template.members.containsKey("sourcePrimitive")) {
                throw new IOException("Reference crop catalog template is not canonical");
            }
            // The crop stage is built from the template's parameters before store and state are
            // set, so an exception from this call ends construction.
            MediaPublisher.buildCropStageFromNode(new ItemDescriptor(4, "crop", "crop", "captureCropExecutor",
                    parameters, null, Collections.EMPTY_LIST), 1, 1);
            this.store = handle;
            this.state = protectedHandle;
            return;
        }
        throw new IOException("Reference crop catalog template is missing");
    }

    /**
     * SettingsActivity form: context is the activity, store a FilmRollLibrary on it, and state a
     * HashMap of pending deletion requests keyed by request id.
     */
    public LibraryMigration(SettingsActivity activity) {
        this.state = new HashMap<>();
        this.context = activity;
        this.store = new FilmRollLibrary(activity);
    }

    /**
     * Glyph form: context maps digits to CandidateResource entries, store loads textures, and
     * state caches validated textures by digit for loadGlyph.
     */
    public LibraryMigration(LinkedHashMap glyphResources, CompositeTask textureLoader) {
        this.state = new LinkedHashMap<>();
        this.context = glyphResources;
        this.store = textureLoader;
    }

    /**
     * values.clone() gives this object its own array, so later writes to the caller's array do not
     * reach state.
     */
    public LibraryMigration(FilmRecipe recipe, String name, int[] values) {
        this.context = recipe;
        this.store = name;
        this.state = values.clone();
    }

    /**
     * Both lists go through ListUtil.copyList; diagnosticsRecord is stored as given.
     */
    public LibraryMigration(List list, List list1, I1.t_2 diagnosticsRecord) {
        this.context = ListUtil.copyList(list);
        this.store = ListUtil.copyList(list1);
        this.state = diagnosticsRecord;
    }

    /**
     * Same layout as the recipe-and-name form, with a TextStyle in store and a cloned copy of data
     * in state.
     */
    public LibraryMigration(FilmRecipe recipe, TextStyle style, int[] data) {
        this.context = recipe;
        this.store = style;
        this.state = data.clone();
    }

    /**
     * Checks every item before any backup write. Each item needs a non-empty photo file, and video
     * or livePhoto items also need a non-empty video file. Each non-video photo must be 4 bytes to
     * 512 MiB and start and end with the JPEG markers. Video and livePhoto items must have a video
     * name ending in .MP4 or .MOV.
     */
    public static void verifyBackupItems(ArrayList items) {
        try {
            for (Object element : items) {
                MediaItem4 item = (MediaItem4) element;
                File photoFile = item.photoFile;
                String id = item.id;
                if (photoFile == null || !photoFile.isFile() || photoFile.length() <= 0L) {
                    throw new IOException(ConstantLookups.concatStrings("MM Cam library photo is missing: ", id));
                }
                String kind = item.kind;
                boolean isVideo = "video".equals(kind);
                File videoFile = item.videoFile;
                if ((isVideo || "livePhoto".equals(kind))
                        && (videoFile == null || !videoFile.isFile() || videoFile.length() <= 0L)) {
                    throw new IOException(ConstantLookups.concatStrings("MM Cam library video is missing: ", id));
                }
                if (!"video".equals(kind)) {
                    // The 4-byte minimum leaves room for both two-byte markers. The 512 MiB cap
                    // matches readBackupPhoto, so a file passing here is not refused there for
                    // size.
                    if (photoFile.length() < 4L || photoFile.length() > 536870912L) {
                        throw new IOException("Invalid MM Cam backup JPEG");
                    }
                    try (FileInputStream stream = new FileInputStream(photoFile)) {
                        int first = stream.read();
                        int second = stream.read();
                        // After reading two bytes, skipping length minus 4 lands on the last two
                        // bytes. For a 1000-byte file: position 2, skip 996 to 998, then read
                        // bytes 998 and 999. The loop repeats short skips, and stops early if skip
                        // makes no progress.
                        long skipped = stream.skip(photoFile.length() - 4L);
                        while (skipped < photoFile.length() - 4L) {
                            long step = stream.skip(photoFile.length() - 4L - skipped);
                            if (step <= 0L) {
                                break;
                            }
                            skipped += step;
                        }
                        int secondLast = stream.read();
                        int last = stream.read();
                        // A JPEG starts with FF D8 and ends with FF D9.
                        if (first != 255 || second != 216 || secondLast != 255 || last != 217) {
                            throw new IOException("Invalid MM Cam backup JPEG");
                        }
                    }
                }
                if (!"video".equals(kind) && !"livePhoto".equals(kind)) {
                    continue;
                }
                // videoContainerFor throws for a video name not ending in .MP4 or .MOV in any
                // letter case, which rejects such items before any backup write.
                LibraryMigration.videoContainerFor(videoFile);
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows the original exception unchanged, checked or not, even though
            // this method declares no throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a whole metadata file after verifySourceMedia has confirmed it is a non-empty regular
     * file whose last path component is not a link. Files over 128 MiB are refused, so the length
     * fits the int capacity given to the buffer.
     */
    public static byte[] readMetadataBytes(File file) throws IOException {
        LibraryMigration.verifySourceMedia(file, -1L);
        if (file.length() > 134217728) {
            throw new IOException("MM Cam library metadata too large");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[65536];
            // Reads until end of stream instead of trusting the length, so the result holds
            // whatever the file contains when it is read.
            while (true) {
                int read = input.read(buffer);
                if (read < 0) {
                    break;
                }
                if (read > 0) {
                    output.write(buffer, 0, read);
                }
            }
        }
        return output.toByteArray();
    }

    /**
     * Loads a backup photo into memory and checks the JPEG markers on the bytes actually read. The
     * check therefore also covers a file that changed after verifyBackupItems. Files over 512 MiB
     * are refused before reading.
     */
    public static byte[] readBackupPhoto(File file) {
        try {
            if (file.length() > 536870912L) {
                throw new IOException("MM Cam backup photo exceeds the supported size");
            }
            ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[262144];
                while (true) {
                    int read = input.read(buffer);
                    if (read < 0) {
                        break;
                    }
                    if (read > 0) {
                        output.write(buffer, 0, read);
                    }
                }
            }
            byte[] bytes = output.toByteArray();
            // A JPEG starts with FF D8 and ends with FF D9.
            if (bytes.length < 4 || bytes[0] != -1 || bytes[1] != -40 || bytes[bytes.length - 2] != -1
                    || bytes[bytes.length - 1] != -39) {
                throw new IOException("Invalid MM Cam backup JPEG");
            }
            return bytes;
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Registers one source file for migration and returns the file name it will have under
     * targetFolder. The name must pass checkFileName, and the source must resolve inside root and
     * be non-empty, with exactly expectedSize bytes when that is positive. A target path already
     * in seenPaths triggers renaming, so one seenPaths set must be shared across every call of a
     * migration.
     */
    public static String addMediaItem(File root, String sourceFolder, String targetFolder, String fileName,
            long expectedSize, String fallbackName, String kind, HashSet seenPaths, ArrayList migrationOutput)
            throws IOException {
        LibraryMigration.checkFileName(fileName);
        File source = LibraryMigration.resolveSafeFile(root, sourceFolder + "/" + fileName);
        LibraryMigration.verifySourceMedia(source, expectedSize);
        String targetPath = targetFolder + "/" + fileName;
        if (seenPaths.contains(targetPath)) {
            // 46 is '.', and the extension keeps the dot. For example 'IMG_1.JPG' gives '.JPG',
            // while a name without a dot gets no extension.
            int dot = fileName.lastIndexOf(46);
            String extension;
            if (dot < 0) {
                extension = "";
            } else {
                extension = fileName.substring(dot);
            }
            StringBuilder builder = new StringBuilder();
            // Runs of characters other than letters, digits, underscore and hyphen collapse to one
            // underscore, so 'my photo#2' becomes 'my_photo_2'. The result is cut to 180
            // characters; if nothing remains, a random UUID name is used instead.
            String safeName = fallbackName.replaceAll("[^A-Za-z0-9_-]+", "_");
            String candidate = ListUtil.appendName(builder,
                    safeName.isEmpty() ? TransferCodec.formatUuid(UUID.randomUUID())
                            : safeName.substring(0, Math.min(safeName.length(), 180)),
                    extension);
            // Retries with fresh UUID names until the joined path is not in seenPaths; the
            // fallback name itself is tried only once.
            while (true) {
                targetPath = ShapeFactory.join(targetFolder, "/", candidate);
                if (!seenPaths.contains(targetPath)) {
                    break;
                }
                candidate = TransferCodec.formatUuid(UUID.randomUUID()) + extension;
            }
            fileName = candidate;
        }
        seenPaths.add(targetPath);
        migrationOutput.add(new StoredFile(targetPath, source, kind));
        return fileName;
    }

    /**
     * Reads a relative path from sourceRecord's fieldName and checks it, then verifies the
     * matching file under root's film-rolls folder. It registers that file under an entry path
     * built from sourcePath and the relative path, and rewrites the field to the joined path.
     * Unlike addMediaItem, a repeated entry path is neither renamed nor an error: the file is
     * registered once, and the field is still rewritten.
     */
    public static void addFilmRoll(File root, String sourcePath, I1.t_2 sourceRecord,
            String fieldName, HashSet seenPaths, ArrayList migrationOutput) throws IOException {
        String relativePath = LibraryMigration.readStringField(sourceRecord, fieldName);
        if (!TransferCodec.isSafeRelativePath(relativePath)) {
            throw new IOException("Unsafe MM Cam film-roll source path");
        }
        String targetPath = ShapeFactory.join(sourcePath, "/", relativePath);
        String entryPath = ConstantLookups.concatStrings("film-rolls/", targetPath);
        File source = LibraryMigration.resolveSafeFile(root, "film-rolls/" + relativePath);
        LibraryMigration.verifySourceMedia(source, -1L);
        if (seenPaths.add(entryPath)) {
            migrationOutput.add(new StoredFile(entryPath, source, "film_roll"));
        }
        sourceRecord.putString(fieldName, targetPath);
    }

    /**
     * Replaces the value under fieldName with its mapped id only when the key exists, the value is
     * not an I1.s_2, and its string form is a key of idMap. Absent or unmapped values are left
     * unchanged.
     */
    public static void remapField(I1.t_2 record, String fieldName, Map idMap) {
        if (record.members.containsKey(fieldName)) {
            I1.q_2 value = record.get(fieldName);
            if (!(value instanceof I1.s_2)) {
                String oldValue = record.get(fieldName).asString();
                if (idMap.containsKey(oldValue)) {
                    record.putString(fieldName, (String) idMap.get(oldValue));
                }
            }
        }
    }

    /**
     * Accepts only a regular file whose canonical path equals its parent's canonical path plus its
     * own name, which rejects a file reached through a link in its last component. The file must
     * be non-empty. An expectedSize of zero or less skips the exact-size check, so the -1 passed
     * by several callers means any non-zero size.
     */
    public static void verifySourceMedia(File file, long expectedSize) throws IOException {
        if (file.isFile()) {
            File absoluteFile = file.getAbsoluteFile();
            File parentFile = absoluteFile.getParentFile();
            if (parentFile != null
                    && file.getCanonicalFile().equals(new File(parentFile.getCanonicalFile(), absoluteFile.getName()))
                    && file.length() > 0L && (expectedSize <= 0L || file.length() == expectedSize)) {
                return;
            }
        }
        throw new IOException("MM Cam migration source media is missing or changed");
    }

    /**
     * The value must be an I1.v_2 holding a Number, converted with longValueExact. So 12.0 yields
     * 12, while 12.5 or a value beyond long range throws. Runtime failures are rewrapped as
     * IOException naming the key.
     */
    public static long readLongField(I1.t_2 object, String key) throws IOException {
        try {
            I1.q_2 value = object.get(key);
            if (value == null || !(value instanceof I1.v_2)
                    || !(value.getAsPrimitive().value instanceof Number)) {
                throw new IOException("Invalid MM Cam migration number: ".concat(key));
            }
            return value.asBigDecimal().longValueExact();
        } catch (RuntimeException e) {
            throw new IOException("Invalid MM Cam migration number: ".concat(key), e);
        }
    }

    /**
     * Only an I1.v_2 holding a String passes. Numbers and booleans are not converted, and a
     * missing key fails with the key named in the message.
     */
    public static String readStringField(I1.t_2 object, String key) throws IOException {
        I1.q_2 value = object.get(key);
        if (value == null || !(value instanceof I1.v_2)
                || !(value.getAsPrimitive().value instanceof String)) {
            throw new IOException("Invalid MM Cam migration field: ".concat(key));
        }
        return value.asString();
    }

    /**
     * After isSafeRelativePath, the canonical result must start with root's canonical path plus a
     * separator, so a link inside root that points outside is refused. The separator keeps
     * /data/lib2 from counting as a child of /data/lib, and root itself never passes.
     */
    public static File resolveSafeFile(File root, String sourcePath) throws IOException {
        if (!TransferCodec.isSafeRelativePath(sourcePath)) {
            throw new IOException("Unsafe MM Cam migration source path");
        }
        File resolved = new File(root, sourcePath);
        String rootPrefix = root.getCanonicalPath() + File.separator;
        if (!resolved.getCanonicalPath().startsWith(rootPrefix)) {
            throw new IOException("MM Cam migration source escaped library root");
        }
        return resolved;
    }

    /**
     * Accepts a single path component of 1 to 255 characters. '.' and '..' are refused, as are
     * names containing 47 '/', 92 '\' or 0 NUL.
     */
    public static void checkFileName(String fileName) throws IOException {
        if (fileName == null || fileName.isEmpty() || fileName.length() > 255 || ".".equals(fileName)
                || "..".equals(fileName) || fileName.indexOf(47) >= 0 || fileName.indexOf(92) >= 0
                || fileName.indexOf(0) >= 0) {
            throw new IOException("Unsafe MM Cam source media file name");
        }
    }

    /**
     * Same test as the order check in the reference-crop constructor: 3.0 returns 3, while 3.5,
     * NaN, infinities and values outside int range throw.
     */
    public static int requireIntegral(double value, String label) throws IOException {
        if (!Double.isFinite(value) || value < -2.147483648E9 || value > 2.147483647E9
                || value != Math.rint(value)) {
            throw new IOException(ShapeFactory.format("Reference crop ", label, " is not integral"));
        }
        return (int) value;
    }

    /**
     * Every element must be a String; any other type fails with ClassCastException while
     * iterating.
     */
    public static I1.p_2 toJsonArray(Iterable objects) {
        I1.p_2 array = new I1.p_2();
        for (String value : (Iterable<String>) objects) {
            array.addString(value);
        }
        return array;
    }

    /**
     * Accepts a double only when narrowing to float and widening back gives the same value. So 0.5
     * passes, 0.1 fails because the nearest float differs from it, and 1e39 fails because it
     * becomes infinite as a float.
     */
    public static float toExactFloat(double value, String label) throws IOException {
        float narrowed = (float) value;
        if (!Double.isFinite(value) || !Float.isFinite(narrowed) || Double.compare(narrowed, value) != 0) {
            throw new IOException(ShapeFactory.format("Reference crop ", label, " is not exactly representable"));
        }
        return narrowed;
    }

    /**
     * Adds only string primitives and silently skips other values. A null array adds nothing, and
     * the set drops duplicates while keeping first-seen order.
     */
    public static void collectStrings(LinkedHashSet values, I1.p_2 array) {
        if (array != null) {
            for (Object element : array.items) {
                I1.q_2 value = (I1.q_2) element;
                if (value instanceof I1.v_2
                        && value.getAsPrimitive().value instanceof String) {
                    values.add(value.asString());
                }
            }
        }
    }

    /**
     * Sums the sizes of the photos, negatives and colorProfiles arrays and the filmRolls projects
     * array. For example, 10, 4, 2 and 3 entries give 19. Each of those keys must be present.
     */
    public static int countFrames(I1.t_2 object) {
        int photos = object.getArray("photos").items.size();
        int withNegatives = object.getArray("negatives").items.size() + photos;
        int withProfiles = object.getArray("colorProfiles").items.size() + withNegatives;
        return object.getObject("filmRolls").getArray("projects").items.size() + withProfiles;
    }

    /**
     * Writes buffer to a .tmp file beside outputFile and syncs it to the device. It then deletes
     * any existing outputFile and renames the temp file into its place. If the rename has not
     * succeeded when the block exits, the finally step deletes the temp file.
     */
    public static void writeAtomically(File outputFile, byte[] buffer) throws IOException {
        LibraryMigration.ensureDirectory(outputFile.getParentFile());
        File tempFile = new File(outputFile.getParentFile(), outputFile.getName() + ".tmp");
        boolean committed = false;
        try (FileOutputStream stream = new FileOutputStream(tempFile)) {
            stream.write(buffer);
            stream.flush();
            stream.getFD().sync();
            if (outputFile.exists() && !outputFile.delete()) {
                throw new IOException("Unable to replace MM Cam migration metadata");
            }
            committed = tempFile.renameTo(outputFile);
            if (!committed) {
                throw new IOException("Unable to commit MM Cam migration metadata");
            }
        } finally {
            if (!committed && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /**
     * Chooses the container from the name's extension, upper-cased with Locale.US so .mov and .MOV
     * match the same way on every device locale. Any other extension throws IOException through
     * sneakyThrow.
     */
    public static VideoDecodeFallback videoContainerFor(File outputFile) {
        try {
            String name = outputFile.getName().toUpperCase(Locale.US);
            if (name.endsWith(".MP4")) {
                return new VideoDecodeFallback("video/mp4", ".MP4", false);
            }
            if (!name.endsWith(".MOV")) {
                throw new IOException("Unsupported MM Cam backup video container");
            }
            return new VideoDecodeFallback("video/quicktime", ".MOV", false);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Computes the whole-file SHA-256 and one SHA-256 per 8 MiB chunk, reading each chunk fully
     * before hashing it. A 20 MiB file gives chunks of 8, 8 and 4 MiB and three chunk hashes. The
     * entry gets a fresh random UUID, the source's name and key, the byte total and the chunk
     * size.
     */
    public static FileEntry hashMigrationSource(StoredFile source) throws IOException {
        LibraryMigration.verifySourceMedia(source.file, -1L);
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        ArrayList chunkHashes = new ArrayList<>();
        File file = source.file;
        long total = 0L;
        try (InputStream stream = new FileInputStream(file)) {
            int chunkSize;
            for (; total < file.length(); total += (long) chunkSize) {
                chunkSize = (int) Math.min(8388608L, file.length() - total);
                byte[] chunk = new byte[chunkSize];
                int filled = 0;
                while (filled < chunkSize) {
                    int read = stream.read(chunk, filled, chunkSize - filled);
                    // End of stream before a chunk fills means the file shrank after its length
                    // was read.
                    if (read < 0) {
                        throw new IOException("MM Cam migration source ended early");
                    }
                    if (read > 0) {
                        filled += read;
                    }
                }
                digest.update(chunk);
                chunkHashes.add(TransferCodec.sha256Hex(chunk));
            }
            // A further readable byte, or a total different from the current length, means the
            // file changed during hashing.
            if (stream.read() != -1 || total != file.length()) {
                throw new IOException("MM Cam migration source changed while hashing");
            }
        }
        UUID uuid = UUID.randomUUID();
        String hex = TransferCodec.toHex(digest.digest());
        String key = source.key;
        String name = source.name;
        return new FileEntry(uuid, name, key, total, hex, 8388608, chunkHashes);
    }

    /**
     * Creates the directory and any missing parents. An existing path that is not a directory
     * fails, as does a failed mkdirs.
     */
    public static void ensureDirectory(File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory()) {
            throw new IOException("Unable to create MM Cam migration directory");
        }
    }

    /**
     * Reads each element's id string and fails on the first repeat. The returned map sends every
     * id to itself, the shape remapField takes as idMap.
     */
    public static HashMap collectIds(I1.p_2 array) throws IOException {
        HashMap ids = new HashMap<>();
        for (Object element : array.items) {
            String id = LibraryMigration.readStringField(((I1.q_2) element).getAsObject(), "id");
            if (ids.containsKey(id)) {
                throw new IOException("Duplicate MM Cam item ID");
            }
            ids.put(id, id);
        }
        return ids;
    }

    /**
     * Trims the value, treating null as empty, and maps it to an allowed option for the key,
     * translating older spellings first. A value still not allowed returns fallback. Keys without
     * a case here return the trimmed value, or fallback when it is empty. For example,
     * manualSliderStyle 'combined' becomes 'continuous', 'separate' becomes 'stepped', and
     * 'diagonal' returns fallback.
     */
    public static String normalizeSetting(String key, String value, String fallback) {
        if (value == null) {
            value = "";
        } else {
            value = value.trim();
        }

        if ("language".equals(key)) {
            return CameraMediaUtils.normalizeLanguageTag(value);
        }

        if ("manualSliderStyle".equals(key)) {
            if ("separate".equals(value)) {
                value = "stepped";
            }
            return LibraryMigration.pickAllowed("combined".equals(value) ? "continuous" : value, fallback,
                    "stepped", "continuous");
        }

        if ("latestPhotoPlacement".equals(key)) {
            return LibraryMigration.pickAllowed(value, fallback, "top", "bottom");
        }

        if ("videoFocusMode".equals(key)) {
            return LibraryMigration.pickAllowed(value, fallback, "continuous", "tap");
        }

        // Older timestamp names are mapped before the check: yearMonthDaySlashes to monthDayYear,
        // isoDate to compactDate, and camera, system or off to yearMonthDayDots.
        if ("timestampFormat".equals(key)) {
            if ("yearMonthDaySlashes".equals(value)) {
                value = "monthDayYear";
            }

            if ("isoDate".equals(value)) {
                value = "compactDate";
            }

            if ("camera".equals(value) || "system".equals(value) || "off".equals(value)) {
                value = "yearMonthDayDots";
            }

            return LibraryMigration.pickAllowed(value, fallback, LibraryMigration.timestampFormats);
        }

        if ("timestampPosition".equals(key)) {
            return LibraryMigration.pickAllowed(value, fallback, "0", "1", "2", "3", "4");
        }

        if ("timestampOrientation".equals(key)) {
            return LibraryMigration.pickAllowed(value, fallback, "0", "1", "2");
        }

        if ("zoomInteractionMode".equals(key)) {
            return LibraryMigration.pickAllowed(value, fallback, "fullScreen", "wireframe");
        }

        // Numeric cover values 0, 1 and 2 map to start, halfSecond and middle.
        if ("livePhotoCover".equals(key)) {
            if ("0".equals(value)) {
                value = "start";
            }

            if ("1".equals(value)) {
                value = "halfSecond";
            }

            if ("2".equals(value)) {
                value = "middle";
            }

            return LibraryMigration.pickAllowed(value, fallback, "start", "halfSecond", "middle");
        }

        if ("photoOutputFormat".equals(key)) {
            return LibraryMigration.pickAllowed(value, fallback, "jpeg", "raw");
        }

        if ("whiteBalanceMode".equals(key)) {
            return Fingerprints.normalizeWhiteBalance(value, fallback);
        }

        if (value.isEmpty()) {
            return fallback;
        }

        return value;
    }

    /**
     * Returns the matching option itself, or fallback when none equals value. A null value never
     * matches, since equals(null) is false.
     */
    public static String pickAllowed(String value, String fallback, String... options) {
        for (String option : options) {
            if (option.equals(value)) {
                return option;
            }
        }
        return fallback;
    }

    /**
     * Returns null instead of throwing in several cases: a null object, a missing key, an I1.s_2
     * value, or a value whose asString raises a runtime exception.
     */
    public static String optionalString(I1.t_2 object, String key) {
        if (object != null && object.members.containsKey(key)) {
            I1.q_2 value = object.get(key);
            if (!(value instanceof I1.s_2)) {
                try {
                    return object.get(key).asString();
                } catch (RuntimeException e) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Moves the active project to state 2 and clears the active id. Nothing changes when no
     * project is active, or when the active one already has activeKey as camera identifier and the
     * same preset as replacementKey. If persisting fails, the old project and active id are
     * restored before the exception is rethrown.
     */
    public synchronized void retireProject(String activeKey, String replacementKey) throws IOException {
        FilmRollProject project = findProject((String) this.state);
        if (project != null) {
            if (project.getCameraIdentifier().equals(activeKey)) {
                String recipeId = project.getCameraIdentifier();
                String presetIdentifier = FilmRollProject.requireString(project.project, "presetIdentifier");
                CameraOption currentOption = MediaPublisher.findRecipeOption(recipeId, presetIdentifier);
                // Presets are compared by the option id that findRecipeOption resolves, falling
                // back to the raw identifier when it finds none, so two identifiers resolving to
                // one option count as equal.
                String currentPreset = currentOption != null ? currentOption.id : presetIdentifier;
                CameraOption requestedOption = MediaPublisher.findRecipeOption(activeKey, replacementKey);
                if (currentPreset.equals(requestedOption != null ? requestedOption.id : replacementKey)) {
                    return;
                }
            }
            int index = requireIndex(project.getId());
            String previousActive = (String) this.state;
            ((ArrayList) this.store).set(index, project.withState(2, null, System.currentTimeMillis()));
            this.state = null;
            try {
                persist();
            } catch (IOException e) {
                ((ArrayList) this.store).set(index, project);
                this.state = previousActive;
                throw e;
            }
        }
    }

    /**
     * Moves the active project from state 1 to state 2 unless it is exceptProjectId, then clears
     * the active id. The id is also cleared when it names no project. Nothing is persisted here,
     * so callers persist and handle rollback; a null exceptProjectId deactivates any active
     * project.
     */
    public void deactivateOthers(long now, String exceptProjectId) {
        String activeProjectId = (String) this.state;
        if (activeProjectId != null && !activeProjectId.equals(exceptProjectId)) {
            int index = indexOfProject((String) this.state);
            if (index >= 0) {
                ArrayList projects = (ArrayList) this.store;
                if (((FilmRollProject) projects.get(index)).getStateCode() == 1) {
                    projects.set(index, ((FilmRollProject) projects.get(index)).withState(2, null, now));
                }
            }
            this.state = null;
        }
    }

    /**
     * Builds a schemaVersion 1 record holding the active id, or null when none is active, plus
     * copies of every project. It stores that record as filmRolls in the library root. The root is
     * read, changed and written within one hold of the library monitor and the shared lock.
     */
    public void persist() throws IOException {
        I1.t_2 payload = new I1.t_2();
        payload.putNumber("schemaVersion", 1);
        String activeProjectId = (String) this.state;
        if (activeProjectId == null) {
            payload.add(I1.s_2.a, "activeProjectID");
        } else {
            payload.putString("activeProjectID", activeProjectId);
        }
        I1.p_2 projects = new I1.p_2();
        for (Object element : (ArrayList) this.store) {
            projects.add(((FilmRollProject) element).project.copy());
        }
        payload.add(projects, "projects");
        FilmRollLibrary library = (FilmRollLibrary) ((UiContract) this.context).delegate;
        synchronized (library) {
            ReentrantLock lock = FilmRollLibrary.lock;
            lock.lock();
            try {
                if (payload.members.containsKey("schemaVersion")
                        && payload.get("schemaVersion").getAsInt() == 1
                        && payload.members.containsKey("projects")
                        && payload.get("projects") instanceof I1.p_2) {
                    I1.t_2 root = library.readRoot(null);
                    root.add(payload.copy(), "filmRolls");
                    library.writeRoot(root, null);
                } else {
                    throw new IOException("Invalid Film Roll V1 payload");
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * First step of deletion: measures storage, then picks the title, message and fingerprint by
     * the kind ButtonIdMapper.ordinal gives for target. The request is recorded under a fresh
     * UUID. The map is cleared first, so only the newest request can be confirmed, and
     * confirmDeletion needs that same object back.
     */
    public synchronized FeatureContour createDeletionRequest(int target) throws IOException {
        if (target == 0) {
            throw new IOException("Missing MM Cam deletion target");
        }
        BundleRecord usage = ((FilmRollLibrary) this.store).measure(getCleanupDirs());
        int kind = ButtonIdMapper.ordinal(target);
        String title;
        String message;
        String fingerprint;
        if (kind != 0) {
            if (kind == 1) {
                long[] byteCounts = {usage.photoBytes, usage.videoBytes, usage.negativeBytes};
                long totalBytes = 0L;
                for (int i = 0; i < 3; i++) {
                    long bytes = byteCounts[i];
                    if (bytes > Long.MAX_VALUE - totalBytes) {
                        break;
                    }
                    totalBytes += Math.max(0L, bytes);
                }
                int[] fileCounts = {usage.photoCount, usage.videoCount, usage.negativeCount};
                int totalFiles = 0;
                for (int i = 0; i < 3; i++) {
                    int files = fileCounts[i];
                    if (files > Integer.MAX_VALUE - totalFiles) {
                        break;
                    }
                    totalFiles += Math.max(0, files);
                }
                title = ((SettingsActivity) this.context).getString(2131690842);
                message = ((SettingsActivity) this.context).getString(2131690841);
                fingerprint = usage.libraryFingerprint;
            } else {
                if (kind != 2) {
                    throw new IOException("Unsupported MM Cam deletion target");
                }
                title = ((SettingsActivity) this.context).getString(2131690846);
                message = ((SettingsActivity) this.context).getString(2131690845);
                fingerprint = usage.temporaryFingerprint;
            }
        } else {
            title = ((SettingsActivity) this.context).getString(2131690844);
            message = ((SettingsActivity) this.context).getString(2131690843);
            fingerprint = usage.libraryFingerprint;
        }
        String requestId = UUID.randomUUID().toString();
        FeatureContour request = new FeatureContour(target, requestId, title, message, fingerprint);
        ((HashMap) this.state).clear();
        ((HashMap) this.state).put(requestId, request);
        return request;
    }

    /**
     * Returns the project with this id, or null for a null id or no match.
     */
    public synchronized FilmRollProject findProject(String id) {
        int index = indexOfProject(id);
        return index < 0 ? null : (FilmRollProject) ((ArrayList) this.store).get(index);
    }

    /**
     * Linear scan returning the position of the first project with this id, or -1 for a null id or
     * no match.
     */
    public int indexOfProject(String id) {
        if (id != null) {
            int index = 0;
            while (true) {
                ArrayList projects = (ArrayList) this.store;
                if (index >= projects.size()) {
                    return -1;
                }
                if (id.equals(((FilmRollProject) projects.get(index)).getId())) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    /**
     * Deletes the frame's file or tree only when its canonical path lies under the
     * MigrationExports directory plus a separator. A path resolving elsewhere through '..' or a
     * link is left alone.
     */
    public void deleteIfInside(ChannelFrame frame) {
        try {
            File file = (File) frame.file;
            String exportPrefix = ((File) this.state).getCanonicalPath() + File.separator;
            if (file.getCanonicalPath().startsWith(exportPrefix)) {
                MigrationStaging.deleteRecursively(file);
            }
        } catch (IOException e) {
            // Best-effort cleanup; a failed deletion leaves the file in place.
        }
    }

    /**
     * Throws IllegalArgumentException for an unknown id, so callers fail before changing anything.
     */
    public int requireIndex(String id) {
        int index = indexOfProject(id);
        if (index < 0) {
            throw new IllegalArgumentException("Film Roll project not found");
        }
        return index;
    }

    /**
     * Undoes a partial backup in reverse order: livePhoto pair records newest first, then the
     * saved media URIs newest first. Each failed step is added as a suppressed exception on
     * failure instead of being thrown, so every step is tried. A delete counts as failed unless
     * exactly one row was removed.
     */
    public void rollBackBackup(ArrayList uris, ArrayList livePhotoPairs, IOException failure) {
        Context activity = (SettingsActivity) this.context;
        for (int i = livePhotoPairs.size() - 1; i >= 0; i--) {
            if (!MediaPublisher.removeLivePhotoPair(activity, (UriPair) livePhotoPairs.get(i))) {
                failure.addSuppressed(new IOException("Unable to roll back a backed-up Live Photo relationship"));
            }
        }
        for (int i = uris.size() - 1; i >= 0; i--) {
            Uri uri = (Uri) uris.get(i);
            try {
                if (activity.getContentResolver().delete(uri, null, null) != 1) {
                    failure.addSuppressed(new IOException("Unable to roll back backed-up media: " + uri));
                }
            } catch (RuntimeException e) {
                failure.addSuppressed(new IOException("Unable to roll back backed-up media: " + uri, e));
            }
        }
    }

    /**
     * A missing key throws rather than returning null.
     */
    public String getSelection(String key) {
        String value = (String) ((LinkedHashMap) this.store).get(key);
        if (value == null) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown selection ", key));
        }
        return value;
    }

    /** The selection under its settings key, as getSelection (the name several callers use). */
    public String getString(String key) {
        return getSelection(key);
    }

    /** The flag under its settings key, as getFlag (the name several callers use). */
    public boolean getBoolean(String key) {
        return getFlag(key);
    }

    /** The flag under its settings key, as getFlag (the name a capture request's policy is read by). */
    public boolean isEnabled(String key) {
        return getFlag(key);
    }

    /**
     * Only keys created by the settings constructor can be set; unknown keys throw, so no new
     * flags can be added.
     */
    public void setFlag(String key, boolean value) {
        Map flags = (LinkedHashMap) this.context;
        if (!flags.containsKey(key)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown setting ", key));
        }
        flags.put(key, value);
    }

    /**
     * Rejects unknown keys and NaN or infinite values, then clamps each known key. Opacity is
     * whole 0..100, zoom factor 0.5..10, megapixels whole 1..200, exposure -3..3, temperature
     * 2000..10000 and tint -150..150. For example, opacity 57.6 stores 58 and temperature 12000
     * stores 10000. Math.rint rounds halves to even, so opacity 56.5 stores 56.
     */
    public void setNumber(double value, String key) {
        Map numbers = (LinkedHashMap) this.state;
        if (!numbers.containsKey(key) || !Double.isFinite(value)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Invalid numeric setting ", key));
        }
        if ("timestampOpacity".equals(key)) {
            value = Math.max(0.0, Math.min(100.0, Math.rint(value)));
        } else if ("wireframeTargetZoomFactor".equals(key)) {
            value = Math.max(0.5, Math.min(10.0, value));
        } else if ("photoResolutionMegapixels".equals(key)) {
            value = Math.max(1.0, Math.min(200.0, Math.rint(value)));
        } else if ("exposureCompensationEV".equals(key)) {
            value = Double.isFinite(value) ? Math.max(-3.0, Math.min(3.0, value)) : -3.0;
        } else if ("whiteBalanceTemperature".equals(key)) {
            value = Double.isFinite(value) ? Math.max(2000.0, Math.min(10000.0, value)) : 2000.0;
        } else if ("whiteBalanceTint".equals(key)) {
            value = Double.isFinite(value) ? Math.max(-150.0, Math.min(150.0, value)) : -150.0;
        }
        numbers.put(key, value);
    }

    /**
     * Rejects unknown keys and blank values, then stores normalizeSetting's result with the
     * current value as fallback. An unrecognised option therefore leaves the setting unchanged:
     * videoFocusMode 'manual' keeps the previous value.
     */
    public void setSelection(String key, String value) {
        LinkedHashMap selections = (LinkedHashMap) this.store;
        if (!selections.containsKey(key) || value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Invalid selection ", key));
        }
        selections.put(key, LibraryMigration.normalizeSetting(key, value, (String) selections.get(key)));
    }

    /**
     * Adds one frame to the active project, which must be the project named by projectId, be in
     * state 1, have frames remaining and receive non-empty jpegBytes. The JPEG and optional
     * original are written under projectId/frames/ with a fresh UUID name. Then the frame is
     * appended and persisted.
     */
    public synchronized void addRenderedFrame(String projectId, long createdAt, long captureMillis,
            I1.t_2 metadata, byte[] jpegBytes, byte[] originalBytes) throws IOException {
        int index = requireIndex(projectId);
        FilmRollProject project = (FilmRollProject) ((ArrayList) this.store).get(index);
        if (!projectId.equals((String) this.state) || project.getStateCode() != 1) {
            throw new IllegalStateException("Film Roll is not active");
        }
        if (project.getRemainingFrames() <= 0) {
            throw new IllegalStateException("Film Roll is full");
        }
        if (jpegBytes == null || jpegBytes.length == 0) {
            throw new IOException("Film Roll rendered frame is empty");
        }
        String frameId = UUID.randomUUID().toString();
        String framePrefix = projectId + "/frames/" + frameId;
        String jpegPath = framePrefix + ".jpg";
        String originalPath;
        if (originalBytes == null) {
            originalPath = null;
        } else {
            originalPath = framePrefix + "-original.jpg";
        }
        // Paths are added after each write returns, and on any IOException or runtime failure the
        // catch below removes the files listed here.
        ArrayList writtenPaths = new ArrayList<>();
        try {
            ((UiContract) this.context).writeFrame(jpegPath, jpegBytes);
            writtenPaths.add(jpegPath);
            if (originalPath != null) {
                ((UiContract) this.context).writeFrame(originalPath, originalBytes);
                writtenPaths.add(originalPath);
            }
            FilmRollProject updated = project.appendFrame(
                    project.createFrame(frameId, createdAt, captureMillis, jpegPath, jpegPath, originalPath, metadata),
                    System.currentTimeMillis());
            ((ArrayList) this.store).set(index, updated);
            // A project that reaches state 3 no longer passes the state-1 requirement above, so
            // the active id is cleared with it.
            if (updated.getStateCode() == 3) {
                this.state = null;
            }
            // On persist failure the previous project and active id are restored; the outer catch
            // then removes the written files.
            try {
                persist();
            } catch (IOException e) {
                ((ArrayList) this.store).set(index, project);
                this.state = projectId;
                throw e;
            }
            updated.getRemainingFrames();
            FilmRollProject.requireString(updated.project, "updatedAt");
            updated.getStateCode();
        } catch (IOException | RuntimeException e) {
            for (Object path : writtenPaths) {
                ((UiContract) this.context).remove((String) path);
            }
            throw e;
        }
    }

    public synchronized LayoutSnapshot computeStorageUsage() throws IOException {
        // Storage measurement includes the cleanup directories, the same list deletion requests
        // and diagnostics use.
        return new LayoutSnapshot(((FilmRollLibrary) this.store).measure(getCleanupDirs()));
    }

    /**
     * Lists the app cache directory, the external cache directory when one is available, and the
     * library's maintenance-trash folder. prepare runs under the shared lock before cacheRoot is
     * read.
     */
    public ArrayList getCleanupDirs() {
        ArrayList dirs = new ArrayList<>();
        Context activity = (SettingsActivity) this.context;
        dirs.add(activity.getCacheDir());
        File externalCacheDir = activity.getExternalCacheDir();
        if (externalCacheDir != null) {
            dirs.add(externalCacheDir);
        }
        FilmRollLibrary library = (FilmRollLibrary) this.store;
        ReentrantLock lock = FilmRollLibrary.lock;
        lock.lock();
        File trashDir;
        try {
            library.prepare();
            trashDir = new File(library.cacheRoot, "maintenance-trash");
        } finally {
            lock.unlock();
        }
        dirs.add(trashDir);
        return dirs;
    }

    /**
     * Makes a project in state 1 or 2 the active one. Any other active project drops to state 2,
     * this one moves to state 1, and its id is stored. Persisting again when the project is
     * already active leaves it active.
     */
    public synchronized void activateProject(String activeKey) throws IOException {
        int index = requireIndex(activeKey);
        FilmRollProject currentProject = (FilmRollProject) ((ArrayList) this.store).get(index);
        if (currentProject.getStateCode() != 2 && currentProject.getStateCode() != 1) {
            throw new IllegalStateException("Film Roll cannot be activated in this state");
        }
        long now = System.currentTimeMillis();
        // The copy keeps the old project objects; the set calls below replace list entries rather
        // than change those objects, so restoring the copy undoes every change, including those
        // from deactivateOthers.
        ArrayList previousProjects = new ArrayList<>((ArrayList) this.store);
        String previousActive = (String) this.state;
        deactivateOthers(now, activeKey);
        ((ArrayList) this.store).set(index, currentProject.withState(1, null, now));
        this.state = activeKey;
        try {
            persist();
        } catch (IOException e) {
            ArrayList projects = (ArrayList) this.store;
            projects.clear();
            projects.addAll(previousProjects);
            this.state = previousActive;
            throw e;
        }
    }

    /**
     * Returns the position of the current format in timestampFormats, so 'time' gives 2. An
     * unknown value gives 0, the same as the first format, and the bound 10 is the array's length.
     */
    public int timestampFormatIndex() {
        String format = getSelection("timestampFormat");
        for (int i = 0; i < 10; i++) {
            if (LibraryMigration.timestampFormats[i].equals(format)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Returns the active project only when it is in state 1, its camera identifier equals frameId,
     * and its preset and frameMetadata resolve to the same option id. This is the test
     * retireProject uses to skip retiring. Otherwise it returns null.
     */
    public synchronized FilmRollProject findMatchingProject(String frameId, String frameMetadata) {
        FilmRollProject project = findProject((String) this.state);
        if (project != null && project.getStateCode() == 1 && project.getCameraIdentifier().equals(frameId)) {
            String recipeId = project.getCameraIdentifier();
            String presetIdentifier = FilmRollProject.requireString(project.project, "presetIdentifier");
            CameraOption currentOption = MediaPublisher.findRecipeOption(recipeId, presetIdentifier);
            String currentPreset = currentOption != null ? currentOption.id : presetIdentifier;
            CameraOption requestedOption = MediaPublisher.findRecipeOption(frameId, frameMetadata);
            if (currentPreset.equals(requestedOption != null ? requestedOption.id : frameMetadata)) {
                return project;
            }
        }
        return null;
    }

    /**
     * An unknown key reads as false and then fails in setFlag, so toggling cannot add a key.
     */
    public boolean toggleFlag(String key) {
        boolean value = !getFlag(key);
        setFlag(key, value);
        return value;
    }

    /**
     * Copies library photos to the media store: plain photos as one JPEG, livePhoto items as a
     * JPEG plus their video, both named with the base name and '_Live' and linked by
     * savePairRecord. All items are checked before the first write. Success returns a
     * LaunchRequest carrying the item count.
     */
    public synchronized LaunchRequest backupLibrary() {
        try {
            List items = ((FilmRollLibrary) this.store).listMediaItems();
            ArrayList stillItems = new ArrayList<>();
            for (Object element : items) {
                MediaItem4 item = (MediaItem4) element;
                // Items of kind video are left out of the backup altogether.
                if (!"video".equals(item.kind)) {
                    stillItems.add(item);
                }
            }
            LibraryMigration.verifyBackupItems(stillItems);
            ArrayList savedUris = new ArrayList<>();
            ArrayList livePhotoPairs = new ArrayList<>();
            try {
                int count = 0;
                for (Object element : stillItems) {
                    MediaItem4 item = (MediaItem4) element;
                    if ("livePhoto".equals(item.kind)) {
                        SettingsActivity activity = (SettingsActivity) this.context;
                        byte[] photoBytes = LibraryMigration.readBackupPhoto(item.photoFile);
                        String liveName = item.baseName + "_Live";
                        ActionRouter saveOptions = CameraMediaUtils.buffer;
                        Uri photoUri = (Uri) CameraMediaUtils.saveJpegToMediaStore(activity, photoBytes, liveName,
                                item.baseName, item.relativePath, saveOptions, true, null).uri;
                        savedUris.add(photoUri);
                        VideoDecodeFallback container = LibraryMigration.videoContainerFor(item.videoFile);
                        Uri videoUri = (Uri) CameraMediaUtils.saveVideoToMediaStore((SettingsActivity) this.context,
                                item.videoFile, item.baseName + "_Live", item.baseName, item.relativePath,
                                container.type, container.reason, saveOptions, true, null).uri;
                        savedUris.add(videoUri);
                        UriPair pair = new UriPair(photoUri, videoUri);
                        // If the pair cannot be recorded, the backup aborts. Both URIs are already
                        // in savedUris, so rollback deletes them, while the pair itself never
                        // reaches livePhotoPairs.
                        if (!MediaPublisher.savePairRecord((SettingsActivity) this.context, photoUri, videoUri)) {
                            throw new IOException("Unable to preserve a backed-up Live Photo pair");
                        }
                        livePhotoPairs.add(pair);
                    } else {
                        SettingsActivity activity = (SettingsActivity) this.context;
                        byte[] photoBytes = LibraryMigration.readBackupPhoto(item.photoFile);
                        String baseName = item.baseName;
                        savedUris.add((Uri) CameraMediaUtils.saveJpegToMediaStore(activity, photoBytes, baseName,
                                baseName, item.relativePath, CameraMediaUtils.buffer, true, null).uri);
                    }
                    count++;
                }
                return new LaunchRequest(count, 6, (byte) 0);
            } catch (Exception e) {
                IOException failure;
                if (e instanceof IOException) {
                    failure = (IOException) e;
                } else {
                    failure = new IOException("Unable to back up the MM Cam library", e);
                }
                rollBackBackup(savedUris, livePhotoPairs, failure);
                throw failure;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns false for unknown keys as well as for false flags, unlike getSelection and
     * getNumber, which throw.
     */
    public boolean getFlag(String key) {
        Boolean value = (Boolean) ((LinkedHashMap) this.context).get(key);
        return value != null && value;
    }

    /**
     * Second step of deletion: removes the pending request by id and requires the very object
     * createDeletionRequest returned. Each request can be used once, and a newer request replaces
     * older ones. Target 3 deletes temporary files matching the fingerprint; other targets go to
     * createDeletion. Returns the result with a fresh storage measurement.
     */
    public synchronized MediaExporter confirmDeletion(FeatureContour request) throws IOException {
        FeatureContour pending = (FeatureContour) ((HashMap) this.state).remove(request.id);
        if (pending != request || pending.target != request.target
                || !pending.fingerprint.equals(request.fingerprint)) {
            throw new IOException("MM Cam deletion requires a fresh explicit confirmation");
        }
        int target = request.target;
        BitmapCropper result;
        if (target == 3) {
            result = CameraMediaUtils.deleteTemporaryFiles(request.fingerprint, getCleanupDirs());
        } else {
            // Target 1 gives scope 1, and any other target except 3 gives scope 2.
            int scope = target != 1 ? 2 : 1;
            result = ((FilmRollLibrary) this.store).createDeletion(scope, request.fingerprint);
        }
        return new MediaExporter(result, computeStorageUsage());
    }

    /**
     * Builds a diagnostics report and writes it to a dot-prefixed temp file synced to disk, then
     * renames it to the final name. The report holds the app version, device build and power
     * details, storage usage and free space, and entries from the Diagnostics and CaptureRecovery
     * folders. A share URI is requested only after the rename; if that fails, the renamed report
     * is deleted.
     */
    public PromptState exportDiagnostics() throws IOException {
        BundleRecord usage = ((FilmRollLibrary) this.store).measure(getCleanupDirs());
        Context appContext = ((SettingsActivity) this.context).getApplicationContext();
        File exportDir = SettingsExportProvider.getExportDirectory(appContext);
        Locale locale = Locale.US;
        // The file-name stamp uses the device's default time zone; generatedAt below uses UTC.
        String timestamp = new SimpleDateFormat("yyyyMMdd-HHmmss", locale).format(new Date());
        // The first 8 hex characters of a random UUID keep two exports made in the same second
        // from sharing a name.
        String uniqueSuffix = UUID.randomUUID().toString().replace("-", "");
        String fileName = "MMCam-Diagnostics-" + timestamp + "-" + uniqueSuffix.substring(0, 8) + ".json";
        File reportFile = new File(exportDir, fileName);
        File tempFile = new File(exportDir, ShapeFactory.format(".", fileName, ".tmp"));
        I1.t_2 report = new I1.t_2();
        report.putNumber("schemaVersion", 1);
        long generatedAt = System.currentTimeMillis();
        DateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", locale);
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        report.putString("generatedAt", isoFormat.format(new Date(generatedAt)));
        PackageInfo packageInfo;
        try {
            packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
        } catch (Exception e) {
            throw new IOException("Unable to inspect MM Cam package information", e);
        }
        I1.t_2 app = new I1.t_2();
        app.putString("package", appContext.getPackageName());
        String versionName = packageInfo.versionName;
        app.putString("versionName", versionName == null ? "unknown" : versionName);
        int sdk = Build.VERSION.SDK_INT;
        // getLongVersionCode exists from API 28; older devices report the int versionCode.
        app.putNumber("versionCode", sdk >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode);
        report.add(app, "app");
        I1.t_2 device = new I1.t_2();
        device.putString("manufacturer", Build.MANUFACTURER);
        device.putString("brand", Build.BRAND);
        device.putString("model", Build.MODEL);
        device.putString("device", Build.DEVICE);
        device.putString("product", Build.PRODUCT);
        device.putString("androidRelease", Build.VERSION.RELEASE);
        device.putNumber("sdk", sdk);
        I1.p_2 abis = new I1.p_2();
        for (String abi : Build.SUPPORTED_ABIS) {
            abis.addString(abi);
        }
        device.add(abis, "supportedAbis");
        LocaleList locales = appContext.getResources().getConfiguration().getLocales();
        // Uses the first configured locale, or English when the list is empty.
        device.putString("locale", (locales.isEmpty() ? Locale.ENGLISH : locales.get(0)).toLanguageTag());
        PowerManager powerManager = (PowerManager) appContext.getSystemService("power");
        device.putBoolean("powerSaveMode", powerManager != null && powerManager.isPowerSaveMode());
        // getCurrentThermalStatus exists from API 29, so thermalStatus is absent on older devices
        // or without a PowerManager.
        if (Build.VERSION.SDK_INT >= 29 && powerManager != null) {
            device.putNumber("thermalStatus", powerManager.getCurrentThermalStatus());
        }
        report.add(device, "device");
        I1.t_2 storage = new I1.t_2();
        storage.putNumber("totalBytes", usage.totalBytes);
        storage.putNumber("photoBytes", usage.photoBytes);
        storage.putNumber("videoBytes", usage.videoBytes);
        storage.putNumber("negativeBytes", usage.negativeBytes);
        storage.putNumber("temporaryBytes", usage.temporaryBytes);
        storage.putNumber("photoCount", usage.photoCount);
        storage.putNumber("videoCount", usage.videoCount);
        storage.putNumber("negativeCount", usage.negativeCount);
        storage.putNumber("temporaryFileCount", usage.temporaryFileCount);
        storage.putNumber("availableBytes",
                new StatFs(appContext.getFilesDir().getAbsolutePath()).getAvailableBytes());
        report.add(storage, "storage");
        I1.p_2 files = new I1.p_2();
        File diagnosticsDir = new File(appContext.getFilesDir(), "Diagnostics");
        if (diagnosticsDir.isDirectory()) {
            DiagnosticsExports.addEntries(files, diagnosticsDir.getCanonicalFile(), diagnosticsDir.getCanonicalFile(),
                    "Diagnostics");
        }
        File recoveryDir = new File(appContext.getFilesDir(), "CaptureRecovery");
        if (recoveryDir.isDirectory()) {
            DiagnosticsExports.addEntries(files, recoveryDir.getCanonicalFile(), recoveryDir.getCanonicalFile(),
                    "CaptureRecovery");
        }
        report.add(files, "files");
        byte[] bytes = DiagnosticsExports.exportFormat.serialize(report).getBytes(StandardCharsets.UTF_8);
        boolean renamed = false;
        try {
            try (FileOutputStream stream = new FileOutputStream(tempFile)) {
                stream.write(bytes);
                stream.flush();
                stream.getFD().sync();
            }
            renamed = tempFile.renameTo(reportFile);
            if (!renamed) {
                throw new IOException("Unable to commit MM Cam diagnostics report");
            }
            try {
                return new PromptState(reportFile, SettingsExportProvider.getExportUri(appContext, reportFile));
            } catch (IOException e) {
                if (!reportFile.delete()) {
                    e.addSuppressed(new IOException("Unable to remove an unshareable MM Cam diagnostics report"));
                }
                throw e;
            }
        } finally {
            // A temp file that cannot be deleted now is scheduled for deletion when the VM exits.
            if (!renamed && tempFile.exists() && !tempFile.delete()) {
                tempFile.deleteOnExit();
            }
        }
    }

    /**
     * Shares the report only when its file still exists and a URI was obtained. The SEND intent
     * carries the URI as both the stream extra and ClipData, and flag 1 is
     * FLAG_GRANT_READ_URI_PERMISSION, letting the receiver read it. The intent is wrapped in a
     * chooser.
     */
    public Intent createShareIntent(PromptState export) throws IOException {
        if (((File) export.primary).isFile()) {
            Uri uri = (Uri) export.secondary;
            if (uri != null) {
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("application/json");
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.setClipData(ClipData.newRawUri("MM Cam diagnostics", uri));
                intent.addFlags(1);
                return Intent.createChooser(intent, ((SettingsActivity) this.context).getString(2131690775));
            }
        }
        throw new IOException("Missing MM Cam diagnostics export");
    }

    /**
     * Adds a new project, deactivates any active one, and makes the new one active. Styles 24 and
     * 36 need captureManufacturerData, and without it creation is refused while any existing
     * project is in a state other than 5. A persist failure restores the previous list and active
     * id.
     */
    public synchronized void createProject(String presetIdentifier, String recipePayload,
            String grainAccessibilityDescription, int style, boolean developNow, boolean captureManufacturerData,
            long captureDate, I1.t_2 captureMetadata) throws IOException {
        if ((style == 24 || style == 36) && !captureManufacturerData) {
            throw new IllegalStateException("Film Roll length requires Pro");
        }
        if (!captureManufacturerData) {
            for (Object element : (ArrayList) this.store) {
                if (((FilmRollProject) element).getStateCode() != 5) {
                    throw new IllegalStateException("Free Film Roll project already exists");
                }
            }
        }
        long now = System.currentTimeMillis();
        ArrayList previousProjects = new ArrayList<>((ArrayList) this.store);
        String previousActive = (String) this.state;
        deactivateOthers(now, null);
        FilmRollProject project = FilmRollProject.newFilmRoll(presetIdentifier, recipePayload,
                grainAccessibilityDescription, style, developNow, now, captureDate, captureMetadata);
        ((ArrayList) this.store).add(project);
        this.state = project.getId();
        try {
            persist();
        } catch (IOException e) {
            ArrayList projects = (ArrayList) this.store;
            projects.clear();
            projects.addAll(previousProjects);
            this.state = previousActive;
            throw e;
        }
    }

    /**
     * Develops a project that has frames and is in state 3 or 6. It moves to state 4 and stops
     * being active; then each frame not yet rendered or skipped is marked rendering and developed
     * through developFilmFrame. It is then marked rendered with the returned photo id, persisting
     * after each change. When all frames succeed, the project reaches state 5 and the photo ids
     * are returned.
     */
    public synchronized PromptState developProject(String projectId) throws IOException {
        int index = requireIndex(projectId);
        FilmRollProject project = (FilmRollProject) ((ArrayList) this.store).get(index);
        if (project.getFrameCount() == 0) {
            throw new IllegalStateException("An empty Film Roll cannot be developed");
        }
        // State 6, which a failed run leaves behind, can be developed again; frames already
        // rendered are skipped and only their stored ids are collected.
        if (project.getStateCode() != 3 && project.getStateCode() != 6) {
            throw new IllegalStateException("Film Roll is not ready to develop");
        }
        FilmRollProject developing = project.withState(4, null, System.currentTimeMillis());
        ((ArrayList) this.store).set(index, developing);
        if (projectId.equals((String) this.state)) {
            this.state = null;
        }
        try {
            persist();
        } catch (IOException e) {
            ((ArrayList) this.store).set(index, project);
            throw e;
        }
        ArrayList photoIds = new ArrayList<>();
        for (int frameIndex = 0; frameIndex < developing.getFrames().size(); frameIndex++) {
            RenderedItem frame = (RenderedItem) developing.getFrames().get(frameIndex);
            if (!"rendered".equals(frame.getState()) && !"skipped".equals(frame.getState())) {
                I1.t_2 renderingJson = frame.json.copy();
                renderingJson.putString("state", "rendering");
                I1.s_2 jsonNull = I1.s_2.a;
                renderingJson.add(jsonNull, "lastError");
                FilmRollProject rendering = developing.replaceFrame(frameIndex, renderingJson,
                        System.currentTimeMillis());
                ((ArrayList) this.store).set(index, rendering);
                try {
                    persist();
                } catch (IOException e) {
                    ((ArrayList) this.store).set(index, developing);
                    throw e;
                }
                try {
                    String jpegPath = frame.getRenderedRelativePath();
                    if (jpegPath == null) {
                        throw new IOException("Film Roll frame has no JPEG");
                    }
                    byte[] jpeg = ((UiContract) this.context).readBytes(jpegPath);
                    I1.t_2 frameJson = frame.json.copy();
                    UiContract contract = (UiContract) this.context;
                    String frameId = frame.getId();
                    String recipeId = rendering.getCameraIdentifier();
                    String presetIdentifier = FilmRollProject.requireString(rendering.project, "presetIdentifier");
                    CameraOption option = MediaPublisher.findRecipeOption(rendering.getCameraIdentifier(), presetIdentifier);
                    if (option != null) {
                        presetIdentifier = option.id;
                    }
                    // A missing or blank aspect label falls back to '4:3'.
                    I1.t_2 aspect = rendering.project.copy().getObject("aspect");
                    String aspectLabel = FilmRollProject.getStringOrNull(aspect, "label");
                    if (aspectLabel == null || aspectLabel.trim().isEmpty()) {
                        aspectLabel = "4:3";
                    }
                    String capturedAt = FilmRollProject.getStringOrNull(frameJson, "capturedAt");
                    String photoId = contract.developFilmFrame(projectId, frameId, jpeg, recipeId,
                            presetIdentifier, aspectLabel, capturedAt);
                    frameJson.putString("libraryPhotoID", photoId);
                    frameJson.putString("state", "rendered");
                    frameJson.add(jsonNull, "lastError");
                    rendering = rendering.replaceFrame(frameIndex, frameJson, System.currentTimeMillis());
                    ((ArrayList) this.store).set(index, rendering);
                    persist();
                    photoIds.add(photoId);
                    developing = rendering;
                    continue;
                } catch (Exception failure) {
                    I1.t_2 failedJson = frame.json.copy();
                    failedJson.putString("state", "failed");
                    String message = failure.getMessage();
                    // The stored error is the message, or the exception's simple class name when
                    // the message is null or blank, such as 'NullPointerException'.
                    failedJson.putString("lastError", message == null || message.trim().isEmpty()
                            ? failure.getClass().getSimpleName() : message);
                    FilmRollProject failedFrame = rendering.replaceFrame(frameIndex, failedJson,
                            System.currentTimeMillis());
                    long failedAt = System.currentTimeMillis();
                    String projectMessage = failure.getMessage();
                    // The project moves to state 6 with the same message, so developProject
                    // accepts it for a later retry.
                    FilmRollProject failedProject = failedFrame.withState(6,
                            projectMessage == null || projectMessage.trim().isEmpty()
                                    ? failure.getClass().getSimpleName() : projectMessage,
                            failedAt);
                    ((ArrayList) this.store).set(index, failedProject);
                    // A persist failure here is attached to the original failure, so the develop
                    // error is the one thrown.
                    try {
                        persist();
                    } catch (IOException e) {
                        failure.addSuppressed(e);
                    }
                    if (failure instanceof IOException) {
                        throw (IOException) failure;
                    }
                    throw new IOException("Unable to develop Film Roll", failure);
                }
            }
            // Frames the loop skipped still contribute their library photo id when they have one,
            // so a retried develop returns ids from earlier runs too.
            if (FilmRollProject.getStringOrNull(frame.json, "libraryPhotoID") != null) {
                photoIds.add(FilmRollProject.getStringOrNull(frame.json, "libraryPhotoID"));
            }
        }
        FilmRollProject developed = developing.withState(5, null, System.currentTimeMillis());
        ((ArrayList) this.store).set(index, developed);
        try {
            persist();
        } catch (IOException e) {
            ((ArrayList) this.store).set(index, developing);
            throw e;
        }
        return new PromptState(developed, photoIds);
    }

    /**
     * Returns the texture size for one digit, loading and validating the texture on first use and
     * caching it in state. Later calls reuse the cached texture without checking it again. Unknown
     * digits and loader failures become IOException, including OutOfMemoryError.
     */
    public FrameSize loadGlyph(String digit) throws IOException {
        LinkedHashMap cache = (LinkedHashMap) this.state;
        GpuTexture texture = (GpuTexture) cache.get(digit);
        if (texture == null) {
            CandidateResource resource = (CandidateResource) ((LinkedHashMap) this.context).get(digit);
            if (resource == null) {
                String message = ConstantLookups.concatStrings("Reference date glyph trace is unavailable: ", digit);
                throw new IOException(message);
            }
            try {
                texture = ((DeliveryPublisher) this.store).loadTypedTexture(resource);
            } catch (IOException e) {
                throw e;
            } catch (RuntimeException | OutOfMemoryError e) {
                String message = ConstantLookups.concatStrings("Cannot load Reference date glyph: ", digit);
                throw new IOException(message, e);
            }
            boolean valid = false;
            // The texture must come from the requested resource (it carries the verified resource
            // path as its tag), be an image (kind 2) with one RGBA plane (format 1), match its
            // allocated size and have no padding, row bytes or slices.
            if (resource.resourcePath.equals(texture.tag) && texture.kind == 2 && texture.format == 1) {
                int width = texture.width;
                int height = texture.height;
                if (width > 0 && height > 0 && texture.pitch == width && texture.rowCount == height
                        && texture.padding == 0 && texture.rowBytes == 0 && texture.sliceIndex == 0
                        && texture.sliceCount == 0) {
                    // For a 12 by 20 glyph the direct buffer must have capacity exactly 960 bytes
                    // and start at position 0.
                    ByteBuffer pixels = texture.pixels;
                    // The texture must be a tightly packed RGBA buffer.
                    if (pixels != null && pixels.isDirect() && pixels.position() == 0
                            && pixels.capacity() == (long) width * height * 4L) {
                        // The texture's name is the logical name of the resource it was built from.
                        String digest = texture.name;
                        valid = digest != null && resource.logicalName.equals(digest);
                    }
                }
            }
            if (!valid) {
                throw new IOException("Loaded Reference date glyph violates its verified texture contract");
            }
            cache.put(digit, texture);
        }
        return new FrameSize(texture.width, texture.height, 7);
    }

    /**
     * Crops sourceImage as the request describes and returns the sealed result with a cache key
     * and timing. The source is validated with the scratch handle before and after the backend
     * call. The request geometry is checked against the source and expected records, and the
     * output must be origin-normalized. The backend must return a new, non-empty bitmap; the
     * source bitmap is never recycled here.
     */
    public WorkflowHolder cropReference(SealedBitmap sourceImage, ChromaPlanes request) throws IOException {
        BitmapCropper cropper = (BitmapCropper) this.store;
        Bitmap sourceBitmap = sourceImage.bitmap;
        BitmapCropper scratchHandle = (BitmapCropper) this.state;
        sourceImage.validate(scratchHandle);
        BitmapRecord sourceRecord = sourceImage.record;
        int height = request.height;
        int width = request.width;
        String name = (String) sourceRecord.name;
        Orientation origin = request.origin;
        BitmapRecord expectedRecord = new BitmapRecord(name, width, height, origin);
        ((CropGeometry) request.geometry).validateImages(sourceRecord, expectedRecord);
        // The request must have rotation 0 and no mirroring.
        if (origin.rotation != 0 || origin.mirrored) {
            throw new IOException("Reference crop request output is not origin-normalized");
        }
        Bitmap producedBitmap = null;
        try {
            long startNanos;
            Bitmap cropped;
            try {
                startNanos = System.nanoTime();
                cropped = BitmapCropper.cropReference(sourceBitmap, request);
            } catch (RuntimeException e) {
                throw new IOException("Reference crop backend failed", e);
            }
            long elapsedNanos;
            SealedBitmap croppedImage;
            CropCacheKey cacheKey;
            try {
                // Clamped so the reported elapsed time is never negative.
                elapsedNanos = Math.max(0L, System.nanoTime() - startNanos);
                sourceImage.validate(scratchHandle);
                if (cropped == null || cropped == sourceBitmap || cropper.isEmptyBitmap(cropped)) {
                    throw new IOException("Reference crop backend produced no distinct output");
                }
                croppedImage = SealedBitmap.capture(cropped, scratchHandle);
                cacheKey = new CropCacheKey((CaptureProfile) this.context, sourceRecord, croppedImage.record,
                        (String) request.operationId, (CropGeometry) request.geometry);
            } catch (RuntimeException e) {
                // Failures in this block hand the backend's bitmap to the outer handler, which
                // recycles it unless it is the source or empty.
                producedBitmap = cropped;
                throw new IOException("Reference crop backend failed", e);
            } catch (Throwable e) {
                producedBitmap = cropped;
                throw e;
            }
            try {
                CropTiming timing = new CropTiming(sourceImage.stats, elapsedNanos, croppedImage.stats);
                return new WorkflowHolder(croppedImage, cacheKey, timing);
            } catch (RuntimeException e) {
                throw new IOException("Reference crop backend failed", e);
            }
        } catch (Throwable e) {
            try {
                if (producedBitmap != null && producedBitmap != sourceBitmap
                        && !cropper.isEmptyBitmap(producedBitmap)) {
                    if (!producedBitmap.isRecycled()) {
                        producedBitmap.recycle();
                    }
                }
            } catch (RuntimeException ignored) {
                // Recycling is best effort; the original failure is reported.
            }
            throw e;
        }
    }

    /**
     * Exports each rendered frame of a project in state 5 through exportDevelopedFrame, with its
     * JPEG, original bytes when originalRelativePath is set, and a copy of its renderRequest. A
     * frame whose delivery.exportToPhotos is false is skipped; a missing delivery or flag counts
     * as export. A failure stops the loop, leaving earlier frames exported.
     */
    public synchronized void exportToPhotos(String projectId) throws IOException {
        FilmRollProject project = findProject(projectId);
        if (project == null) {
            throw new IllegalArgumentException("Film Roll project not found");
        }
        if (project.getStateCode() != 5) {
            throw new IllegalStateException("Film Roll must be developed before system export");
        }
        for (Object element : project.getFrames()) {
            RenderedItem frame = (RenderedItem) element;
            if (!"rendered".equals(frame.getState())) {
                continue;
            }
            I1.t_2 renderRequest = frame.json.copy().getObject("renderRequest");
            if (renderRequest != null && renderRequest.members.containsKey("delivery")) {
                I1.q_2 delivery = renderRequest.get("delivery");
                if (delivery instanceof I1.t_2) {
                    I1.t_2 deliveryObject = renderRequest.getObject("delivery");
                    if (deliveryObject.members.containsKey("exportToPhotos")
                            && !deliveryObject.get("exportToPhotos").getAsBoolean()) {
                        continue;
                    }
                }
            }
            String jpegPath = frame.getRenderedRelativePath();
            if (jpegPath == null) {
                throw new IOException("Film Roll frame has no JPEG");
            }
            byte[] originalBytes = FilmRollProject.getStringOrNull(frame.json, "originalRelativePath") == null ? null
                    : ((UiContract) this.context).readBytes(FilmRollProject.getStringOrNull(frame.json, "originalRelativePath"));
            UiContract contract = (UiContract) this.context;
            String frameId = frame.getId();
            byte[] jpegBytes = ((UiContract) this.context).readBytes(jpegPath);
            String recipeId = project.getCameraIdentifier();
            String presetIdentifier = FilmRollProject.requireString(project.project, "presetIdentifier");
            I1.t_2 requestCopy = renderRequest == null ? new I1.t_2() : renderRequest.copy();
            contract.exportDevelopedFrame(projectId, frameId, jpegBytes, originalBytes, recipeId, presetIdentifier,
                    requestCopy);
        }
    }

    /**
     * An unknown project or frame throws IllegalArgumentException, while a frame without a
     * rendered path throws IOException.
     */
    public synchronized byte[] readFrameJpeg(String projectId, String frameId) throws IOException {
        FilmRollProject project = findProject(projectId);
        if (project == null) {
            throw new IllegalArgumentException("Film Roll project not found");
        }
        for (Object element : project.getFrames()) {
            RenderedItem frame = (RenderedItem) element;
            if (frameId.equals(frame.getId())) {
                String jpegPath = frame.getRenderedRelativePath();
                if (jpegPath == null) {
                    throw new IOException("Film Roll frame has no JPEG");
                }
                return ((UiContract) this.context).readBytes(jpegPath);
            }
        }
        throw new IllegalArgumentException("Film Roll frame not found");
    }

    /**
     * True only when both stored strings equal the arguments exactly; a null argument gives false.
     */
    public boolean matchesPair(String first, String second) {
        return ((String) this.context).equals(first) && ((String) this.store).equals(second);
    }

    /**
     * Needs non-null Rect values in store and state. The result is true when the store rect or the
     * Size in context has exactly this width and height, so a 1920 by 1080 rect matches (1920,
     * 1080) whatever the Size holds.
     */
    public boolean matchesSize(int width, int height) {
        Rect bounds = (Rect) this.store;
        if (bounds != null && (Rect) this.state != null) {
            boolean boundsMatch = bounds.width() == width && bounds.height() == height;
            Size size = (Size) this.context;
            boolean sizeMatches = size != null && size.getWidth() == width && size.getHeight() == height;
            return boundsMatch || sizeMatches;
        }
        return false;
    }

    /**
     * Unboxes the stored Double; unknown keys throw instead of returning a default.
     */
    public double getNumber(String key) {
        Double value = (Double) ((LinkedHashMap) this.state).get(key);
        if (value == null) {
            throw new IllegalArgumentException("Unknown numeric setting ".concat(key));
        }
        return value;
    }

    // Rethrows a checked exception from a method that does not declare it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each call, so the unchecked cast lets the original
        // exception propagate unchanged. Callers write 'throw sneakyThrow(e)' so the compiler sees
        // the path end.
        throw (T) thrown;
    }
}
