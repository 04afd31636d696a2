/*
 * Returns the person mask for an upright source bitmap, computing it with a shared segmentation
 * engine and caching each successful result under a key built from the source path. Cache lookups,
 * engine creation and inference all run under one static lock, so concurrent callers wait for each
 * other. Cancellation is checked before taking the lock and again after inference.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Computes the person mask for a cutout source and caches it by source identity.
 *
 * <p>The segmentation engine is created lazily and dropped after a failure so the
 * next call creates a fresh one.</p>
 */
public abstract class PersonCutoutProvider {
    public static final Object SYNC = new Object();
    public static final LruCache2 CACHE = new LruCache2(0.75F, 12, 2, true);
    public static VisionEngine segmenter;

    public static PersonMask getPersonCutout(
            Context context,
            String sourcePath,
            Bitmap uprightSource,
            AtomicBoolean cancelled
    ) throws IOException {
        if (context == null || uprightSource == null) {
            throw new NullPointerException("context/uprightSource");
        }
        if (sourcePath == null || sourcePath.trim().isEmpty()) {
            throw new IOException("Cutout layer is missing its source asset identity");
        }
        if (cancelled != null && cancelled.get()) {
            throw new IOException("EXPORT_CANCELLED");
        }
        // The key is a fixed prefix plus the path, so two different bitmaps passed with the same
        // path share one cache entry.
        String key = "c105405877ae37501809f6ae095d8d637b5e5e9b68ea3979358a34e2a091a45e:" + sourcePath;
        synchronized (SYNC) {
            PersonMask cached = (PersonMask) CACHE.get(key);
            if (cached != null) {
                return cached;
            }
            try {
                // Created on the first cache miss.
                if (segmenter == null) {
                    segmenter = new VisionEngine(context.getApplicationContext(), 0);
                }
                PersonMask result =
                        segmenter.segmentPerson(uprightSource);
                // A result that finishes after cancellation is discarded rather than cached.
                if (cancelled != null && cancelled.get()) {
                    throw new IOException("EXPORT_CANCELLED");
                }
                // A mask without a subject is never cached, so the next call for that path runs
                // inference again. This IOException and the cancellation one are neither
                // VisionException nor RuntimeException, so they skip both handlers below and the
                // engine stays open.
                if (!result.hasSubject) {
                    throw new IOException("PERSON_NOT_DETECTED");
                }
                CACHE.put(key, result);
                return result;
            } catch (VisionException exception) {
                // Drop the engine so the next call creates a fresh one.
                if (segmenter != null) {
                    segmenter.close();
                    segmenter = null;
                }
                throw new IOException("Person cutout is unavailable [" + exception.code
                        + "]", exception);
            } catch (RuntimeException exception) {
                if (segmenter != null) {
                    segmenter.close();
                    segmenter = null;
                }
                throw new IOException(
                        "Person cutout inference failed", exception
                );
            }
        }
    }

}
