/*
 * Builds a frozen migration bundle from the local film-roll library plus any imported libraries,
 * then serves it over a LAN socket to one receiving device. prepare merges every contributing
 * library.json into one document with de-duplicated ids and collects the media files it
 * references. It writes the merged metadata and a manifest into a staging directory, renames that
 * directory to a bundle, and opens a server socket with a random 32-byte key and an offer stamped
 * to expire fifteen minutes later. buildPairingCode turns the offer into shareable text, and serve
 * accepts connections until one sendArchive run finishes, resuming from the receiver's checkpoint
 * each time. release runs at most once, whether reached from serve or from close.
 */
package app.camera;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;

import com.mm.camera.MigrationActivity;

import app.migration.MigrationStaging;
import app.transfer.TransferCodec;
import app.channel.ChannelFrame;
import codec.Base64Codec;
import comparators.ReverseOrderComparator;
import json.JsonText;
import migration.AuthToken;
import migration.FileEntry;
import migration.Manifest;
import migration.MigrationCrypto;
import migration.MigrationReader;
import migration.TransferConnection;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Owns the server socket, key material and frozen archive for one export. serve, close and release
 * share cancelled, connection and closed, so close may run on another thread to stop a serve that
 * is blocked in accept or in a transfer.
 */
public final class MigrationSession2 implements Closeable {
    public final LibraryMigration store;
    public final ServerSocket serverSocket;
    /**
     * Random key created in prepare and also handed to the offer; release zeroes both this array
     * and offer.secret.
     */
    public final byte[] oneTimeKey;
    public final AuthToken offer;
    /**
     * Its value is the Manifest and its data is the map from manifest file id to the file that
     * sendArchive reads.
     */
    public final ChannelFrame archive;
    public final int frameCount;
    public final long totalBytes;
    /**
     * Volatile so that close, on another thread, can see and close the reader of a transfer in
     * progress.
     */
    public volatile MigrationReader connection;
    /**
     * Volatile stop flag, set only by close and polled by serve and between chunks in sendArchive.
     */
    public volatile boolean cancelled;
    /**
     * Read and written only inside the synchronized release, which makes release run once.
     */
    public boolean closed;

    /**
     * archive.value must be a Manifest, or the cast that sets totalBytes fails. totalBytes is
     * taken from the manifest's createdAt field and is the denominator of every progress update.
     */
    public MigrationSession2(LibraryMigration store, ChannelFrame archive,
                             ServerSocket serverSocket, byte[] oneTimeKey, AuthToken offer) {
        this.store = store;
        this.archive = archive;
        this.serverSocket = serverSocket;
        this.oneTimeKey = oneTimeKey;
        this.offer = offer;
        this.frameCount = archive.kind;
        this.totalBytes = ((Manifest) archive.value).createdAt;
    }

