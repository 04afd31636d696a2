/*
 * Orders layers by the centre of their box along one axis: x plus half the width when horizontal,
 * otherwise y plus half the height.
 */
package app.editor;

import java.util.Comparator;

public final class LayerOrderComparator implements Comparator {
    public final boolean horizontal;

    public LayerOrderComparator(boolean horizontal) {
        this.horizontal = horizontal;
    }

    @Override
    public int compare(Object first, Object second) {
        Layer left = (Layer)first;
        Layer right = (Layer)second;
        int result;
        if (this.horizontal) {
            double start = left.x;
            double size = left.width;
            // Example: x 10 with width 20 has centre 20, so it sorts after x 15 with width 4
            // (centre 17), even though it starts earlier.
            result = Double.compare(0.5 * size + start, (double)(right.width * 0.5 + right.x));
        } else {
            double start = left.y;
            double size = left.height;
            result = Double.compare(0.5 * size + start, (double)(right.height * 0.5 + right.y));
        }
        return result;
    }
}
