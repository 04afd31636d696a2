package app.camera;

import android.util.Log;

import com.mm.camera.GalleryActivity;

import java.util.List;

/**
 * Deletes the gallery's selected items on the export executor: each item leaves the library (its
 * ledger entry and its files), then its copies in Photos go. Progress goes to the gallery after
 * every item. At the end DeleteResultToast reports the counts on the UI thread and the gallery
 * reloads.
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
        int deleted = 0;
        int skipped = 0;
        FilmRollLibrary library = new FilmRollLibrary(activity);
        List<MediaItem4> stored = null;
        try {
            stored = library.items();
        } catch (Exception e) {
            Log.e("MMLibrary", "Unable to read the library", e);
        }
        for (int i = 0; i < items.size(); i++) {
            String id = ((SessionMetadata) items.get(i)).displayName;
            MediaItem4 match = null;
            if (stored != null) {
                for (MediaItem4 item : stored) {
                    if (item.id.equals(id)) {
                        match = item;
                        break;
                    }
                }
            }
            try {
                if (match == null) throw new java.io.IOException("Missing MM Cam library item " + id);
                library.deleteRecord(id);
                // The private copy is gone; a system copy that can't be removed is only logged.
                if (!activity.deleteItem(match)) Log.w("MMLibrary", "System copy of " + id + " remains");
                deleted++;
            } catch (Exception e) {
                Log.e("MMLibrary", "Unable to delete " + id, e);
                skipped++;
            }
            activity.runOnUiThread(new GalleryCallbackTask(activity, label, i + 1, items, 0));
        }
        CameraEventBus.notifyListeners();
        final DeleteResultToast result = new DeleteResultToast(activity, 0, deleted, skipped);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                result.run();
                activity.loadItems(null, true, true);
            }
        });
    }
}
