/*
 * Imports an exported camera library archive into the app's private storage as one journaled
 * transaction. importArchive first recovers any leftover transaction, then validates the manifest
 * and payload, and compares item ids against the import ledger and the current catalog. It then
 * publishes the new media, moves the archive into place, merges catalog and aspect preferences and
 * rewrites the ledger, saving the journal after each stage. If any stage fails,
 * rollbackTransaction undoes the work from the journal, and recoverPendingTransaction runs the
 * same rollback when a journal survives a crash. The static helpers check fields, confine paths to
 * the archive root, and read and write files with size limits and atomic replacement.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import I1.p_2;
import I1.q_2;
import I1.s_2;
import I1.t_2;
import I1.v_2;
import app.catalog.CameraCatalog;
import app.hooks.TransactionHook;
import app.result.MigrationResult;
import app.media.MediaSource;
import app.migration.MigrationStaging;
import app.transfer.CompatUtils;
import app.transfer.TransferCodec;
import migration.Manifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The transaction state lives on disk under transactionDir rather than in fields, so one
 * instance's methods and a later process can continue or undo the same import.
 */
public final class CameraLibraryMigrator {
    /**
     * This is the only version accepted for the ledger, the payload, its filmRolls and preferences
     * sections, and the catalog section, and it is also written into each new ledger, journal and
     * catalog string.
     */
    private static final int SCHEMA_VERSION = 1;
    /**
     * Limit passed to readFileBytes for the ledger and its backup (64 MiB).
     */
    private static final int MAX_JSON_BYTES = 64 * 1024 * 1024;
    /**
     * Limit for the payload metadata file and its backup (128 MiB), also used by
     * deleteMatchingMedia when it reads archive metadata.
     */
    private static final int MAX_PAYLOAD_BYTES = 128 * 1024 * 1024;
    /**
     * The journal is read back with this 16 MiB limit, so a journal that grows past it cannot be
     * recovered by recoverPendingTransaction.
     */
    private static final int MAX_JOURNAL_BYTES = 16 * 1024 * 1024;
    /**
     * Holds one string key, "preferences"; importArchive snapshots it before the merge and
     * rollbackTransaction restores or removes it.
     */
    private static final String CATALOG_PREFERENCES = "mm-camera-catalog-v1";
    /**
     * Every string entry of this file is snapshotted whole and later rewritten whole, because
     * writeAspectPreferences clears the file first.
     */
    private static final String ASPECT_PREFERENCES = "mm-camera-aspects-v1";
    /**
     * After the merge in buildCatalogPreferences, the recent list is cut to its first 8 entries.
     */
    private static final int MAX_RECENTS = 8;
    /**
     * An imported aspect section with more than 256 entries is rejected outright.
     */
    private static final int MAX_ASPECT_PREFERENCES = 256;
    private static final int MAX_ASPECT_KEY_CHARS = 160;
    private static final int MAX_ASPECT_VALUE_CHARS = 32;

    /**
     * Each path field is held as Object and cast to File at every use, and context is cast to
     * Context.
     */
    public final Object context;
    public final Object lock;
    /**
     * The ledger lives in this directory and each committed archive is placed beneath
     * ImportedArchives inside it.
     */
    public final Object libraryDir;
    public final Object importedArchivesDir;
    public final Object ledgerFile;
    /**
     * This directory holds the journal and both backups; it is deleted whole after a commit or a
     * finished rollback, so its presence with a journal marks an unfinished import.
     */
    public final Object transactionDir;
    public final Object journalFile;
    /**
     * This copy of the ledger exists only when a ledger existed before the import; rollback copies
     * it back.
     */
    public final Object ledgerBackupFile;
    /**
     * This is a copy of the staged payload metadata taken before publishItems and the rewrite add
     * system URIs to it.
     */
    public final Object payloadMetadataBackupFile;

    /**
     * All paths come from the application's files directory, and the application context is kept
     * so the instance does not hold an Activity.
     */
    public CameraLibraryMigrator(Context context) {
        this.context = context.getApplicationContext();
        this.lock = defaultLock;
        libraryDir = new File(((Context) this.context).getFilesDir(), "MMCameraLibrary");
        importedArchivesDir = new File((File) libraryDir, "ImportedArchives");
        ledgerFile = new File((File) libraryDir, "import-ledger-v1.json");
        transactionDir = new File(((Context) this.context).getFilesDir(), "MMMigration/CommitTransaction");
        journalFile = new File((File) transactionDir, "journal.json");
        ledgerBackupFile = new File((File) transactionDir, "ledger-before-commit.json");
        payloadMetadataBackupFile = new File(
                (File) transactionDir, "payload-metadata-before-commit.json");
    }

    public CameraLibraryMigrator() {
        this(null, null, null, null, null, null, null, null);
    }

    public CameraLibraryMigrator(Integer context, Integer libraryDir, Double importedArchivesDir,
            Double ledgerFile, Integer transactionDir, Float journalFile, Float ledgerBackupFile,
            Double lock) {
        this.context = context;
        this.libraryDir = libraryDir;
        this.importedArchivesDir = importedArchivesDir;
        this.ledgerFile = ledgerFile;
        this.transactionDir = transactionDir;
        this.journalFile = journalFile;
        this.ledgerBackupFile = ledgerBackupFile;
        payloadMetadataBackupFile = ledgerBackupFile;
        this.lock = lock;
    }

