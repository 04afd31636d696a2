package app.slider;

import android.os.RemoteException;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import app.activation.Telemetry;
import app.activation.UserActivationTask;
import app.channel.ChannelFrame;
import support.ReferrerBundle;

/**
 * Listens to the install referrer client that Telemetry starts. A connected client is read once
 * on the telemetry executor; any other setup result, or a lost connection, resolves the referrer
 * with no data. Either way the 3-second timeout is cancelled first.
 */
public final class SliderRow {
    public final Telemetry telemetry;
    public final ChannelFrame client;
    public final Future timeout;
    public final int kind;
    public boolean finished;

    public SliderRow(Telemetry telemetry, ChannelFrame client, Future timeout, int kind, boolean finished) {
        this.telemetry = telemetry;
        this.client = client;
        this.timeout = timeout;
        this.kind = kind;
        this.finished = finished;
    }

    public final void onInstallReferrerSetupFinished(int responseCode) {
        if (finished) return;
        finished = true;
        if (responseCode != 0) {
            telemetry.executor.execute(new UserActivationTask(this, (ScheduledFuture) timeout, client, 1));
            return;
        }
        telemetry.executor.execute(() -> {
            ReferrerBundle details = null;
            try {
                details = client.readFrame();
            } catch (RemoteException | RuntimeException e) {
                // Reported as no result.
            }
            timeout.cancel(false);
            telemetry.onInstallReferrerResult(client, details);
        });
    }

    public final void onInstallReferrerServiceDisconnected() {
        onInstallReferrerSetupFinished(-1);
    }
}
