/*
 * Defines the photo-editor's fixed list of LUT filter presets and loads their lookup bitmaps on
 * demand. loadLut calls findPreset to resolve a name, then returns the bitmap from the shared
 * lutCache, which is keyed by LUT file name. It decodes from protected resources only on a cache
 * miss or when the cached bitmap was recycled. Every preset is built through createPreset, so a
 * preset without a LUT file gets 0 as its last constructor argument, and loadLut returns null for
 * it.
 */
package app.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.camera.BitmapLruCache;
import app.camera.ProtectedResources;

public abstract class LutPresets {
    /**
     * Shared by all callers and keyed by LUT file name rather than preset name, so presets
     * pointing at the same file would share one bitmap.
     */
    public static final BitmapLruCache lutCache = new BitmapLruCache(16384, 9);

    /**
     * Photo-editor filter presets in display order; the "origin" entry has no LUT file.
     */
    public static final List PRESETS = Collections.unmodifiableList(Arrays.asList(
            createPreset(2131689641, "origin", null),
            createPreset(2131689628, "chengshi", "CCDRush_FX3.png"),
            createPreset(2131689633, "chulian", "FQStreet_Light.png"),
            createPreset(2131689642, "chuxin", "Original_RAW.png"),
            createPreset(2131689627, "fennen", "InstantAir_EC100_Light.png"),
            createPreset(2131689626, "hupo", "MExposure_KG100.png"),
            createPreset(2131689630, "lengku", "FXNature_FXN.png"),
            createPreset(2131689635, "meiwei", "GRTone_VELVIA.png"),
            createPreset(2131689639, "naicha", "InstantAir_EB3000_Light.png"),
            createPreset(2131689636, "pailide", "InstantStory_InstSS.png"),
            createPreset(2131689634, "qingxin", "FQStreet_Color.png"),
            createPreset(2131689638, "rixi", "M67_Default.png"),
            createPreset(2131689632, "riza", "UClassic_Default.png"),
            createPreset(2131689631, "weimei", "MClassic_Default.png")));

    /**
     * Linear, case-sensitive scan in display order; the first exact match wins, and null input or
     * an unknown name yields null.
     */
    public static FilterEntry findPreset(String name) {
        if (name == null) return null;
        for (int i = 0; i < PRESETS.size(); i++) {
            FilterEntry preset = (FilterEntry) PRESETS.get(i);
            if (name.equals(preset.name)) return preset;
        }
        return null;
    }

    /**
     * Loads and caches the ARGB_8888 LUT bitmap for the named preset. Returns {@code null} when the preset is
     * unknown or has no LUT file.
     */
    public static Bitmap loadLut(Context context, String filterName) throws IOException {
        FilterEntry preset = findPreset(filterName);
        if (preset == null || preset.lutFile == null) return null;
        LruCache cache = lutCache;
        Bitmap cached = (Bitmap) cache.get(preset.lutFile);
        // A bitmap recycled elsewhere counts as a miss: it is decoded again and the put below
        // replaces the stale entry.
        if (cached != null && !cached.isRecycled()) return cached;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With density scaling off, the decoded LUT keeps the file's exact pixel dimensions.
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String assetPath = "CCDCamera/Resources/LUTs/".concat(preset.lutFile);
        Bitmap bitmap;
        try (InputStream input = ProtectedResources.openResource(context, assetPath)) {
            bitmap = BitmapFactory.decodeStream(input, null, options);
        }
        // The stream is already closed here; a result that is not ARGB_8888 is freed before
        // throwing, so it never reaches the cache.
        if (bitmap == null || bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            if (bitmap != null) bitmap.recycle();
            throw new IOException("Unable to decode photo-editor LUT: ".concat(assetPath));
        }
        cache.put(preset.lutFile, bitmap);
        return bitmap;
    }

    public static FilterEntry createPreset(int labelRes, String name, String lutFile) {
        // Passes 0 as the last argument when there is no LUT file, as for "origin", and 0.5
        // otherwise.
        return new FilterEntry(name, labelRes, lutFile, lutFile == null ? 0d : 0.5d);
    }
}
