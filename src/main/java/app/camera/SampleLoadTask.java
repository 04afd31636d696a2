package app.camera;

import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Renders the sample pages of one CameraSampleDialog load, in plan order, on the dialog's render
 * executor. Each page comes from the memory cache, else the disk cache, else a fresh render of its
 * sample source through the variant's recipe; fresh renders are written back to both caches. Ready
 * pages are posted in order as they finish, and a last (sticky) batch closes the load. Work stops
 * as soon as the load's token is no longer active.
 */
public final class SampleLoadTask implements Runnable {
    public final CameraSampleDialog dialog;
    public final List plan;
    public final long token;
    public final long startTime;

    public SampleLoadTask(CameraSampleDialog dialog, List plan, long token, long startTime) {
        this.dialog = dialog;
        this.plan = plan;
        this.token = token;
        this.startTime = startTime;
    }

    /** The bundled sample photo of a sample source name, e.g. "mm_sample_city_day". */
    public static String sourcePath(String sourceName) {
        return "CCDCamera/Resources/Textures/Samples/MMBase/" + sourceName + ".jpg";
    }

    /**
     * The page bytes of one variant under its cache key: memory, then disk (a disk hit is kept in
     * memory), then a render of the sample source with the variant's recipe, written to both caches.
     */
    public static byte[] loadPage(CameraSampleDialog dialog, LensVariant variant, String key,
                                  SampleDiskCache disk) throws IOException {
        EncryptedFrameCache memory = CameraSampleDialog.memoryCache;
        EncodedPhoto cached;
        synchronized (memory) {
            cached = memory.get(key);
        }
        if (cached != null) {
            return cached.bytes;
        }
        if (disk != null) {
            try {
                byte[] stored = disk.readEntry(key);
                if (stored != null) {
                    synchronized (memory) {
                        memory.put(key, stored, null);
                    }
                    return stored;
                }
            } catch (IOException e) {
                // A bad entry was deleted by readEntry; the page is rendered again.
                Log.w("MMSamplePerf", "disk_cache_read_failed", e);
            }
        }
        byte[] source = dialog.readSampleBytes(sourcePath(variant.name));
        PhotoPipeline pipeline = new PhotoPipeline(dialog.activity, false);
        byte[] rendered = pipeline.renderRecipePreview(variant.parent.recipeId, null, source);
        if (rendered == null || rendered.length == 0) {
            throw new IOException("Sample render produced no image");
        }
        synchronized (memory) {
            memory.put(key, rendered, pipeline.lastResult);
        }
        if (disk != null) {
            dialog.writeDiskEntry(disk, key, rendered);
        }
        return rendered;
    }

    @Override
    public final void run() {
        CameraSampleDialog dialog = this.dialog;
        long token = this.token;
        try {
            if (!dialog.isActive(token)) {
                return;
            }
            SampleDiskCache disk = dialog.getDiskCache();
            int count = plan.size();
            ArrayList data = new ArrayList(count);
            ArrayList titles = new ArrayList(count);
            ArrayList sources = new ArrayList(count);
            ArrayList keys = new ArrayList(count);
            boolean[] ready = new boolean[count];
            for (int i = 0; i < count; i++) {
                data.add(null);
                titles.add(null);
                sources.add(null);
                keys.add(null);
            }
            int cursor = 0;
            int failures = 0;
            for (int i = 0; i < count; i++) {
                if (!dialog.isActive(token) || Thread.currentThread().isInterrupted()) {
                    return;
                }
                LensVariant variant = (LensVariant) plan.get(i);
                String key = dialog.buildCacheKey(variant);
                keys.set(i, key);
                try {
                    byte[] page = loadPage(dialog, variant, key, disk);
                    data.set(i, page);
                    titles.set(i, variant.subtitle);
                    sources.set(i, variant.name);
                } catch (IOException | RuntimeException e) {
                    // A failed page leaves an empty slot; the last batch reports the count.
                    failures++;
                    dialog.failedKeys.add(key);
                    Log.w("MMSamplePerf", "sample_render_failed source=" + variant.name, e);
                }
                ready[i] = true;
                cursor = dialog.collectAndPost(token, startTime, data, titles, sources, keys, ready, cursor,
                        0, failures, disk);
            }
            if (dialog.isActive(token)) {
                // The sticky last batch marks the load complete and carries the failure count.
                dialog.activity.runOnUiThread(new PreviewUpdateTask(dialog, token, new ArrayList(), true,
                        new ArrayList(), new ArrayList(), new ArrayList(), 0, failures, startTime,
                        dialog.cacheKey, disk));
            }
        } finally {
            dialog.releaseLoad(token);
        }
    }
}
