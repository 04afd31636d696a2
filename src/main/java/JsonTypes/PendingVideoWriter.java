/*
 * Streams a finished video file into an already-inserted MediaStore entry through the one output
 * stream opened at construction, then publishes or deletes that entry. Callers copy with copyFrom
 * and then call commit or abort. Both set output to null, so a later copyFrom would hit a null
 * stream. committed turns true only after the stream closes and, on API 29 and up, the pending
 * flag is cleared.
 */
package JsonTypes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import app.camera.EventSink;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a video into a MediaStore entry that was inserted as pending. commit() makes it visible
 * (IS_PENDING 0 from API 29); abort() closes the stream and deletes the entry.
 */
public final class PendingVideoWriter {
    public final ContentResolver resolver;
    public final Uri uri;
    public OutputStream output;
    public boolean committed;

    public PendingVideoWriter(ContentResolver resolver, Uri uri) throws IOException {
        this.resolver = resolver;
        this.uri = uri;
        this.output = resolver.openOutputStream(uri, "w");
        // openOutputStream can return null, and failing here means no writer ever holds a null
        // stream.
        if (output == null) throw new IOException("MediaStore returned no output stream");
    }

    /** Copies the file in 64 KiB chunks, checking for cancellation between chunks. */
    public void copyFrom(File source, EventSink cancelled) throws IOException {
        byte[] chunk = new byte[65536];
        try (InputStream input = new FileInputStream(source)) {
            int read;
            // read gives -1 only at end of file; a zero-byte read is skipped rather than written.
            while ((read = input.read(chunk)) >= 0) {
                if (cancelled != null) cancelled.release();
                if (read > 0) output.write(chunk, 0, read);
            }
        }
        output.flush();
    }

    public void commit() throws IOException {
        output.close();
        output = null;
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // When the update changes no rows, committed stays false, so the caller can still
            // abort and delete the entry.
            if (resolver.update(uri, values, null, null) <= 0) {
                throw new IOException("Unable to publish the pending video");
            }
        }
        committed = true;
    }

    public void abort() throws IOException {
        IOException failure = null;
        if (output != null) {
            try {
                output.close();
            } catch (IOException e) {
                failure = e;
            }
            output = null;
        }
        // The delete runs even if the close failed. A delete failure is thrown with the close
        // failure attached as suppressed; otherwise the close failure is rethrown last.
        try {
            resolver.delete(uri, null, null);
        } catch (RuntimeException e) {
            IOException wrapped = new IOException("Unable to delete the pending video", e);
            if (failure != null) wrapped.addSuppressed(failure);
            throw wrapped;
        }
        if (failure != null) throw failure;
    }
}
