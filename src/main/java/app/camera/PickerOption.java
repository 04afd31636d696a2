package app.camera;

/** One choice of an OptionPickerView; labelKey is the string key its label is shown with. */
public final class PickerOption {
    public final String labelKey;

    public PickerOption(String labelKey) {
        this.labelKey = labelKey;
    }
}
