/*
 * Opens an asset as a GpuTexture by loading it through the loader with the stored manifest, then
 * building a preview image from it.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;

import java.io.IOException;

public final class AssetOpener {
    public final RecipePreviewBuilder loader;
    public final MMFilterCoreAssetManifest manifest;
    public final boolean compressed;

    public AssetOpener(RecipePreviewBuilder loader, MMFilterCoreAssetManifest manifest, boolean compressed) {
        this.loader = loader;
        this.manifest = manifest;
        this.compressed = compressed;
    }

    public final GpuTexture open(String path) throws IOException {
        MMFilterCore.Asset bytes = loader.loadAsset(path, manifest);
        // Paths under UIAssets/Settings/Timestamps/ are always built compressed, even when the
        // flag is false.
        boolean isTimestamp = path.startsWith("UIAssets/Settings/Timestamps/");
        return RecipePreviewBuilder.buildPreviewImage(bytes, compressed || isTimestamp);
    }
}
