/*
 * Loads the film-roll library on a background thread and returns the result to the gallery on its
 * UI thread. run converts every library item into a SessionMetadata and posts a GalleryLoadTask
 * with that list and the stored index, showResult, folderPath and forceRefresh; on failure it logs
 * and posts a GalleryUpdateTask with only index and showResult.
 */
package app.camera;

import android.net.Uri;
import android.util.Log;

import com.mm.camera.GalleryActivity;

import java.util.ArrayList;
import java.util.List;

public final class LibraryLoadTask implements Runnable {
    public final GalleryActivity activity;
    public final int index;
    public final boolean showResult;
    public final String folderPath;
    public final boolean forceRefresh;

    public LibraryLoadTask(GalleryActivity galleryActivity, int index, boolean showResult, String folderPath, boolean forceRefresh) {
        this.activity = galleryActivity;
        this.index = index;
        this.showResult = showResult;
        this.folderPath = folderPath;
        this.forceRefresh = forceRefresh;
    }

    @Override
    public final void run() {
        int index = this.index;
        boolean showResult = this.showResult;
        String folderPath = this.folderPath;
        boolean forceRefresh = this.forceRefresh;
        int zeroValue = GalleryActivity.ZERO_VALUE;
        GalleryActivity galleryActivity = this.activity;
        galleryActivity.getClass();
        try {
            ArrayList sessions = new ArrayList();
            for (MediaItem4 item : (List<MediaItem4>) new FilmRollLibrary(galleryActivity).items()) {
                Uri uri = item.uri;
                // A missing uri becomes a null string instead of the item being skipped.
                sessions.add(new SessionMetadata(item.displayName, uri == null ? null : uri.toString(), item.file.getAbsolutePath(), item.mediaType, item.appName, item.style, item.createdAt, item.hasAudio, item.hasDepth));
            }
            galleryActivity.runOnUiThread(new GalleryLoadTask(galleryActivity, index, sessions, showResult, folderPath, forceRefresh));
        } catch (Exception | LinkageError | OutOfMemoryError e) {
            Log.e("MMLibraryPerf", "Library load failed", e);
            galleryActivity.runOnUiThread(new GalleryUpdateTask(galleryActivity, index, showResult));
        }
    }
}
