package app.camera;

/**
 * One row of the gallery's camera filter: the camera key (the items' appName), its label, its icon
 * path (null for an unknown camera), how many items it has, and its position among the built-in
 * models (Integer.MAX_VALUE for an unknown one).
 */
public final class FilterEntry {
    public final String key;
    public final String label;
    public final String iconPath;
    public final int count;
    public final int order;

    public FilterEntry(String key, String label, String iconPath, int count, int order) {
        this.key = key;
        this.label = label;
        this.iconPath = iconPath;
        this.count = count;
        this.order = order;
    }
}
