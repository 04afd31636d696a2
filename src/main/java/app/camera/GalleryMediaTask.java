package app.camera;

import android.util.Log;
import android.widget.Toast;

import com.mm.camera.GalleryActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets or clears the favorite mark of the gallery's selected items in the library, on the export
 * executor. favorite is true unless every item already was one. Success hands the changed ids to
 * BackgroundImportTask kind 0, which updates the shown items; a failure ends the busy state with a
 * message.
 */
public final class GalleryMediaTask implements Runnable {
    public final GalleryActivity activity;
    public final List items;
    public final boolean favorite;
    public final int mode;

    public GalleryMediaTask(GalleryActivity activity, List items, boolean favorite, int mode) {
        this.activity = activity;
        this.items = items;
        this.favorite = favorite;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode != 2) {
            // The failure, on the UI thread.
            LibraryView view = activity.galleryView;
            if (view != null) {
                view.busy = false;
                view.refreshAll();
            }
            Toast.makeText(activity, com.mm.camera.R.string.favorite_update_failed, Toast.LENGTH_LONG).show();
            return;
        }
        ArrayList<String> changed = new ArrayList<>();
        try {
            FilmRollLibrary library = new FilmRollLibrary(activity);
            for (Object value : items) {
                String id = ((SessionMetadata) value).displayName;
                library.persist(id, favorite);
                changed.add(id);
            }
        } catch (Exception e) {
            Log.e("MMLibrary", "Unable to update favorites", e);
            activity.runOnUiThread(new GalleryMediaTask(activity, items, favorite, 0));
            return;
        }
        activity.runOnUiThread(new BackgroundImportTask(activity, changed, favorite, changed.size(), 0));
    }
}
