package support;

import android.os.Bundle;

/**
 * The install referrer details read from the store's referrer service: install_referrer,
 * referrer_click_timestamp_seconds and install_begin_timestamp_seconds.
 */
public final class ReferrerBundle {
    public final Bundle bundle;

    public ReferrerBundle(Bundle bundle) {
        this.bundle = bundle;
    }
}
