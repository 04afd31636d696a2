/*
 * Runs a one-shot staging transaction for an M3D export under a private, uniquely named directory.
 * The constructor creates that directory with a marker file. stageDelivery then validates the
 * rendered video, JPEG thumbnail and metadata, writes each through a synced temporary file and
 * rename, and deletes the source video. commitDelivery hands the staged files to a
 * DeliveryPublisher, while close discards them. Both set the closed flag that blocks further
 * staging or commits, and the synchronized entry points share the delivery fields.
 * cleanStaleDirectories removes marked directories left by earlier sessions.
 */
package app.camera;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class M3dExportSession implements AutoCloseable {
    public final BitmapCropper staging;
    public final File stagingRoot;
    public File deliveryVideo;
    public File deliveryThumbnail;
    public I1.t_2 deliveryMetadata;
    public boolean closed;

    public M3dExportSession(File stagingBase) throws IOException {
        BitmapCropper exportStaging = new BitmapCropper(3);
        // The base is created on demand; failing to create it ends construction.
        if (!stagingBase.isDirectory() && !stagingBase.mkdirs()) {
            throw new IOException("Unable to create M3D staging base");
        }
        this.staging = exportStaging;
        // A random UUID suffix keeps concurrent sessions apart. mkdir fails if the name already
        // exists, so an existing directory is never adopted.
        this.stagingRoot = new File(stagingBase, "mm-d3d-export-" + UUID.randomUUID());
        if (!this.stagingRoot.mkdir()) {
            throw new IOException("Unable to create M3D staging directory");
        }
        // The marker file proves that the directory belongs to this exporter.
        writeFileAtomically(new File(this.stagingRoot, ".mm-d3d-export-v1"),
                "v1\n".getBytes(StandardCharsets.US_ASCII));
    }

    /** Removes owned staging directories that are at least a day old. */
    public static void cleanStaleDirectories(File stagingBase, long nowMillis) throws IOException {
        // A missing base means there is nothing to clean.
        if (!stagingBase.exists()) {
            return;
        }
        if (!stagingBase.isDirectory()) {
            throw new IOException("M3D staging base is not a directory");
        }
        // The canonical root is compared with each child's canonical parent, so an entry that
        // resolves outside the base is left alone.
        String root = stagingBase.getCanonicalPath();
        File[] children = stagingBase.listFiles();
        if (children == null) {
            throw new IOException("Unable to inspect M3D staging base");
        }
        for (File child : children) {
            // A directory is removed only if it has the prefix, the marker and a last-modified
            // time at least 86,400,000 ms (24 hours) old. For example, one modified 25 hours ago
            // qualifies.
            if (child.isDirectory() && child.getName().startsWith("mm-d3d-export-")
                    && nowMillis - child.lastModified() >= 86_400_000L
                    && new File(child, ".mm-d3d-export-v1").isFile()
                    && child.getCanonicalFile().getParentFile() != null
                    && root.equals(child.getCanonicalFile().getParentFile().getCanonicalPath())) {
                deleteRecursively(child);
            }
        }
    }

    @Override
    public final synchronized void close() throws IOException {
        // Close is idempotent; later calls do nothing.
        if (this.closed) {
            return;
        }
        // The flag is set before cleanup, so the session stays closed even if cleanup throws.
        this.closed = true;
        this.cleanupStaging();
    }

    public final synchronized void commitDelivery(DeliveryPublisher artifactPublisher) throws IOException {
        if (this.closed) {
            throw new IOException("M3D delivery transaction is closed");
        }
        // A commit needs a complete staged delivery from stageDelivery.
        if (this.deliveryVideo == null || this.deliveryThumbnail == null || this.deliveryMetadata == null) {
            throw new IOException("M3D delivery is not ready to commit");
        }
        try {
            // The publisher gets a deep copy of the metadata, so it cannot change the session's
            // copy.
            String archiveId = artifactPublisher.archiveM3dVideo(
                    this.deliveryVideo,
                    this.deliveryThumbnail,
                    this.deliveryMetadata.deepCopy()
            );
            // A null or blank archive identifier is treated as a failed publish.
            if (archiveId == null || archiveId.trim().length() == 0) {
                throw new IOException("M3D private-library publisher returned no record identifier");
            }
        } catch (IOException | RuntimeException failure) {
            // Any publish failure closes the session and deletes the staging before rethrowing. If
            // that cleanup throws, its exception propagates instead of the original.
            this.closed = true;
            this.cleanupStaging();
            throw failure;
        }
        this.closed = true;
        try {
            this.cleanupStaging();
        } catch (IOException ignored) {
            // The delivery is already archived, so a leftover staging directory does not fail
            // the commit.
        }
    }

    public final void cleanupStaging() throws IOException {
        File marker = new File(this.stagingRoot, ".mm-d3d-export-v1");
        // Cleanup only proceeds when both the prefix and the marker are present. Because the
        // marker is deleted too, a second call throws; close and commitDelivery guard against that
        // with the closed flag.
        if (!this.stagingRoot.getName().startsWith("mm-d3d-export-") || !marker.isFile()) {
            throw new IOException("Refusing to clean an unowned M3D directory");
        }
        deleteRecursively(this.stagingRoot);
        // The delivery fields are cleared only after the directory is gone.
        this.deliveryVideo = null;
        this.deliveryThumbnail = null;
        this.deliveryMetadata = null;
    }

    public final void copyToStaging(File source, File target) throws IOException {
        // Data goes to a ".part" file in the staging root, named after the target, and reaches the
        // target only by rename. This means a partly copied file never carries the final name.
        File temporary = new File(this.stagingRoot, target.getName() + ".part");
        deleteIfExists(temporary);
        try (FileInputStream input = new FileInputStream(source);
                FileOutputStream output = new FileOutputStream(temporary)) {
            // Copies in 64 KiB chunks until read returns -1.
            byte[] buffer = new byte[65_536];
            while (true) {
                int count = input.read(buffer);
                if (count < 0) {
                    break;
                }
                if (count > 0) {
                    output.write(buffer, 0, count);
                }
            }
            output.flush();
            // Syncing before the rename puts the bytes on storage before the final name appears.
            output.getFD().sync();
        } catch (IOException failure) {
            deleteIfExists(temporary);
            throw failure;
        }
        this.renameAtomically(temporary, target);
    }

    public final void renameAtomically(File temporary, File target) throws IOException {
        try {
            try {
                // Os.rename maps to rename(2), which replaces any existing target in one step. The
                // ErrnoException is wrapped so callers only handle IOException.
                Os.rename(temporary.getAbsolutePath(), target.getAbsolutePath());
            } catch (ErrnoException failure) {
                throw new IOException("Unable to atomically replace M3D staging file", failure);
            }
        } catch (IOException failure) {
            // A failed rename also removes the temporary file.
            deleteIfExists(temporary);
            throw failure;
        }
    }

    public final synchronized void stageDelivery(File video, byte[] thumbnail,
            I1.t_2 metadata) throws IOException {
        if (this.closed) {
            throw new IOException("M3D delivery transaction is closed");
        }
        // A session stages at most once; a second attempt fails even after a successful one.
        if (this.deliveryVideo != null || this.deliveryThumbnail != null || this.deliveryMetadata != null) {
            throw new IOException("M3D delivery has already been staged");
        }
        verifyVideoFile(video);
        // JPEG data starts with FF D8 and ends with FF D9.
        if (thumbnail == null || thumbnail.length < 4
                || (thumbnail[0] & 0xFF) != 0xFF || (thumbnail[1] & 0xFF) != 0xD8
                || (thumbnail[thumbnail.length - 2] & 0xFF) != 0xFF
                || (thumbnail[thumbnail.length - 1] & 0xFF) != 0xD9) {
            throw new IOException("M3D thumbnail is not JPEG");
        }
        // The metadata must name the "d3d_depth_parallax_v1" workflow and give a positive
        // frameCount. A null metadata object throws here.
        K1.o_2 fields = metadata.members;
        if (!fields.containsKey("workflowDescriptor")
                || !util.ListUtil.hasStringValue(metadata, "workflowDescriptor", "d3d_depth_parallax_v1")
                || !fields.containsKey("frameCount") || metadata.get("frameCount").getAsInt() <= 0) {
            throw new IOException("M3D delivery metadata does not match the workflow contract");
        }

        File stagedVideo = new File(this.stagingRoot, "delivery.mp4");
        File stagedThumbnail = new File(this.stagingRoot, "thumbnail.jpg");
        File stagedMetadata = new File(this.stagingRoot, "metadata.json");
        try {
            // The video is copied, then the thumbnail and metadata are written. The fields are set
            // only after all three files are in place.
            this.copyToStaging(video, stagedVideo);
            this.writeFileAtomically(stagedThumbnail, thumbnail);
            this.writeFileAtomically(stagedMetadata, (metadata.toString() + '\n').getBytes(StandardCharsets.UTF_8));
            this.deliveryVideo = stagedVideo;
            this.deliveryThumbnail = stagedThumbnail;
            this.deliveryMetadata = metadata.deepCopy();
            // The source video is deleted last, leaving the session holding the only copy. A false
            // result counts as success if the file is gone anyway. If this fails, the staged files
            // are removed and the fields are reset.
            if (!video.delete() && video.exists()) {
                throw new IOException("Unable to transfer ownership of rendered M3D video");
            }
        } catch (IOException failure) {
            // Any failure removes all three staged files and resets the fields, so a later retry
            // is not blocked by the single-staging check.
            deleteIfExists(stagedVideo);
            deleteIfExists(stagedThumbnail);
            deleteIfExists(stagedMetadata);
            this.deliveryVideo = null;
            this.deliveryThumbnail = null;
            this.deliveryMetadata = null;
            throw failure;
        }
    }

    /**
     * The delete result is ignored; this is best-effort removal.
     */
    public static void deleteIfExists(File target) {
        if (target.exists()) {
            target.delete();
        }
    }

    /**
     * Deletes depth first, since a directory can only be removed once it is empty. A false delete
     * counts as success if the path is gone anyway.
     */
    public static void deleteRecursively(File target) throws IOException {
        if (target.isDirectory()) {
            File[] children = target.listFiles();
            if (children == null) {
                throw new IOException("Unable to inspect M3D staging directory");
            }
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        if (!target.delete() && target.exists()) {
            throw new IOException("Unable to remove M3D staging path " + target.getName());
        }
    }

    public static void verifyVideoFile(File video) throws IOException {
        // Files under 12 bytes cannot hold the header read below.
        if (!video.isFile() || video.length() < 12L) {
            throw new IOException("M3D video is missing or truncated");
        }
        byte[] header = new byte[12];
        try (FileInputStream input = new FileInputStream(video)) {
            int count = 0;
            // Reads in a loop because one read may return fewer bytes than asked for.
            while (count < header.length) {
                int read = input.read(header, count, header.length - count);
                if (read < 0) {
                    break;
                }
                count += read;
            }
            // Bytes 4..7 of an ISO BMFF file hold the "ftyp" box type.
            if (count != header.length || header[4] != 'f' || header[5] != 't'
                    || header[6] != 'y' || header[7] != 'p') {
                throw new IOException("M3D video is not an ISO BMFF container");
            }
        }
    }

    /**
     * Uses the same temporary-file, sync and rename pattern as copyToStaging, but with in-memory
     * bytes.
     */
    public final void writeFileAtomically(File target, byte[] bytes) throws IOException {
        File temporary = new File(this.stagingRoot, target.getName() + ".part");
        deleteIfExists(temporary);
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(bytes);
            output.flush();
            output.getFD().sync();
        } catch (IOException failure) {
            deleteIfExists(temporary);
            throw failure;
        }
        this.renameAtomically(temporary, target);
    }
}
