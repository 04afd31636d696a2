// The service connection of a device-identifier SDK (not served) that app.device.IdentifierHelper
// type 27 binds with: hands the bound service's binder to the thread that waits for it.
package generation;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.LinkedBlockingQueue;

public final class BinderConnection implements ServiceConnection {
    public final int kind;
    private final LinkedBlockingQueue<IBinder> binders = new LinkedBlockingQueue<>(1);
    private boolean taken;

    public BinderConnection(int kind) {
        this.kind = kind;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        binders.offer(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    /** Waits for the binder; only one caller may take it. */
    public IBinder getBinder() throws InterruptedException {
        synchronized (this) {
            if (taken) throw new IllegalStateException("binder already taken");
            taken = true;
        }
        return binders.take();
    }
}
