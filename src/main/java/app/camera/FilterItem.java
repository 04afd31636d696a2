package app.camera;

/** One variant of a lens accessory: its id, label string and picker icon asset. */
public final class FilterItem {
    public final String id;
    public final int labelRes;
    public final String iconPath;

    public FilterItem(String id, int labelRes, String iconPath) {
        this.id = id;
        this.labelRes = labelRes;
        this.iconPath = iconPath;
    }
}
