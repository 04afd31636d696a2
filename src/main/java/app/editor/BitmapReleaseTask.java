package app.editor;

import android.graphics.Bitmap;

import java.util.Map;

/**
 * Hands the bitmaps to the session's view, or recycles them once the session is released.
 */
public final class BitmapReleaseTask implements Runnable {

    public final int mode;
    public final EditorSession owner;
    public final Map values;

    public BitmapReleaseTask(EditorSession owner, Map values, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.values = values;
    }

    /**
     * The released flag is read when the task runs. Bitmaps arriving after release are recycled
     * instead of handed to the view.
     */
    @Override public void run() {

        // Mode 0 delivers the filter previews, and every other mode the option previews.
        switch (mode) {
            case 0 -> {
                if (owner.released) {
                    // Every map value must be a Bitmap, or this cast throws.
                    for (Object object : values.values()) {
                        EditorSession.recycleBitmap((Bitmap) object);
                    }
                } else {
                    owner.view.setFilterPreviews(values);
                }
            }

            default -> {
                if (owner.released) {
                    for (Object object : values.values()) {
                        EditorSession.recycleBitmap((Bitmap) object);
                    }
                } else {
                    owner.view.setOptionPreviews(values);
                }
            }
        }
    }
}
