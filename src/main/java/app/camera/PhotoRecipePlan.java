/*
 * Holds a prepared filter recipe handle, its asset manifest entries, and optional name sets whose
 * assets are left out of memory estimates. estimateTotalBytes sums a byte estimate for each
 * remaining entry. It caches each estimate by asset name in a shared AssetBundle, so later plans
 * skip reopening the asset. Each sum and product is overflow-checked, and an overflow surfaces as
 * an IOException naming the asset. close releases the recipe handle once.
 */
package app.camera;

import android.content.Context;
import android.graphics.BitmapFactory;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreAssets;

import keyexchange.FrameSelection;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public final class PhotoRecipePlan implements AutoCloseable {

    /**
     * Not final because close sets it to null, which makes a second close do nothing.
     */
    public MMFilterCore.RecipeHandle recipe;
    public final List entries;
    public final FrameSelection dynamicFilters;
    public final OldFilmAssetSelector lutSet;
    public final AssetBundle cache;

    public PhotoRecipePlan(MMFilterCore.RecipeHandle recipe, List entries, FrameSelection dynamicFilters, OldFilmAssetSelector lutSet, AssetBundle cache) {
        // Only entries and cache are required; recipe, dynamicFilters and lutSet may be null.
        if (entries == null || cache == null) {
            throw new IllegalArgumentException("Prepared photo recipe plan is incomplete");
        }
        this.recipe = recipe;
        this.entries = entries;
        this.dynamicFilters = dynamicFilters;
        this.lutSet = lutSet;
        this.cache = cache;
    }

    @Override
    public final void close() {
        MMFilterCore.RecipeHandle handle = recipe;
        if (handle == null) {
            return;
        }
        handle.close();
        recipe = null;
    }

    public static long addEstimate(long total, long amount, String assetName) throws IOException {
        try {
            return Math.addExact(total, amount);
        } catch (ArithmeticException e) {
            throw new IOException(ConstantLookups.concatStrings("FilterCore recipe estimate overflow: ", assetName), e);
        }
    }

    public static long multiplyEstimate(long a, long b, String assetName) throws IOException {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException e) {
            throw new IOException(ConstantLookups.concatStrings("FilterCore asset estimate overflow: ", assetName), e);
        }
    }

    public static long assetSizeEstimate(PreferenceAssetSource store, MMFilterCoreAssetManifest.Entry entry) throws IOException {
        // There are three estimates. LUT_CINE_M_XZ assets use a fixed 268435456 bytes, and images
        // and PNG LUTs are sized from their decoded bounds. Any other kind is four times its
        // encoded byte count.
        if (entry.kind == MMFilterCoreAssetManifest.Kind.LUT_CINE_M_XZ) {
            return 268435456L;
        }
        Context context = store.context;
        if (entry.kind == MMFilterCoreAssetManifest.Kind.IMAGE || entry.kind == MMFilterCoreAssetManifest.Kind.LUT_PNG) {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // Only the header is read, so width and height are filled in without allocating
            // pixels.
            bounds.inJustDecodeBounds = true;
            try (InputStream input = ProtectedResources.openResource(context, MMFilterCoreAssets.resolveAssetPath("CCDCamera/Resources", entry.assetPath))) {
                BitmapFactory.decodeStream(input, null, bounds);
            }
            // Non-positive bounds mean the header could not be decoded; sides over 16384 are
            // rejected as well.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > 16384 || bounds.outHeight > 16384) {
                throw new IOException("Invalid FilterCore image bounds: " + entry.name);
            }
            // Row stride is rounded up to a multiple of 256 bytes
            long stride = multiplyEstimate(bounds.outWidth, 4L, entry.name);
            stride = addEstimate(stride, 255L, entry.name) / 256L * 256L;
            return multiplyEstimate(stride, bounds.outHeight, entry.name);
        }
        long total = 0L;
        byte[] buffer = new byte[32768];
        try (InputStream input = ProtectedResources.openResource(context, MMFilterCoreAssets.resolveAssetPath("CCDCamera/Resources", entry.assetPath))) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                if (read == 0) {
                    continue;
                }
                total = addEstimate(total, read, entry.name);
                // The limit is checked after each chunk, so reading stops within one 32768-byte
                // buffer past 67108864 bytes.
                if (total > 67108864L) {
                    throw new IOException("FilterCore asset exceeds encoded byte limit: " + entry.name);
                }
            }
        }
        if (total == 0L) {
            throw new IOException(ConstantLookups.concatStrings("FilterCore asset is empty: ", entry.name));
        }
        return multiplyEstimate(total, 4L, entry.name);
    }

    public final long estimateTotalBytes(Context context) throws IOException {
        long total = 0L;
        for (MMFilterCoreAssetManifest.Entry entry : (List<MMFilterCoreAssetManifest.Entry>) entries) {
            // Dynamic images, and names listed in dynamicFilters' payload or in lutSet, are
            // skipped.
            if (entry.kind == MMFilterCoreAssetManifest.Kind.DYNAMIC_IMAGE
                    || dynamicFilters != null && ((List) dynamicFilters.payload).contains(entry.name)
                    || lutSet != null && lutSet.assets.contains(entry.name)) {
                continue;
            }
            AssetBundle cache = this.cache;
            PreferenceAssetSource store = ProtectedResources.getStore(context);
            long estimate;
            // The lookup and fill happen under the cache's lock, so threads sharing the bundle do
            // not estimate the same name twice. The asset I/O also runs while the lock is held.
            synchronized (cache) {
                Long cached = (Long) cache.cache.get(entry.name);
                if (cached != null) {
                    estimate = cached;
                } else {
                    estimate = assetSizeEstimate(store, entry);
                    cache.cache.put(entry.name, estimate);
                }
            }
            total = addEstimate(total, estimate, entry.name);
        }
        return total;
    }
}
