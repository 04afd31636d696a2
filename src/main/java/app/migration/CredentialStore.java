package app.migration;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cache.ResultCache;

/**
 * Receives the OpenID provider's change broadcast. The cached support answer of the shared
 * instance is dropped, so the next check asks the provider again.
 */
public final class CredentialStore extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ((ResultCache) MigrationStaging.getInstance().checkpointFile).version = null;
    }
}
