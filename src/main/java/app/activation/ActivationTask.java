/*
 * Runs one Telemetry activation step on whatever thread executes it, picked by an integer mode
 * fixed at construction. For mode 2 it checks consent and the activation state. It then flushes at
 * once, defers the flush by scheduling a mode-0 copy of itself on the owner's executor, or posts a
 * mode-3 copy to the main handler so the callback gets the current state there.
 */
package app.activation;

import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;

import app.camera.CameraMediaUtils;

// Mode 0 flushes, mode 2 starts activation (first waiting briefly for the install
// referrer when it is still unknown), every other mode reports the activation state.
public final class ActivationTask implements Runnable {
    public final int mode;
    public final Telemetry owner;
    public final BooleanCallback callback;

    public ActivationTask(Telemetry owner, BooleanCallback callback, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.flush(callback);
                return;
            case 1:
                callback.onResult(owner.isActivated());
                return;
            case 2: {
                Telemetry owner = this.owner;
                BooleanCallback callback = this.callback;
                if (CameraMediaUtils.isConsentAccepted(owner.context) && !owner.isActivated()) {
                    // If referrer resolution is already under way, no new wait starts and the
                    // flush runs at once.
                    if (!owner.referrerResolving.get()) {
                        SharedPreferences sharedPreferences = owner.prefs;
                        // The referrer counts as unknown only when the preferences hold neither
                        // the resolved flag nor a stored referrer.
                        if (!sharedPreferences.getBoolean("installReferrerResolved", false) && !sharedPreferences.contains("installReferrer")) {
                            owner.startReferrerResolution();
                            ActivationTask delayedFlush = new ActivationTask(owner, callback, 0);
                            TimeUnit timeUnit = TimeUnit.MILLISECONDS;
                            // The flush waits 3100 ms after resolution starts, and the callback is
                            // answered by that later flush rather than here.
                            owner.executor.schedule(delayedFlush, 3100L, timeUnit);
                            return;
                        }
                    }
                    owner.flush(callback);
                } else {
                    // Without consent, or when already activated, nothing is flushed; mode 3 takes
                    // the default case and reports isActivated() on the main thread.
                    owner.mainHandler.post(new ActivationTask(owner, callback, 3));
                }
                return;
            }
            default:
                callback.onResult(owner.isActivated());
                return;
        }
    }
}