    /**
     * Builds and freezes the archive, then opens the listening socket. On any failure it removes
     * the staging and bundle directories, or closes the socket, zeroes the key and deletes the
     * archive, so no half-built session is returned. Errors that are not IOException are wrapped
     * in IOException.
     */
    public static MigrationSession2 prepare(Context context) throws IOException {
        LibraryMigration store = new LibraryMigration(context);
        File exportDir = (File) store.state;
        LibraryMigration.ensureDirectory(exportDir);
        File[] exports = exportDir.listFiles();
        // listFiles returns null when the directory cannot be read; stopping here avoids building
        // next to leftovers that could not be inspected.
        if (exports == null) {
            throw new IOException("Unable to inspect migration exports");
        }
        // Drop leftovers of earlier exports that sit inside the export directory.
        String exportPrefix = exportDir.getCanonicalPath() + File.separator;
        for (File export : exports) {
            String name = export.getName();
            // Only the two suffixes written further down are removed. The canonical path check
            // skips entries, such as symlinks, that resolve outside the export directory. The
            // trailing separator on the prefix keeps a sibling directory named, say, exports2 from
            // matching exports.
            if ((name.endsWith(".staging") || name.endsWith(".mmtransfer-meta"))
                    && export.getCanonicalPath().startsWith(exportPrefix)) {
                MigrationStaging.deleteRecursively(export);
            }
        }
        FilmRollLibrary filmRollLibrary = (FilmRollLibrary) store.store;
        // The local snapshot becomes donor 0. roots and donors are filled in step, so roots.get(i)
        // is always the directory holding the files of donors.get(i).
        I1.t_2 snapshot = filmRollLibrary.snapshot();
        ArrayList<File> roots = new ArrayList<>();
        ArrayList<I1.t_2> donors = new ArrayList<>();
        ReentrantLock lock = FilmRollLibrary.lock;
        // The shared library lock is held only while the layout is ensured and the directory is
        // read, not for the merge.
        lock.lock();
        File libraryDir;
        try {
            filmRollLibrary.ensureLayout();
            libraryDir = filmRollLibrary.libraryDir;
        } finally {
            lock.unlock();
        }
        roots.add(libraryDir);
        donors.add(snapshot);
        lock.lock();
        File rootDir;
        try {
            filmRollLibrary.ensureLayout();
            rootDir = filmRollLibrary.rootDir;
        } finally {
            lock.unlock();
        }
        // Imported libraries sit two levels down, as source/kind, and a kind directory counts only
        // if it holds metadata/library.json. Both levels are sorted, which fixes donor order and
        // so fixes which donor wins each de-duplication below.
        File importedRoot = (File) new CameraLibraryMigrator(context).importedArchivesDir;
        ArrayList<File> importedLibraries = new ArrayList<>();
        File[] files = importedRoot.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File source : files) {
                if (!source.isDirectory()) {
                    continue;
                }
                File[] kinds = source.listFiles();
                if (kinds == null) {
                    continue;
                }
                Arrays.sort(kinds);
                for (File kind : kinds) {
                    if (!kind.isDirectory()) {
                        continue;
                    }
                    if (new File(kind, "metadata/library.json").isFile()) {
                        importedLibraries.add(kind);
                    }
                }
            }
        }
        for (File imported : importedLibraries) {
            roots.add(imported);
            File metadataFile = LibraryMigration.resolveSafeFile(imported, "metadata/library.json");
            I1.t_2 metadata;
            // Parse failures are RuntimeExceptions, so they are rewrapped as IOException. Read
            // errors already arrive as IOException and pass through unchanged.
            try {
                String s = new String(LibraryMigration.readMetadataBytes(metadataFile), StandardCharsets.UTF_8);
                metadata = JsonText.parse(s).h();
            } catch (RuntimeException ex) {
                throw new IOException("Invalid imported MM Cam library metadata", ex);
            }
            donors.add(metadata);
        }
        // Collects a StoredFile for every file the receiver needs; addMediaItem and addFilmRoll
        // append to it during the merge.
        ArrayList<StoredFile> required = new ArrayList<>();
        // The merged library keeps the source identifier of the local library, donor 0.
        String id = donors.get(0).q("sourceLibraryIdentifier").k();
        // Skeleton of the merged document: schema 1, empty photo, negative, profile and project
        // arrays, and a placeholder activeProjectID that is replaced once all donors are merged.
        I1.t_2 library = new I1.t_2();
        library.n("schemaVersion", 1);
        library.o("sourceLibraryIdentifier", id);
        I1.p_2 photos = new I1.p_2();
        library.l(photos, "photos");
        photos = new I1.p_2();
        library.l(photos, "negatives");
        photos = new I1.p_2();
        library.l(photos, "colorProfiles");
        I1.t_2 filmRolls = new I1.t_2();
        filmRolls.n("schemaVersion", 1);
        filmRolls.l(I1.s_2.a, "activeProjectID");
        filmRolls.l(new I1.p_2(), "projects");
        library.l(filmRolls, "filmRolls");
        I1.t_2 catalog = new I1.t_2();
        catalog.n("schemaVersion", 1);
        catalog.l(new I1.p_2(), "favoriteCameraIdentifiers");
        catalog.l(new I1.p_2(), "recentCameraIdentifiers");
        catalog.l(new I1.p_2(), "hiddenCameraIdentifiers");
        I1.t_2 preferences = new I1.t_2();
        preferences.n("schemaVersion", 1);
        preferences.l(catalog, "catalog");
        preferences.l(new I1.p_2(), "standardDefaults");
        preferences.l(new I1.t_2(), "aspectSelections");
        library.l(preferences, "preferences");

        // One pass over every contributing library; ids are de-duplicated.
        HashSet<String> photoIds = new HashSet<>();
        HashSet<String> negativeIds = new HashSet<>();
        HashSet<String> profileIds = new HashSet<>();
        HashSet<String> projectIds = new HashSet<>();
        HashSet<String> roles = new HashSet<>();
        LinkedHashSet<String> favoriteCameraIdentifiers = new LinkedHashSet<>();
        LinkedHashSet<String> recentCameraIdentifiers = new LinkedHashSet<>();
        LinkedHashSet<String> hiddenCameraIdentifiers = new LinkedHashSet<>();
        LinkedHashMap<String, I1.t_2> standardDefaults = new LinkedHashMap<>();
        LinkedHashMap<String, String> aspectSelections = new LinkedHashMap<>();
        // Set by the first project that qualifies and never changed afterwards.
        String activeProjectId = null;
        for (int i = 0; i < donors.size(); i++) {
            File dataFile = roots.get(i);
            I1.t_2 donor = donors.get(i);
            // A donor that is not schema 1, or lacks any of the required arrays or objects, fails
            // the whole prepare instead of being skipped, so no partial merge is written.
            if (LibraryMigration.readLongField(donor, "schemaVersion") != 1
                    || donor.q("photos") == null
                    || !(donor.q("photos") instanceof I1.p_2)
                    || donor.q("negatives") == null
                    || !(donor.q("negatives") instanceof I1.p_2)
                    || donor.q("colorProfiles") == null
                    || !(donor.q("colorProfiles") instanceof I1.p_2)
                    || donor.s("filmRolls") == null
                    || donor.s("filmRolls").r("projects") == null
                    || donor.s("preferences") == null
                    || donor.s("preferences").s("catalog") == null) {
                throw new IOException("Invalid MM Cam transfer library payload");
            }
            String s = LibraryMigration.readStringField(donor, "sourceLibraryIdentifier");
            // A malformed identifier makes UUID.fromString throw IllegalArgumentException before
            // any of this donor is merged.
            UUID.fromString(s);
            String sourceId1 = donor.q("sourceLibraryIdentifier").k();
            String activeInDonor = LibraryMigration.optionalString(donor.s("filmRolls"), "activeProjectID");
            // The two maps translate this donor's old photo and negative ids into the ids used in
            // the merged document. The same maps later rewrite the references between photos,
            // negatives and frames.
            Map<String, String> photoIdByOldId = LibraryMigration.collectIds(donor.r("photos"));
            Map<String, String> negIdByOldId = LibraryMigration.collectIds(donor.r("negatives"));
            for (Object rawPhoto : donor.r("photos").a) {
                I1.t_2 sourcePhoto = ((I1.q_2) rawPhoto).h();
                // Re-parsing the serialized photo gives an independent copy, so the id and
                // file-name edits below leave the donor untouched.
                I1.t_2 photo = JsonText.parse(sourcePhoto.toString()).h();
                String id1 = LibraryMigration.readStringField(sourcePhoto, "id");
                String reusedId2 = photoIdByOldId.get(id1);
                // HashSet.add returns false for an id that is already present. A later donor's
                // photo with the same merged id is dropped, and so are its media files; the first
                // donor wins.
                if (!photoIds.add(reusedId2)) {
                    continue;
                }
                photo.o("id", reusedId2);
                LibraryMigration.remapField(photo, "negativeID", negIdByOldId);
                LibraryMigration.remapField(photo, "parentPhotoID", photoIdByOldId);
                String renderedFileName = LibraryMigration.readStringField(sourcePhoto, "renderedFileName");
                String dir = "library/rendered";
                String sourceKey = dir;
                // The rendered file is always required. addMediaItem gets the donor root, the
                // source and target directories, the declared size, the owner id and role, and the
                // shared roles and required collections. Its return value replaces the file name
                // in the copy.
                photo.o("renderedFileName", LibraryMigration.addMediaItem(dataFile, sourceKey, dir, renderedFileName, LibraryMigration.readLongField(sourcePhoto, "renderedFileSize"), photo.q("id").k(), "photo", roles, required));
                K1.o_2 sourcePhotoEntries = sourcePhoto.a;
                if (sourcePhotoEntries.containsKey("mediaFileName")) {
                    String fileName = LibraryMigration.readStringField(sourcePhoto, "mediaFileName");
                    String dir2 = "library/videos";
                    String sourceKey2 = dir2;
                    photo.o("mediaFileName", LibraryMigration.addMediaItem(dataFile, sourceKey2, dir2, fileName, LibraryMigration.readLongField(sourcePhoto, "mediaFileSize"), photo.q("id").k(), "video", roles, required));
                }
                if (sourcePhotoEntries.containsKey("pairedVideoFileName")) {
                    String fileName5 = LibraryMigration.readStringField(sourcePhoto, "pairedVideoFileName");
                    String dir3 = "library/live";
                    String sourceKey3 = dir3;
                    // Live-photo video is registered under the photo id plus a suffix, for example
                    // abc becomes abc-live, so it does not share an owner id with the photo's own
                    // video.
                    photo.o("pairedVideoFileName", LibraryMigration.addMediaItem(dataFile, sourceKey3, dir3, fileName5, LibraryMigration.readLongField(sourcePhoto, "pairedVideoFileSize"), photo.q("id").k() + "-live", "live_photo", roles, required));
                }
                library.r("photos").l(photo);
            }
            for (Object rawNegative : donor.r("negatives").a) {
                I1.t_2 sourceNegative = ((I1.q_2) rawNegative).h();
                I1.t_2 negative = JsonText.parse(sourceNegative.toString()).h();
                String id2 = LibraryMigration.readStringField(sourceNegative, "id");
                String mappedId = negIdByOldId.get(id2);
                if (!negativeIds.add(mappedId)) {
                    continue;
                }
                negative.o("id", mappedId);
                String fileName2 = LibraryMigration.readStringField(sourceNegative, "rawFileName");
                // The name is checked before it is used to build a path inside the donor root.
                LibraryMigration.checkFileName(fileName2);
                // Older libraries may keep raw files under library/negatives. For example, if
                // raw.dng is missing from library/dngs it is read from library/negatives, but the
                // target directory passed on is always library/dngs.
                String dir4 = LibraryMigration.resolveSafeFile(dataFile, "library/dngs/" + fileName2).exists()
                        ? "library/dngs" : "library/negatives";
                negative.o("rawFileName", LibraryMigration.addMediaItem(dataFile, dir4, "library/dngs", fileName2, LibraryMigration.readLongField(sourceNegative, "rawFileSize"), negative.q("id").k(), "negative", roles, required));
                library.r("negatives").l(negative);
            }
            for (Object rawProfile : donor.r("colorProfiles").a) {
                I1.t_2 profile = JsonText.parse(((I1.q_2) rawProfile).h().toString()).h();
                // Colour profiles keep their own ids; the first profile seen with an id wins.
                if (profileIds.add(LibraryMigration.readStringField(profile, "id"))) {
                    library.r("colorProfiles").l(profile);
                }
            }
            for (Object rawProject : donor.s("filmRolls").r("projects").a) {
                I1.t_2 project = JsonText.parse(((I1.q_2) rawProject).h().toString()).h();
                String projectId = LibraryMigration.readStringField(project, "id");
                if (!projectIds.add(projectId)) {
                    continue;
                }
                // Only one project stays active; the others are paused.
                if (projectId.equals(activeInDonor) && "active".equals(LibraryMigration.optionalString(project, "state")) && activeProjectId == null) {
                    activeProjectId = projectId;
                } else if ("active".equals(LibraryMigration.optionalString(project, "state"))) {
                    project.o("state", "paused");
                }
                I1.p_2 rollFrames = project.r("frames");
                if (rollFrames == null) {
                    throw new IOException("Invalid MM Cam film-roll project");
                }
                // Frames are edited in place on the project copy. The source path is always
                // registered; the rendered and original paths only when their keys exist.
                // addFilmRoll is given this donor's source identifier.
                for (Object raw : rollFrames.a) {
                    I1.t_2 frame = ((I1.q_2) raw).h();
                    LibraryMigration.addFilmRoll(dataFile, sourceId1, frame, "sourceRelativePath", roles, required);
                    K1.o_2 frameEntries = frame.a;
                    if (frameEntries.containsKey("renderedRelativePath")) {
                        LibraryMigration.addFilmRoll(dataFile, sourceId1, frame, "renderedRelativePath", roles, required);
                    }
                    if (frameEntries.containsKey("originalRelativePath")) {
                        LibraryMigration.addFilmRoll(dataFile, sourceId1, frame, "originalRelativePath", roles, required);
                    }
                    LibraryMigration.remapField(frame, "libraryPhotoID", photoIdByOldId);
                }
                library.s("filmRolls").r("projects").l(project);
            }
            I1.t_2 donorPreferences = donor.s("preferences");
            I1.t_2 donorCatalog = donorPreferences.s("catalog");
            // LinkedHashSet keeps each identifier at the position where it was first seen, across
            // donors in order.
            LibraryMigration.collectStrings(favoriteCameraIdentifiers, donorCatalog.r("favoriteCameraIdentifiers"));
            LibraryMigration.collectStrings(recentCameraIdentifiers, donorCatalog.r("recentCameraIdentifiers"));
            LibraryMigration.collectStrings(hiddenCameraIdentifiers, donorCatalog.r("hiddenCameraIdentifiers"));
            I1.p_2 defaults = donorPreferences.r("standardDefaults");
            if (defaults != null) {
                for (Object defaultE : defaults.a) {
                    I1.t_2 defaultValue = ((I1.q_2) defaultE).h();
                    String defaultName = LibraryMigration.readStringField(defaultValue, "key");
                    I1.q_2 defaultValue_ = defaultValue;
                    // Defaults are keyed by their key field; the first donor to define a key wins,
                    // and a copy is stored.
                    if (!standardDefaults.containsKey(defaultName)) {
                        standardDefaults.put(defaultName, JsonText.parse(defaultValue_.toString()).h());
                    }
                }
            }
            // Only string selections whose value is listed for that camera key are kept.
            I1.t_2 donorAspects = donorPreferences.s("aspectSelections");
            if (donorAspects != null) {
                for (Object rawSelection : donorAspects.a.entrySet()) {
                    Map.Entry selection = (Map.Entry) rawSelection;
                    // A key is skipped only once a valid value has been kept for it. A donor whose
                    // value was rejected does not block a later donor.
                    if (aspectSelections.containsKey(selection.getKey())) {
                        continue;
                    }
                    I1.q_2 selectionValue = (I1.q_2) selection.getValue();
                    if (selectionValue instanceof I1.v_2 && selectionValue.i().a instanceof String) {
                        String groupKey = (String) selection.getKey();
                        String selected = selectionValue.k();
                        boolean listed = false;
                        boolean known = false;
                        // Camera profiles are searched first. If the key names a profile, presets
                        // are never checked, even when the value is not in that profile's list;
                        // for example, a profile key with an unlisted value is simply dropped.
                        for (CameraModel group : CameraMediaUtils.cameraProfiles) {
                            if (group.id.equals(groupKey)) {
                                listed = true;
                                known = Arrays.asList(group.aspectValues).contains(selected);
                                break;
                            }
                        }
                        if (!listed) {
                            for (ExtendedRecipe preset : CameraMediaUtils.cameraPresets) {
                                if (preset.id.equals(groupKey)) {
                                    known = Arrays.asList(preset.aspectValues).contains(selected);
                                    break;
                                }
                            }
                        }
                        if (known) {
                            aspectSelections.put(groupKey, selected);
                        }
                    }
                }
            }
        }

        if (activeProjectId == null) {
            library.s("filmRolls").l(I1.s_2.a, "activeProjectID");
        } else {
            library.s("filmRolls").o("activeProjectID", activeProjectId);
        }

        // At most eight recent cameras are kept.
        I1.t_2 merged = library.s("preferences");
        I1.t_2 mergedCatalog = merged.s("catalog");
        mergedCatalog.l(LibraryMigration.toJsonArray(favoriteCameraIdentifiers), "favoriteCameraIdentifiers");
        List<String> recentOut = new ArrayList<>(recentCameraIdentifiers);
        // Example: with ten merged recent identifiers, the first eight in merged order are kept.
        if (recentOut.size() > 8) recentOut = recentOut.subList(0, 8);
        mergedCatalog.l(LibraryMigration.toJsonArray(recentOut), "recentCameraIdentifiers");
        mergedCatalog.l(LibraryMigration.toJsonArray(hiddenCameraIdentifiers), "hiddenCameraIdentifiers");
        I1.p_2 mergedDefaults = new I1.p_2();
        // LinkedHashMap keeps defaults in the order they were first seen.
        for (I1.t_2 value : standardDefaults.values()) {
            mergedDefaults.l(value);
        }
        merged.l(mergedDefaults, "standardDefaults");
        I1.t_2 aspectsObj = new I1.t_2();
        for (Map.Entry<String, String> selection : aspectSelections.entrySet()) {
            aspectsObj.o(selection.getKey(), selection.getValue());
        }
        merged.l(aspectsObj, "aspectSelections");

        UUID archiveIdentifier = UUID.randomUUID();
        // These names carry the two suffixes that the cleanup pass at the start of prepare
        // removes, so a crashed export is cleared on the next run.
        String stagingName = "." + TransferCodec.formatUuid(archiveIdentifier) + ".staging";
        File staging = new File(exportDir, stagingName);
        String metaName = archiveIdentifier.toString().toUpperCase(Locale.US) + ".mmtransfer-meta";
        File bundle = new File(exportDir, metaName);
        Manifest manifest;
        ChannelFrame archive;
        try {
            // Clears any existing directories with the same names before writing.
            MigrationStaging.deleteRecursively(staging);
            MigrationStaging.deleteRecursively(bundle);
            LibraryMigration.ensureDirectory(new File(staging, "metadata"));
            File metadata = new File(staging, "metadata/library.json");
            LibraryMigration.writeAtomically(metadata, library.toString().getBytes(StandardCharsets.UTF_8));
            // The metadata file is itself a transfer entry with the preferences role. It is added
            // before sorting, so its position follows the same comparator as the media files.
            required.add(new StoredFile("metadata/library.json", metadata, "preferences"));
            Collections.sort(required, new ReverseOrderComparator(3));

            List<FileEntry> entries = new ArrayList<>();
            Map<UUID, File> fileSourceMap = new HashMap<>();
            long payloadBytes = 0;
            for (StoredFile storedTarget : required) {
                // Each entry's id keys the map to the file to read during sending. The entries
                // list is built in the sorted order of required.
                FileEntry entry = LibraryMigration.hashMigrationSource(storedTarget);
                entries.add(entry);
                fileSourceMap.put(entry.id, storedTarget.file);
                try {
                    // addExact turns a long overflow of the summed sizes into an IOException
                    // instead of a wrapped negative total.
                    payloadBytes = Math.addExact(payloadBytes, entry.size);
                } catch (ArithmeticException exception) {
                    throw new IOException("MM Cam migration archive is too large", exception);
                }
            }
            String exportedAt = TransferCodec.formatIso8601(System.currentTimeMillis());
            Context ctx = (Context) store.context;
            String version;
            // A missing versionName, or any failure of the package lookup, falls back to 1.0.
            try {
                version = ctx.getPackageManager()
                        .getPackageInfo(ctx.getPackageName(), 0).versionName;
                if (version == null) {
                    version = "1.0";
                }
            } catch (Exception ignored) {
                version = "1.0";
            }
            UUID sourceLibraryId = UUID.fromString(library.q("sourceLibraryIdentifier").k());
            manifest = new Manifest(archiveIdentifier, 1, 1, exportedAt,
                    "android", version, sourceLibraryId,
                    "metadata/library.json", entries, payloadBytes);
            // The manifest is validated before it is written, so an invalid manifest never reaches
            // the bundle.
            TransferCodec.validateManifest(manifest);
            LibraryMigration.writeAtomically(new File(staging, "manifest.json"),
                    TransferCodec.encodeManifest(manifest));
            // The rename makes the bundle appear in a single step. If it fails, the catch removes
            // both directories.
            if (!staging.renameTo(bundle)) {
                throw new IOException("Unable to freeze Android MM Cam migration metadata");
            }
            // The metadata now lives inside the renamed bundle.
            for (FileEntry entryListKey : entries) {
                FileEntry entry2 = entryListKey;
                // The metadata entry pointed into the staging directory, which no longer exists
                // after the rename, so it is redirected into the bundle. Media entries still point
                // at live library files, which is why sendArchive checks their size and hashes
                // again.
                if ("metadata/library.json".equals(entry2.name)) {
                    fileSourceMap.put(entry2.id, new File(bundle, "metadata/library.json"));
                }
            }
            int rollCount = LibraryMigration.countFrames(library);
            archive = new ChannelFrame(bundle, manifest, rollCount, fileSourceMap);
        } catch (Exception exception) {
            MigrationStaging.deleteRecursively(staging);
            MigrationStaging.deleteRecursively(bundle);
            throw exception instanceof IOException ? (IOException) exception : new IOException("Unable to freeze Android MM Cam migration archive", exception);
        }

        byte[] oneTimeKey = new byte[32];
        new SecureRandom().nextBytes(oneTimeKey);
        ServerSocket serverSocket = null;
        try {
            // Port 0 lets the system pick a free port, which the offer publishes. The 10 000 ms
            // SO_TIMEOUT makes accept throw SocketTimeoutException every ten seconds, so serve can
            // recheck cancellation and expiry.
            InetAddress address = findLocalAddress(context);
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(address, 0));
            serverSocket.setSoTimeout(10000);
            UUID sessionIdentifier = UUID.randomUUID();
            // The TLS identity fingerprint is derived from the new session id and the manifest id.
            String tlsIdentity = MigrationCrypto.tlsIdentityFingerprint(sessionIdentifier, manifest.id);
            // The offer holds the session id, version 1, host and port, TLS identity, key, archive
            // id and an expiry 900 000 ms (fifteen minutes) after now.
            MigrationSession2 session = new MigrationSession2(store, archive, serverSocket, oneTimeKey,
                    new AuthToken(sessionIdentifier, 1, address.getHostAddress(),
                            serverSocket.getLocalPort(), tlsIdentity, oneTimeKey, manifest.id,
                            TransferCodec.formatIso8601(System.currentTimeMillis() + 900_000L)));
            return session;
        } catch (Exception exception) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException ignored) {
                }
            }
            Arrays.fill(oneTimeKey, (byte) 0);
            store.deleteIfInside(archive);
            throw exception instanceof IOException ? (IOException) exception : new IOException("Unable to prepare MM Cam migration", exception);
        }
    }

    /**
     * Accepts receivers one at a time until a transfer completes, the offer expires or close
     * cancels it. A dropped connection only shows a message and waits for another connection,
     * which resumes from the receiver's checkpoint. release always runs before serve returns or
     * throws.
     */
    public final void serve(MigrationTarget listener) throws IOException {
        if (cancelled) {
            throw new IOException("MM Cam migration was cancelled");
        }
        try {
            while (!cancelled && !offer.isExpired()) {
                listener.activity.runOnUiThread(new SwitchActions.PageSwitchRunnable(listener, listener.index,
                        "Waiting for the new device to scan this code..."));
                Socket socket = null;
                TransferConnection p2p = null;
                byte[] aesKey = null;
                boolean delivered = false;
                try {
                    socket = serverSocket.accept();
                    listener.activity.runOnUiThread(new SwitchActions.PageSwitchRunnable(listener, listener.index,
                            "New device connected. Sending securely..."));
                    // After this call the transfer connection owns the socket, so socket is set to
                    // null and the finally block does not close it a second time.
                    p2p = MediaPublisher.acceptMigrationSession(socket, offer.id,
                            ((Manifest) archive.value).id, oneTimeKey);
                    socket = null;
                    // The AES key is derived from the one-time key, the session id and the archive
                    // id; the finally block zeroes it after each attempt.
                    aesKey = MigrationCrypto.deriveAesKey(oneTimeKey, offer.id, ((Manifest) archive.value).id);
                    MigrationReader reader = new MigrationReader(p2p, aesKey);
                    // The reader now owns the connection; publishing it in connection lets close
                    // interrupt a blocked transfer.
                    p2p = null;
                    connection = reader;
                    sendArchive(reader, listener);
                    delivered = true;
                } catch (SocketTimeoutException ignored) {
                    // No receiver yet; keep waiting while the code is valid.
                } catch (Exception exception) {
                    if (cancelled) throw new IOException("MM Cam migration was cancelled");
                    if (offer.isExpired()) break;
                    if (exception instanceof MigrationException) throw (MigrationException) exception;
                    listener.activity.runOnUiThread(new SwitchActions.PageSwitchRunnable(listener, listener.index,
                            "Connection interrupted. Keep this code open to resume..."));
                } finally {
                    if (aesKey != null) Arrays.fill(aesKey, (byte) 0);
                    // The reader is closed first, then whichever of the transfer connection or
                    // socket was not yet handed over.
                    MigrationReader active = connection;
                    connection = null;
                    if (active != null) {
                        try {
                            active.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (p2p != null) {
                        try {
                            p2p.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
                // release runs only after the finally block has closed the connection.
                if (delivered) {
                    release();
                    return;
                }
            }
            // Reached when the loop ends without delivery, either through expiry or through
            // cancellation seen at the loop test.
            throw new IOException("MM Cam migration session expired. Generate a new code.");
        } catch (Throwable failure) {
            release();
            throw failure;
        }
    }

    @Override
    public final void close() {
        cancelled = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        MigrationReader active = connection;
        connection = null;
        if (active != null) {
            try {
                active.close();
            } catch (IOException ignored) {
            }
        }
        release();
    }

    /**
     * Encodes the offer as JSON (archive id from sessionId, expiresAt from token, host from label,
     * the base64 key, port from flags, schema from version, TLS fingerprint from owner). The JSON
     * is then base64-encoded and appended to a fixed scheme tag. Fails once the session is
     * cancelled or expired.
     */
    public final String buildPairingCode() throws IOException {
        if (cancelled || offer.isExpired()) throw new IOException("MM Cam migration session expired");
        AuthToken token = offer;
        TransferCodec.validateSessionDescriptor(token, false);
        I1.t_2 invite = new I1.t_2();
        invite.o("archiveIdentifier", TransferCodec.formatUuid(token.sessionId));
        invite.o("expiresAt", token.token);
        invite.o("host", token.label);
        invite.o("id", TransferCodec.formatUuid(token.id));
        // A clone is encoded and then zeroed, so the offer's own secret is left unchanged.
        byte[] key = token.secret.clone();
        try {
            invite.o("oneTimeKey", Base64Codec.encode(key));
        } finally {
            Arrays.fill(key, (byte) 0);
        }
        invite.n("port", token.flags);
        invite.n("schemaVersion", token.version);
        invite.o("tlsIdentitySHA256", token.owner);
        return "mmcam-transfer-v1:".concat(Base64Codec.encode(invite.toString().getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Synchronized with the closed flag so that serve and close, on different threads, release
     * only once.
     */
    public final synchronized void release() {
        if (closed) return;
        closed = true;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        Arrays.fill(offer.secret, (byte) 0);
        Arrays.fill(oneTimeKey, (byte) 0);
        store.deleteIfInside(archive);
    }

    /**
     * Runs the frame exchange on one connection. It reads hello (kind 1), sends the manifest (2),
     * reads a resume checkpoint (3), sends the missing chunks (4), sends an end marker (5), and
     * reads the result (6). Any unexpected frame kind or malformed field stops the transfer with
     * an exception.
     */
    public final void sendArchive(MigrationReader reader, MigrationTarget listener) throws IOException {
        ChannelFrame hello = reader.readFrame();
        if (hello.kind != 1) throw new IOException("MM Cam receiver did not authenticate");
        byte[] helloBytes = (byte[]) hello.data;
        UUID sessionId = offer.id;
        UUID archiveId = ((Manifest) archive.value).id;
        I1.t_2 helloJson = TransferCodec.parseJsonObject("hello", helloBytes);
        // The receiver must name schema 1 and the exact session and archive ids of this offer
        // before the manifest is sent.
        if (TransferCodec.getIntField(helloJson.q("schemaVersion"), "schemaVersion") != 1
                || !TransferCodec.parseUuid(TransferCodec.getStringField(helloJson, "sessionIdentifier"), "sessionIdentifier").equals(sessionId)
                || !TransferCodec.parseUuid(TransferCodec.getStringField(helloJson, "archiveIdentifier"), "archiveIdentifier").equals(archiveId)) {
            throw TransferCodec.newInvalidFormatException("hello identity");
        }
        reader.writeFrame(2, null, null, TransferCodec.encodeManifest((Manifest) archive.value));

        ChannelFrame resume = reader.readFrame();
        if (resume.kind != 3) {
            throw new IOException("MM Cam receiver did not send a resume checkpoint");
        }
        byte[] resumeBytes = (byte[]) resume.data;
        Manifest manifest = (Manifest) archive.value;
        I1.t_2 resumeJson = TransferCodec.parseJsonObject("resume", resumeBytes);
        if (!TransferCodec.parseUuid(TransferCodec.getStringField(resumeJson, "archiveIdentifier"), "archiveIdentifier").equals(manifest.id)) {
            throw TransferCodec.newInvalidFormatException("resume archive identity");
        }
        I1.q_2 counts = resumeJson.q("completedChunkCountByFileID");
        if (counts == null || !(counts instanceof I1.t_2)) {
            throw TransferCodec.newInvalidFormatException("completedChunkCountByFileID");
        }
        I1.t_2 countObject = counts.h();
        // Chunks the receiver already holds, per file.
        Map<UUID, Integer> completed = new HashMap<>();
        // Each count must name a manifest file once and lie between 0 and that file's chunk count.
        for (Object rawCount : countObject.a.entrySet()) {
            Map.Entry count = (Map.Entry) rawCount;
            UUID fileId = TransferCodec.parseUuid((String) count.getKey(), "resume file identifier");
            if (completed.containsKey(fileId)) {
                throw TransferCodec.newInvalidFormatException("duplicate resume identifier");
            }
            FileEntry fileEntry = manifest.findFile(fileId);
            int chunkCount = TransferCodec.getIntField((I1.q_2) count.getValue(), "resume count");
            if (chunkCount < 0 || chunkCount > fileEntry.chunks.size()) {
                throw TransferCodec.newInvalidFormatException("resume count");
            }
            completed.put(fileId, chunkCount);
        }
        long sent = 0;
        for (FileEntry entry : (List<FileEntry>) ((Manifest) archive.value).files) {
            // entry.type is the chunk size. The long cast stops the multiplication overflowing
            // int. Example: chunk size 1 048 576, 3 chunks done, size 2 500 000: 3 145 728 is
            // capped to 2 500 000.
            long transferred64 = (long) (completed.containsKey(entry.id) ? completed.get(entry.id) : 0) * entry.type;
            sent += Math.min(entry.size, transferred64);
        }
        final long finalSent = sent;
        MigrationActivity activity = listener.activity;
        activity.runOnUiThread(new ProgressUpdateTask2(activity, listener.index, finalSent, totalBytes));
        for (FileEntry entry : (List<FileEntry>) ((Manifest) archive.value).files) {
            if (cancelled) throw new IOException("MM Cam migration was cancelled");
            // Sending starts at the first chunk the receiver does not have.
            int first = completed.containsKey(entry.id) ? completed.get(entry.id) : 0;
            File source = (File) ((Map) archive.data).get(entry.id);
            if (source == null) throw new IOException("Missing MM Cam migration source file");
            // The file must still exist with its manifest size; a library file that changed after
            // prepare stops the transfer.
            if (!source.isFile() || source.length() != entry.size) {
                throw new IOException("MM Cam migration snapshot changed before sending");
            }
            try (RandomAccessFile input = new RandomAccessFile(source, "r")) {
                for (int chunkIndex = first; chunkIndex < entry.chunks.size(); chunkIndex++) {
                    if (cancelled) throw new IOException("MM Cam migration was cancelled");
                    // Only the last chunk is short. Example: size 2 500 000, chunk size 1 048 576,
                    // index 2 gives 2 500 000 − 2 097 152 = 402 848 bytes.
                    int length = (int) Math.min(entry.type,
                            entry.size - (long) chunkIndex * entry.type);
                    byte[] chunk = new byte[length];
                    input.seek((long) chunkIndex * entry.type);
                    input.readFully(chunk);
                    // Each chunk is hashed again and compared with the manifest before sending, so
                    // the receiver never gets bytes that do not match the manifest.
                    if (!((String) entry.chunks.get(chunkIndex)).equals(TransferCodec.sha256Hex(chunk))) {
                        throw new IOException("MM Cam migration snapshot checksum changed");
                    }
                    reader.writeFrame(4, chunkIndex, entry.id, chunk);
                    sent += (long) length;
                    MigrationActivity progressActivity = listener.activity;
                    // Progress is posted after every chunk, starting from the bytes the resume had
                    // already counted.
                    progressActivity.runOnUiThread(new ProgressUpdateTask2(progressActivity, listener.index, sent, totalBytes));
                }
            }
        }
        // One zero byte marks the end of the payload, after which the receiver answers with its
        // result.
        reader.writeFrame(5, null, null, new byte[]{0});
        ChannelFrame result = reader.readFrame();
        if (result.kind != 6) throw new IOException("MM Cam receiver returned no result");
        I1.t_2 resultJson = TransferCodec.parseJsonObject("result", (byte[]) result.data);
        I1.q_2 succeeded = resultJson.q("succeeded");
        // succeeded must pass the same value-type check used for aspect selections, with Boolean
        // in place of String.
        if (succeeded == null || !(succeeded instanceof I1.v_2) || !(succeeded.i().a instanceof Boolean)) {
            throw TransferCodec.newInvalidFormatException("result succeeded");
        }
        String message = null;
        if (resultJson.a.containsKey("message")) {
            I1.q_2 messageElement = resultJson.q("message");
            if (!(messageElement instanceof I1.s_2)) {
                message = TransferCodec.getStringField(resultJson, "message");
            }
        }
        // Messages longer than 4096 characters are rejected as malformed.
        if (message != null && message.length() > 4096) {
            throw TransferCodec.newInvalidFormatException("result message");
        }
        // A rejection becomes MigrationException, which serve rethrows instead of waiting for a
        // reconnect. Without a message the text ends with commit failed.
        if (!succeeded.c()) {
            throw new MigrationException("Receiver rejected MM Cam library: ".concat(message == null ? "commit failed" : message));
        }
    }

    /**
     * Accepts only IPv4 private-range addresses; the extra checks also reject wildcard, loopback,
     * link-local and multicast addresses.
     */
    public static boolean isLanAddress(InetAddress address) {
        return address instanceof Inet4Address
                && address.isSiteLocalAddress()
                && !address.isAnyLocalAddress()
                && !address.isLoopbackAddress()
                && !address.isLinkLocalAddress()
                && !address.isMulticastAddress();
    }

    /**
     * Prefers an address of the active network. If none qualifies, it falls back to any interface
     * that is up and not loopback and takes the first suitable address. If nothing qualifies, it
     * throws with advice to share one network.
     */
    public static InetAddress findLocalAddress(Context context) throws IOException {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            Network network = manager.getActiveNetwork();
            LinkProperties properties = network == null ? null : manager.getLinkProperties(network);
            if (properties != null) {
                for (LinkAddress link : properties.getLinkAddresses()) {
                    InetAddress address = link.getAddress();
                    if (isLanAddress(address)) return address;
                }
            }
        }
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
            for (NetworkInterface networkInterface : Collections.list(interfaces)) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (isLanAddress(address)) return address;
                }
            }
        }
        throw new IOException("Connect both devices to the same Wi-Fi or old-device hotspot");
    }
}
