/*
 * Immutable pair of a PosterTextPanel and an int index, both assigned once in the constructor.
 */
package app.editor;

import com.mm.camera.editor.PosterTextPanel;

public final class IndexedTarget {
    public final int index;
    public final PosterTextPanel filter;

    public IndexedTarget(PosterTextPanel posterTextPanel, int index) {
        this.index = index;
        this.filter = posterTextPanel;
    }
}
