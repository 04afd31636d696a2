package app.sheet;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import app.camera.FilmRollLibrary;
import app.camera.MediaItem4;

import com.mm.camera.MainActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * A camera-screen refresh that runs on the activity's refresh executor, tagged with the
 * generation it was submitted under. Kind 12 (on resume) reads the newest photo of the library
 * and shows it, downsampled, on the gallery button; its result is dropped when a newer refresh
 * was submitted meanwhile or the activity is going away.
 */
public final class IndexedTask implements Runnable {
    public static final int THUMBNAIL_SIZE = 160;

    public final MainActivity activity;
    public final int generation;
    public final int kind;

    public IndexedTask(MainActivity activity, int generation, int kind) {
        this.activity = activity;
        this.generation = generation;
        this.kind = kind;
    }

    @Override
    public final void run() {
        Bitmap thumbnail = null;
        try {
            List<MediaItem4> items = new FilmRollLibrary(activity).items();
            // items() is oldest first, so the newest photo is the last one.
            File still = items.isEmpty() ? null : items.get(items.size() - 1).file;
            if (still != null && still.isFile()) {
                thumbnail = decodeThumbnail(still);
            }
        } catch (IOException | RuntimeException exception) {
            Log.w("MMCameraRefresh", "Unable to load the recent photo", exception);
        }
        final Bitmap result = thumbnail;
        activity.runOnUiThread(() -> {
            if (generation != activity.refreshGeneration.get() || activity.isFinishing() || activity.isDestroyed()) {
                if (result != null) {
                    result.recycle();
                }
                return;
            }
            if (result != null) {
                activity.updateCameraThumbnail(activity.currentCameraModel(), result);
            }
        });
    }

    private static Bitmap decodeThumbnail(File file) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= THUMBNAIL_SIZE && bounds.outHeight / (sample * 2) >= THUMBNAIL_SIZE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }
}
