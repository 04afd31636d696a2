package F;

import java.util.Comparator;

/**
 * The app's comparators, by kind: 7 orders studio layers (I1 objects) by zIndex, lowest first.
 */
public final class LayerZIndexComparator implements Comparator<Object> {
    public final int kind;

    public LayerZIndexComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        if (kind == 7) {
            return Integer.compare(zIndex((I1.t_2) first), zIndex((I1.t_2) second));
        }
        throw new IllegalStateException("Unknown comparator kind " + kind);
    }

    private static int zIndex(I1.t_2 layer) {
        I1.q_2 value = layer.q("zIndex");
        return value == null || value instanceof I1.s_2 ? 0 : value.f();
    }
}
