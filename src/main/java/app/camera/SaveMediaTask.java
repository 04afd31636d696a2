package app.camera;

import android.util.Log;
import android.widget.Toast;

import com.mm.camera.GalleryActivity;
import com.mm.camera.R;

import java.util.HashMap;
import java.util.List;

/**
 * Saves the gallery's selected items to Photos. Mode 0 runs on the export executor: each item is
 * looked up in the library by its id and published to MediaStore, and the progress goes to the
 * gallery after every item. It then posts itself in mode 1 (all saved) or mode 2 (some failed) to
 * the UI thread, which ends the busy state and tells the result.
 */
public final class SaveMediaTask implements Runnable {
    public final GalleryActivity activity;
    public final List items;
    public final String caption;
    public final int mode;

    public SaveMediaTask(GalleryActivity activity, List items, String caption, int mode) {
        this.activity = activity;
        this.items = items;
        this.caption = caption;
        this.mode = mode;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            saveAll();
            return;
        }
        LibraryView view = activity.galleryView;
        if (view != null) {
            view.busy = false;
            view.library.clearSelection();
            view.refreshUi();
            view.invalidate();
        }
        if (!activity.isFinishing()) {
            Toast.makeText(activity, mode == 1 ? R.string.event_photo_saved : R.string.photo_export_failed,
                    Toast.LENGTH_LONG).show();
        }
    }

    public final void saveAll() {
        int failed = 0;
        try {
            FilmRollLibrary library = new FilmRollLibrary(activity);
            HashMap<String, MediaItem4> byId = new HashMap<>();
            for (MediaItem4 item : library.items()) byId.put(item.id, item);
            for (int i = 0; i < items.size(); i++) {
                SessionMetadata meta = (SessionMetadata) items.get(i);
                try {
                    MediaItem4 item = byId.get(meta.displayName);
                    if (item == null) throw new java.io.IOException("Missing MM Cam library item");
                    ColorTools.saveLibraryItem(activity, library, item);
                } catch (Exception e) {
                    Log.e("MMLibrary", "Unable to save media to Photos", e);
                    failed++;
                }
                activity.runOnUiThread(new GalleryCallbackTask(activity, caption, i + 1, items, 0));
            }
        } catch (Exception e) {
            Log.e("MMLibrary", "Unable to read the library", e);
            failed = Math.max(1, failed);
        }
        CameraEventBus.notifyListeners();
        activity.runOnUiThread(new SaveMediaTask(activity, items, caption, failed == 0 ? 1 : 2));
    }
}
