/*
 * Main-thread delivery of a map of preview bitmaps to the photo editor. Kind 0 hands the map to
 * setFilterPreviews and any other kind to setOptionPreviews. If the activity has already been
 * destroyed, every bitmap in the map is recycled instead, since no view will take them.
 */
package app.editor;

import android.graphics.Bitmap;

import com.mm.camera.editor.PhotoEditorActivity;

import java.util.Collection;
import java.util.Map;

public final class RecycleOrApplyTask implements Runnable {
    public final int kind;
    public final PhotoEditorActivity activity;
    public final Map bitmaps;

    public RecycleOrApplyTask(PhotoEditorActivity activity, Map bitmaps, int revision) {
        // Despite the parameter name, this value only selects which editor setter run calls.
        this.kind = revision;
        this.activity = activity;
        this.bitmaps = bitmaps;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
            {
                // The destroyed check runs when the task executes, so bitmaps decoded before
                // teardown are still freed.
                if (this.activity.destroyed) {
                    for (Bitmap bitmap : (Collection<Bitmap>) this.bitmaps.values()) {
                        PhotoEditorActivity.recycleBitmap(bitmap);
                    }
                    break;
                }
                this.activity.editorView.setFilterPreviews(this.bitmaps);
                break;
            }
            default:
            {
                if (this.activity.destroyed) {
                    for (Bitmap bitmap : (Collection<Bitmap>) this.bitmaps.values()) {
                        PhotoEditorActivity.recycleBitmap(bitmap);
                    }
                    break;
                }
                this.activity.editorView.setOptionPreviews(this.bitmaps);
                break;
            }
        }
    }
}
