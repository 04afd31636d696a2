package app.task;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import app.camera.state.CaptureProfile;

/**
 * The connection a CaptureProfile built in mode 3 binds the system OpenID service with. Once
 * connected it stores the service proxy in the profile's primaryValue and wakes the threads that
 * wait on the profile's lock (quaternaryValue); a lost connection clears it again.
 */
public final class ReadTask implements ServiceConnection {
    public final int kind;
    public final CaptureProfile owner;

    public ReadTask(int kind, CaptureProfile owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Object lock = owner.quaternaryValue;
        synchronized (lock) {
            owner.primaryValue = service == null ? null : new k0.a_2(service);
            lock.notifyAll();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Object lock = owner.quaternaryValue;
        synchronized (lock) {
            owner.primaryValue = null;
        }
    }
}
