/*
 * Compares the chosen index with the stored one and writes the new value, updates accessibility
 * and notifies the view only when they differ, so choosing the current option causes no callbacks.
 */
package app.camera;

/** Stores the chosen timestamp position or orientation and refreshes the settings when it changed. */
public final class TimestampUpdater implements Runnable {
    /**
     * 0 selects the position setting; any other value selects orientation.
     */
    public final int kind;
    public final WatermarkSettingsView controller;
    public final int index;

    public TimestampUpdater(WatermarkSettingsView controller, int index, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                {
                    WatermarkSettingsView controller = this.controller;
                    // readIndex receives the number of position views as its bound and reads the
                    // current stored choice.
                    int current = controller.readIndex(controller.positionViews.length, "timestampPosition");
                    int index = this.index;
                    if (current != index) {
                        // The index is stored as a decimal string under the setting key.
                        controller.settings.setSelection("timestampPosition", Integer.toString(index));
                        // Accessibility is updated before onSettingChanged runs.
                        controller.updateAccessibility();
                        controller.onSettingChanged();
                    }
                    return;
                }
            default:
                {
                    WatermarkSettingsView controller = this.controller;
                    int current = controller.readIndex(controller.orientationViews.length, "timestampOrientation");
                    int index = this.index;
                    if (current != index) {
                        controller.settings.setSelection("timestampOrientation", Integer.toString(index));
                        controller.updateAccessibility();
                        controller.onSettingChanged();
                    }
                    return;
                }
        }
    }
}
