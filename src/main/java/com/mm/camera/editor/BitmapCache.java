/*
 * Keeps decoded editor bitmaps in one byte-bounded, least-recently-used map, plus a single-entry
 * cache for rendered collage backgrounds. getComparisonBitmap and getLayerBitmap add entries and
 * raise cacheSize. trimCache then moves the oldest entries into recycleBin until the total is back
 * under the limit, and those bitmaps are recycled only when drainRecycleBin or clearAll runs.
 * getComparisonBitmap, getPreview and getStage hand out copies, while getLayerBitmap returns the
 * cached instance itself. clearAll recycles everything the object holds and resets every key and
 * counter.
 */
package com.mm.camera.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.StructStat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.camera.filter.ImageFilterHandler;

import app.editor.CollageBackground;
import app.editor.EditorSource;
import app.editor.PrivacyRenderer;
import app.editor.StudioProject;
import app.editor.VectorTextures;

public final class BitmapCache {

    /**
     * 38 MiB, or 39,845,888 bytes, measured as the sum of getAllocationByteCount over the entries
     * in cache; recycleBin and cachedPreview do not count toward it.
     */
    private static final long CACHE_BYTES_LIMIT = 38L * 1024 * 1024;

    /**
     * Access order is on, so each get or put moves a key to the end and iteration starts at the
     * least recently used entry, which trimCache evicts first. Keys are strings such as
     * "comparison:..." or "...|decode:1024", and values are bitmaps.
     */
    public final LinkedHashMap cache = new LinkedHashMap(16, 0.75F, true);
    /**
     * Bitmaps evicted by trimCache wait here, still drawable, until drainRecycleBin or clearAll
     * recycles them.
     */
    public final ArrayList recycleBin = new ArrayList();
    /**
     * Running byte total of cache: each put adds the bitmap's allocation size and each eviction
     * subtracts it.
     */
    public long cacheSize;

    /**
     * Layer lists keyed by the stage key without its "stage:" prefix; getStage pairs each list
     * with its bitmap, and trimCache drops the list when that bitmap is evicted.
     */
    public final LinkedHashMap stageLayers = new LinkedHashMap();

    public EditorSource lastPhoto;

    public String stageKey;

    public String stageSourceKey;

    /**
     * Builds a string that changes whenever the file is replaced, resized or touched. It joins
     * with colons the device, inode, size, and the second and nanosecond parts of the modification
     * and status-change times. Below API 27, or when stat fails, it returns null.
     */
    public static String fileSignature(String filePath) {
        if (Build.VERSION.SDK_INT < 27) {
            return null;
        }

        try {
            StructStat stat = Os.stat(filePath);
            return stat.st_dev + ":" + stat.st_ino + ":" + stat.st_size + ":"
                    + stat.st_mtim.tv_sec + ":" + stat.st_mtim.tv_nsec + ":"
                    + stat.st_ctim.tv_sec + ":" + stat.st_ctim.tv_nsec;
        } catch (ErrnoException exception) {
            return null;
        }
    }

    public String cachedPreviewKey;
    public Bitmap cachedPreview;
    /**
     * 8 MiB. At 4 bytes per pixel, a 1080x1920 ARGB_8888 render takes 8,294,400 bytes and is kept,
     * while a 1440x2560 render takes 14,745,600 bytes and is returned uncached.
     */
    private static final long PREVIEW_BYTES_LIMIT = 8L * 1024 * 1024;

    /**
     * Serves the background from the single cached entry when width, height, recipe background,
     * recipe canvas and source assets all match, returning an immutable copy that the caller may
     * recycle. On a miss it renders before touching the old entry, so a failing render leaves that
     * entry intact. The old bitmap is then recycled and replaced only if the new one fits
     * PREVIEW_BYTES_LIMIT. A null or oversized render is returned as is and belongs to the caller.
     */
    public final Bitmap getPreview(Context context, String projectJson, File bundleRoot, int width, int height) throws IOException {

        if (projectJson == null) {
            return null;
        }

        I1.t_2 project = StudioProject.fromJson(projectJson).root.asObject();
        String key = width + ":" + height + ":"
                + project.getObject("recipe").get("background") + ":"
                + project.getObject("recipe").get("canvas") + ":"
                + project.get("sourceAssets");
        if (cachedPreview != null && key.equals(cachedPreviewKey)) {
            return cachedPreview.copy(Bitmap.Config.ARGB_8888, false);
        }

        Bitmap preview = CollageBackground.renderBackground(context, projectJson, bundleRoot, width, height);

        if (cachedPreview != null) {
            cachedPreview.recycle();
        }

        cachedPreview = null;
        cachedPreviewKey = null;

        if (preview != null && preview.getAllocationByteCount() <= PREVIEW_BYTES_LIMIT) {
            cachedPreview = preview;
            cachedPreviewKey = key;
            return preview.copy(Bitmap.Config.ARGB_8888, false);
        }
        return preview;
    }

