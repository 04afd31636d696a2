/*
 * Renders photo edit previews as a chain of nine stages, caching each stage's bitmap so a later
 * render resumes from the last stage whose inputs are unchanged. renderPreview derives a
 * cumulative key per stage from the edit parameters, compares the keys with those stored for the
 * same source bitmap, re-prioritises or evicts cached stages, then copies the deepest cached
 * bitmap and reruns only the stages after it. Cancellation is polled between steps through
 * checkCancelled. The class also builds billing catalog options and logs timings to logcat.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;

import app.billing.CatalogResult;
import util.CoordinateMapper;
import app.editor.BeautyPresets;
import app.editor.BitmapCache;
import app.editor.BoundsMath;
import app.editor.GpuPreview;
import app.editor.EditSession;
import app.editor.EditorEventAdapter;
import app.editor.FilterEntry;
import app.editor.ImageStudioWorkspace;
import app.editor.LutPresets;
import app.editor.PreviewKey;
import app.editor.TimedResource;
import app.editor.ToolSlots;
import app.activation.Telemetry;

import com.mm.camera.ProActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

public final class PhotoPreviewRenderer implements AutoCloseable {
    private static final String TAG = "MMPhotoPreviewPerf";
    /**
     * Set by close in mode 0; renderPreview treats a set flag as a request to clear its caches
     * before rendering.
     */
    public volatile boolean cancelled;
    // 0: activity-bound instance with its own executor; 1: instance owning the stage cache.
    public final int mode;
    /**
     * Created only by the activity constructor; null in mode 1.
     */
    public final ExecutorService executor;
    public final ProActivity activity;
    public final Object pipeline;
    public final BitmapCache cache;
    /**
     * Keyed by bitmap identity rather than equals, holding the stage keys and cached slots per
     * source; at most two sources are kept.
     */
    public final IdentityHashMap<Bitmap, ToolSlots> slotsBySource;

    /**
     * Mode 0 leaves cache and slotsBySource null, so renderPreview only works on an instance from
     * the no-argument constructor.
     */
    public PhotoPreviewRenderer(ProActivity activity) {
        this.mode = 0;
        this.executor = Executors.newSingleThreadExecutor();
        this.activity = activity;
        Context applicationContext = activity.getApplicationContext();
        // The install identity (Telemetry) is looked up by the application context, falling back
        // to the activity when that is null.
        this.pipeline = Telemetry.getInstance(applicationContext != null ? applicationContext : activity);
        this.cache = null;
        this.slotsBySource = null;
    }

    public Bitmap renderPreview(Context context, Bitmap source, int sourceVersion, EditSession session,
                                ImageStudioWorkspace workspace,
                                boolean editAware, BooleanSupplier cancellation) throws Exception {
        checkCancelled(cancellation);
        // A pending cancelled flag is consumed once: the caches are cleared and the flag reset so
        // this render proceeds normally.
        if (cancelled) {
            close();
            cancelled = false;
        }
        EditSession base = session.deriveEditable();
        long start = SystemClock.elapsedRealtimeNanos();
        // Snapshot of the hit counter so that the final log reports hits from this render only.
        long cacheHits0 = cache.hitCount;
        I1.t_2 edit = base.document.getRecipe().getObject("editParameters");
        String filter = base.getFilter();
        double intensity = base.getFilterIntensity();
        // For a LUT preset the base key is "upright/origin", so changing that filter leaves keys 0
        // to 6 equal and only stage 7 onward is redone; any other filter becomes part of the base
        // key.
        boolean preset = !EditSession.isUprightFilter(filter) && LutPresets.findPreset(filter) != null;
        // Cache keys for the nine stages; each key extends the previous one.
        String[] keys = new String[]{
                "upright/" + (preset ? "origin" : filter + "/" + intensity),
                null, null, null, null, null, null, null, null
        };
        // Each stage key adds only the values and selections that stage reads, e.g. editing a
        // "shape." value changes keys 4 to 8 but leaves keys 0 to 3 equal.
        keys[1] = keys[0] + "/beauty/" + filterParams(edit, new String[]{"skin."}, new String[]{"oneKey"}, false);
        keys[2] = keys[1] + "/portraitColor/"
                + filterParams(edit, new String[]{"makeup.", "skinTone."}, new String[]{"oneKey", "makeup", "skinTone"}, false);
        keys[3] = keys[2] + "/detail/" + filterParams(edit, new String[]{"skinDetail."}, new String[]{"oneKey"}, false);
        keys[4] = keys[3] + "/faceShape/" + filterParams(edit, new String[]{"shape."}, new String[]{"oneKey"}, false);
        // Sticker filtering works on a copy, so edit keeps the original layers for the keys built
        // from it.
        I1.t_2 runtimeEdit = edit.copy();
        I1.p_2 layers = new I1.p_2();
        if (runtimeEdit.fields.containsKey("stickerLayers")) {
            for (Object layerElement : runtimeEdit.getArray("stickerLayers").items) {
                I1.t_2 layer = ((I1.q_2) layerElement).asObject();
                // Only layers without an anchorMode of "manual" take part in the cached sticker
                // stage.
                if (!layer.fields.containsKey("anchorMode") || !CoordinateMapper.hasValue(layer, "anchorMode", "manual")) {
                    layers.add(layer);
                }
            }
        }
        // When stickerLayers exists but no layer survived, the sticker selection, asset and
        // "sticker." values are removed as well, so the stage 5 key carries no sticker input.
        if (layers.items.size() == 0 && runtimeEdit.fields.containsKey("stickerLayers")) {
            runtimeEdit.getObject("selections").putString("sticker", "off");
            runtimeEdit.getObject("assetIdentifiers").remove("sticker");
            // The key set is copied first because entries are removed while iterating.
            for (Object key : new ArrayList<>(runtimeEdit.getObject("values").fields.keySet())) {
                String name = (String) key;
                if (name.startsWith("sticker.")) {
                    runtimeEdit.getObject("values").remove(name);
                }
            }
        }
        runtimeEdit.put(layers, "stickerLayers");
        keys[5] = keys[4] + "/stickers/" + filterParams(runtimeEdit, new String[]{"sticker."}, new String[]{"sticker"}, true);
        keys[6] = keys[5] + "/body/" + filterParams(edit, new String[]{"body."}, new String[]{"oneKey"}, false);
        keys[7] = keys[6] + "/filter/" + filter + "/" + intensity;
        // The colour key is the runtime edit without geometry and layers, so changing geometry
        // alone does not invalidate any cached stage.
        I1.t_2 colorEdit = runtimeEdit.copy();
        colorEdit.remove("geometry");
        colorEdit.remove("stickerLayers");
        keys[8] = keys[7] + "/color/" + colorEdit;

        // changed[i] tells whether stage i alters the image; decode (0) and finish (8) always run.
        boolean[] changed = new boolean[9];
        changed[0] = true;
        changed[8] = true;
        for (int i = 1; i <= 4; i++) {
            // Face shape is checked even without customisation; stages 1 to 3 are skipped when the
            // beauty settings are not customised.
            if (i == 4) {
                changed[i] = BeautyPresets.hasShapeChanged(context, base);
            } else if (!BeautyPresets.isCustomized(context, base)) {
                changed[i] = false;
            } else if (i == 1) {
                float[] parameters = BeautyPresets.buildParamArray(
                        context, base, BeautyPresets.skinParamsOrdered,
                        new float[]{0.012f});
                boolean foundActive = false;
                // Skin smoothing counts as active if any of the first 11 parameters exceeds 1e-6.
                for (int parameterIndex = 0; parameterIndex < 11; parameterIndex++) {
                    if (parameters[parameterIndex] > 1.0e-6f) {
                        foundActive = true;
                        break;
                    }
                }
                changed[i] = foundActive;
            } else if (i == 2) {
                float[] parameters = BeautyPresets.buildParamArray(
                        context, base, BeautyPresets.makeupAndToneParams,
                        new float[0]);
                // Colour runs when a skin tone is chosen with strength at index 0, or a makeup
                // look with strength at index 2.
                changed[i] = (BeautyPresets.getSkinToneIndex(base) != 0 && parameters[0] > 1.0e-6f)
                        || (BeautyPresets.getMakeupIndex(base) != 0 && parameters[2] > 1.0e-6f);
            } else {
                float[] parameters = BeautyPresets.buildParamArray(
                        context, base, BeautyPresets.skinDetailParams,
                        new float[0]);
                boolean foundActive = false;
                for (int parameterIndex = 0; parameterIndex < 5; parameterIndex++) {
                    if (parameters[parameterIndex] > 1.0e-6f) {
                        foundActive = true;
                        break;
                    }
                }
                changed[i] = foundActive;
            }
        }
        changed[5] = !"off".equals(base.getStickerAsset()) || !base.getStickerLayers().isEmpty();
        changed[6] = BeautyPresets.hasBodyChanged(base);
        FilterEntry filterEntry = LutPresets.findPreset(base.getFilter());
        // The filter stage needs a preset that has a LUT and an intensity above zero.
        changed[7] = filterEntry != null && filterEntry.lut != null && base.getFilterIntensity() > 0;

        // A third distinct source clears all caches and bundles first, which bounds the cache to
        // two sources.
        if (!slotsBySource.containsKey(source) && slotsBySource.size() >= 2) {
            close();
        }
        ToolSlots bundle = slotsBySource.get(source);
        if (bundle == null) {
            slotsBySource.put(source, bundle = new ToolSlots());
        }
        // stopIndex counts the leading keys equal to the previous render's labels; minus one it is
        // the last stage still valid, e.g. keys 0 to 5 matching gives 5, and no previous labels
        // gives -1.
        int stopIndex = 0;
        if (bundle.labels != null) {
            while (stopIndex < 9 && keys[stopIndex].equals(bundle.labels[stopIndex])) {
                stopIndex++;
            }
        }
        stopIndex--;
        // Stepping back over unchanged stages lands on the last stage that actually draws, or 0;
        // stageCost gives that stage the highest priority.
        while (stopIndex > 0 && !changed[stopIndex]) {
            stopIndex--;
        }
        bundle.count = stopIndex;
        // A slot whose key still equals the current one keeps its bitmap with a refreshed
        // priority, if the cache still holds it; any other slot is evicted and cleared.
        for (int i = 0; i < 9; i++) {
            PreviewKey previous = bundle.slots[i];
            if (previous != null) {
                if (previous.equals(new PreviewKey(source, sourceVersion, workspace, i, keys[i]))) {
                    int cost = stageCost(source, i, stopIndex);
                    HashMap costByKey = cache.priorities;
                    if (costByKey.containsKey(previous)) {
                        costByKey.put(previous, cost);
                    }
                } else {
                    cache.evict(previous);
                    bundle.slots[i] = null;
                }
            }
        }
        // Stored for comparison on the next render of this source.
        bundle.labels = keys;

        Bitmap image = null;
        int completed = -1;
        try {
            try {
                // Searches from the last stage down for the deepest cached bitmap; it is copied as
                // mutable ARGB_8888 because the stage calls below take image without returning
                // one, so they work on it in place and the cached bitmap must stay intact.
                for (int i = 8; i >= 0; i--) {
                    checkCancelled(cancellation);
                    TimedResource entry = cache.get(new PreviewKey(source, sourceVersion, workspace, i, keys[i]));
                    if (entry instanceof GpuPreview) {
                        image = ((GpuPreview) entry).bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    } else {
                        image = null;
                    }
                    if (image != null) {
                        completed = i;
                        break;
                    }
                }
                filterEntry = LutPresets.findPreset(base.getFilter());
                // Resumes after the cached stage; with nothing cached completed is -1, so stage 0
                // decodes the source. Stages marked unchanged are skipped.
                for (int i = completed + 1; i < 9; i++) {
                    checkCancelled(cancellation);
                    if (!changed[i]) {
                        continue;
                    }
                    long stageStart = SystemClock.elapsedRealtimeNanos();
                    switch (i) {
                        case 0 -> image = BoundsMath.decodeSource(source, sourceVersion, base);
                        case 1, 2, 3, 4 -> BoundsMath.applyLocalStage(context, image, base, workspace,
                                (EditorEventAdapter) pipeline, i);
                        case 5 -> BoundsMath.applyEditStage(context, image, base, workspace,
                                (EditorEventAdapter) pipeline, false);
                        case 6 -> BoundsMath.applyToneStage(context, image, base, workspace);
                        case 7 -> BoundsMath.applyMaskStage(context, image, base, filterEntry);
                        case 8 -> BoundsMath.applyFinishStage(image, base);
                        default -> throw new AssertionError(i);
                    }
                    // Every stage except the decode is cached, priced with bundle.count as the
                    // stop index.
                    if (i > 0) {
                        PreviewKey key = new PreviewKey(source, sourceVersion, workspace, i, keys[i]);
                        cache.cacheBitmap(key, image, stageCost(source, i, bundle.count));
                        bundle.slots[i] = key;
                    }
                    checkCancelled(cancellation);
                    logPerf("stage=" + i + " ms=" + elapsedMs(stageStart));
                }
                checkCancelled(cancellation);
                // Geometry and the edit-aware pass run after the cached chain and are never
                // cached, which is why the colour key leaves geometry out.
                if (editAware) {
                    long geometryStart = SystemClock.elapsedRealtimeNanos();
                    image = BoundsMath.applyGeometry(image, base, true);
                    checkCancelled(cancellation);
                    logPerf("geometryMs=" + elapsedMs(geometryStart));
                    BoundsMath.applyEditStage(context, image, base, workspace, (EditorEventAdapter) pipeline, true);
                    checkCancelled(cancellation);
                }
                // The result belongs to the caller from here on and is no longer recycled on failure.
                Bitmap result = image;
                image = null;
                logPerf("edge=" + Math.max(source.getWidth(), source.getHeight())
                        + " fromStage=" + (completed + 1)
                        + " totalMs=" + elapsedMs(start)
                        + " hits=" + (cache.hitCount - cacheHits0)
                        + " cacheBytes=" + cache.currentSize
                        + " heapBytes=" + (Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()));
                return result;
            } catch (OutOfMemoryError oom) {
                close();
                throw new IOException("Not enough memory for photo preview", oom);
            }
        } catch (Throwable failure) {
            if (image != null && !image.isRecycled()) {
                image.recycle();
            }
            throw failure;
        }
    }

    /**
     * Mode 1 owns the stage cache and an EditorEventAdapter pipeline that shares it; activity and
     * executor stay null.
     */
    public PhotoPreviewRenderer() {
        this.mode = 1;
        this.cache = new BitmapCache();
        this.slotsBySource = new IdentityHashMap<>();
        this.pipeline = new EditorEventAdapter(18, this.cache);
        this.activity = null;
        this.executor = null;
    }

    /**
     * Without a catalog in test mode the result carries no prices or channels and status 3;
     * otherwise it lists a price for each billing period that has a product, the channels that
     * have a payment method, and status 2.
     */
    public static CatalogResult buildPlatformOptions(PurchaseCatalog productCatalog) {
        if (productCatalog == null || !productCatalog.testMode) {
            return new CatalogResult((EnumMap<BillingPeriod, PriceFormatter>) null, (EnumSet<PaymentChannel>) null, 3);
        }
        EnumMap<BillingPeriod, PriceFormatter> priceMap = new EnumMap<>(BillingPeriod.class);
        for (BillingPeriod planType : BillingPeriod.values()) {
            BillingProduct product = productCatalog.planFor(planType);
            if (product != null) {
                priceMap.put(planType, new PriceFormatter(planType, product.title,
                        product.originalPrice, product.price, product.originalPrice, product.currency));
            }
        }
        EnumSet<PaymentChannel> providers = EnumSet.noneOf(PaymentChannel.class);
        if (productCatalog.paymentMethodFor(PaymentChannel.WECHAT) != null) {
            providers.add(PaymentChannel.WECHAT);
        }
        if (productCatalog.paymentMethodFor(PaymentChannel.ALIPAY) != null) {
            providers.add(PaymentChannel.ALIPAY);
        }
        return new CatalogResult(priceMap, providers, 2);
    }

    /**
     * Throws when the thread is interrupted or the supplier reports cancellation; isInterrupted
     * leaves the interrupt flag set.
     */
    public static void checkCancelled(BooleanSupplier cancellation) {
        if (Thread.currentThread().isInterrupted()) {
            throw new CancellationException("Superseded photo preview");
        }
        if (cancellation.getAsBoolean()) {
            throw new CancellationException("Superseded photo preview");
        }
    }

    /** Set by the photo editor when the system asks it to trim memory; the caches are then released. */
    public volatile boolean lowMemory;

    /**
     * Runs on the render thread after the previews queued before a save: frees the preview caches
     * so the full-size save render has the memory.
     */
    public void encode() {
        close();
    }

    /**
     * Priority for a cached stage: the stop stage ranks highest, then stage 1, then the rest; e.g.
     * a 1200×900 source gives 15, 10 and 0, and a 640×480 one gives 25, 20 and 2.
     */
    public static int stageCost(Bitmap source, int stageIndex, int stopIndex) {
        if (Math.max(source.getWidth(), source.getHeight()) <= 800) {
            return stageIndex == stopIndex ? 25 : stageIndex == 1 ? 20 : 2;
        }
        return stageIndex == stopIndex ? 15 : stageIndex == 1 ? 10 : 0;
    }

    public static double elapsedMs(long startedNanos) {
        return (SystemClock.elapsedRealtimeNanos() - startedNanos) / 1_000_000d;
    }

    /**
     * Builds an object of the values whose names start with one of the prefixes, the named
     * selections under "selection/<name>", and optionally the layers and sticker asset; its text
     * form serves as a stage key.
     */
    public static String filterParams(I1.t_2 values, String[] valuePrefixes, String[] selectionNames,
                                      boolean includeLayers) {
        I1.t_2 filtered = new I1.t_2();
        I1.t_2 sourceValues = values.getObject("values");
        for (Object key : sourceValues.fields.keySet()) {
            String name = (String) key;
            for (String prefix : valuePrefixes) {
                if (name.startsWith(prefix)) {
                    filtered.put(sourceValues.get(name), name);
                    break;
                }
            }
        }
        for (String selectionName : selectionNames) {
            I1.q_2 selection = values.getObject("selections").get(selectionName);
            if (selection != null) {
                filtered.put(selection, "selection/" + selectionName);
            }
        }
        if (includeLayers) {
            filtered.put(values.get("stickerLayers"), "layers");
            filtered.put(values.getObject("assetIdentifiers").get("sticker"), "asset");
        }
        return filtered.toString();
    }

    public static void logPerf(String message) {
        Log.d(TAG, message);
    }

    @Override
    public final void close() {
        // Mode 0 flags cancellation and shuts its executor down with shutdownNow; otherwise it
        // closes the cache and drops all per-source bundles.
        switch (mode) {
            case 0 -> {
                cancelled = true;
                executor.shutdownNow();
            }
            default -> {
                cache.close();
                slotsBySource.clear();
            }
        }
    }
}
