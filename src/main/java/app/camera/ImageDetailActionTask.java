/*
 * Runs one action from the photo detail screen's controls, chosen by the action code: 0 closes the
 * screen, 1 opens the photo editor, 2 shows a two-item share dialog, 3 calls shareItem, 4 toggles
 * the favorite flag, 5 calls exportMedia, and any other code asks to confirm deletion. Each action
 * reaches the ImageDetailActivity through the presenter's contract delegate and does nothing when
 * that contract is null. Every action except closing is ignored while the presenter is pending,
 * which ImageDetailDialogListener sets before it submits background work.
 */
package app.camera;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import com.mm.camera.ImageDetailActivity;
import com.mm.camera.editor.PhotoEditorActivity;

import dialogs.DialogBuilder;

import java.io.File;
import java.util.Locale;

public final class ImageDetailActionTask implements Runnable {
    public final int action;
    public final PhotoDetailChrome presenter;

    public ImageDetailActionTask(PhotoDetailChrome presenter, int action) {
        this.action = action;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        String sourcePath = null;
        PhotoDetailChrome presenter = this.presenter;
        switch (this.action) {
            case 0: {
                UiContract callback = presenter.contract;
                if (callback == null) return;
                // The delegate is cast to ImageDetailActivity, so the contract must belong to that
                // activity.
                ImageDetailActivity activity = (ImageDetailActivity) callback.delegate;
                activity.finish();
                activity.overridePendingTransition(2130772012, 2130772018);
                return;
            }
            case 1: {
                // Editing needs an idle and editable presenter, a loaded item and a screen that is
                // not in video mode.
                if (presenter.pending) return;
                if (!presenter.editable) return;
                UiContract callback = presenter.contract;
                if (callback == null) return;
                ImageDetailActivity activity = (ImageDetailActivity) callback.delegate;
                if (activity.currentItem == null) return;
                if (activity.isVideo) return;
                Intent intent = new Intent(activity, PhotoEditorActivity.class);
                intent.putExtra("com.mm.camera.editor.extra.MEDIA_KIND", "photo");
                // Prefers a readable file path: the video file for an item of kind video,
                // otherwise the primary file. A missing path, or a path that is not a file, leaves
                // sourcePath null.
                MediaItem4 item = activity.currentItem;
                if (item != null) {
                    File videoFile;
                    if ("video".equals(item.kind) && (videoFile = item.videoFile) != null && videoFile.isFile()) {
                        sourcePath = videoFile.getAbsolutePath();
                    } else {
                        File file = item.primaryFile;
                        if (file != null && file.isFile()) {
                            sourcePath = file.getAbsolutePath();
                        }
                    }
                }
                // Without a file path the editor gets the on-screen content URI instead, with flag
                // 1, the read grant, so it can open it. If both are missing the intent carries
                // neither.
                if (sourcePath != null) {
                    intent.putExtra("com.mm.camera.editor.extra.SOURCE_PATH", sourcePath);
                } else {
                    Uri currentUri = activity.currentUri;
                    if (currentUri != null) {
                        intent.setData(currentUri);
                        intent.addFlags(1);
                    }
                }
                if (activity.currentItem != null) {
                    intent.putExtra("com.mm.camera.editor.extra.PROJECT_ID", activity.currentItem.id);
                    intent.putExtra("com.mm.camera.editor.extra.CAMERA_IDENTIFIER", activity.currentItem.cameraId);
                    intent.putExtra("com.mm.camera.editor.extra.PRESET_IDENTIFIER", activity.currentItem.presetId);
                }
                // The editor's result comes back to the activity under this request code.
                activity.startActivityForResult(intent, 19714);
                return;
            }
            case 2: {
                if (presenter.pending) return;
                UiContract callback = presenter.contract;
                if (callback == null) return;
                ImageDetailActivity activity = (ImageDetailActivity) callback.delegate;
                // Both dialog items go to ImageDetailDialogListener action 2, whose default branch
                // opens the system chooser for the first item and calls shareItem for the second.
                activity.showDialog(DialogBuilder.newBuilder(activity).setTitle(2131689614).setItems(new CharSequence[]{activity.getString(activity.isVideo ? 2131690223 : 2131690207), activity.getString(2131689612)}, new ImageDetailDialogListener(activity, 2)).setNegativeButton(2131689551, null).create());
                return;
            }
            case 3: {
                if (presenter.pending) return;
                UiContract callback = presenter.contract;
                if (callback == null) return;
                ((ImageDetailActivity) callback.delegate).shareItem();
                return;
            }
            case 4: {
                if (presenter.pending) return;
                UiContract callback = presenter.contract;
                if (callback == null) return;
                ImageDetailActivity activity = (ImageDetailActivity) callback.delegate;
                // Toggling needs a current item whose index lies inside the list, so an index of
                // -1 or one past the end does nothing.
                if (activity.currentItem == null) return;
                int index = activity.currentIndex;
                if (index < 0 || index >= activity.items.size()) return;
                // The start time is used for the feedback log below and is also handed to the
                // persist task.
                long startNanos = SystemClock.elapsedRealtimeNanos();
                MediaItem4 item = activity.currentItem;
                String id = item.id;
                boolean favorite = !item.favorite;
                MediaItem4 updated = item.withFavorite(favorite);
                // Each toggle takes the next number from lastEventNanos, so two quick taps get,
                // for example, 8 and then 9. That number travels with the pending flag, the
                // persist task and the failure callback.
                long sequence = activity.lastEventNanos + 1L;
                activity.lastEventNanos = sequence;
                // putIfAbsent keeps the flag as it was before the first unsaved toggle, so a
                // second toggle before saving leaves that first value in place.
                activity.favoriteFlags.putIfAbsent(id, activity.currentItem.favorite);
                activity.pendingFavorites.put(id, new TimedFlag(favorite, sequence));
                // The screen changes before the write runs in the background. The time up to this
                // point is logged in milliseconds, so 2,500,000 ns prints as 2.50.
                activity.setFavorite(id, favorite);
                Object[] args = new Object[]{(SystemClock.elapsedRealtimeNanos() - startNanos) / 1E06, favorite};
                Log.i("MMLibraryPerf", String.format(Locale.US, "favorite_feedback_ms=%.2f target=%s", args));
                try {
                    activity.workerExecutor.execute(new FavoritePersistTask(activity, id, favorite, sequence, startNanos, updated));
                }
                catch (RuntimeException runtimeException) {
                    // If the executor rejects the task, the failure is reported with the same
                    // sequence number and item id.
                    activity.onFavoriteFailed(sequence, id, runtimeException);
                }
                return;
            }
            case 5: {
                if (presenter.pending) return;
                UiContract callback = presenter.contract;
                if (callback == null) return;
                ((ImageDetailActivity) callback.delegate).exportMedia();
                return;
            }
            default: {
                if (presenter.pending) return;
                UiContract callback = presenter.contract;
                if (callback == null) return;
                ImageDetailActivity activity = (ImageDetailActivity) callback.delegate;
                // The confirm button maps to listener action 0, and Cancel has no listener.
                AlertDialog.Builder builder = DialogBuilder.newBuilder(activity).setTitle(2131689594).setMessage(2131689593).setNegativeButton(2131689551, null).setPositiveButton(2131689592, new ImageDetailDialogListener(activity, 0));
                MediaItem4 item = activity.currentItem;
                // The neutral button, which maps to listener action 1, is added only for removable
                // items.
                if (item != null && item.removable) {
                    builder.setNeutralButton(2131689596, new ImageDetailDialogListener(activity, 1));
                }
                activity.showDialog(builder.create());
                return;
            }
        }
    }
}
