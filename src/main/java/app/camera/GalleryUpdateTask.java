/*
 * Runnable that applies the outcome of a library operation to one of two screens, chosen by which
 * constructor built it. Mode 0 reports a load failure in the gallery, but only when the activity's
 * load ticket accepts this index, and then schedules a gallery refresh in every case. Mode 1 drops
 * the item at the clamped index from the image detail screen and either shows a remaining item or
 * closes the screen.
 */
package app.camera;

import android.widget.Toast;

import com.mm.camera.GalleryActivity;
import com.mm.camera.ImageDetailActivity;

public final class GalleryUpdateTask implements Runnable {
    /**
     * 0 for the gallery constructor, 1 for the detail constructor; run treats any value other than
     * 0 as the detail case.
     */
    public final int mode;
    public final LocalizedActivity target;
    public final int index;
    public final boolean silent;

    public GalleryUpdateTask(GalleryActivity target, int index, boolean silent) {
        this.mode = 0;
        this.target = target;
        this.index = index;
        this.silent = silent;
    }

    public GalleryUpdateTask(ImageDetailActivity target, boolean silent, int index) {
        this.mode = 1;
        this.target = target;
        this.silent = silent;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                GalleryActivity galleryActivity = (GalleryActivity) target;
                if (galleryActivity.loadTicket.tryConsume(this.index)) {
                    LibraryView libraryView = galleryActivity.galleryView;
                    if (libraryView != null) {
                        // Silent mode only redraws and shows a long toast; otherwise the failure
                        // is written into the view's library state as status 4 so the view itself
                        // displays it.
                        if (this.silent) {
                            libraryView.invalidate();
                            Toast.makeText(galleryActivity, 2131690204, Toast.LENGTH_LONG).show();
                        } else {
                            // Show the load failure inside the library view itself.
                            String message = galleryActivity.getString(2131690204);
                            MediaPickerState status = libraryView.library;
                            status.status = 4;
                            // A missing or blank resource string falls back to the built-in
                            // message.
                            status.errorMessage = message == null || message.trim().isEmpty()
                                    ? "Unable to load the MM Cam library."
                                    : message;
                            libraryView.refreshUi();
                            libraryView.invalidate();
                        }
                    }
                }
                // Runs whether or not the ticket was consumed or the view exists.
                galleryActivity.scheduleRefresh();
                return;
            default:
                ImageDetailActivity imageDetailActivity = (ImageDetailActivity) target;
                boolean silent = this.silent;
                int index = this.index;
                // After destruction nothing happens, not even the toast or the libraryChanged
                // flag.
                if (imageDetailActivity.destroyed) {
                    return;
                }
                imageDetailActivity.libraryChanged = true;
                if (!silent) {
                    Toast.makeText(imageDetailActivity, 2131689616, Toast.LENGTH_LONG).show();
                }
                // clampIndex is taken on the current size; a negative result skips the removal.
                int clampIndex = MediaPublisher.clampIndex(imageDetailActivity.items.size(), index);
                if (clampIndex >= 0) {
                    imageDetailActivity.items.remove(clampIndex);
                }
                // Close the screen once no item is left to show.
                int clampIndex2 = MediaPublisher.clampIndex(imageDetailActivity.items.size(), index);
                if (clampIndex2 < 0) {
                    imageDetailActivity.finish();
                    imageDetailActivity.overridePendingTransition(2130772012, 2130772018);
                    return;
                } else {
                    // With an item left, the overlay is hidden, paging is re-enabled and the pager
                    // gets the shortened list positioned at the clamped index.
                    imageDetailActivity.controlsView.setOverlayShown(false);
                    imageDetailActivity.pager.setEnabled(true);
                    imageDetailActivity.showItem(clampIndex2);
                    imageDetailActivity.pager.setItems(clampIndex2, imageDetailActivity.items);
                    return;
                }
        }
    }
}