    /**
     * Imports run one at a time per instance. An archive whose id is already in the ledger returns
     * at once with every payload item counted as a duplicate and nothing changed. Otherwise the
     * method returns the per-kind counts of new items and the duplicate count. Any failure after
     * the journal is written is rolled back before the IOException reaches the caller.
     */
    public synchronized MigrationResult importArchive(
            File root, Manifest manifest) throws IOException {
        // This must run before the ledger and preferences are read, so a half-finished earlier
        // import is undone and does not become the baseline for this one.
        recoverPendingTransaction();
        TransferCodec.validateManifest(manifest);
        // All payload and media checks happen here, before any file, preference or media store
        // entry is changed, so a bad archive fails with nothing to undo.
        t_2 payload = loadVerifiedLibrary(root, manifest);
        t_2 ledger = readLedger();
        p_2 importedArchives = ledger.r("archiveIdentifiers");
        String archiveIdentifier = TransferCodec.formatUuid(manifest.id);
        for (q_2 identifier : importedArchives.a) {
            if (archiveIdentifier.equals(identifier.k())) {
                return new MigrationResult(
                        0, 0, 0, 0, countItems(payload), 5);
            }
        }

        // Ledger keys take the form "<parent uuid>|<item id>". For example, item "p7" from parent
        // P is recorded as "P|p7". collectExistingIdentifiers strips the prefix, so an id counts
        // as known whatever source library it came from.
        String parentIdentifier = TransferCodec.formatUuid(manifest.parentId);
        String identifierPrefix = parentIdentifier + "|";
        p_2 photoKeys = ledger.r("photoKeys");
        p_2 negativeKeys = ledger.r("negativeKeys");
        p_2 colorProfileKeys = ledger.r("colorProfileKeys");
        p_2 filmRollKeys = ledger.r("filmRollKeys");

        // Ids in the current on-device catalog count as existing too, so items already present
        // locally are treated as duplicates even when the ledger lacks them.
        FilmRollLibrary filmRolls = new FilmRollLibrary((Context) context);
        t_2 currentLibrary = filmRolls.buildCatalog();
        HashSet<String> existingPhotoIds =
                collectExistingIdentifiers(photoKeys, currentLibrary.r("photos"));
        HashSet<String> existingNegativeIds =
                collectExistingIdentifiers(negativeKeys, currentLibrary.r("negatives"));
        HashSet<String> existingColorProfileIds =
                collectExistingIdentifiers(colorProfileKeys, currentLibrary.r("colorProfiles"));
        HashSet<String> existingFilmRollIds = collectExistingIdentifiers(
                filmRollKeys, currentLibrary.s("filmRolls").r("projects"));

        // Only items whose id is not yet known survive, in payload order, and these lists drive
        // publishing, the ledger update and the returned counts.
        p_2 newPhotos = filterNewItems(payload.r("photos"), existingPhotoIds);
        p_2 newNegatives = filterNewItems(payload.r("negatives"), existingNegativeIds);
        p_2 newColorProfiles = filterNewItems(payload.r("colorProfiles"), existingColorProfileIds);
        t_2 incomingFilmRolls = payload.s("filmRolls");
        p_2 newFilmRolls = filterNewItems(
                incomingFilmRolls.r("projects"), existingFilmRollIds);

        ensureDirectory((File) transactionDir);
        // The backups are written before the journal. If a crash happens here,
        // recoverPendingTransaction finds no journal and simply deletes the directory.
        boolean previousLedgerExisted = ((File) ledgerFile).isFile();
        if (previousLedgerExisted) {
            writeFileAtomically((File) ledgerBackupFile, readFileBytes((File) ledgerFile, MAX_JSON_BYTES));
        }
        // The manifest hash is used as the relative path of the payload metadata file, the same
        // file that loadVerifiedLibrary parsed.
        File stagedPayload = resolveSafeFile(root, manifest.hash);
        // The metadata is backed up because the staged file is rewritten below with the system
        // URIs added, and rollback puts the original bytes back.
        writeFileAtomically(
                (File) payloadMetadataBackupFile, readFileBytes(stagedPayload, MAX_PAYLOAD_BYTES));
        // The archive ends up at ImportedArchives/<parent uuid>/<archive uuid>.mmtransfer.
        File permanentRoot = new File(
                new File((File) importedArchivesDir, parentIdentifier),
                TransferCodec.formatUuid(manifest.id) + ".mmtransfer");
        // An existing target means an earlier archive with the same ids is already in place;
        // refusing here keeps the rename below from landing on it.
        if (permanentRoot.exists()) {
            throw new IOException("Conflicting Android MM Cam migration archive");
        }

        // Every path and flag that rollback needs is recorded before the first side effect. The
        // two arrays are filled while media is published.
        t_2 journal = new t_2();
        journal.n("schemaVersion", SCHEMA_VERSION);
        journal.l(new p_2(), "publishedUris");
        journal.l(new p_2(), "livePhotoPairs");
        journal.m("payloadMoved", false);
        journal.o("payloadRootPath", root.getAbsolutePath());
        journal.o("payloadMetadataPath", stagedPayload.getAbsolutePath());
        journal.o("permanentArchivePath", permanentRoot.getAbsolutePath());
        journal.m("catalogApplied", false);
        journal.m("ledgerPreviouslyExisted", previousLedgerExisted);
        journal.m("committed", false);
        SharedPreferences catalogPreferences = ((Context) context).getSharedPreferences(
                CATALOG_PREFERENCES, Context.MODE_PRIVATE);
        // The contains check is kept separately because a missing key and an empty stored string
        // both read back as "", and rollback must remove the key in the first case.
        boolean previousCatalogExisted =
                catalogPreferences.contains("preferences");
        String previousCatalogPreferences =
                catalogPreferences.getString("preferences", "");
        journal.m("catalogPreviouslyExisted", previousCatalogExisted);
        journal.o("previousCatalog", previousCatalogPreferences);
        // Only string-valued entries are captured, and rollback later writes back exactly this
        // set.
        t_2 previousAspectPreferences =
                loadAspectPreferences((Context) context);
        journal.l(previousAspectPreferences, "previousAspectSelections");
        // This is the first journal write. From here until committed is saved, a crash leaves a
        // journal that recovery rolls back.
        writeJournal(journal);

        try {
            // Only new photo items are published. The journal records each published URI, so
            // rollback can delete whatever was already saved if a later item fails.
            publishItems(root, newPhotos, journal);
            // The staged metadata is replaced with the payload as it stands after publishing, so
            // it carries the systemURI values set by publishItems.
            writeFileAtomically(
                    stagedPayload,
                    payload.toString().getBytes(StandardCharsets.UTF_8));
            ensureDirectory(permanentRoot.getParentFile());
            // File.renameTo reports failure by returning false rather than throwing, so false is
            // turned into an IOException that triggers rollback.
            if (!root.renameTo(permanentRoot)) {
                throw new IOException("Unable to commit the verified MM Cam archive");
            }
            // rollbackTransaction decides whether to move the archive back by checking which of
            // the two paths exist, not by reading this flag.
            journal.m("payloadMoved", true);
            writeJournal(journal);

            // The imported catalog lists go first and the current device values follow, with
            // duplicates removed.
            String mergedCatalogPreferences = buildCatalogPreferences(
                    payload.s("preferences").s("catalog"),
                    previousCatalogPreferences);
            // commit() writes synchronously and returns false on failure, which becomes an
            // exception so the rollback path runs.
            if (!((Context) context).getSharedPreferences(CATALOG_PREFERENCES, Context.MODE_PRIVATE)
                    .edit()
                    .putString("preferences", mergedCatalogPreferences)
                    .commit()) {
                throw new IOException("Unable to merge MM Cam catalog preferences");
            }
            // Current entries are kept only if still known, imported entries override the same
            // keys, and unknown cameras or values are dropped.
            t_2 mergedAspectPreferences =
                    mergeAspectPreferences(
                            previousAspectPreferences,
                            payload.s("preferences").s("aspectSelections"));
            if (!writeAspectPreferences((Context) context, mergedAspectPreferences)) {
                throw new IOException("Unable to merge MM Cam aspect preferences");
            }
            journal.m("catalogApplied", true);
            writeJournal(journal);

            // The ledger changes happen in memory and reach disk in the single atomic write below,
            // which is the last durable step before the journal is marked committed.
            importedArchives.n(TransferCodec.formatUuid(manifest.id));
            updateLedger(photoKeys, identifierPrefix, newPhotos);
            updateLedger(negativeKeys, identifierPrefix, newNegatives);
            updateLedger(colorProfileKeys, identifierPrefix, newColorProfiles);
            updateLedger(filmRollKeys, identifierPrefix, newFilmRolls);
            writeFileAtomically(
                    (File) ledgerFile, ledger.toString().getBytes(StandardCharsets.UTF_8));
            // Once this flag is saved, recovery treats the import as done and only deletes the
            // transaction directory, even if the cleanup below does not finish.
            journal.m("committed", true);
            writeJournal(journal);

            MigrationStaging.deleteRecursively((File) transactionDir);
            int importedItems = newPhotos.a.size() + newNegatives.a.size()
                    + newColorProfiles.a.size() + newFilmRolls.a.size();
            if (importedItems == 0) {
                // Nothing new was imported, so the archived copy is not kept.
                MigrationStaging.deleteRecursively(permanentRoot);
            }
            // For example, a payload of 10 items with 3 imported gives 7 duplicates, and with 0
            // imported all 10 count as duplicates.
            int duplicateItems = importedItems > 0
                    ? Math.max(0, countItems(payload) - importedItems)
                    : countItems(payload);
            return new MigrationResult(
                    newPhotos.a.size(), newNegatives.a.size(), newColorProfiles.a.size(),
                    newFilmRolls.a.size(), duplicateItems, 5);
        } catch (Exception exception) {
            // Non-IO failures such as runtime errors from field access are wrapped, so callers
            // only ever see IOException.
            IOException failure = exception instanceof IOException
                    ? (IOException) exception
                    : new IOException("Unable to commit the complete MM Cam library", exception);
            // If rollback fails, the transaction directory is not deleted, so the journal stays
            // for recoverPendingTransaction to retry. The caller gets an IOException whose cause
            // is the original failure, with the rollback failure suppressed in it.
            try {
                rollbackTransaction(journal);
                MigrationStaging.deleteRecursively((File) transactionDir);
            } catch (IOException rollbackFailure) {
                failure.addSuppressed(rollbackFailure);
                throw new IOException(
                        "Unable to roll back the failed MM Cam migration transaction", failure);
            }
            throw failure;
        }
    }

