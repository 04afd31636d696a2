/*
 * Runnable that, when run, reports progress to the activity's gallery view by passing the current
 * index, the size of the item list and the label to showProgress; nothing happens while the view
 * is null.
 */
package app.camera;

import com.mm.camera.GalleryActivity;

import java.util.List;

    public final class GalleryCallbackTask implements Runnable {
        public final GalleryActivity activity;
        public final String label;
        public final int index;
        public final List items;
        public final int mode;

        public GalleryCallbackTask(
                final GalleryActivity activity,
                final String label,
                final int index,
                final List items,
                final int mode
        ) {
            this.mode = mode;
            this.activity = activity;
            this.label = label;
            this.index = index;
            this.items = items;
        }

        @Override
        public void run() {
            // Mode 0 returns early and every other value falls through to the default branch, but
            // the two branches make the same call, so mode does not change the result.
            switch (mode) {
                case 0:
                    LibraryView galleryView0 = activity.galleryView;
                    if (galleryView0 != null) {
                        galleryView0.showProgress(
                                index,
                                items.size(),
                                label
                        );
                    }
                    return;
                default:
                    LibraryView galleryView = activity.galleryView;
                    if (galleryView != null) {
                        galleryView.showProgress(
                                index,
                                items.size(),
                                label
                        );
                    }
            }
        }
    }
