/*
 * Reports the outcome of a gallery delete on the activity, as a Runnable built with the request,
 * done and skipped counts. It does nothing if the gallery view is gone. Otherwise it clears the
 * busy indicator; when requestCount is 0 it also clears the selection, refreshes the view and
 * shows a completed message. A nonzero requestCount selects a canceled message instead.
 */
package app.camera;

import android.widget.Toast;

import com.mm.camera.GalleryActivity;
import com.mm.camera.R;

public final class DeleteResultToast implements Runnable {
    public final GalleryActivity activity;
    public final int requestCount;
    public final int doneCount;
    public final int skippedCount;

    public DeleteResultToast(GalleryActivity activity, int requestCount, int doneCount, int skippedCount) {
        this.activity = activity;
        this.requestCount = requestCount;
        this.doneCount = doneCount;
        this.skippedCount = skippedCount;
    }

    @Override
    public final void run() {
        GalleryActivity galleryActivity = this.activity;
        LibraryView galleryView = galleryActivity.galleryView;
        if (galleryView == null) {
            return;
        }
        galleryView.showBusy(null, false);
        int requested = this.requestCount;
        // Only the zero-requestCount path clears the selection and refreshes the view.
        if (requested == 0) {
            LibraryView view = galleryActivity.galleryView;
            view.library.clearSelection();
            view.refreshAll();
        }
        // Done and skipped items together make the reported total; for example, 3 done and 1
        // skipped gives 4.
        int total = this.doneCount + this.skippedCount;
        // The zero message wins whenever nothing was done, even if some items were skipped.
        if (requested == 0 && this.doneCount == 0) {
            Toast.makeText(galleryActivity, R.string.delete_results_zero, Toast.LENGTH_SHORT).show();
        } else if (requested == 0) {
            Toast.makeText(galleryActivity, galleryActivity.getString(R.string.delete_results_deleted, Integer.valueOf(total)), Toast.LENGTH_SHORT).show();
        } else if (total > 0) {
            Toast.makeText(galleryActivity, galleryActivity.getString(R.string.delete_results_canceled_and_total, Integer.valueOf(total), Integer.valueOf(requested)), Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(galleryActivity, R.string.delete_results_canceled, Toast.LENGTH_LONG).show();
        }
    }

}
