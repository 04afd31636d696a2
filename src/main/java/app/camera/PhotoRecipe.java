/*
 * Holds a prepared filter-core recipe handle with its asset references and turns them into the
 * asset list for one frame. buildAssets picks at most one instant-frame asset and one overlay
 * asset from the frame's seed, border flag and option mode, loads only those among the deferred
 * candidates, and loads every other entry normally. close releases the handle once and drops the
 * references, after which buildAssets throws.
 */
package app.camera;

import android.content.Context;
import android.util.Log;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreAssets;
import com.mm.camera.filtercore.MMFilterCoreTimestampProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import keyexchange.FrameSelection;

public final class PhotoRecipe implements AutoCloseable {
    public final MMFilterCore.RecipeHandle handle;
    public final long timestamp;
    public final FrameSelection instantFrames;
    public final OldFilmAssetSelector overlayFrames;
    public String label;
    public boolean ready;
    public boolean closed;
    /**
     * Elements are ManifestAssetPair; an asset already present is used as is, otherwise its
     * manifest entry is loaded on each build.
     */
    public List assetRefs;

    public PhotoRecipe(MMFilterCore.RecipeHandle handle, List assetRefs, long timestamp, FrameSelection instantFrames, OldFilmAssetSelector overlayFrames) {
        this.handle = handle;
        this.assetRefs = assetRefs;
        this.timestamp = timestamp;
        this.instantFrames = instantFrames;
        this.overlayFrames = overlayFrames;
    }

    /**
     * signature supplies randomSeed, borderEnabled and optionMode; the timestamp provider data is
     * passed only when loading entries outside both deferred candidate groups.
     */
    public List buildAssets(Context context, MMFilterCoreTimestampProvider data, MMFilterCore.FrameContextV2 signature) throws IOException {
        if (closed) {
            throw new IOException("Prepared photo recipe is closed");
        }
        FrameSelection instant = instantFrames;
        String instantAsset = null;
        if (instant != null) {
            long seed = signature.randomSeed;
            boolean bordered = signature.borderEnabled != 0;
            int selection = signature.optionMode;
            // When the instant frame requires a border and this frame has it off, no instant asset
            // is chosen, and every instant candidate is skipped in the loop below.
            if (!instant.requiresBorder || bordered) {
                // A negative mode falls back to the default; mode 0 picks a frame from the seed.
                if (selection < 0) {
                    selection = instant.frameType;
                }
                // frameType may itself be negative, which is also out of range.
                if (selection < 0) {
                    throw FrameSelection.contractError("runtime instant_frame frame type is out of range");
                }
                List frames = (List) instant.payload;
                // selection is 1-based into frames, so a value equal to frames.size() is the last
                // valid one; e.g. with 3 frames, 3 picks frames.get(2) and 4 throws.
                if (selection > frames.size()) {
                    throw FrameSelection.contractError("runtime instant_frame frame type is out of range");
                }
                if (selection > 0) {
                    instantAsset = (String) frames.get(selection - 1);
                } else {
                    // Selection 0 picks an index from the seed, truncated to int and bounded by
                    // the list size.
                    instantAsset = (String) frames.get(FrameSelection.nextBoundedInt((int) seed, frames.size()));
                }
            }
        }
        String supportAsset = null;
        OldFilmAssetSelector overlay = overlayFrames;
        if (overlay != null) {
            // The overlay selector makes its own choice from the border flag and seed; a null
            // result means no overlay candidate is loaded.
            supportAsset = overlay.pickAsset(signature.borderEnabled, signature.randomSeed);
        }
        // The result keeps the order of assetRefs, with unselected candidates left out.
        ArrayList assets = new ArrayList(assetRefs.size());
        for (Object raw : assetRefs) {
            MMFilterCore.Asset asset = ((ManifestAssetPair) raw).asset;
            if (asset != null) {
                assets.add(asset);
                continue;
            }
            MMFilterCoreAssetManifest.Entry entry = ((ManifestAssetPair) raw).entry;
            // The instant check comes first, so a name listed as both an instant and an overlay
            // candidate follows the instant rule. Only the selected candidate is loaded, and
            // without the timestamp provider.
            if (instant != null && ((List) instant.payload).contains(entry.name)) {
                if (entry.name.equals(instantAsset)) {
                    assets.add(MMFilterCoreAssets.loadManifestAsset(ProtectedResources.getStore(context), entry, null, "CCDCamera/Resources"));
                }
                continue;
            }
            // Overlay candidates likewise load only the chosen one, also with a null timestamp
            // provider.
            if (overlay != null && overlay.assets.contains(entry.name)) {
                if (entry.name.equals(supportAsset)) {
                    assets.add(MMFilterCoreAssets.loadManifestAsset(ProtectedResources.getStore(context), entry, null, "CCDCamera/Resources"));
                }
                continue;
            }
            // Entries outside both candidate groups are always loaded, with the timestamp
            // provider.
            assets.add(MMFilterCoreAssets.loadManifestAsset(ProtectedResources.getStore(context), entry, data, "CCDCamera/Resources"));
        }
        // Logs how many candidates were deferred and whether one was decoded; any case where an
        // instant or overlay group exists but nothing was chosen is logged with the reason
        // border_disabled.
        if (instantAsset != null) {
            Log.i("MMPhotoPipeline", "instc assets deferred=" + ((List) instant.payload).size() + " decoded=1 selected=" + instantAsset);
        } else if (instant != null) {
            Log.i("MMPhotoPipeline", "instc assets deferred=" + ((List) instant.payload).size() + " decoded=0 reason=border_disabled");
        }
        if (supportAsset != null) {
            Log.i("MMPhotoPipeline", "ofm assets deferred=" + overlay.assets.size() + " decoded=1 selected=" + supportAsset);
        } else if (overlay != null) {
            Log.i("MMPhotoPipeline", "ofm assets deferred=" + overlay.assets.size() + " decoded=0 reason=border_disabled");
        }
        // An unmodifiable view, so callers cannot add or remove assets.
        return Collections.unmodifiableList(assets);
    }

    @Override
    public void close() {
        // Repeated close calls return here, so the handle is closed only once.
        if (closed) {
            return;
        }
        closed = true;
        handle.close();
        // Drops the references; buildAssets throws from now on because closed is set.
        assetRefs = Collections.emptyList();
    }
}
