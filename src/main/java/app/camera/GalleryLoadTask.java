/*
 * Applies a freshly loaded item list to the activity's gallery view, but only while the activity's
 * load ticket still accepts this task's token. Stale loads are dropped this way. When applied, it
 * evicts cached thumbnails whose names are gone and replaces and sorts the library items. It then
 * sets the status and restores the earlier selection or scroll offset, or resets to the top.
 * Finally it requests thumbnails and a redraw. scheduleRefresh runs in every case.
 */
package app.camera;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.util.Log;
import android.util.LruCache;

import com.mm.camera.GalleryActivity;

import java.util.ArrayList;
import java.util.HashSet;

public final class GalleryLoadTask implements Runnable {
        public final GalleryActivity activity;
        public final int token;
        public final ArrayList<SessionMetadata> items;
        public final boolean restoreSelection;
        public final String selectionId;
        public final boolean scrollToStart;

        public GalleryLoadTask(GalleryActivity activity, int token, ArrayList<SessionMetadata> items,
                boolean restoreSelection, String selectionId, boolean scrollToStart) {
            this.activity = activity;
            this.token = token;
            this.items = items;
            this.restoreSelection = restoreSelection;
            this.selectionId = selectionId;
            this.scrollToStart = scrollToStart;
        }

        @Override
        public final void run() {
            GalleryActivity outer = activity;
            // If the token is rejected or there is no gallery view, the whole update is skipped.
            if (outer.loadTicket.tryConsume(token) && outer.galleryView != null) {
                outer.galleryView.executor = outer.thumbExecutor;
                // Keep the previous offset only when this reload preserves the selection;
                // otherwise snap to the top for a fresh view.
                float previousOffset = outer.galleryView.scrollState.offset;
                // With restoreSelection set and no explicit id, the key at the top of the visible
                // area becomes the anchor.
                String preferredSelection = restoreSelection && selectionId == null
                    ? outer.galleryView.topVisibleKey() : selectionId;
                // Names are gathered by displayName, the same key the bitmap cache uses.
                java.util.Set<String> currentNames = new HashSet<String>(items.size());
                for (SessionMetadata item : items) {
                    currentNames.add(item.displayName);
                }
                // Loops over a copy of the keys because entries are removed from the cache during
                // the loop.
                for (String name : new ArrayList<String>(
                    outer.galleryView.bitmapCache.snapshot().keySet())) {
                    if (!currentNames.contains(name)) {
                        LibraryView.recycleIfPresent((Bitmap) outer.galleryView.bitmapCache.remove(name));
                    }
                }
                outer.galleryView.library.items.clear();
                outer.galleryView.library.items.addAll(items);
                outer.galleryView.library.sortItems();
                outer.galleryView.library.pruneSelection();
                // Status becomes 3 when nothing is visible after pruning, and 2 otherwise.
                outer.galleryView.library.status =
                    outer.galleryView.library.getVisibleItems().isEmpty() ? 3 : 2;
                outer.galleryView.library.anchorId = null;
                outer.galleryView.updateGridMetrics();
                outer.galleryView.rebuildFilters();
                // Restore the exact visible selection/scroll context after in-place reloads.
                if (restoreSelection) {
                    // If the preferred key cannot be scrolled to, the offset saved before the
                    // reload is used instead.
                    if (!outer.galleryView.scrollToKey(preferredSelection)) {
                        outer.galleryView.scrollState.setScroll(previousOffset);
                    }
                    outer.galleryView.needsScrollRestore = false;
                } else {
                    outer.galleryView.scrollState.offset = 0f;
                    outer.galleryView.restoreScroll();
                }
                outer.galleryView.refreshUi();
                outer.galleryView.requestThumbnails();
                outer.galleryView.invalidate();
                if (scrollToStart) {
                    outer.galleryView.restoreScroll();
                }
                // The logged time is measured from the activity's lastLoadTime.
                Log.i("MMLibraryPerf", "load_ms="
                    + (SystemClock.elapsedRealtime() - outer.lastLoadTime)
                    + " items=" + items.size());
            }
            // This runs even when the token was stale, so refreshes keep being scheduled.
            outer.scheduleRefresh();
        }
    }
