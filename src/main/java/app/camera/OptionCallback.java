package app.camera;

/** Told which option an OptionPickerView selected. */
public interface OptionCallback {
    void onOptionSelected(int index);
}
