package logging;

import android.util.Log;

/** Log lines of the install referrer client. */
public final class ReferrerLog {
    private ReferrerLog() {
    }

    public static void log(String message) {
        Log.v("InstallReferrerClient", message);
    }
}
