package app.camera;

import android.graphics.Bitmap;

import com.mm.camera.FilmRollActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Hands a roll's decoded frame thumbnails to the film roll screen (on the UI thread). They are
 * shown only if this load is still the current one and the roll is still listed; otherwise they
 * are recycled. Kind 2 is the background artwork load of FilmRollTask.
 */
public final class ArtworkLoadedTask implements Runnable {
    public final FilmRollActivity activity;
    public final int generation;
    public final ArrayList bitmaps;
    public final FilmRollProject project;
    public final int kind;

    public ArtworkLoadedTask(FilmRollActivity activity, int generation, ArrayList bitmaps, FilmRollProject project,
            int kind) {
        this.activity = activity;
        this.generation = generation;
        this.bitmaps = bitmaps;
        this.project = project;
        this.kind = kind;
    }

    @Override
    public final void run() {
        FilmRollView view = activity.filmRollView;
        if (activity.submitTicket.tryConsume(generation) && view != null) {
            List<ListHolder> holders = new ArrayList<>(view.items);
            for (int i = 0; i < holders.size(); i++) {
                ListHolder holder = holders.get(i);
                if (!holder.source.getId().equals(project.getId())) continue;
                ArrayList<ListHolder> one = new ArrayList<>();
                one.add(holder);
                FilmRollView.recycleBitmaps(one);
                holders.set(i, new ListHolder(holder.source, new ArrayList<Bitmap>(bitmaps)));
                view.items = java.util.Collections.unmodifiableList(holders);
                view.invalidate();
                return;
            }
        }
        for (Object bitmap : bitmaps) {
            if (bitmap != null && !((Bitmap) bitmap).isRecycled()) ((Bitmap) bitmap).recycle();
        }
    }
}