    /**
     * Recycles every bitmap this object owns: the recycle bin, the cached preview and all cache
     * entries. It also evicts the shared VectorTextures cache while holding that class's lock.
     * Bitmaps earlier returned by getLayerBitmap are cache entries, so they are recycled here too.
     */
    public final void clearAll() {
        synchronized (VectorTextures.class) {
            VectorTextures.bitmapCache.evictAll();
        }
        lastPhoto = null;
        stageKey = null;
        stageSourceKey = null;
        drainRecycleBin();

        if (cachedPreview != null) {
            cachedPreview.recycle();
        }

        cachedPreview = null;
        cachedPreviewKey = null;

        for (Object obj : cache.values()) {
            Bitmap bitmap = (Bitmap) obj;

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        cache.clear();
        cacheSize = 0L;
        stageLayers.clear();
    }

    /**
     * Any bitmap that was evicted after getLayerBitmap returned it becomes unusable once this
     * runs.
     */
    public final void drainRecycleBin() {
        Iterator iterator = recycleBin.iterator();

        while (iterator.hasNext()) {
            Bitmap bitmap = (Bitmap) iterator.next();

            if (!bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }

        recycleBin.clear();
    }

    /**
     * Decodes the source once at up to 1600 px, corrects its rotation and caches it under
     * "comparison:" plus bundleRoot. When its longer side exceeds category, a scaled variant is
     * also cached under that key plus ":" and category. The result is always an immutable copy, so
     * the caller owns it. checkCancelled runs before the lookup and again before the decode.
     */
    public final Bitmap getComparisonBitmap(Context context, String bundleRoot, EditorSource assetName, int category) throws IOException {
        CompositeRenderer.checkCancelled();
        String key = "comparison:" + bundleRoot;
        Map cache = this.cache;
        Bitmap bitmap = (Bitmap) cache.get(key);

        if (bitmap == null) {
            CompositeRenderer.checkCancelled();
            Bitmap decoded = assetName.createPreview(context, 1600);
            try {
                bitmap = PrivacyRenderer.orientBitmap(assetName.rotation, decoded);
            } catch (RuntimeException | Error exception) {
                decoded.recycle();
                throw exception;
            }

            // orientBitmap may return its input unchanged, so the decode is recycled only when a
            // new rotated bitmap has replaced it.
            if (bitmap != decoded) {
                decoded.recycle();
            }
            cache.put(key, bitmap);
            cacheSize += (long) bitmap.getAllocationByteCount();
            trimCache();
        }

        if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > category) {
            String scaledKey = key + ":" + category;
            Bitmap scaledBitmap = (Bitmap) cache.get(scaledKey);
            if (scaledBitmap == null) {
                // Scales the longer side to exactly category: a 1600x1200 bitmap with category 800
                // gets scale 0.5 and becomes 800x600, and Math.max keeps each side at least 1 px.
                double scale = (double) category / (double) Math.max(bitmap.getWidth(), bitmap.getHeight());
                scaledBitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, (int) Math.round((double) bitmap.getWidth() * scale)),
                        Math.max(1, (int) Math.round((double) bitmap.getHeight() * scale)),
                        true);
                cache.put(scaledKey, scaledBitmap);
                cacheSize += (long) scaledBitmap.getAllocationByteCount();
                trimCache();
            }
            bitmap = scaledBitmap;
        }

