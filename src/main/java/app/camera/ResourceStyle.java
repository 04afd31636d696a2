/*
 * Style value built in one of three ways: from a PhotoList theme, from a fixed resource id with no
 * theme, or as a theme-less, id-less entry with hasValue set. offsetX and offsetY stay mutable.
 */
package app.camera;

public final class ResourceStyle {
    public final PhotoList theme;
    public final boolean hasValue;
    public final int resId;
    public float offsetX;
    public float offsetY;

    public ResourceStyle(PhotoList theme) {
        this.theme = theme;
        this.resId = 0;
        this.hasValue = false;
    }

    public ResourceStyle() {
        this.theme = null;
        this.resId = 2131690761;
        this.hasValue = false;
    }

    public ResourceStyle(int a) {
        this.theme = null;
        this.resId = 0;
        this.hasValue = true;
    }
}
