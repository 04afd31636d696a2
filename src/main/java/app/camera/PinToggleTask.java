package app.camera;

import app.camera.core.WorkflowHolder;

import java.util.ArrayList;

/**
 * A creator settings row's tap: kind 0 switches the row's overlay (histogram ... focus peaking),
 * kind 1 pins or unpins the row's pro control (at most three stay pinned). Rows do nothing while
 * creator tools are off. The settings are then stored and the pages refreshed.
 */
public final class PinToggleTask implements Runnable {
    public final CreatorSettingsView view;
    public final CameraAssistSettings settings;
    public final int index;
    public final SettingsStore store;
    public final WorkflowHolder handlers;
    public final int kind;

    public PinToggleTask(CreatorSettingsView view, CameraAssistSettings settings, int index, SettingsStore store, WorkflowHolder handlers, int kind) {
        this.view = view;
        this.settings = settings;
        this.index = index;
        this.store = store;
        this.handlers = handlers;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (!settings.enabled) {
            return;
        }
        String key = CreatorSettingsView.PREF_KEYS[index];
        if (kind == 0) {
            boolean wasEnabled = settings.isOverlayEnabled(key);
            settings.updateOverlay(key, !wasEnabled);
            view.animateToggle(key, wasEnabled, !wasEnabled);
        } else {
            ArrayList pins = new ArrayList(settings.getSelectedProControls());
            if (!pins.remove(key)) {
                pins.add(key);
            }
            settings.setSelectedProControls(pins);
        }
        store.saveSettings(settings);
        handlers.applyLanguage();
        view.refresh();
    }
}
