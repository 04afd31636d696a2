package app.camera;

import com.mm.camera.GalleryActivity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tells open galleries that the library changed. The version counts the changes, so a gallery
 * that was stopped while one happened sees it on its next start.
 */
public final class CameraEventBus {
    public static final AtomicLong version = new AtomicLong();
    /** Galleries between onStart and onStop. */
    public static final Set<GalleryRef> listeners = new CopyOnWriteArraySet<>();

    private CameraEventBus() {
    }

    public static void notifyListeners() {
        final long current = version.incrementAndGet();
        for (GalleryRef listener : listeners) {
            final GalleryActivity activity = listener.activity;
            if (activity == null) continue;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (current > activity.lastLibraryVersion) activity.lastLibraryVersion = current;
                    activity.needsRefresh = true;
                    activity.scheduleRefresh();
                }
            });
        }
    }
}
