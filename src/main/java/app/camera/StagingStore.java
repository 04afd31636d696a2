/*
 * Owns a freshly created staging directory under a parent, tagged with a marker file, and keeps an
 * ordered list of staged assets mirrored in journal.json. move and remove rewrite the journal
 * first and put the in-memory list back if that write fails; asset files are deleted only once the
 * journal stops listing them. Every file write goes through a temporary file, fsync and rename,
 * and clean deletes the directory only when it carries the name prefix and the marker.
 */
package app.camera;

import android.system.ErrnoException;
import android.system.Os;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

public final class StagingStore {
    private static final String STAGING_DIR_PREFIX = "mm-ordered-stills-";
    private static final String MARKER = ".mm-ordered-stills-v1";

    /**
     * FileBundle entries in journal order; changed under the instance monitor by the synchronized
     * methods, which call the unsynchronized helpers below.
     */
    public final ArrayList assets = new ArrayList();

    public final BitmapCropper ioLock;

    public final File stagingDir;

    public long revision;
    public boolean dirty;
    public boolean cleaned;
    public I1.t_2 exportDelivery;
    /**
     * At least 1, checked by the constructor.
     */
    public final int capacity;

    public StagingStore(File parent, int maxAssets) throws IOException {
        ioLock = new BitmapCropper(4);
        if (maxAssets < 1) {
            throw new IllegalArgumentException("Invalid staging configuration");
        }

        capacity = maxAssets;
        stagingDir =
                new File(
                        parent,
                        STAGING_DIR_PREFIX
                                + UUID.randomUUID());
        // mkdirs also creates missing parents; the random UUID suffix gives each store its own
        // directory.
        if (!stagingDir.mkdirs()) {
            throw new IOException("Unable to create staging directory");
        }
        writeAtomically(
                new File(stagingDir, MARKER),
                "v1\n".getBytes(StandardCharsets.US_ASCII));
        // Creates the initial journal with an empty asset list.
        writeJournal();
    }

    public static void validateJpeg(byte[] data) throws IOException {
        // Only checks the JPEG start-of-image bytes FF D8 and end-of-image bytes FF D9, with at
        // least 4 bytes; the content between is not parsed.
        if (data == null
                || data.length < 4
                || (data[0] & 0xFF) != 0xFF
                || (data[1] & 0xFF) != 0xD8
                || (data[data.length - 2] & 0xFF) != 0xFF
                || (data[data.length - 1] & 0xFF) != 0xD9) {
            throw new IOException("Staged photo is not JPEG");
        }
    }

    public static void deleteIfExists(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    public static void deleteRecursively(File directory) throws IOException {
        File[] children = directory.listFiles();
        if (children == null) {
            throw new IOException("Unable to inspect staging directory");
        }

        for (File child : children) {
            // Handles a flat directory only: a subdirectory or a failed delete throws at once,
            // leaving later entries in place.
            if (child.isDirectory() || !child.delete()) {
                throw new IOException("Unable to clean staging entry " + child.getName());
            }
        }

        if (!directory.delete()) {
            throw new IOException("Unable to remove staging directory");
        }
    }

    public synchronized List snapshot() {
        return Collections.unmodifiableList(new ArrayList(assets));
    }

    public synchronized void clean() throws IOException {
        // Repeat calls after a successful clean do nothing; a failed deletion leaves cleaned false
        // and assets intact, so clean can be retried.
        if (cleaned) {
            return;
        }

        File marker = new File(stagingDir, MARKER);
        if (!stagingDir.getName().startsWith(STAGING_DIR_PREFIX)
                || !marker.isFile()) {
            throw new IOException("Refusing to clean an unowned staging directory");
        }

        deleteRecursively(stagingDir);
        assets.clear();
        dirty = false;
        cleaned = true;
    }

    public int indexOfIdentifier(String identifier) {
        for (int index = 0; index < assets.size(); index++) {
            if (((FileBundle) assets.get(index))
                    .name.equals(identifier)) {
                return index;
            }
        }
        return -1;
    }

    public synchronized void move(int to, String identifier) throws IOException {
        ensureActive();
        int from = indexOfIdentifier(identifier);
        // to must be an index in the current list; with [a, b, c], move(0, "c") removes c and
        // reinserts it to give [c, a, b].
        if (from < 0 || to < 0 || to >= assets.size()) {
            throw new IOException("Invalid staged asset order");
        }
        if (from == to) {
            return;
        }

        FileBundle asset = (FileBundle) assets.remove(from);
        assets.add(to, asset);
        try {
            writeJournal();
        } catch (IOException error) {
            // Undoes the move in reverse order, restoring [a, b, c] in that example before
            // rethrowing.
            assets.remove(to);
            assets.add(from, asset);
            throw error;
        }
    }

    public synchronized void remove(String identifier) throws IOException {
        ensureActive();
        int index = indexOfIdentifier(identifier);
        if (index < 0) {
            throw new IOException("Staged asset was not found");
        }

        FileBundle asset = (FileBundle) assets.remove(index);
        try {
            writeJournal();
        } catch (IOException error) {
            assets.add(index, asset);
            throw error;
        }

        // Files go only after the journal no longer lists the asset, so a failed journal write
        // never leaves a listed asset without its files.
        deleteIfExists(asset.primaryFile);
        deleteIfExists(asset.secondaryFile);
    }

    public void ensureActive() throws IOException {
        if (cleaned) {
            throw new IOException("Staging store is cleaned");
        }
    }

    // Writes to a sibling ".part" file first, then renames it over the destination.
    public void writeAtomically(File destination, byte[] bytes)
            throws IOException {
        // The .part file sits in the destination's directory so the rename stays on one
        // filesystem, where POSIX rename replaces the destination in one step.
        File temp =
                new File(
                        destination.getParentFile(),
                        destination.getName() + ".part");
        deleteIfExists(temp);
        try {
            try (FileOutputStream output = new FileOutputStream(temp)) {
                output.write(bytes);
                output.flush();
                // Syncing before the rename keeps a crash from exposing a renamed file whose bytes
                // were never written.
                output.getFD().sync();
            }
            try {
                Os.rename(temp.getAbsolutePath(), destination.getAbsolutePath());
            } catch (ErrnoException error) {
                throw new IOException("Unable to atomically replace staged file", error);
            }
        } catch (IOException error) {
            // On any failure the partial file is removed and the error rethrown, with rename
            // errors wrapped as IOException.
            deleteIfExists(temp);
            throw error;
        }
    }

    public void writeJournal() throws IOException {
        I1.t_2 value = new I1.t_2();
        value.put("schemaVersion", 1);

        I1.p_2 ordered = new I1.p_2();
        for (Object entry : assets) {
            FileBundle asset = (FileBundle) entry;
            I1.t_2 item = new I1.t_2();
            // Each entry stores the identifier, the asset's size field as sequence, and only the
            // bare file names.
            item.putString("identifier", asset.name);
            item.put("sequence", asset.size);
            item.putString("source", asset.primaryFile.getName());
            item.putString("thumbnail", asset.secondaryFile.getName());
            ordered.add(item);
        }
        value.putElement(ordered, "orderedAssets");
        I1.t_2 delivery = exportDelivery;
        if (delivery != null) {
            value.putElement(delivery.toRecord(), "exportDelivery");
        }

        writeAtomically(
                new File(stagingDir, "journal.json"),
                (value.toString() + '\n')
                        .getBytes(StandardCharsets.UTF_8));
    }
}
