/*
 * Bridges the Android service binding to the install referrer client. Each callback logs first,
 * then updates the client's binder and state, and only then calls the listener. Because of that
 * order, the client is already updated when the listener runs.
 */
package referrer;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.channel.ChannelFrame;
import app.slider.SliderRow;
import logging.ReferrerLog;

/** The install referrer client's connection to the store's referrer service. */
public final class ReferrerServiceConnection implements ServiceConnection {
    public final ChannelFrame client;
    public final SliderRow listener;

    public ReferrerServiceConnection(ChannelFrame client, SliderRow listener) {
        this.client = client;
        this.listener = listener;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        ReferrerLog.log("Install Referrer service connected.");
        client.service = binder;
        // Connect sets state 2 with the binder, and disconnect sets state 0 with null; every
        // connect reports setup code 0.
        client.state = 2;
        listener.onInstallReferrerSetupFinished(0);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        ReferrerLog.log("Install Referrer service disconnected.");
        client.service = null;
        client.state = 0;
        listener.onInstallReferrerServiceDisconnected();
    }
}
