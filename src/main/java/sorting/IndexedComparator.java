package sorting;

import java.util.Comparator;

import app.editor.Region2;

/** Orders studio list entries; kind 6 sorts privacy regions by stacking order, lowest first. */
public final class IndexedComparator implements Comparator<Object> {
    public final int kind;

    public IndexedComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        if (kind != 6) throw new IllegalStateException("Unknown comparator " + kind);
        return Integer.compare(((Region2) first).regionIndex, ((Region2) second).regionIndex);
    }
}
