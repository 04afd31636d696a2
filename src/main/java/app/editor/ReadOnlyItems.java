package app.editor;

import java.util.ArrayList;
import java.util.List;

import util.ListUtil;

public final class ReadOnlyItems {
    public final List items;

    /**
     * items is whatever ListUtil.copyList returns for the given list.
     */
    public ReadOnlyItems(ArrayList items) {
        this.items = ListUtil.copyList(items);
    }
}