        return bitmap.copy(Bitmap.Config.ARGB_8888, false);
    }

    /**
     * Returns a decoded, filtered bitmap keyed by source hash, recipe, enhancements and filter.
     * The decode size is category rounded up to a multiple of 256 and capped at 3200, so 1000
     * becomes 1024 and 3300 becomes 3200. The result is the cached bitmap itself, not a copy, so
     * recycling it would leave a dead entry in cache.
     */
    public final Bitmap getLayerBitmap(Context context, ImageStudioCollageProject.Source config, ImageStudioCollageProject.Layer height, int category) throws IOException {
        ArrayList recycleBin = this.recycleBin;
        CompositeRenderer.checkCancelled();
        int decodeSize = Math.min(3200, (category + 255) / 256 * 256);

        String rotatedKey = config.sha256 + "|" + height.photoRecipe + "|" + height.enhancements + "|" +
                height.filterIdentifier + "|" + height.filterIntensity;

        String decodedKey = rotatedKey + "|decode:" + decodeSize;

        Map cache = this.cache;
        Bitmap result = (Bitmap) cache.get(decodedKey);

        if (result != null) {
            return result;
        }
        Bitmap sourceBitmap = null;

        // Reuse the smallest cached decode that is at least as large as the requested size.
        Set<String> entrySet = cache.keySet();
        int smallestSize = Integer.MAX_VALUE;
        String smallestKey = null;
        for (String key : entrySet) {
            if (!key.startsWith(rotatedKey + "|decode:")) {
                continue;
            }
            // The size is the number after the final ':' of "|decode:". With 1536 and 2048 cached
            // and 1024 requested, 2048 is skipped because it is no smaller than the best so far,
            // and 1536 is returned.
            int currentSize = Integer.parseInt(key.substring(key.lastIndexOf(58) + 1));
            if (currentSize < decodeSize || currentSize >= smallestSize) {
                continue;
            }
            smallestSize = currentSize;
            smallestKey = key;
        }
        if (smallestKey != null) {
            return (Bitmap) cache.get(smallestKey);
        }
        // Decodes only this one source through the batch decoder and takes its single result.
        Bitmap originalBitmap = (Bitmap) CollageRenderer.decodePreviews(decodeSize,
                context, Collections.singletonList(config)).get(0);

        try {
            CompositeRenderer.checkCancelled();
            Bitmap filteredBitmap = CollageRenderer.applyFilters(context, config, originalBitmap, height);
            sourceBitmap = filteredBitmap;
            CompositeRenderer.checkCancelled();
            cache.put(decodedKey, filteredBitmap);
            cacheSize += filteredBitmap.getAllocationByteCount();
            trimCache();
        } catch (Throwable exception) {
            // On failure nothing new stays usable, so a filtered bitmap distinct from the input is
            // recycled here.
            if (sourceBitmap != null && sourceBitmap != originalBitmap && !sourceBitmap.isRecycled()) {
                sourceBitmap.recycle();
            }
            if (!cache.containsValue(originalBitmap) && !recycleBin.contains(originalBitmap)) {
                if (!originalBitmap.isRecycled()) {
                    originalBitmap.recycle();
                }
            }
            throw exception;
        }

        // applyFilters may return its input. In that case the input is now the cached entry, and
        // containsValue keeps it from being recycled.
        if (!cache.containsValue(originalBitmap) && !recycleBin.contains(originalBitmap)) {
            if (!originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }

        return sourceBitmap;
    }

    /**
     * Returns null unless a "stage:" entry exists. The bitmap is copied, so the handler's bitmap
     * survives eviction, while the layer list from stageLayers is passed as stored and may be
     * null.
     */
    public final ImageFilterHandler getStage(String key) {
        Bitmap cachedBitmap = (Bitmap) cache.get("stage:" + key);

        if (cachedBitmap == null) {
            return null;
        }
        return new ImageFilterHandler(10, cachedBitmap.copy(Bitmap.Config.ARGB_8888, false),
                (List) stageLayers.get(key));
    }

    /**
     * Evicts from the front of the access-ordered map until cacheSize is at or below
     * CACHE_BYTES_LIMIT. With 12 MiB entries, a fourth put reaches 48 MiB and evicts the oldest,
     * leaving 36 MiB. Evicted bitmaps are parked because a caller may still hold an instance that
     * getLayerBitmap returned earlier.
     */
    public final void trimCache() {
        // Evicted bitmaps are parked in the recycle bin rather than recycled right away.
        while (cacheSize > CACHE_BYTES_LIMIT) {
            Map cache = this.cache;
            // Without this check, an empty map with cacheSize still over the limit would throw
            // from iterator().next().
            if (cache.isEmpty()) {
                return;
            }

            Set keys = cache.keySet();
            String key = (String) keys.iterator().next();
            Bitmap evictedBitmap = (Bitmap) cache.remove(key);
            long cacheSize = this.cacheSize;
            int byteSize = evictedBitmap.getAllocationByteCount();
            this.cacheSize = cacheSize - byteSize;
            recycleBin.add(evictedBitmap);
            if (!key.startsWith("stage:")) {
                continue;
            }
            // Strips the 6-character "stage:" prefix so the matching layer list leaves together
            // with its bitmap.
            stageLayers.remove(key.substring(6));
        }
    }
}
