package app.editor;

import android.net.Uri;

/**
 * A workspace editor that works on a rendered result of the studio photo (cutout, enhancement,
 * privacy). Each implements what it supports; the rest keep these defaults.
 */
public interface RenderResult extends EditorSession2 {
    /** An image picked for this editor; replace tells whether it replaces the current one. */
    default void loadImage(Uri uri, boolean replace) {
    }

    /** True when the editor has a result to export. */
    default boolean canExport() {
        return isReady();
    }

    /** Stops the work in progress. */
    default void cancel() {
    }

    /** Releases the editor; one whose cancel ends all of its work releases through it. */
    @Override
    default void release() {
        cancel();
    }

    /** Closes the editor, releasing its work. */
    default void requestClose() {
        release();
    }

    default void onBackPressed() {
        cancel();
    }

    @Override
    default void handleBack() {
        onBackPressed();
    }
}
