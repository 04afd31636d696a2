package app.camera;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import util.ListUtil;

/**
 * Pairs a film roll project with its frames' thumbnails (null until loaded).
 */
public final class ListHolder {
    public final FilmRollProject source;
    public final List<Bitmap> items;

    public ListHolder(FilmRollProject source, ArrayList<Bitmap> items) {
        this.source = source;
        this.items = ListUtil.copyList(items);
    }
}
