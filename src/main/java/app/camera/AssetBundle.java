/*
 * Holds a byte buffer together with the filter-core asset manifest that describes it, plus a
 * per-bundle map that starts empty.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCoreAssetManifest;

import java.nio.ByteBuffer;
import java.util.HashMap;

public final class AssetBundle {
    public final ByteBuffer buffer;
    /**
     * Created empty for each bundle; nothing here fills it.
     */
    public final HashMap cache = new HashMap();
    public final MMFilterCoreAssetManifest manifest;

    public AssetBundle(ByteBuffer buffer, MMFilterCoreAssetManifest manifest) {
        this.buffer = buffer;
        this.manifest = manifest;
    }
}
