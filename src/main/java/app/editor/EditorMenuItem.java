/*
 * Describes one editor menu entry as an immutable value. The identifier, title and icon name are
 * required. The preview bitmap, color swatch, accessibility name and checked flag are optional.
 * The full constructor validates each input before storing it. Equality and hashing cover all
 * seven fields, so two items built from the same values compare equal and hash alike.
 */
package app.editor;

import android.graphics.Bitmap;

import java.util.Objects;

public final class EditorMenuItem {
    public final String identifier;
    public final String title;
    public final String iconIdentifier;
    public final Bitmap preview;
    public final Integer swatch;
    public final String accessibilityIdentifier;
    public final Boolean checked;

    /**
     * Builds a plain entry with no preview, no swatch, no accessibility name and no checked state.
     */
    public EditorMenuItem(String identifier, String title, String iconIdentifier) {
        this(identifier, title, iconIdentifier, null, null, null, null);
    }

    public EditorMenuItem(
            String identifier,
            String title,
            String iconIdentifier,
            Bitmap preview,
            Integer swatch,
            String accessibilityIdentifier,
            Boolean checked) {
        ImageOps.requireNotBlank(identifier, "identifier");
        this.identifier = identifier;
        ImageOps.requireNotBlank(title, "title");
        this.title = title;
        ImageOps.requireNotBlank(iconIdentifier, "iconIdentifier");
        this.iconIdentifier = iconIdentifier;
        // Preview and swatch exclude each other. Either one may be set, or neither.
        if (preview != null && swatch != null) {
            throw new IllegalArgumentException("An editor menu item cannot use both a preview and a swatch");
        }
        this.preview = preview;
        this.swatch = swatch;
        // Null means no accessibility name. A name that is supplied must not be blank.
        if (accessibilityIdentifier != null) {
            ImageOps.requireNotBlank(accessibilityIdentifier, "accessibilityIdentifier");
        }
        this.accessibilityIdentifier = accessibilityIdentifier;
        this.checked = checked;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        // This also returns false for null, since instanceof is false for a null reference.
        if (!(o instanceof EditorMenuItem)) return false;
        EditorMenuItem other = (EditorMenuItem) o;
        // The three required fields are non-null after construction, so calling equals on them
        // directly cannot throw. The nullable fields go through Objects.equals instead.
        return this.identifier.equals(other.identifier)
                && this.title.equals(other.title)
                && this.iconIdentifier.equals(other.iconIdentifier)
                && Objects.equals(this.preview, other.preview)
                && Objects.equals(this.swatch, other.swatch)
                && Objects.equals(this.accessibilityIdentifier, other.accessibilityIdentifier)
                && Objects.equals(this.checked, other.checked);
    }

    @Override
    public final int hashCode() {
        return Objects.hash(
                this.identifier,
                this.title,
                this.iconIdentifier,
                this.preview,
                this.swatch,
                this.accessibilityIdentifier,
                this.checked);
    }
}
