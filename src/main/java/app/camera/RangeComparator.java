package app.camera;

import android.util.Range;

import java.util.Comparator;

/**
 * {@link Comparator} for integer {@link Range} instances.
 *
 * <p>Compares by {@code lower}, then by {@code upper}.</p>
 */
public final class RangeComparator implements Comparator {
    @Override
    public final int compare(Object r1, Object r2) {
        Range a = (Range) r1;
        Range b = (Range) r2;
        // Bounds must be Integer, or a ClassCastException is thrown. For example, [15,30] sorts
        // before [30,30], which sorts before [30,60].
        int li = Integer.compare((Integer) a.getLower(), (Integer) b.getLower());
        if (li != 0) {
            return li;
        }
        return Integer.compare((Integer) a.getUpper(), (Integer) b.getUpper());
    }
}
