package app.camera;

import java.util.ArrayList;

/**
 * The rows of one settings group. The field cannot be reassigned, but its contents can still be changed.
 */
public final class PhotoList {
    public final ArrayList<SettingsRow> items = new ArrayList<>();

    public PhotoList() {
    }
}
