package app.editor;

import java.util.ArrayList;
import java.util.List;

public final class ReadOnlyItems {
    public final List items;

    /**
     * items is whatever Map.copyUnmodifiable returns for the given list.
     */
    public ReadOnlyItems(ArrayList items) {
        this.items = Map.copyUnmodifiable(items);
    }
}
