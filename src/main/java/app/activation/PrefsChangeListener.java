package app.activation;

import android.content.SharedPreferences;

import java.util.Iterator;

import app.camera.SettingsHolder;

// Notifies every registered SettingsHolder on the main thread when the user id or
// the activation flag changes.
public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final Telemetry owner;

    public PrefsChangeListener(Telemetry owner) {
        this.owner = owner;
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        Telemetry owner = this.owner;
        // Comparing on the literal also handles a null key without throwing.
        if ("userId".equals(str) || "activationCompleteV2".equals(str)) {
            Iterator it = owner.listeners.iterator();
            while (it.hasNext()) {
                // One task is posted per listener. Mode 1 checks again that the listener is still
                // registered when the task runs.
                owner.mainHandler.post(new EntitlementTask(1, owner, (SettingsHolder) it.next()));
            }
        }
    }
}