    /**
     * Undoes an import from its journal in this order: Live Photo pair records, published media,
     * catalog preferences, aspect preferences, ledger, archive location, metadata and empty
     * folders. Each stage catches its own errors so the later stages still run. Only the first
     * failure is kept and thrown at the end. Keys missing from the journal skip their stage, so a
     * journal saved at any point can be replayed.
     */
    public void rollbackTransaction(t_2 journal) throws IOException {
        IOException failure = null;
        p_2 livePairs = journal.r("livePhotoPairs");
        if (livePairs != null) {
            for (q_2 element : livePairs.a) {
                try {
                    t_2 pair = element.h();
                    Uri imageUri = Uri.parse(pair.q("imageUri").k());
                    Uri videoUri = Uri.parse(pair.q("videoUri").k());
                    // Both the image and video URI strings are removed as keys from the Live Photo
                    // preference file, and a false commit counts as a failure.
                    if (!ColorTools.livePhotoPrefs((Context) context).edit()
                            .remove(imageUri.toString())
                            .remove(videoUri.toString())
                            .commit()) {
                        throw new IOException("Unable to remove a migrated Live Photo relationship");
                    }
                } catch (RuntimeException exception) {
                    if (failure == null) {
                        failure = new IOException(
                                "Unable to remove a migrated Live Photo relationship", exception);
                    }
                } catch (IOException exception) {
                    if (failure == null) {
                        failure = exception;
                    }
                }
            }
        }
        // Each URI recorded during publishing is deleted from the media store. A SecurityException
        // is ignored, so an item the app may no longer delete does not block the rest of the
        // rollback.
        p_2 publishedUris = journal.r("publishedUris");
        if (publishedUris != null) {
            for (q_2 element : publishedUris.a) {
                try {
                    ((Context) context).getContentResolver().delete(Uri.parse(element.k()), null, null);
                } catch (SecurityException ignored) {
                } catch (RuntimeException exception) {
                    if (failure == null) {
                        failure = new IOException("Unable to remove a published migration item", exception);
                    }
                }
            }
        }
        if (journal.a.containsKey("previousCatalog")) {
            String previousCatalog = getStringOrDefault(journal, "previousCatalog", "");
            SharedPreferences.Editor editor = ((Context) context).getSharedPreferences(
                            CATALOG_PREFERENCES, Context.MODE_PRIVATE)
                    .edit();
            // The key is removed only when the journal says it did not exist before. A journal
            // lacking the flag writes the stored string back instead.
            boolean previouslyMissing = journal.a.containsKey("catalogPreviouslyExisted") &&
                    !journal.q("catalogPreviouslyExisted").c();
            if (previouslyMissing) {
                editor.remove("preferences");
            } else {
                editor.putString("preferences", previousCatalog);
            }
            if (!editor.commit() && failure == null) {
                failure = new IOException("Unable to restore MM Cam catalog preferences");
            }
        }
        // The snapshot replaces the whole aspect file, because writeAspectPreferences clears it
        // before writing.
        if (journal.a.containsKey("previousAspectSelections")) {
            try {
                if (!writeAspectPreferences(
                        (Context) context, journal.s("previousAspectSelections"))) {
                    throw new IOException("Unable to restore MM Cam aspect preferences");
                }
            } catch (RuntimeException | IOException exception) {
                if (failure == null) {
                    failure = exception instanceof IOException
                            ? (IOException) exception
                            : new IOException(
                                    "Unable to restore MM Cam aspect preferences", exception);
                }
            }
        }
        try {
            // If a ledger existed, it is restored from the backup; otherwise any ledger created by
            // the failed import is deleted, so the next import starts from an empty ledger.
            if (journal.a.containsKey("ledgerPreviouslyExisted")) {
                boolean ledgerExisted = journal.q("ledgerPreviouslyExisted").c();
                File ledger = (File) ledgerFile;
                if (ledgerExisted) {
                    writeFileAtomically(ledger, readFileBytes((File) ledgerBackupFile, MAX_JSON_BYTES));
                } else if (ledger.exists() && !ledger.delete()) {
                    throw new IOException("Unable to remove the failed migration ledger");
                }
            }
        } catch (IOException exception) {
            if (failure == null) {
                failure = exception;
            }
        }
        if (journal.a.containsKey("payloadRootPath")
                && journal.a.containsKey("permanentArchivePath")) {
            File stagedPayload = new File(getStringOrDefault(journal, "payloadRootPath", ""));
            File permanentPayload = new File(getStringOrDefault(journal, "permanentArchivePath", ""));
            // If only the permanent copy exists, the archive was moved and is renamed back into
            // staging. If both exist, the state is ambiguous and is reported rather than
            // overwritten. If only staging exists, the move never happened and nothing is renamed.
            if (permanentPayload.exists() && !stagedPayload.exists()) {
                try {
                    ensureDirectory(stagedPayload.getParentFile());
                    if (!permanentPayload.renameTo(stagedPayload)) {
                        throw new IOException("Unable to restore migration staging");
                    }
                } catch (IOException exception) {
                    if (failure == null) {
                        failure = exception;
                    }
                }
            } else if (permanentPayload.exists() && stagedPayload.exists() && failure == null) {
                failure = new IOException("Migration rollback found both staging and permanent archives");
            }
            // The original metadata bytes are written back only when the staging root exists again
            // and the backup was taken, undoing the URI rewrite made during the import.
            if (stagedPayload.exists()
                    && journal.a.containsKey("payloadMetadataPath")
                    && ((File) payloadMetadataBackupFile).isFile()) {
                try {
                    File metadataPath = new File(getStringOrDefault(journal, "payloadMetadataPath", ""));
                    writeFileAtomically(
                            metadataPath, readFileBytes((File) payloadMetadataBackupFile, MAX_PAYLOAD_BYTES));
                } catch (IOException exception) {
                    if (failure == null) {
                        failure = exception;
                    }
                }
            }
            // The per-source folder and the ImportedArchives folder are removed only if empty. The
            // result of delete is ignored because leftover empty folders are harmless to later
            // imports.
            File importDirectory = permanentPayload.getParentFile();
            File archiveParent = importDirectory == null ? null : importDirectory.getParentFile();
            if (importDirectory != null && importDirectory.isDirectory()) {
                File[] children = importDirectory.listFiles();
                if (children != null && children.length == 0) importDirectory.delete();
            }
            if (archiveParent != null && archiveParent.isDirectory()) {
                File[] children = archiveParent.listFiles();
                if (children != null && children.length == 0) archiveParent.delete();
            }
        }
        if (failure != null) {
            throw failure;
        }
    }

