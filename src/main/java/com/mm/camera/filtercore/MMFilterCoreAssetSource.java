/*
 * Abstracts opening an asset path as a stream, so the manifest loader can read from an Android
 * AssetManager in streaming mode through fromAssetManager, or from any other opener.
 */
package com.mm.camera.filtercore;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/** Streaming source of FilterCore assets. */
public interface MMFilterCoreAssetSource {
    InputStream open(String assetPath) throws IOException;

    static MMFilterCoreAssetSource fromAssetManager(AssetManager assets) {
        if (assets == null) {
            throw new IllegalArgumentException("Android AssetManager is required");
        }
        return assetPath -> assets.open(assetPath, AssetManager.ACCESS_STREAMING);
    }
}
