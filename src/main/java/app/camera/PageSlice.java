/*
 * Holds a page's offset and count with its items, the list built from the given ArrayList by
 * ExportUtils.ListUtil.copyArrayList.
 */
package app.camera;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings({"rawtypes","unchecked"})
public final class PageSlice {
    public final int offset;
    public final int count;
    public final List items;

    public PageSlice(ArrayList items, int offset, int count) {
        this.offset = offset;
        this.count = count;
        this.items = ExportUtils.ListUtil.copyArrayList(items);
    }
}
