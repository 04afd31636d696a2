/*
 * Holds a filter-core manifest entry together with its asset, in two final fields set by the
 * constructor.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;

/**
 * Pairs an asset with its manifest entry.
 */
public final class ManifestAssetPair {
    public final MMFilterCoreAssetManifest.Entry entry;
    public final MMFilterCore.Asset asset;

    public ManifestAssetPair(MMFilterCoreAssetManifest.Entry manifestEntry, MMFilterCore.Asset asset) {
        this.entry = manifestEntry;
        this.asset = asset;
    }
}
