package app.camera;

/**
 * One choice of the picker's option sheet (an aspect, a recipe mode): its id, which is also the
 * value handed back when it is chosen, its label, an optional badge such as "PRO", an optional
 * icon asset path, and whether it is the current choice.
 */
public final class DecodeResult {
    public final String id;

    public final String label;

    public final String badge;

    public final String iconUrl;

    public final boolean selected;

    public DecodeResult(String id, String label, String badge, String iconUrl, boolean selected) {
        this.id = id;
        this.label = label;
        this.badge = badge;
        this.iconUrl = iconUrl;
        this.selected = selected;
    }
}
