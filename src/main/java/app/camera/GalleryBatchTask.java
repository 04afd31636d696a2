package app.camera;

import android.util.Log;
import android.widget.Toast;

import com.mm.camera.GalleryActivity;

import java.util.List;

/**
 * Deletes the gallery's selected items, on the export executor (mode 1): each item leaves the
 * library (its entry and its files) and then its copies in Photos. Progress goes to the gallery
 * after every item; the end (mode 2 all deleted, mode 3 some failed) reloads the gallery on the UI
 * thread.
 */
public final class GalleryBatchTask implements Runnable {
    public final GalleryActivity activity;
    public final List items;
    public final String label;
    public final int mode;

    public GalleryBatchTask(GalleryActivity activity, List items, String label, int mode) {
        this.activity = activity;
        this.items = items;
        this.label = label;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 1) {
            deleteAll();
            return;
        }
        LibraryView view = activity.galleryView;
        if (view != null) {
            view.busy = false;
            view.library.clearSelection();
            view.refreshAll();
        }
        if (mode == 3) {
            Toast.makeText(activity, com.mm.camera.R.string.detail_delete_failed, Toast.LENGTH_LONG).show();
        }
        activity.loadItems(null, true, true);
    }

    public final void deleteAll() {
        int failed = 0;
        FilmRollLibrary library = new FilmRollLibrary(activity);
        List<MediaItem4> stored;
        try {
            stored = library.items();
        } catch (Exception e) {
            Log.e("MMLibrary", "Unable to read the library", e);
            activity.runOnUiThread(new GalleryBatchTask(activity, items, label, 3));
            return;
        }
        for (int i = 0; i < items.size(); i++) {
            String id = ((SessionMetadata) items.get(i)).displayName;
            MediaItem4 match = null;
            for (MediaItem4 item : stored) {
                if (item.id.equals(id)) {
                    match = item;
                    break;
                }
            }
            try {
                if (match == null) throw new java.io.IOException("Missing MM Cam library item " + id);
                library.deleteRecord(id);
                if (!activity.deleteItem(match)) failed++;
            } catch (Exception e) {
                Log.e("MMLibrary", "Unable to delete " + id, e);
                failed++;
            }
            activity.runOnUiThread(new GalleryCallbackTask(activity, label, i + 1, items, 0));
        }
        CameraEventBus.notifyListeners();
        activity.runOnUiThread(new GalleryBatchTask(activity, items, label, failed == 0 ? 2 : 3));
    }
}
