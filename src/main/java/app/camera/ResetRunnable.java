/*
 * Runs one of two reset actions on a camera session. Mode 0 clears tapToFocus under the session's
 * lock and then calls onOpened outside it. Any other mode clears the sensor callback entry's
 * locked flag and releases the session's resources, but only if the flag was set.
 */
package app.camera;

import cache.CacheEntry;

public final class ResetRunnable implements Runnable {
    public final int mode;
    public final BaseCameraSession owner;

    public ResetRunnable(BaseCameraSession owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                BaseCameraSession owner = this.owner;
                synchronized (owner) {
                    owner.tapToFocus = false;
                }
                owner.onOpened();
                return;
            default:
                BaseCameraSession baseCameraSession = this.owner;
                CacheEntry entry = baseCameraSession.sensorCallback;
                synchronized (entry) {
                    // Testing and clearing under the entry's lock means only one run that finds
                    // the flag set goes on to release resources.
                    if (entry.locked) {
                        entry.locked = false;
                    } else {
                        return;
                    }
                }
                baseCameraSession.releaseResources();
                return;
        }
    }
}
