/*
 * Runs one library action for an item id on behalf of the detail activity and posts the outcome
 * with runOnUiThread. Mode 0 saves the item to Photos, and any other mode deletes its negatives.
 * Both modes find the item by a linear scan of detailHelper's items. Any exception is logged and
 * turned into a toast.
 */
package app.camera;

import android.util.Log;

import com.mm.camera.ImageDetailActivity;

import app.camera.async.TaskRunnable;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

public final class MediaActionTask implements Runnable {
    public final int mode;
    public final ImageDetailActivity activity;
    public final String itemId;

    public MediaActionTask(ImageDetailActivity activity, String itemId, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.itemId = itemId;
    }

    @Override
    public final void run() {
        String id;
        switch (this.mode) {
            case 0: {
                int i = ImageDetailActivity.DEFAULT_INDEX;
                ImageDetailActivity viewer = this.activity;
                id = this.itemId;
                try {
                    MediaItem4 match = null;
                    for (MediaItem4 item : (List<MediaItem4>) viewer.detailHelper.getItems()) {
                        // equals is called on the requested id, so an item with a null id simply
                        // doesn't match.
                        if (id.equals(item.id)) {
                            match = item;
                            break;
                        }
                    }

                    // If no item had the id, match is still null and is passed to saveLibraryItem
                    // as is.
                    int code = MediaPublisher.saveLibraryItem(viewer, viewer.detailHelper, match);
                    // The rescan only overwrites match on a hit, so if the id is gone the pre-save
                    // item is still reported.
                    if (code == 1) {
                        // Re-read the library so the saved entry is reported if it is still present.
                        for (MediaItem4 item : (List<MediaItem4>) viewer.detailHelper.getItems()) {
                            if (id.equals(item.id)) {
                                match = item;
                                break;
                            }
                        }
                    }
                    // The UI task receives both the result code and the item that was found.
                    viewer.runOnUiThread(new TaskRunnable(viewer, match, code, 8));
                } catch (Exception e) {
                    Log.e("MMMediaDetail", "Unable to save media to Photos", e);
                    viewer.runOnUiThread(new ToastRunnable(viewer, 3));
                }
                return;
            }
            default: {
                int i = ImageDetailActivity.DEFAULT_INDEX;
                ImageDetailActivity viewer = this.activity;
                id = this.itemId;
                try {
                    // Only the negatives go away, and the item itself must remain listed
                    // afterwards.
                    viewer.detailHelper.deleteNegatives(Collections.singleton(id));
                    MediaItem4 match = null;
                    for (MediaItem4 item : (List<MediaItem4>) viewer.detailHelper.getItems()) {
                        if (id.equals(item.id)) {
                            match = item;
                            break;
                        }
                    }

                    // A vanished item becomes an IOException, so it shares the log-and-toast path
                    // with other failures.
                    if (match == null) {
                        throw new IOException("Rendered library item disappeared after negative deletion");
                    }
                    viewer.runOnUiThread(new ActionRunnable(17, viewer, match));
                } catch (Exception e) {
                    Log.e("MMMediaDetail", "Negative deletion failed", e);
                    viewer.runOnUiThread(new ToastRunnable(viewer, 2));
                }
            }
        }
    }
}
