/*
 * Asset source for the filter core that opens assets through ProtectedResources. It keeps the
 * camera catalog as a serialized string in private shared preferences. loadCatalog parses the
 * stored string and adds the built-in camera and recipe names, and saveCatalog writes the catalog
 * back.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;

import com.mm.camera.filtercore.MMFilterCoreAssetSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashSet;

import app.catalog.CameraCatalog;

public final class PreferenceAssetSource implements MMFilterCoreAssetSource {
    public final Context context;

    public PreferenceAssetSource(Context context) {
        this.context = context;
    }

    public PreferenceAssetSource(LocalizedActivity activity) {
        // Uses the application context, so this source keeps no reference to the activity.
        this.context = activity.getApplicationContext();
    }

    @Override
    public InputStream open(String assetPath) throws IOException {
        return ProtectedResources.openResource(context, assetPath);
    }

    public CameraCatalog loadCatalog() {
        final CameraCatalog catalog = CameraCatalog.parse(
                prefs().getString("preferences", "")
        );
        catalog.addKnownNames(collectKnownNames());
        return catalog;
    }

    public void saveCatalog(CameraCatalog catalog) {
        if (catalog != null) {
            // A null catalog is ignored. apply() commits in memory and writes to disk
            // asynchronously.
            prefs().edit().putString("preferences", catalog.serialize()).apply();
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("mm-camera-catalog-v1", Context.MODE_PRIVATE);
    }

    public static LinkedHashSet<String> collectKnownNames() {
        final LinkedHashSet<String> names = new LinkedHashSet<>();
        final CameraModel[] cameras = CameraMediaUtils.photoCameras;
        // Reads the first 38 camera names and 13 recipe names, so shorter arrays throw
        // ArrayIndexOutOfBoundsException. Duplicate names collapse, and first-seen order is kept.
        for (int i = 0; i < 38; i++) {
            names.add(cameras[i].name);
        }
        final ExtendedRecipe[] recipes = CameraMediaUtils.extendedRecipes;
        for (int i = 0; i < 13; i++) {
            names.add(recipes[i].name);
        }
        return names;
    }
}
