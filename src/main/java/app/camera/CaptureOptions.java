package app.camera;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Named on/off options of a capture ("exportToPhotos", "keepOriginalPhoto", "saveLocation", ...).
 * The version tags the option set.
 */
public final class CaptureOptions {
    public final int version;
    public final Set<String> enabled = new LinkedHashSet<>();

    public CaptureOptions(int version) {
        this.version = version;
    }

    public boolean isEnabled(String name) {
        return enabled.contains(name);
    }

    public void setEnabled(String name, boolean on) {
        if (on) {
            enabled.add(name);
        } else {
            enabled.remove(name);
        }
    }
}
