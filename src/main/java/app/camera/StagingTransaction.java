/*
 * Stages pairs of JPEG source and thumbnail bytes as files in a StagingStore's directory and adds
 * them to the store's assets in one commit. Every method locks on the store, so transactions on
 * the same store run one at a time. stage writes the files and records them in pending. commit
 * appends them, advances the revision and writes the journal, undoing the in-memory changes if
 * that write fails. close deletes the files of bundles that were never committed.
 */
package app.camera;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

public final class StagingTransaction implements AutoCloseable {
        public final StagingStore store;
        public final ArrayList<FileBundle> pending = new ArrayList<FileBundle>();
        public boolean closed;

        public StagingTransaction(StagingStore store) {
            this.store = store;
        }

        public final void stage(byte[] source, byte[] thumbnail) throws IOException {
            synchronized (store) {
                if (closed || store.cleaned) {
                    throw new IOException("Staging transaction is closed");
                }
                // Pending bundles count toward the capacity, so the cap covers committed and
                // staged entries together.
                if (store.assets.size() + pending.size() >= store.capacity) {
                    throw new IOException("Selection limit exceeded");
                }
                StagingStore.validateJpeg(source);
                StagingStore.validateJpeg(thumbnail);
                // Sequences continue from the store revision: with revision 5 and two bundles
                // pending, the next one gets 7 and a name starting "007-". commit then advances
                // revision by the pending count.
                long sequence = store.revision + pending.size();
                String id = UUID.randomUUID().toString();
                String base = String.format(Locale.US, "%03d-%s", Long.valueOf(sequence), id);
                File sourceFile = new File(store.stagingDir, base + "-source.jpg");
                File thumbnailFile = new File(store.stagingDir, base + "-thumbnail.jpg");
                try {
                    store.writeAtomically(sourceFile, source);
                    store.writeAtomically(thumbnailFile, thumbnail);
                } catch (IOException failure) {
                    // Removes whichever file of the pair was written, so a half-written bundle
                    // leaves nothing behind.
                    StagingStore.deleteIfExists(sourceFile);
                    StagingStore.deleteIfExists(thumbnailFile);
                    throw failure;
                }
                pending.add(new FileBundle(id, sequence, sourceFile, thumbnailFile));
            }
        }

        public final void commit() throws IOException {
            synchronized (store) {
                if (closed || store.cleaned) {
                    throw new IOException("Staging transaction is closed");
                }
                int previousCount = store.assets.size();
                long previousRevision = store.revision;
                store.assets.addAll(pending);
                store.revision += pending.size();
                try {
                    store.writeJournal();
                } catch (IOException failure) {
                    // Trims the list back to its earlier size, which removes exactly the bundles
                    // just appended. pending stays intact, so a later close still deletes their
                    // files.
                    while (store.assets.size() > previousCount) {
                        store.assets.remove(store.assets.size() - 1);
                    }
                    store.revision = previousRevision;
                    throw failure;
                }
                pending.clear();
                closed = true;
                store.dirty = false;
            }
        }

        @Override
        public final void close() {
            synchronized (store) {
                if (closed) {
                    return;
                }
                // After a commit, closed is true, so this loop only ever deletes uncommitted
                // files.
                for (FileBundle bundle : pending) {
                    StagingStore.deleteIfExists(bundle.primaryFile);
                    StagingStore.deleteIfExists(bundle.secondaryFile);
                }
                pending.clear();
                closed = true;
                store.dirty = false;
            }
        }
    }
