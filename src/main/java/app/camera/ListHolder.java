package app.camera;

import java.util.ArrayList;
import java.util.List;

import app.util.ListUtil;

/**
 * Pairs a film roll project with its media items.
 */
public final class ListHolder {
    public final FilmRollProject source;
    public final List<MediaItem4> items;

    public ListHolder(FilmRollProject source, ArrayList<MediaItem4> items) {
        this.source = source;
        this.items = ListUtil.toList(items);
    }
}
