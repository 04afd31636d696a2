package app.camera;

import android.graphics.Bitmap;

import com.mm.camera.FilmRollActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Background work for the film roll screen. Kind 0 decodes frame artwork, and any other kind
 * develops a project and exports it to Photos.
 */
public final class FilmRollTask implements Runnable {
    public final int kind;
    public final FilmRollActivity activity;
    public final FilmRollProject source;
    public final int position;

    public FilmRollTask(FilmRollActivity activity, FilmRollProject source, int position, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.source = source;
        this.position = position;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                FilmRollActivity activity = this.activity;
                ArrayList list = new ArrayList<>();
                FilmRollProject project = this.source;
                for (RenderedItem frame : project.getFrames()) {
                    // Interruption is checked before each frame. A cancelled load frees everything
                    // decoded so far and posts nothing to the UI.
                    if (!Thread.currentThread().isInterrupted()) {
                        Bitmap bitmap = null;
                        try {
                            bitmap = FilmRollActivity.decodeSampled(activity.library.readFrameJpeg(project.getId(), frame.getId()));
                        } catch (Exception | LinkageError | OutOfMemoryError e) {
                            // an undecodable frame is kept as an empty slot
                        }
                        // A frame that fails to decode is kept as null, so list positions still
                        // match frame positions.
                        list.add(bitmap);
                        continue;
                    }
                    // Interrupted: release everything decoded so far
                    int i = 0;
                    int size = list.size();
                    while (i < size) {
                        Bitmap bitmap = (Bitmap) list.get(i);
                        i++;
                        if (bitmap != null && !bitmap.isRecycled()) {
                            bitmap.recycle();
                        }
                    }
                    return;
                }
                activity.runOnUiThread(new ArtworkLoadedTask(activity, this.position, list, project, 2));
                return;
            }
            default: {
                FilmRollProject source = this.source;
                int position = this.position;
                FilmRollActivity activity = this.activity;
                try {
                    FilmRollProject stored = activity.library.findProject(source.getId());
                    // The roll is developed, and result 0 posted, only when the stored project
                    // exists and its status is not 5 (developed).
                    if (stored != null && stored.getStateCode() != 5) {
                        activity.library.developProject(source.getId());
                        activity.runOnUiThread(new FilmRollTask2(activity, position, 0));
                    }
                    // A project that is not found, or not developed, throws here. Any exception is
                    // posted to the UI in place of result 1.
                    if (source.shouldExportToPhotos()) activity.library.exportToPhotos(source.getId());
                    else if (stored == null) throw new IllegalStateException("Project not found: " + source.getId());
                    activity.runOnUiThread(new FilmRollTask2(activity, position, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new FilmRollTask2(activity, position, e));
                }
                return;
            }
        }
    }
}