    /**
     * Without a journal, any leftover directory holds only backups from before the first journal
     * write and is deleted. A committed journal needs only cleanup. Anything else is rolled back,
     * and the directory is deleted only if rollback succeeds, so a failed rollback is retried on
     * the next call.
     */
    public synchronized void recoverPendingTransaction() throws IOException {
        if (!((File) journalFile).isFile()) {
            if (((File) transactionDir).exists()) MigrationStaging.deleteRecursively((File) transactionDir);
            return;
        }
        t_2 journal = w0.a_2.q(
                        new String(
                                readFileBytes((File) journalFile, MAX_JOURNAL_BYTES),
                                StandardCharsets.UTF_8))
                .h();
        if (journal.a.containsKey("committed") && journal.q("committed").c()) {
            MigrationStaging.deleteRecursively((File) transactionDir);
            return;
        }
        rollbackTransaction(journal);
        MigrationStaging.deleteRecursively((File) transactionDir);
    }

    /**
     * Each journal save replaces the whole file atomically, so a crash leaves either the previous
     * or the new complete journal, never a partial one.
     */
    public void writeJournal(t_2 journal) throws IOException {
        writeFileAtomically(
                (File) journalFile, journal.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Saves each item's media to the media store and records every resulting URI in the journal
     * through the callbacks. An item with mediaType "video", or any item carrying mediaFileName,
     * is handled as a video. Other items are saved as an image, and livePhoto items also get their
     * paired video and a pair record. The URIs are set on each item as systemURI and
     * systemPairedVideoURI.
     */
    public void publishItems(
            File root, p_2 items, t_2 transactionJournal) throws IOException {
        for (q_2 element : items.a) {
            t_2 item = element.h();
            String cameraIdentifier = readStringField(item, "cameraIdentifier");
            String presetIdentifier = readStringField(item, "presetIdentifier");
            // For example, cameraIdentifier "cam1" and id "p7" give the display name "cam1_p7",
            // and the Live Photo video gets "cam1_p7_Live".
            String displayName = cameraIdentifier + "_" + readStringField(item, "id");
            String mediaType = getStringOrDefault(item, "mediaType", "photo");
            if ("video".equals(mediaType) || item.a.containsKey("mediaFileName")) {
                File videoFile = resolveSafeFile(root, "library/videos/" + readStringField(item, "mediaFileName"));
                // The container is parsed again here for its MIME type and extension; the payload
                // check only confirmed that it parses.
                MediaSource media = readMigratedVideo(videoFile);
                Uri uri = CameraMediaUtils.saveVideoToMediaStore(
                        (Context) context, videoFile, displayName, cameraIdentifier, presetIdentifier,
                        media.mimeType, media.extension,
                        uri1 -> {
                            transactionJournal.r("publishedUris").n(uri1.toString());
                            writeJournal(transactionJournal);
                        },
                        true, null).uri;
                item.o("systemURI", uri.toString());
                continue;
            }

            File imageFile = resolveSafeFile(root, "library/rendered/" + readStringField(item, "renderedFileName"));
            Uri imageUri = CameraMediaUtils.copyPhotoToMediaStore(
                    (Context) context, imageFile, displayName, cameraIdentifier, presetIdentifier,
                    uri -> {
                        transactionJournal.r("publishedUris").n(uri.toString());
                        writeJournal(transactionJournal);
                    });
            item.o("systemURI", imageUri.toString());

            if ("livePhoto".equals(mediaType)) {
                File pairedVideoFile = resolveSafeFile(
                        root, "library/live/" + readStringField(item, "pairedVideoFileName"));
                MediaSource media = readMigratedVideo(pairedVideoFile);
                Uri videoUri = CameraMediaUtils.saveVideoToMediaStore(
                        (Context) context,
                        pairedVideoFile,
                        displayName + "_Live",
                        cameraIdentifier,
                        presetIdentifier,
                        media.mimeType,
                        media.extension,
                        uri -> {
                            transactionJournal.r("publishedUris").n(uri.toString());
                            writeJournal(transactionJournal);
                        },
                        true,
                        null).uri;
                // The pair is journaled before savePairRecord runs, so rollback removes the pair
                // record even if saving it fails partway.
                t_2 pair = new t_2();
                pair.o("imageUri", imageUri.toString());
                pair.o("videoUri", videoUri.toString());
                transactionJournal.r("livePhotoPairs").l(pair);
                writeJournal(transactionJournal);
                if (!ColorTools.savePairRecord((Context) context, imageUri, videoUri)) {
                    throw new IOException("Unable to preserve migrated Live Photo relationship");
                }
                item.o("systemPairedVideoURI", videoUri.toString());
            }
        }
    }

    /**
     * Removes every photo entry whose systemURI or systemPairedVideoURI equals the given URI from
     * each imported archive's metadata, then deletes that entry's rendered, video and Live files.
     * It walks two folder levels under ImportedArchives. Archives with no match are not rewritten.
     * The metadata is rewritten before any file is deleted, so an interruption leaves orphan
     * files, not entries pointing at missing files.
     */
    public static void deleteMatchingMedia(Context activity, Uri uri) {
        if (uri == null) {
            return;
        }
        File[] sourceDirectories = new File(activity.getFilesDir(), "MMCameraLibrary/ImportedArchives").listFiles();
        if (sourceDirectories == null) {
            return;
        }
        for (File sourceDirectory : sourceDirectories) {
            File[] archives = sourceDirectory.listFiles();
            if (archives == null) {
                continue;
            }
            for (File archive : archives) {
                File metadataFile = new File(archive, "metadata/library.json");
                if (!metadataFile.isFile()) {
                    continue;
                }
                // A damaged archive is skipped and left untouched.
                try {
                    t_2 library = w0.a_2.q(
                                    new String(readFileBytes(metadataFile, MAX_PAYLOAD_BYTES), StandardCharsets.UTF_8))
                            .h();
                    p_2 photos = library.r("photos");
                    p_2 remainingPhotos = new p_2();
                    ArrayList<File> removedFiles = new ArrayList<>();
                    boolean removed = false;
                    for (q_2 element : photos.a) {
                        t_2 photo = element.h();
                        // An entry is removed when either its image URI or its paired video URI
                        // matches, so deleting one half of a Live Photo drops both files.
                        if (!uri.toString().equals(getStringOrDefault(photo, "systemURI", ""))
                                && !uri.toString().equals(getStringOrDefault(photo, "systemPairedVideoURI", ""))) {
                            remainingPhotos.l(photo);
                            continue;
                        }
                        removedFiles.add(new File(archive,
                                "library/rendered/" + readStringField(photo, "renderedFileName")));
                        if (photo.a.containsKey("mediaFileName")) {
                            removedFiles.add(new File(archive,
                                    "library/videos/" + readStringField(photo, "mediaFileName")));
                        }
                        if (photo.a.containsKey("pairedVideoFileName")) {
                            removedFiles.add(new File(archive,
                                    "library/live/" + readStringField(photo, "pairedVideoFileName")));
                        }
                        removed = true;
                    }
                    if (!removed) {
                        continue;
                    }
                    library.l(remainingPhotos, "photos");
                    writeFileAtomically(metadataFile, library.toString().getBytes(StandardCharsets.UTF_8));
                    for (File removedFile : removedFiles) {
                        // A file that cannot be deleted now is scheduled with deleteOnExit instead
                        // of failing the whole archive.
                        if (removedFile.isFile() && !removedFile.delete()) {
                            removedFile.deleteOnExit();
                        }
                    }
                } catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Reads the first min(length, 1 MiB) bytes fully and hands them to
     * CompatUtils.parseVideoContainer. For example, a 300 KiB file is read whole and a 5 MiB file
     * only up to 1 MiB. If the stream ends before that many bytes, the file is rejected as
     * truncated.
     */
    public static MediaSource readMigratedVideo(File input) throws IOException {
        requireSafeFile(input);
        int frontLimit = (int) Math.min(input.length(), 1024L * 1024L);
        byte[] front = new byte[frontLimit];
        try (InputStream in = new java.io.FileInputStream(input)) {
            int offset = 0;
            while (offset < front.length) {
                int read = in.read(front, offset, front.length - offset);
                if (read < 0) break;
                if (read > 0) offset += read;
            }
            if (offset != front.length) {
                throw new IOException("Migrated MM Cam video is truncated");
            }
        }
        return CompatUtils.parseVideoContainer(front);
    }

    /**
     * A missing ledger yields a fresh empty one in memory; it reaches disk only when an import
     * commits. A ledger that exists but has the wrong version or a missing key array is rejected,
     * so imports stop instead of overwriting it.
     */
    public t_2 readLedger() throws IOException {
        ensureDirectory((File) libraryDir);
        if (!((File) ledgerFile).isFile()) {
            t_2 ledger = new t_2();
            ledger.n("schemaVersion", SCHEMA_VERSION);
            ledger.l(new p_2(), "archiveIdentifiers");
            ledger.l(new p_2(), "photoKeys");
            ledger.l(new p_2(), "negativeKeys");
            ledger.l(new p_2(), "colorProfileKeys");
            ledger.l(new p_2(), "filmRollKeys");
            return ledger;
        }
        try {
            t_2 ledger = w0.a_2.q(
                            new String(readFileBytes((File) ledgerFile, MAX_JSON_BYTES), StandardCharsets.UTF_8))
                    .h();
            if (readSchemaVersion(ledger) == SCHEMA_VERSION
                    && ledger.q("archiveIdentifiers") instanceof p_2
                    && ledger.q("photoKeys") instanceof p_2
                    && ledger.q("negativeKeys") instanceof p_2
                    && ledger.q("colorProfileKeys") instanceof p_2
                    && ledger.q("filmRollKeys") instanceof p_2) {
                return ledger;
            }
            throw new IOException("Invalid MM Cam migration ledger");
        } catch (RuntimeException exception) {
            throw new IOException("Invalid MM Cam migration ledger", exception);
        }
    }

    /**
     * Parses the payload named by manifest.hash and checks its versions, its source id against
     * manifest.parentId, its section shapes, its aspect entries, its unique ids and every
     * referenced media file. Sizes, image signatures, trailers and extensions are checked before
     * anything is imported, and on success the parsed payload is returned.
     */
    public static t_2 loadVerifiedLibrary(File root, Manifest manifest) throws IOException {
        File libraryFile = resolveSafeFile(root, manifest.hash);
        t_2 payload;
        try {
            payload = w0.a_2.q(
                            new String(readFileBytes(libraryFile, MAX_PAYLOAD_BYTES), StandardCharsets.UTF_8))
                    .h();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid Android MM Cam library payload", exception);
        }
        if (readSchemaVersion(payload) != SCHEMA_VERSION) {
            throw new IOException("Invalid Android MM Cam library payload schema");
        }
        UUID sourceIdentifier;
        try {
            // UUID.fromString throws IllegalArgumentException for malformed text, which is
            // converted into an IOException naming the field.
            sourceIdentifier = UUID.fromString(readStringField(payload, "sourceLibraryIdentifier"));
        } catch (RuntimeException exception) {
            throw new IOException("Invalid MM Cam migration UUID: sourceLibraryIdentifier", exception);
        }
        if (!sourceIdentifier.equals(manifest.parentId)
                || !(payload.q("photos") instanceof p_2)
                || !(payload.q("negatives") instanceof p_2)
                || !(payload.q("colorProfiles") instanceof p_2)
                || readSchemaVersion(payload.s("filmRolls")) != SCHEMA_VERSION
                || !(payload.s("filmRolls").q("projects") instanceof p_2)
                || readSchemaVersion(payload.s("preferences")) != SCHEMA_VERSION
                || !(payload.s("preferences").q("catalog") instanceof t_2)
                || readSchemaVersion(payload.s("preferences").s("catalog"))
                != SCHEMA_VERSION) {
            throw new IOException("Invalid Android MM Cam library payload schema");
        }
        validateAspectPreferences(payload.s("preferences").s("aspectSelections"));
        // Ids must be unique within each section and 1 to 256 characters long.
        checkUniqueIdentifiers(payload.r("photos"));
        checkUniqueIdentifiers(payload.r("negatives"));
        checkUniqueIdentifiers(payload.r("colorProfiles"));
        checkUniqueIdentifiers(payload.s("filmRolls").r("projects"));

        // Each rendered file must be a single safe name under library/rendered, match its recorded
        // size exactly and be at least 4 bytes long before its signature is read.
        for (q_2 element : payload.r("photos").a) {
            t_2 item = element.h();
            String renderedFileName = readStringField(item, "renderedFileName");
            checkSafeFileName(renderedFileName);
            File renderedFile = resolveSafeFile(root, "library/rendered/" + renderedFileName);
            checkMediaSize(renderedFile, readLongField(item, "renderedFileSize"));
            if (!renderedFile.isFile() || renderedFile.length() < 4L) {
                throw new IOException("Migrated MM Cam image is incomplete");
            }
            // The container is detected from its signature and its trailer or length is checked.
            int imageKind;
            try (RandomAccessFile header = new RandomAccessFile(renderedFile, "r")) {
                // At most 32 bytes are read, and never more than the file holds, so readFully
                // cannot hit end of file.
                byte[] signature = new byte[(int) Math.min(32L, renderedFile.length())];
                header.readFully(signature);
                if (signature.length >= 3
                        && (signature[0] & 0xFF) == 0xFF
                        && (signature[1] & 0xFF) == 0xD8
                        && (signature[2] & 0xFF) == 0xFF) {
                    // For the JPEG branch, the last two bytes of the file must equal the fixed
                    // pair, which catches a file cut off before its end.
                    header.seek(renderedFile.length() - 2L);
                    if (header.readUnsignedByte() != 0xFF
                            || header.readUnsignedByte() != 0xD9) {
                        throw new IOException("Migrated MM Cam JPEG is incomplete");
                    }
                    imageKind = 1;
                } else if (signature.length >= 8
                        && java.util.stream.IntStream.range(0, 8)
                        .allMatch(index -> (signature[index] & 0xFF)
                                == PNG_SIGNATURE[index])) {
                    // Files under 20 bytes are rejected before the last 8 bytes are compared with
                    // IEND_TRAILER.
                    if (renderedFile.length() < 20L) {
                        throw new IOException("Migrated MM Cam PNG is incomplete");
                    }
                    byte[] trailer = new byte[8];
                    header.seek(renderedFile.length() - 8L);
                    header.readFully(trailer);
                    if (!Arrays.equals(IEND_TRAILER, trailer)) {
                        throw new IOException("Migrated MM Cam PNG is incomplete");
                    }
                    imageKind = 2;
                } else if (signature.length >= 16
                        && ColorTools.bytesStartWith(signature, 0, "RIFF")
                        && ColorTools.bytesStartWith(signature, 8, "WEBP")
                        && (ColorTools.bytesStartWith(signature, 12, "VP8 ")
                        || ColorTools.bytesStartWith(signature, 12, "VP8L")
                        || ColorTools.bytesStartWith(signature, 12, "VP8X"))) {
                    if (renderedFile.length() < 20L) {
                        throw new IOException("Migrated MM Cam WebP is incomplete");
                    }
                    // RIFF chunk size, little endian
                    long declaredLength = (signature[4] & 0xFF)
                            | (long) (signature[5] & 0xFF) << 8
                            | (long) (signature[6] & 0xFF) << 16
                            | (long) (signature[7] & 0xFF) << 24;
                    // For example, bytes 4 to 7 of 0x10 0x00 0x00 0x00 declare 16, so the file
                    // must be exactly 24 bytes; any other length is rejected.
                    if (declaredLength + 8L != renderedFile.length()) {
                        throw new IOException("Migrated MM Cam WebP length is invalid");
                    }
                    imageKind = 3;
                } else if (ColorTools.isHeifFamily(signature)) {
                    imageKind = 4;
                } else {
                    throw new IOException("Unsupported migrated MM Cam image container");
                }
            }
            String actualName = renderedFile.getName().toLowerCase(Locale.US);
            // The name must agree with the detected content, so PNG bytes in a file named .jpg are
            // rejected.
            boolean extensionMatches = switch (imageKind) {
                case 1 -> actualName.endsWith(".jpg") || actualName.endsWith(".jpeg");
                case 2 -> actualName.endsWith(".png");
                case 3 -> actualName.endsWith(".webp");
                case 4 -> actualName.endsWith(".heic") || actualName.endsWith(".heif");
                default -> false;
            };
            if (!extensionMatches) {
                throw new IOException("Migrated MM Cam image extension does not match its content");
            }
            // A missing mediaType counts as "photo". Any other value besides video, livePhoto or
            // photo is rejected, unless the item has mediaFileName, which sends it down the video
            // branch first.
            String mediaType = getStringOrDefault(item, "mediaType", "photo");
            if ("video".equals(mediaType) || item.a.containsKey("mediaFileName")) {
                String videoFileName = readStringField(item, "mediaFileName");
                checkSafeFileName(videoFileName);
                File videoFile = resolveSafeFile(root, "library/videos/" + videoFileName);
                checkMediaSize(videoFile, readLongField(item, "mediaFileSize"));
                readMigratedVideo(videoFile);
            } else if ("livePhoto".equals(mediaType)) {
                String livePhotoFileName = readStringField(item, "pairedVideoFileName");
                checkSafeFileName(livePhotoFileName);
                File liveFile = resolveSafeFile(
                        root, "library/live/" + livePhotoFileName);
                checkMediaSize(liveFile, readLongField(item, "pairedVideoFileSize"));
                readMigratedVideo(liveFile);
            } else if (!"photo".equals(mediaType)) {
                throw new IOException("Unsupported migrated MM Cam media type");
            }
        }

        // A negative's file is looked up under library/dngs first and then library/negatives, and
        // checkMediaSize then requires it to exist with the recorded size.
        for (q_2 element : payload.r("negatives").a) {
            t_2 item = element.h();
            String dngFileName = readStringField(item, "rawFileName");
            checkSafeFileName(dngFileName);
            File raw = resolveSafeFile(root, "library/dngs/" + dngFileName);
            if (!raw.exists()) {
                raw = resolveSafeFile(root, "library/negatives/" + dngFileName);
            }
            checkMediaSize(raw, readLongField(item, "rawFileSize"));
        }
        // Every film roll must have a frames array. Each frame's source file is required, and the
        // rendered and original files are checked only when named.
        for (q_2 element : payload.s("filmRolls").r("projects").a) {
            p_2 frames = element.h().r("frames");
            if (frames == null) {
                throw new IOException("Invalid migrated MM Cam film roll");
            }
            for (q_2 frameElement : frames.a) {
                t_2 frame = frameElement.h();
                checkFilmRollFile(root, readStringField(frame, "sourceRelativePath"));
                if (frame.a.containsKey("renderedRelativePath")) {
                    checkFilmRollFile(root, readStringField(frame, "renderedRelativePath"));
                }
                if (frame.a.containsKey("originalRelativePath")) {
                    checkFilmRollFile(root, readStringField(frame, "originalRelativePath"));
                }
            }
        }
        return payload;
    }

    /**
     * Keeps, in order, the items whose id is not in the set. It reads each id strictly, so an item
     * without a string id fails the import.
     */
    public static p_2 filterNewItems(p_2 source, HashSet<String> existingIdentifiers) throws IOException {
        p_2 output = new p_2();
        for (q_2 element : source.a) {
            t_2 item = element.h();
            if (!existingIdentifiers.contains(readStringField(item, "id"))) {
                output.l(item);
            }
        }
        return output;
    }

    /**
     * Each ledger key is cut after its last '|' or ':'. For example, "P|p7" gives "p7". A key with
     * no separator, or one ending in it, adds nothing. Catalog item ids are added as they are.
     */
    public static HashSet<String> collectExistingIdentifiers(
            p_2 ledgerKeys, p_2 catalogItems) throws IOException {
        HashSet<String> identifiers = new HashSet<>();
        for (String key : new HashSet<>(toStringList(ledgerKeys))) {
            int separator = Math.max(key.lastIndexOf('|'), key.lastIndexOf(':'));
            if (separator >= 0 && separator + 1 < key.length()) {
                identifiers.add(key.substring(separator + 1));
            }
        }
        for (q_2 element : catalogItems.a) {
            identifiers.add(readStringField(element.h(), "id"));
        }
        return identifiers;
    }

    /**
     * The union of the old keys and the new "<prefix><id>" keys is sorted, so the saved ledger has
     * a stable order, and repeated keys collapse in the set.
     */
    public static void updateLedger(
            p_2 ledgerKeys, String prefix, p_2 importedItems) throws IOException {
        HashSet<String> updatedKeys = new HashSet<>(toStringList(ledgerKeys));
        for (q_2 element : importedItems.a) {
            updatedKeys.add(prefix + readStringField(element.h(), "id"));
        }
        ArrayList<String> sortedKeys = new ArrayList<>(updatedKeys);
        Collections.sort(sortedKeys);
        while (ledgerKeys.a.size() > 0) ledgerKeys.r(ledgerKeys.a.size() - 1);
        for (String key : sortedKeys) ledgerKeys.n(key);
    }

    /**
     * Counts the four item lists; film rolls are counted as projects, not frames.
     */
    public static int countItems(t_2 payload) {
        return payload.r("photos").a.size() + payload.r("negatives").a.size()
                + payload.r("colorProfiles").a.size()
                + payload.s("filmRolls").r("projects").a.size();
    }

    /**
     * A null array gives an empty list, and entries that are not strings are skipped rather than
     * rejected.
     */
    public static ArrayList<String> toStringList(p_2 source) {
        ArrayList<String> output = new ArrayList<>();
        if (source == null) {
            return output;
        }
        for (q_2 element : source.a) {
            if (element instanceof v_2 && element.i().a instanceof String) {
                output.add(element.k());
            }
        }
        return output;
    }

    /**
     * The existing order comes first and only unseen incoming values are appended. For example,
     * [a, b] and [b, c] give [a, b, c].
     */
    public static ArrayList<String> mergeUnique(
            ArrayList<String> existing, List<String> incoming) {
        LinkedHashSet<String> values = new LinkedHashSet<>(existing);
        values.addAll(incoming);
        return new ArrayList<>(values);
    }

    /**
     * The imported lists lead and the current values follow, so when recents are capped the
     * imported entries survive first. For example, 6 imported and 5 current recents sharing 1 give
     * 10 unique values, which are cut to the first 8.
     */
    public static String buildCatalogPreferences(
            t_2 payload, String currentPreference) {
        CameraCatalog current = CameraCatalog.parse(currentPreference);
        ArrayList<String> favorites = mergeUnique(
                toStringList(payload.r("favoriteCameraIdentifiers")), current.favoriteIdentifiers());
        ArrayList<String> recents = mergeUnique(
                toStringList(payload.r("recentCameraIdentifiers")), current.recentIdentifiers());
        if (recents.size() > MAX_RECENTS) {
            recents = new ArrayList<>(recents.subList(0, MAX_RECENTS));
        }
        ArrayList<String> hidden = mergeUnique(
                toStringList(payload.r("hiddenCameraIdentifiers")),
                new ArrayList<>(Collections.unmodifiableSet(
                        new LinkedHashSet<>(current.hiddenIds))));
        t_2 output = new t_2();
        output.n("schemaVersion", SCHEMA_VERSION);
        output.l(toStringArray(favorites), "favoriteCameraIdentifiers");
        output.l(toStringArray(recents), "recentCameraIdentifiers");
        output.l(toStringArray(hidden), "hiddenCameraIdentifiers");
        return output.toString();
    }

    public static p_2 toStringArray(ArrayList<String> values) {
        p_2 array = new p_2();
        for (String value : values) array.n(value);
        return array;
    }

    /**
     * Values that are not strings are left out, so they are neither snapshotted nor restored.
     */
    public static t_2 loadAspectPreferences(Context context) {
        t_2 output = new t_2();
        for (Map.Entry<String, ?> entry : context
                .getSharedPreferences(ASPECT_PREFERENCES, Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                output.o(entry.getKey(), (String) entry.getValue());
            }
        }
        return output;
    }

    /**
     * A null section is allowed. Otherwise there may be at most 256 entries, each key 1 to 160
     * characters from letters, digits, '.', '_' and '-', and each value a string of at most 32
     * characters that CameraMediaUtils.parseAspectRatio accepts; its return value is not used.
     */
    public static void validateAspectPreferences(t_2 values)
            throws IOException {
        if (values == null) return;
        if (values.a.size() > MAX_ASPECT_PREFERENCES) {
            throw new IOException("Too many migrated aspect preferences");
        }
        for (Map.Entry<String, q_2> entry : values.a.entrySet()) {
            String key = entry.getKey();
            if (key == null || key.length() > MAX_ASPECT_KEY_CHARS
                    || !key.matches("[A-Za-z0-9._-]+")
                    || !(entry.getValue() instanceof v_2)
                    || !(entry.getValue().i().a instanceof String)) {
                throw new IOException("Invalid migrated aspect preference");
            }
            String ratio = entry.getValue().k();
            if (ratio.length() > MAX_ASPECT_VALUE_CHARS) {
                throw new IOException("Invalid migrated aspect preference");
            }
            CameraMediaUtils.parseAspectRatio(ratio);
        }
    }

    public static t_2 mergeAspectPreferences(
            t_2 current, t_2 imported) throws IOException {
        // The imported section is validated again before use, so callers other than importArchive
        // get the same checks.
        validateAspectPreferences(imported);
        // Insertion order is kept, so an imported value for an existing key stays in that key's
        // original position.
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, q_2> entry : current.a.entrySet()) {
            if (entry.getValue() instanceof v_2
                    && entry.getValue().i().a instanceof String
                    && isKnownPreference(entry.getKey(), entry.getValue().k())) {
                values.put(entry.getKey(), entry.getValue().k());
            }
        }
        if (imported != null) {
            for (Map.Entry<String, q_2> entry : imported.a.entrySet()) {
                if (isKnownPreference(entry.getKey(), entry.getValue().k())) {
                    values.put(entry.getKey(), entry.getValue().k());
                }
            }
        }
        t_2 output = new t_2();
        for (Map.Entry<String, String> entry : values.entrySet()) {
            output.o(entry.getKey(), entry.getValue());
        }
        return output;
    }

    /**
     * The file is cleared before writing, so it ends up holding exactly the given entries, or
     * nothing when values is null. The commit result is returned for the caller to check.
     */
    public static boolean writeAspectPreferences(
            Context context, t_2 values) {
        SharedPreferences.Editor editor = context
                .getSharedPreferences(ASPECT_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .clear();
        if (values != null) {
            for (Map.Entry<String, q_2> entry : values.a.entrySet()) {
                editor.putString(entry.getKey(), entry.getValue().k());
            }
        }
        return editor.commit();
    }

    /**
     * The first camera profile with this id decides, then the first preset. A known id with a
     * value not on its list is false, and an unknown id is false.
     */
    public static boolean isKnownPreference(String key, String value) {
        for (CameraModel camera : CameraMediaUtils.CAMERA_PROFILES) {
            if (!camera.id.equals(key)) continue;
            for (String allowed : camera.aspectValues) {
                if (allowed.equals(value)) return true;
            }
            return false;
        }
        for (ExtendedRecipe recipe : CameraMediaUtils.CAMERA_PRESETS) {
            if (!recipe.id.equals(key)) continue;
            for (String allowed : recipe.aspectValues) {
                if (allowed.equals(value)) return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Values outside the int range are rejected instead of being cast, which would otherwise wrap
     * to a different version.
     */
    public static int readSchemaVersion(t_2 object) throws IOException {
        long value = readLongField(object, "schemaVersion");
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException("Invalid MM Cam migration integer: schemaVersion");
        }
        return (int) value;
    }

    /**
     * Only a v_2 element holding a Number passes. Any runtime exception from the lookup or the
     * exact conversion becomes an IOException naming the field.
     */
    public static long readLongField(t_2 object, String name) throws IOException {
        try {
            q_2 element = object.q(name);
            if (!(element instanceof v_2)
                    || !(element.i().a instanceof Number)) {
                throw new IOException("Invalid MM Cam migration number: " + name);
            }
            return element.b().longValueExact();
        } catch (RuntimeException exception) {
            throw new IOException("Invalid MM Cam migration number: " + name, exception);
        }
    }

    /**
     * Only a v_2 element holding a String passes; any other type gives an IOException naming the
     * field.
     */
    public static String readStringField(t_2 object, String name) throws IOException {
        q_2 element = object.q(name);
        if (!(element instanceof v_2)
                || !(element.i().a instanceof String)) {
            throw new IOException("Invalid MM Cam migration field: " + name);
        }
        return element.k();
    }

    /**
     * The default is returned when the key is missing, when the value is an s_2 element, or when
     * it is not a string, so callers never get an exception.
     */
    public static String getStringOrDefault(
            t_2 object, String name, String defaultValue) {
        try {
            return object.a.containsKey(name)
                    && !(object.q(name) instanceof s_2)
                    ? readStringField(object, name)
                    : defaultValue;
        } catch (IOException ignored) {
            return defaultValue;
        }
    }

    /**
     * An existing path that is not a directory fails just as a failed mkdirs does.
     */
    public static void  ensureDirectory(File directory) throws IOException {
        if ((!directory.exists() && !directory.mkdirs()) || !directory.isDirectory()) {
            throw new IOException("Unable to create MM Cam migration directory");
        }
    }

    /**
     * The path must pass the syntax check and its canonical form must start with the root's
     * canonical path plus a separator. The separator keeps a sibling such as "/data/root2" from
     * matching the root "/data/root", and canonical paths resolve ".." and symbolic links.
     */
    public static File resolveSafeFile(File root, String relativePath) throws IOException {
        if (!TransferCodec.isSafeRelativePath(relativePath)) {
            throw new IOException("Unsafe migrated MM Cam path");
        }
        File value = new File(root, relativePath);
        String rootPath = root.getCanonicalPath() + java.io.File.separator;
        if (!value.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("Migrated MM Cam path escaped archive");
        }
        return value;
    }

    /**
     * The name must be a single path component of 1 to 255 characters, not "." or "..", with no
     * slash, backslash or NUL.
     */
    public static void checkSafeFileName(String name) throws IOException {
        if (name.isEmpty() || name.length() > 255 || ".".equals(name) || "..".equals(name)
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0
                || name.indexOf('\0') >= 0) {
            throw new IOException("Unsafe MM Cam media file name");
        }
    }

    /**
     * The file must be a regular file whose canonical path equals its parent's canonical path
     * joined with its own name, so a final component that is a symbolic link is rejected.
     */
    public static void requireSafeFile(File file) throws IOException {
        if (!file.isFile()) throw new IOException("Unsafe migrated MM Cam file");
        File absolute = file.getAbsoluteFile();
        File parent = absolute.getParentFile();
        if (parent == null || !file.getCanonicalFile().equals(
                new File(parent.getCanonicalFile(), absolute.getName()))) {
            throw new IOException("Unsafe migrated MM Cam file");
        }
    }

    /**
     * The expected size must be positive and match exactly, so a zero or missing recorded size
     * always fails.
     */
    public static void checkMediaSize(File file, long expected) throws IOException {
        requireSafeFile(file);
        if (expected <= 0L || file.length() != expected) {
            throw new IOException("Migrated MM Cam media size mismatch");
        }
    }

    public static void checkUniqueIdentifiers(p_2 items) throws IOException {
        HashSet<String> identifiers = new HashSet<>();
        for (q_2 element : items.a) {
            String identifier = readStringField(element.h(), "id");
            if (identifier.isEmpty() || identifier.length() > 256
                    || !identifiers.add(identifier)) {
                throw new IOException("Duplicate or invalid migrated MM Cam identifier");
            }
        }
    }

    /**
     * The path is checked for syntax, confined under the film-rolls folder, and must name a
     * regular file that is not a symbolic link.
     */
    public static void checkFilmRollFile(File root, String relativePath) throws IOException {
        if (!TransferCodec.isSafeRelativePath(relativePath)) {
            throw new IOException("Invalid migrated MM Cam film-roll path");
        }
        requireSafeFile(resolveSafeFile(root, "film-rolls/" + relativePath));
    }

    /**
     * Empty files and files over the limit are rejected from their reported length. The bytes are
     * also counted while reading, so a file that grows after the length check still cannot exceed
     * maxBytes, and addExact turns int overflow into an IOException.
     */
    public static byte[] readFileBytes(File file, int maxBytes) throws IOException {
        requireSafeFile(file);
        if (file.length() <= 0L || file.length() > maxBytes) {
            throw new IOException("Invalid MM Cam migration file size");
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream((int) file.length());
        int total = 0;
        try (InputStream in = new java.io.FileInputStream(file)) {
            byte[] buffer = new byte[256 * 1024];
            for (int read; (read = in.read(buffer)) >= 0;) {
                total = Math.addExact(total, read);
                if (total > maxBytes) throw new IOException("MM Cam migration file too large");
                data.write(buffer, 0, read);
            }
        } catch (ArithmeticException exception) {
            throw new IOException("MM Cam migration file size overflow", exception);
        }
        return data.toByteArray();
    }

    public static void writeFileAtomically(File file, byte[] bytes) throws IOException {
        ensureDirectory(file.getParentFile());
        // The fixed ".tmp" name means a staging file left by a crash is simply overwritten on the
        // next write.
        File staging = new File(file.getParentFile(), file.getName() + ".tmp");
        boolean committed = false;
        try (FileOutputStream output = new FileOutputStream(staging)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
            // The staging file replaces the target in one atomic move, so the target always exists
            // with either its old or its new bytes. The staging file is fsynced first, so the
            // renamed file holds complete bytes.
            try {
                Files.move(staging.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                committed = true;
            } catch (IOException exception) {
                throw new IOException("Unable to commit MM Cam migration metadata", exception);
            }
        } finally {
            // On any failure the staging file is removed and the target keeps its previous bytes.
            if (!committed && staging.exists()) staging.delete();
        }
    }

    /**
     * This shared hook is assigned to the lock field of every instance built from a Context.
     */
    public static final TransactionHook defaultLock = new TransactionHook(13);
    /**
     * The PNG branch compares the first 8 bytes of the file with this table.
     */
    private static final int[] PNG_SIGNATURE = {137, 80, 78, 71, 13, 10, 26, 10};
    /**
     * The PNG branch compares the last 8 bytes of the file with this table.
     */
    private static final byte[] IEND_TRAILER = new byte[]{
            73, 69, 78, 68, (byte) 0xAE, 0x42, 0x60, (byte) 0x82};
}
