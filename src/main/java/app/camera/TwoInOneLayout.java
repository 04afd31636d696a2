package app.camera;

/**
 * Where the two photos of a two-in-one sit in a w × h frame: mode 1 puts them side by side
 * (slot 0 left), mode 2 stacks them (slot 0 on top). The region is {left, top, right, bottom}.
 */
public final class TwoInOneLayout {
    private TwoInOneLayout() {
    }

    public static int[] layoutSlot(int slot, int mode, int width, int height) {
        if (mode == 2) {
            int split = height / 2;
            return slot == 0 ? new int[]{0, 0, width, split} : new int[]{0, split, width, height};
        }
        int split = width / 2;
        return slot == 0 ? new int[]{0, 0, split, height} : new int[]{split, 0, width, height};
    }
}
