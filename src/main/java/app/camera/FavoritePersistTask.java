/*
 * Persists a favorite flag for an ImageDetailActivity and then reports back on the activity's UI
 * thread. After detailHelper.persist returns, listeners are notified, the time since startNanos is
 * logged, and an ActionTask2 carrying the callback is posted. An exception instead posts an
 * ActionTask2 carrying that exception, so exactly one of the two is posted.
 */
package app.camera;

import android.os.SystemClock;
import android.util.Log;

import com.mm.camera.ImageDetailActivity;

import java.util.Locale;

public final class FavoritePersistTask implements Runnable {
    public final ImageDetailActivity activity;
    public final String favoriteId;
    public final boolean favorite;
    public final long requestId;
    public final long startNanos;
    public final MediaItem4 callback;

    public FavoritePersistTask(ImageDetailActivity activity, String id, boolean requestedFavorite, long requestId, long startNanos, MediaItem4 callback) {
        this.activity = activity;
        this.favoriteId = id;
        this.favorite = requestedFavorite;
        this.requestId = requestId;
        this.startNanos = startNanos;
        this.callback = callback;
    }

    @Override
    public void run() {
        String id = this.favoriteId;
        boolean favorite = this.favorite;
        long requestId = this.requestId;
        long startNanos = this.startNanos;
        MediaItem4 callback = this.callback;
        int i = ImageDetailActivity.DEFAULT_INDEX;
        ImageDetailActivity activity = this.activity;
        try {
            activity.detailHelper.persist(id, favorite);
            // Listeners are notified only after persist returns without throwing.
            CameraEventBus.notifyListeners();
            Object[] args = new Object[2];
            // Converts nanoseconds to milliseconds: a 2,500,000 ns gap logs
            // favorite_persist_ms=2.5, and target prints the requested flag as true or false.
            double elapsedMillis = (SystemClock.elapsedRealtimeNanos() - startNanos) / 1000000.0d;
            Locale locale = Locale.US;
            args[0] = elapsedMillis;
            args[1] = favorite;
            Log.i("MMLibraryPerf", String.format(locale, "favorite_persist_ms=%.1f target=%s", args));
            activity.runOnUiThread(new ActionTask2(activity, id, requestId, callback, 4));
        } catch (Exception exception) {
            // Exceptions from persist, from notifyListeners or from the logging all end here, with
            // the same id and requestId as the success path.
            activity.runOnUiThread(new ActionTask2(activity, id, requestId, exception, 5));
        }
    }
}
