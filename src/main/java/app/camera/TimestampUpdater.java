package app.camera;

/** Stores the chosen timestamp position or orientation and refreshes the settings when it changed. */
public final class TimestampUpdater implements Runnable {
    public final int kind;
    public final SettingsController controller;
    public final int index;

    public TimestampUpdater(SettingsController controller, int index, int kind) {
        this.kind = kind;
        this.controller = controller;
        this.index = index;
    }

    @Override
    public final void run() {
        // Kind 0 selects the position setting; any other value selects the orientation setting.
        switch (kind) {
            case 0:
                {
                    SettingsController controller = this.controller;
                    int current = controller.readChoiceIndex(controller.timestampPositions.length, "timestampPosition");
                    int index = this.index;
                    // Picking the already stored choice writes nothing and triggers no refresh.
                    if (current != index) {
                        // The choice is stored as the decimal string of its index, not as an int.
                        controller.preferences.putString("timestampPosition", Integer.toString(index));
                        controller.refreshSettings();
                        controller.applySettings();
                    }
                    return;
                }
            default:
                {
                    SettingsController controller = this.controller;
                    int current = controller.readChoiceIndex(controller.timestampOrientations.length, "timestampOrientation");
                    int index = this.index;
                    if (current != index) {
                        controller.preferences.putString("timestampOrientation", Integer.toString(index));
                        controller.refreshSettings();
                        controller.applySettings();
                    }
                    return;
                }
        }
    }
}
