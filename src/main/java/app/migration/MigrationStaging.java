/*
 * Stages an incoming migration archive on app storage and checks it chunk by chunk against its
 * manifest. openStaging builds the directory layout, reconciles any saved checkpoint with the
 * bytes actually on disk, and checks free space. After that, writeChunk appends verified chunks in
 * strict order and saves the checkpoint each time, and getCompletedPayload runs a full check
 * before handing back the payload root. The same class also carries unrelated helpers, picked by
 * constructor mode: drawable tint lookups, reusable pixel buffers, and a cached capability query
 * against a system content provider together with a change-broadcast receiver.
 */
package app.migration;

import I1.q_2;
import I1.t_2;

import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import app.camera.ConstantLookups;
import app.transfer.TransferCodec;
import app.ui.LayerComparator;

import cache.ResultCache;

import i.s0;
import i.x0;

import migration.FileEntry;
import migration.Manifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class MigrationStaging {
    /**
     * Created lazily by getInstance in the default constructor mode. The field is volatile so the
     * double-checked locking there publishes a fully built object.
     */
    public static volatile MigrationStaging instance;

    // Each field holds different data depending on how the instance was created:
    // migration staging state, drawable id groups, reusable buffers or open id values.
    public Object manifest;
    public Object stagingDir;
    public Object manifestFile;
    public Object payloadRoot;
    public Object checkpointFile;
    public Object completedChunks;

    /**
     * Mode 1 fills id groups that getColorStateList searches with contains. Mode 3 sets up empty
     * buffers for ensureCapacity. Any other mode builds the four OpenIdValue holders and the
     * ResultCache that isSupported reads, and leaves completedChunks null, which
     * registerChangeReceiver relies on.
     */
    public MigrationStaging(int mode) {
        switch (mode) {
            case 1:
                // Drawable id groups used for tinting
                manifest = new int[]{2131165300, 2131165298, 2131165224};
                stagingDir = new int[]{2131165248, 2131165283, 2131165255, 2131165250, 2131165251, 2131165254, 2131165253};
                payloadRoot = new int[]{2131165297, 2131165299, 2131165241, 2131165293, 2131165294, 2131165295, 2131165296};
                manifestFile = new int[]{2131165273, 2131165239, 2131165272};
                checkpointFile = new int[]{2131165291, 2131165301};
                completedChunks = new int[]{2131165227, 2131165233, 2131165228, 2131165234};
                return;
            case 3:
                // Reusable buffers, grown by ensureCapacity
                manifest = new byte[0];
                stagingDir = new byte[0];
                payloadRoot = new byte[0];
                manifestFile = new byte[0];
                checkpointFile = new int[0];
                completedChunks = new float[0];
                return;
            default:
                manifest = new OpenIdValue("udid");
                stagingDir = new OpenIdValue("oaid");
                manifestFile = new OpenIdValue("vaid");
                payloadRoot = new OpenIdValue("aaid");
                checkpointFile = new ResultCache(8, false);
                return;
        }
    }

    /**
     * Leaves every field null; openStaging fills them with the staging state.
     */
    public MigrationStaging() { }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check stops two racing threads from each building one. Mode 0 falls into the
     * default branch.
     */
    public static final MigrationStaging getInstance() {
        if (instance == null) {
            synchronized (MigrationStaging.class) {
                if (instance == null) {
                    instance = new MigrationStaging(0);
                }
            }
        }
        return instance;
    }

    public static MigrationStaging openStaging(Context context, Manifest manifest) throws IOException {
        TransferCodec.validateManifest(manifest);
        // Staging lives under the app files directory, keyed first by the source library
        // identifier and then by the archive identifier, so reopening the same archive finds the
        // same directory.
        File directory = new File(
                context.getFilesDir(),
                "MMMigration/Incoming/" + TransferCodec.formatUuid(manifest.parentId) + '/' +
                        TransferCodec.formatUuid(manifest.id)
        );
        MigrationStaging staging = new MigrationStaging();
        Map<UUID, Integer> completedChunks = new HashMap<>();
        staging.completedChunks = completedChunks;
        File payloadRoot = new File(directory, "payload");
        File manifestFile = new File(directory, "manifest.json");
        File checkpointFile = new File(directory, "checkpoint.json");
        staging.stagingDir = directory;
        staging.payloadRoot = payloadRoot;
        staging.manifestFile = manifestFile;
        staging.checkpointFile = checkpointFile;
        staging.manifest = manifest;
        // mkdirs on the payload directory also creates the staging directory above it, which the
        // manifest and checkpoint files need.
        ensureSafeDirectory(payloadRoot);
        byte[] manifestBytes = TransferCodec.encodeManifest(manifest);
        // A manifest already on disk must re-encode to exactly the same bytes as the new one. This
        // stops the same identifiers from resuming against different archive content. The existing
        // file is read with a 128 MiB limit.
        if (manifestFile.exists()) {
            Manifest existingManifest = TransferCodec.parseManifest(
                    readLimitedBytes(manifestFile, 134217728)
            );
            if (!Arrays.equals(TransferCodec.encodeManifest(existingManifest), manifestBytes)) {
                throw new IOException("Conflicting MM Cam migration archive identifier");
            }
        } else {
            // First open: the manifest is stored atomically so a later resume can compare against
            // it.
            writeAtomically(manifestFile, manifestBytes);
        }
        completedChunks.clear();
        // The checkpoint is read with a 16 MiB limit. Its counts are used only when schemaVersion
        // is 1 and both identifiers match the manifest; otherwise the map stays empty and every
        // file starts over.
        if (checkpointFile.isFile()) {
            try {
                t_2 checkpoint = w0.a_2.q(new String(
                        readLimitedBytes(checkpointFile, 16777216),
                        StandardCharsets.UTF_8
                )).h();
                if (checkpoint.q("schemaVersion").f() == 1 &&
                        UUID.fromString(checkpoint.q("archiveIdentifier").k())
                                .equals(manifest.id) &&
                        UUID.fromString(checkpoint.q("sourceLibraryIdentifier").k())
                                .equals(manifest.parentId)) {
                    for (Map.Entry<String, q_2> entry :
                            checkpoint.s("completedChunkCountByFileID").a.entrySet()) {
                        UUID fileId = UUID.fromString(entry.getKey());
                        int completed = entry.getValue().f();
                        FileEntry fileEntry = manifest.findFile(fileId);
                        // A count below zero or above the file's chunk count stops loading at that
                        // entry; entries loaded before it are kept.
                        if (completed < 0 || completed > fileEntry.chunks.size()) {
                            break;
                        }
                        completedChunks.put(fileId, completed);
                    }
                }
            } catch (Exception ignored) {
                completedChunks.clear();
            }
        }
        // Checkpoint counts are only claims. Each one is checked again by hashing the staged bytes
        // on disk, and the file is cut back to the verified prefix.
        for (FileEntry fileEntry : (List<FileEntry>) manifest.files) {
            UUID fileId = fileEntry.id;
            long fileSize = fileEntry.size;
            // The entry's type field is used as the chunk size in bytes, both here and in every
            // other method that slices a file.
            int chunkSize = fileEntry.type;
            int completed = completedChunks.containsKey(fileId)
                    ? completedChunks.get(fileId)
                    : 0;
            File stagingFile = staging.resolveStagingFile(fileEntry.name);
            // With no staged file there is nothing to resume, so any claimed count is dropped.
            if (!stagingFile.exists()) {
                completedChunks.remove(fileId);
                continue;
            }
            requireSafeFile(stagingFile);
            int validChunks = 0;
            try (RandomAccessFile file = new RandomAccessFile(stagingFile, "r")) {
                // Chunks are checked in order and checking stops at the first mismatch. Example:
                // size 10, chunk size 4, claimed 3 gives reads at offsets 0, 4 and 8 with lengths
                // 4, 4 and 2.
                while (validChunks < completed) {
                    long chunkOffset = (long) validChunks * (long) chunkSize;
                    int chunkSize2 = (int) Math.min((long) chunkSize, fileSize - chunkOffset);
                    byte[] chunkData = new byte[chunkSize2];
                    file.seek(chunkOffset);
                    file.readFully(chunkData);
                    if (!fileEntry.chunks.get(validChunks).equals(TransferCodec.sha256Hex(chunkData))) {
                        break;
                    }
                    validChunks++;
                }
            } catch (IOException ignored) {
                validChunks = 0;
            }
            if (validChunks == 0) {
                completedChunks.remove(fileId);
            } else {
                completedChunks.put(fileId, validChunks);
            }
            // Truncating to the verified length keeps the next writeChunk offset and the file
            // length in step. Example: size 10, chunk 4, two valid chunks gives 8 bytes, so a tail
            // from an interrupted write is removed. With no valid chunk the file is cut to 0.
            long expectedBytes = Math.min(fileSize, (long) validChunks * (long) chunkSize);
            if (stagingFile.length() != expectedBytes) {
                try (RandomAccessFile file = new RandomAccessFile(stagingFile, "rw")) {
                    file.setLength(expectedBytes);
                    file.getFD().sync();
                }
            }
        }
        // Counts for file ids that are not in the manifest are dropped before the reconciled state
        // is saved.
        Set<UUID> fileIds = new HashSet<>();
        for (FileEntry fileEntry : (List<FileEntry>) manifest.files) {
            fileIds.add(fileEntry.id);
        }
        completedChunks.keySet().retainAll(fileIds);
        staging.saveCheckpoint();
        // The manifest's createdAt value is used as the archive's total byte count. Example:
        // 1,000,000,000 total and 200,000,000 done leaves 800,000,000, plus a 10% reserve of
        // 80,000,000 and a fixed 536,870,912, for 1,416,870,912 bytes required.
        long remainingBytes = Math.max(0L, manifest.createdAt - staging.countCompletedBytes());
        long estimatedTemporaryBytes;
        if (remainingBytes < 0L) {
            throw TransferCodec.newInvalidFormatException("remaining byte count");
        }
        long reserve = remainingBytes / 10L;
        try {
            // If the sum overflows it saturates to Long.MAX_VALUE, so the space check fails
            // instead of wrapping to a small number.
            estimatedTemporaryBytes = Math.addExact(Math.addExact(remainingBytes, reserve), 536870912L);
        } catch (ArithmeticException e) {
            estimatedTemporaryBytes = Long.MAX_VALUE;
        }
        // Free space is measured on the volume that holds the files directory, where the staging
        // directory lives.
        long availableBytes = new StatFs(context.getFilesDir().getAbsolutePath()).getAvailableBytes();
        if (availableBytes < 0L) {
            throw new IOException("Invalid migration storage capacity");
        }
        if (availableBytes < estimatedTemporaryBytes) {
            throw new IOException("Insufficient storage for MM Cam migration: " +
                    estimatedTemporaryBytes + " required, " + availableBytes + " available");
        }
        return staging;
    }

    /**
     * Chunks must arrive strictly in order: index must equal the stored count for the file. The
     * data must have the exact expected length and hash before any byte is written. The write is
     * synced before the count advances and the checkpoint is saved, so a saved count never points
     * at data that has not reached the disk.
     */
    public synchronized void writeChunk(UUID fileId, int index, byte[] data) throws IOException {
        FileEntry fileEntry = ((Manifest) manifest).findFile(fileId);
        Map<UUID, Integer> completed = (Map<UUID, Integer>) completedChunks;
        int expectedIndex = completed.getOrDefault(fileId, 0);
        if (index != expectedIndex || index < 0 || index >= fileEntry.chunks.size()) {
            throw new IOException("Invalid MM Cam migration chunk order");
        }
        long chunkSize = fileEntry.type;
        long chunkOffset = (long) index * chunkSize;
        // Last-chunk length: size 10, chunk 4, index 2 gives offset 8 and length min(4, 2) = 2.
        int dataLength = (int) Math.min(chunkSize, fileEntry.size - chunkOffset);
        if (data == null || data.length != dataLength || !fileEntry.chunks.get(index).equals(TransferCodec.sha256Hex(data))) {
            throw new IOException("MM Cam migration chunk checksum mismatch: " + fileEntry.name);
        }
        File destination = resolveStagingFile(fileEntry.name);
        // Relative names can contain subdirectories, so the parent chain is created and checked
        // before the write.
        ensureSafeDirectory(destination.getParentFile());
        try (RandomAccessFile file = new RandomAccessFile(destination, "rw")) {
            file.seek(chunkOffset);
            file.write(data);
            file.getFD().sync();
        }
        completed.put(fileId, index + 1);
        saveCheckpoint();
    }

    /**
     * Adds min(size, completedChunks × chunkSize) for every manifest file. Example: a 10-byte file
     * with chunk size 4 and 3 chunks done counts 10, not 12.
     */
    public synchronized long countCompletedBytes() {
        Map<UUID, Integer> completed = (Map<UUID, Integer>) completedChunks;
        long completedBytes = 0L;
        for (FileEntry fileEntry : (List<FileEntry>) ((Manifest) manifest).files) {
            int chunksToBytes = completed.containsKey(fileEntry.id) ? completed.get(fileEntry.id) : 0;
            completedBytes += Math.min(fileEntry.size, (long) chunksToBytes * fileEntry.type);
        }
        return completedBytes;
    }

    /**
     * Every manifest file must have all its chunks recorded and must pass a full verifyFile check.
     * The first failing file throws, so the payload root is returned only when everything checks
     * out.
     */
    public synchronized File getCompletedPayload() throws IOException {
        Map<UUID, Integer> completed = (Map<UUID, Integer>) completedChunks;
        for (FileEntry fileEntry : (List<FileEntry>) ((Manifest) manifest).files) {
            if (completed.getOrDefault(fileEntry.id, 0) != fileEntry.chunks.size()) {
                throw new IOException("MM Cam migration archive is incomplete");
            }
            verifyFile(fileEntry);
        }
        return (File) payloadRoot;
    }

    /**
     * Deletes the staging directory. It then removes the source-library directory and the Incoming
     * directory only if each is now empty, so other archives staged beside this one are left
     * alone. Deletions that fail are scheduled for exit.
     */
    public synchronized void cleanup() {
        File directory = (File) stagingDir;
        File parentDir = directory.getParentFile();
        File grandParentDir = parentDir == null ? null : parentDir.getParentFile();
        deleteRecursively(directory);
        if (parentDir != null && parentDir.isDirectory()) {
            File[] childFiles = parentDir.listFiles();
            if (childFiles != null && childFiles.length == 0 && !parentDir.delete()) {
                parentDir.deleteOnExit();
            }
        }
        if (grandParentDir != null && grandParentDir.isDirectory()) {
            File[] childFiles = grandParentDir.listFiles();
            if (childFiles != null && childFiles.length == 0 && !grandParentDir.delete()) {
                grandParentDir.deleteOnExit();
            }
        }
    }

    /**
     * Two guards apply. The codec's relative-path check comes first. Then the canonical target
     * must start with the canonical root plus a separator, so a sibling such as "payload2" cannot
     * pass as being inside "payload".
     */
    public File resolveStagingFile(String relativePath) throws IOException {
        if (!TransferCodec.isSafeRelativePath(relativePath)) {
            throw new IOException("Unsafe MM Cam migration relative path");
        }
        File root = (File) payloadRoot;
        File target = new File(root, relativePath);
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!target.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("MM Cam migration path escaped staging");
        }
        return target;
    }

    /**
     * Writes the schema version, both identifiers, the per-file completed counts and a timestamp.
     * openStaging reads back only the first four. Ids are sorted with LayerComparator(1) before
     * writing so the key order does not depend on HashMap iteration.
     */
    public void saveCheckpoint() throws IOException {
        t_2 checkpointObj = new t_2();
        checkpointObj.n("schemaVersion", 1);
        Manifest current = (Manifest) manifest;
        checkpointObj.o("archiveIdentifier", TransferCodec.formatUuid(current.id));
        checkpointObj.o("sourceLibraryIdentifier", TransferCodec.formatUuid(current.parentId));
        t_2 chunkCountObj = new t_2();
        Map<UUID, Integer> completed = (Map<UUID, Integer>) completedChunks;
        List<UUID> chunkCountIds = new ArrayList<>(completed.keySet());
        Collections.sort(chunkCountIds, new LayerComparator(1));
        for (UUID fileId : chunkCountIds) {
            chunkCountObj.n(TransferCodec.formatUuid(fileId), completed.get(fileId));
        }
        checkpointObj.l(chunkCountObj, "completedChunkCountByFileID");
        checkpointObj.o("updatedAt", TransferCodec.formatIso8601(System.currentTimeMillis()));
        writeAtomically((File) checkpointFile, checkpointObj.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Data goes to a sibling "<name>.tmp" file and is synced first. The destination is then
     * deleted and the temporary file renamed over it. The finally block removes the temporary file
     * whenever the rename did not happen, including when write or sync throws.
     */
    public static void writeAtomically(File destination, byte[] data) throws IOException {
        ensureSafeDirectory(destination.getParentFile());
        File temporaryFile = new File(destination.getParentFile(), destination.getName() + ".tmp");
        boolean replaced = false;
        try (FileOutputStream output = new FileOutputStream(temporaryFile)) {
            output.write(data);
            output.flush();
            output.getFD().sync();
            if (destination.exists() && !destination.delete()) {
                throw new IOException("Unable to replace migration metadata");
            }
            replaced = temporaryFile.renameTo(destination);
            if (!replaced) {
                throw new IOException("Unable to commit migration metadata");
            }
        } finally {
            if (!replaced && temporaryFile.exists()) {
                temporaryFile.delete();
            }
        }
    }

    /**
     * The file must be a regular file whose last path component is not redirected, and its length
     * must be between 1 and limit. The limit is enforced again while reading in 64 KiB blocks, so
     * a file that grows after the length check still cannot exceed it.
     */
    public static byte[] readLimitedBytes(File source, int limit) throws IOException {
        requireSafeFile(source);
        if (source.length() <= 0L || source.length() > limit) {
            throw new IOException("Invalid MM Cam migration metadata size");
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) source.length());
        byte[] buffer = new byte[65536];
        int totalBytes = 0;
        try (InputStream input = new FileInputStream(source)) {
            int bytesRead;
            while ((bytesRead = input.read(buffer)) >= 0) {
                totalBytes = Math.addExact(totalBytes, bytesRead);
                if (totalBytes > limit) {
                    throw new IOException("Migration metadata too large");
                }
                output.write(buffer, 0, bytesRead);
            }
        } catch (ArithmeticException e) {
            throw new IOException("Migration metadata size overflow", e);
        }
        return output.toByteArray();
    }

    /**
     * Checks a staged file on four levels: its exact length, the hash of each chunk read in order,
     * the absence of any trailing byte, and a whole-file SHA-256 built from the same chunk data
     * and compared with the entry checksum.
     */
    public void verifyFile(FileEntry fileEntry) throws IOException {
        List<String> fileChunks = fileEntry.chunks;
        String name = fileEntry.name;
        File fileToVerify = resolveStagingFile(name);
        requireSafeFile(fileToVerify);
        if (fileToVerify.length() != fileEntry.size) {
            throw new IOException(ConstantLookups.concatStrings("Invalid MM Cam migration file: ", name));
        }
        MessageDigest fileDigest;
        try {
            fileDigest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new IOException("SHA-256 is unavailable", e);
        }
        byte[] chunkData;
        int offset;
        int bytesRead;
        try (InputStream input = new FileInputStream(fileToVerify)) {
            for (int chunkIndex = 0; chunkIndex < fileChunks.size(); chunkIndex++) {
                // Each chunk is chunkSize bytes except the last, which holds whatever remains of
                // size. The long multiply keeps large offsets from overflowing int.
                chunkData = new byte[(int) Math.min((long) fileEntry.type, fileEntry.size - chunkIndex * (long) fileEntry.type)];
                offset = 0;
                while (offset < chunkData.length) {
                    bytesRead = input.read(chunkData, offset, chunkData.length - offset);
                    if (bytesRead < 0) {
                        throw new IOException("MM Cam migration file ended early");
                    }
                    if (bytesRead <= 0) {
                        continue;
                    }
                    offset += bytesRead;
                }
                if (!TransferCodec.sha256Hex(chunkData).equals(fileChunks.get(chunkIndex))) {
                    throw new IOException("MM Cam migration checksum mismatch: " + name);
                }
                fileDigest.update(chunkData);
            }
            // read() returning anything other than -1 means there are bytes beyond the declared
            // chunks, which is rejected the same way as a digest mismatch.
            if (input.read() != -1 || !TransferCodec.toHex(fileDigest.digest()).equals(fileEntry.checksum)) {
                throw new IOException("MM Cam migration checksum mismatch: " + name);
            }
        }
    }

    /**
     * Accepts only an existing regular file whose canonical path is its canonical parent plus its
     * own name, as isCanonicalChild checks.
     */
    public static void requireSafeFile(File target) throws IOException {
        if (!target.isFile() || !isCanonicalChild(target)) {
            throw new IOException("Unsafe MM Cam migration staging file");
        }
    }

    /**
     * Creates the directory if it is missing. It then requires a directory whose last component
     * resolves to itself under its canonical parent.
     */
    public static void ensureSafeDirectory(File directory) throws IOException {
        if (!directory.exists() && !directory.mkdirs() || !directory.isDirectory() || !isCanonicalChild(directory)) {
            throw new IOException("Unsafe MM Cam migration directory");
        }
    }

    /**
     * The canonical target is compared with the canonical parent joined to the plain name.
     * Example: if "a/b" is a symbolic link to "a/c", the canonical target is "a/c" but the
     * expected path is "a/b", so the result is false.
     */
    public static boolean isCanonicalChild(File target) throws IOException {
        File absoluteFile = target.getAbsoluteFile();
        File parentFile = absoluteFile.getParentFile();
        return parentFile != null && target.getCanonicalFile().equals(
                new File(parentFile.getCanonicalFile(), absoluteFile.getName())
        );
    }

    /**
     * Deletes depth-first, because a directory can only be removed once it is empty. Anything that
     * cannot be deleted now is scheduled for deletion at exit.
     */
    public static void deleteRecursively(File path) {
        if (path == null || !path.exists()) {
            return;
        }
        if (path.isDirectory()) {
            File[] childFiles = path.listFiles();
            if (childFiles != null) {
                for (File childFile : childFiles) {
                    deleteRecursively(childFile);
                }
            }
        }
        if (!path.delete()) {
            path.deleteOnExit();
        }
    }

    /**
     * Builds four state specs with matching colors. Pressed and focused both composite the
     * highlight attribute color over the given base color. ColorStateList uses the first spec that
     * matches, so the order of the specs sets precedence.
     */
    public static ColorStateList createColorStateList(Context context, int checkmarkColor) {
        int highlightColor = x0.c(context, 2130903301);
        int disabledColor = x0.b(context, 2130903296);
        int pressedColor = ColorUtils.compositeColors(highlightColor, checkmarkColor);
        int focusedColor = ColorUtils.compositeColors(highlightColor, checkmarkColor);
        return new ColorStateList(
                new int[][]{
                        x0.b,
                        x0.d,
                        x0.c,
                        x0.f
                },
                new int[]{
                        disabledColor,
                        pressedColor,
                        focusedColor,
                        checkmarkColor
                }
        );
    }

    /**
     * Builds a three-layer drawable from the two drawables taken from resolver. A drawable that is
     * already a bitmap of exactly the requested square size is used directly; any other drawable
     * is first rendered into a new square bitmap. The layer ids let a progress bar find its
     * background, secondary and primary layers.
     */
    public static LayerDrawable createProgressDrawable(s0 resolver, Context context, int resId) {
        int dimensionSize = context.getResources().getDimensionPixelSize(resId);
        Drawable baseDrawable = resolver.c(context, 2131165287);
        Drawable barDrawable = resolver.c(context, 2131165288);
        BitmapDrawable backgroundLayer;
        BitmapDrawable progressLayer;
        if (baseDrawable instanceof BitmapDrawable && baseDrawable.getIntrinsicWidth() == dimensionSize &&
                baseDrawable.getIntrinsicHeight() == dimensionSize) {
            backgroundLayer = (BitmapDrawable) baseDrawable;
            // A separate BitmapDrawable over the same bitmap, so the repeat tile mode set below
            // affects only the progress layer.
            progressLayer = new BitmapDrawable(backgroundLayer.getBitmap());
        } else {
            Bitmap baseBitmap = Bitmap.createBitmap(dimensionSize, dimensionSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(baseBitmap);
            baseDrawable.setBounds(0, 0, dimensionSize, dimensionSize);
            baseDrawable.draw(canvas);
            backgroundLayer = new BitmapDrawable(baseBitmap);
            // Two wrappers share one bitmap: the background one stays untiled while the progress
            // one is set to repeat horizontally.
            progressLayer = new BitmapDrawable(baseBitmap);
        }
        progressLayer.setTileModeX(Shader.TileMode.REPEAT);
        BitmapDrawable secondaryLayer;
        if (barDrawable instanceof BitmapDrawable && barDrawable.getIntrinsicWidth() == dimensionSize &&
                barDrawable.getIntrinsicHeight() == dimensionSize) {
            secondaryLayer = (BitmapDrawable) barDrawable;
        } else {
            Bitmap barBitmap = Bitmap.createBitmap(dimensionSize, dimensionSize, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(barBitmap);
            barDrawable.setBounds(0, 0, dimensionSize, dimensionSize);
            barDrawable.draw(canvas);
            secondaryLayer = new BitmapDrawable(barBitmap);
        }
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[]{backgroundLayer, secondaryLayer, progressLayer});
        layerDrawable.setId(0, android.R.id.background);
        layerDrawable.setId(1, android.R.id.secondaryProgress);
        layerDrawable.setId(2, android.R.id.progress);
        return layerDrawable;
    }

    /**
     * Defaults are a null value, code 0 and an expiry 24 hours (86,400,000 ms) from now. Only the
     * first row is read, and any column the cursor lacks keeps its default.
     */
    public static ColorGradeResult readProviderResult(Cursor provider) {
        ColorGradeResult result = new ColorGradeResult();
        result.value = null;
        result.code = 0;
        result.expiredAt = System.currentTimeMillis() + 86400000L;
        if (!provider.isClosed()) {
            provider.moveToFirst();
            int columnIndex = provider.getColumnIndex("value");
            if (columnIndex >= 0) {
                result.value = provider.getString(columnIndex);
            }
            columnIndex = provider.getColumnIndex("code");
            if (columnIndex >= 0) {
                result.code = provider.getInt(columnIndex);
            }
            columnIndex = provider.getColumnIndex("expired");
            if (columnIndex >= 0) {
                result.expiredAt = provider.getLong(columnIndex);
            }
        }
        return result;
    }

    public static boolean contains(int[] screenOffsets, int wantedId) {
        for (int offset : screenOffsets) {
            if (offset == wantedId) {
                return true;
            }
        }
        return false;
    }

    /**
     * mutate() is called first so the color filter does not change other drawables that share the
     * same constant state. A null mode falls back to i.q_2.b.
     */
    public static void applyTint(Drawable drawable, int color, PorterDuff.Mode colorStateList) {
        drawable.mutate().setColorFilter(i.q_2.b(color, colorStateList != null ? colorStateList
                : i.q_2.b));
    }

    // ── Feature support detection ──

    public boolean isSupported(Context ctx, boolean forceCheck) {
        // Uses the cached result when the cache is valid and no fresh check is forced; a missing
        // cached result reads as false. Otherwise the provider authority is resolved, and it is
        // accepted only if its package has ApplicationInfo.FLAG_SYSTEM set. Without such a
        // provider the answer is false and nothing is cached.
        ResultCache cache = (ResultCache) checkpointFile;
        boolean cached = cache.isValid();
        boolean supported = false;
        if (cached && !forceCheck) {
            Boolean cachedResult = (Boolean) cache.result;
            if (cachedResult != null) {
                return cachedResult;
            }
            return false;
        }
        PackageManager pm = ctx.getPackageManager();
        if (pm == null) {
            return false;
        }
        ProviderInfo provider = pm.resolveContentProvider("com.meizu.flyme.openidsdk", 0);
        String pkgName = null;
        if (provider != null && (1 & provider.applicationInfo.flags) != 0) {
            pkgName = provider.packageName;
        }
        if (!TextUtils.isEmpty(pkgName)) {
            String safeVersion;
            try {
                PackageInfo pkgInfo = pm.getPackageInfo(pkgName, 0);
                safeVersion = pkgInfo != null ? pkgInfo.versionName : null;
            } catch (Exception e) {
                e.printStackTrace();
                e.getMessage();
                safeVersion = null;
            }
            // If the provider package's versionName matches the one cached last time, the cached
            // result is reused without a new query.
            if (cache.isValid() && !TextUtils.isEmpty(safeVersion)
                    && TextUtils.equals((String) cache.version, safeVersion)) {
                Log.d("MigrationStaging", "use same version cache, safeVersion : ".concat(String.valueOf(safeVersion)));
                Boolean cachedResult = (Boolean) cache.result;
                return cachedResult != null ? cachedResult : supported;
            }
            // The version is stored before the query runs, so even a failed query is cached under
            // this version.
            cache.version = safeVersion;
            Uri uri = Uri.parse("content://com.meizu.flyme.openidsdk/");
            Cursor cursor = null;
            try {
                cursor = ctx.getContentResolver().query(uri, null, null, new String[]{"supported"}, null);
                if (cursor != null) {
                    ColorGradeResult result = readProviderResult(cursor);
                    // Support is reported only when the row's code is 1000 and its value is
                    // exactly "0"; every other combination, a null cursor or a thrown query leaves
                    // the result false.
                    if (result.code == 1000 && "0".equals((String) result.value)) {
                        supported = true;
                    }
                }
            } catch (Exception e) {
                e.getMessage();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            Log.d("MigrationStaging", "query support, result : ".concat(String.valueOf(supported)));
            // The result, true or false, is saved to the cache so the next call with the same
            // provider version can skip the query.
            cache.result = supported;
            return supported;
        }
        return false;
    }

    /**
     * A non-null completedChunks marks the receiver as already registered, so only the first call
     * registers. Broadcasts are accepted only from senders holding the named permission.
     */
    public synchronized void registerChangeReceiver(Context ctx) {
        if (completedChunks != null) return;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.meizu.flyme.openid.ACTION_OPEN_ID_CHANGE");
        CredentialStore changeReceiver = new CredentialStore();
        completedChunks = changeReceiver;
        ctx.registerReceiver(changeReceiver, filter,
                "com.meizu.flyme.openid.permission.OPEN_ID_CHANGE", null);
    }

    /**
     * Grows a mode-3 instance's buffers but never shrinks them. Three arrays get 3 bytes per
     * pixel, one gets a byte per pixel and one an int per pixel, and the float array gets 3 floats
     * per point. Example: 1,000 pixels means 3,000-byte RGB buffers. multiplyExact throws
     * ArithmeticException on overflow instead of sizing a buffer wrongly.
     */
    public static void ensureCapacity(MigrationStaging buffers, int pixelCount, int pointCount) {
        int byteCount = Math.multiplyExact(pixelCount, 3);
        if (((byte[]) buffers.manifest).length < byteCount) {
            buffers.manifest = new byte[byteCount];
        }
        if (((byte[]) buffers.stagingDir).length < byteCount) {
            buffers.stagingDir = new byte[byteCount];
        }
        if (((byte[]) buffers.payloadRoot).length < byteCount) {
            buffers.payloadRoot = new byte[byteCount];
        }
        if (((byte[]) buffers.manifestFile).length < pixelCount) {
            buffers.manifestFile = new byte[pixelCount];
        }
        if (((int[]) buffers.checkpointFile).length < pixelCount) {
            buffers.checkpointFile = new int[pixelCount];
        }
        int floatCount = Math.multiplyExact(pointCount, 3);
        if (((float[]) buffers.completedChunks).length < floatCount) {
            buffers.completedChunks = new float[floatCount];
        }
    }

    /**
     * Needs a mode-1 instance, since the group fields are cast to int arrays. Single ids are
     * checked first, then the stagingDir, checkpointFile and completedChunks groups in that order;
     * an id that matches nothing returns null.
     */
    public ColorStateList getColorStateList(Context ctx, int resId) {
        if (resId == 2131165244) {
            return ContextCompat.getColorStateList(ctx, 2131034133);
        }
        if (resId == 2131165290) {
            return ContextCompat.getColorStateList(ctx, 2131034136);
        }
        if (resId == 2131165289) {
            int[][] states = new int[3][];
            int[] colors = new int[3];
            ColorStateList untintedColor = x0.d(ctx, 2130903352);
            // When the untinted attribute resolves to a stateful list, its own color for the first
            // state and its default color are used. Otherwise both come from separate attribute
            // lookups.
            if (untintedColor != null && untintedColor.isStateful()) {
                states[0] = x0.b;
                colors[0] = untintedColor.getColorForState(states[0], 0);
                states[1] = x0.e_3;
                colors[1] = x0.c(ctx, 2130903300);
                states[2] = x0.f;
                colors[2] = untintedColor.getDefaultColor();
            } else {
                states[0] = x0.b;
                colors[0] = x0.b(ctx, 2130903352);
                states[1] = x0.e_3;
                colors[1] = x0.c(ctx, 2130903300);
                states[2] = x0.f;
                colors[2] = x0.c(ctx, 2130903352);
            }
            return new ColorStateList(states, colors);
        }
        if (resId == 2131165232) {
            int accentedEnabled = x0.c(ctx, 2130903296);
            return createColorStateList(ctx, accentedEnabled);
        }
        if (resId == 2131165226) {
            return createColorStateList(ctx, 0);
        }
        if (resId == 2131165231) {
            int accentClamped = x0.c(ctx, 2130903294);
            return createColorStateList(ctx, accentClamped);
        }
        if (resId == 2131165285 || resId == 2131165286) {
            return ContextCompat.getColorStateList(ctx, 2131034135);
        }
        if (contains((int[]) stagingDir, resId)) {
            return x0.d(ctx, 2130903302);
        }
        if (contains((int[]) checkpointFile, resId)) {
            return ContextCompat.getColorStateList(ctx, 2131034132);
        }
        if (contains((int[]) completedChunks, resId)) {
            return ContextCompat.getColorStateList(ctx, 2131034131);
        }
        if (resId == 2131165282) {
            return ContextCompat.getColorStateList(ctx, 2131034134);
        }
        return null;
    }

}
