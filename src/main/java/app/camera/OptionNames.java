package app.camera;

/** The storage page's row action ids, in the order of StorageSettingsView.titleIds. */
public final class OptionNames {
    public static final String[] defaultOptionNames = {
            "settings.storage.category", "settings.storage.cache", "settings.storage.gallery", "settings.storage.other"};

    private OptionNames() {
    }

    public static String lookupOrThrow(int index, String what, String[] values) {
        return CameraMediaUtils.lookupOrThrow(index, what, values);
    }
}
