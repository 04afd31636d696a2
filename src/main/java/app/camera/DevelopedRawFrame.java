/*
 * Holds a developed RAW bitmap with its metadata and hands out ReferenceCropSession readers over
 * it. openCount goes up for each reader that is built, and a failed build undoes the increment.
 * close marks the frame closed and recycles the bitmap only if openCount is zero. Once the frame
 * is closed or its bitmap is recycled, ensureOpen makes every open call throw IOException.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Bitmap;

import app.input.CallbackDispatcher;

import java.io.IOException;

public final class DevelopedRawFrame implements AutoCloseable {
        public final CameraProfiles source;
        public final String name;
        public final Bitmap bitmap;
        public final WorkflowHolder metadata;
        public final InvocationSummary callback;
        /**
         * Number of readers built successfully; close reads it to decide whether to recycle the
         * bitmap.
         */
        public int openCount;
        public boolean closed;

        public DevelopedRawFrame(CameraProfiles source, String name, Bitmap bitmap,
                WorkflowHolder metadata,
                InvocationSummary callback) {
            this.source = source;
            this.name = name;
            this.bitmap = bitmap;
            this.metadata = metadata;
            this.callback = callback;
        }

        public final synchronized ReferenceCropSession openReader() throws IOException {
            ensureOpen();
            // The default migration is built from this frame's own source and name.
            return openReaderWith(new LibraryMigration(source, name));
        }

        public final synchronized ReferenceCropSession openReaderWith(LibraryMigration migration)
                throws IOException {
            ensureOpen();
            openCount++;
            try {
                return new ReferenceCropSession(source, name, metadata, migration,
                        new Animations.WindowOps(24, this));
            } catch (IOException | RuntimeException failure) {
                // Undoing the increment keeps a failed open from stopping close from recycling the
                // bitmap.
                openCount--;
                throw failure;
            }
        }

        @Override
        public final synchronized void close() {
            // Repeated close calls do nothing.
            if (closed) {
                return;
            }
            closed = true;
            // While readers are still counted, the bitmap is left alive for them.
            if (openCount == 0 && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        public final void ensureOpen() throws IOException {
            if (closed || bitmap.isRecycled()) {
                throw new IOException("Reference Camera2 RAW developed frame is closed");
            }
        }

    }
