/*
 * Declares how a filter-core asset is loaded from a path string; any read failure is reported as
 * an IOException.
 */
package app.camera;

import com.mm.camera.filtercore.MMFilterCore;

import java.io.IOException;

public interface AssetLoader {
  MMFilterCore.Asset loadAsset(String path) throws IOException;
}
