package app.channel;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import app.slider.SliderRow;
import logging.ReferrerLog;
import migration.Manifest;
import referrer.ReferrerServiceConnection;
import support.ReferrerBundle;

/**
 * A holder shared by several uses, chosen by constructor. A migration frame read off the channel
 * carries its kind (1 hello, 2 manifest, 3 resume, 4 chunk, 5 end, 6 result), the chunk's file id
 * and index (chunk frames only) and the decrypted payload in data. A frozen migration archive
 * carries its bundle directory in file, the manifest in value, the frame count of the merged
 * library in kind and the file-id-to-source map in data. The install referrer client (made from a
 * context) binds the store's referrer service: state 0 disconnected, 1 connecting, 2 connected,
 * 3 closed.
 */
public final class ChannelFrame {
    public final int kind;
    public final Integer chunkIndex;
    public final UUID chunkId;
    public final Object data;
    public final Object value;
    public final Object file;
    public Object context;
    public int state;
    public Object serviceConnection;
    public Object service;

    public ChannelFrame(int kind, Integer chunkIndex, UUID chunkId, byte[] data) {
        this.kind = kind;
        this.chunkIndex = chunkIndex;
        this.chunkId = chunkId;
        this.data = data;
        this.value = null;
        this.file = null;
    }

    public ChannelFrame(File file, Manifest value, int kind, Map<UUID, File> data) {
        this.kind = kind;
        this.chunkIndex = null;
        this.chunkId = null;
        this.data = data;
        this.value = value;
        this.file = file;
    }
    public ChannelFrame(Context context) {
        this.kind = 0;
        this.chunkIndex = null;
        this.chunkId = null;
        this.data = null;
        this.value = null;
        this.file = null;
        this.context = context.getApplicationContext();
    }

    /** Binds the referrer service; the listener hears 0 once connected, 2 when there is none. */
    public final void startConnection(SliderRow listener) {
        if (state == 2 && service != null) {
            listener.onInstallReferrerSetupFinished(0);
            return;
        }
        if (state == 1) {
            listener.onInstallReferrerSetupFinished(3);
            return;
        }
        if (state == 3) {
            listener.onInstallReferrerSetupFinished(3);
            return;
        }
        Context appContext = (Context) context;
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
        intent.setComponent(new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService"));
        List<ResolveInfo> services = appContext.getPackageManager().queryIntentServices(intent, 0);
        if (services != null && !services.isEmpty() && services.get(0).serviceInfo != null) {
            ReferrerServiceConnection connection = new ReferrerServiceConnection(this, listener);
            serviceConnection = connection;
            try {
                if (appContext.bindService(new Intent(intent), connection, Context.BIND_AUTO_CREATE)) {
                    ReferrerLog.log("Service was bonded successfully.");
                    state = 1;
                    return;
                }
            } catch (SecurityException e) {
                ReferrerLog.log("No permission to connect to service.");
            }
            serviceConnection = null;
        }
        ReferrerLog.log("Install Referrer service unavailable on device.");
        state = 0;
        listener.onInstallReferrerSetupFinished(2);
    }

    /** Reads the referrer details from the connected service. */
    public final ReferrerBundle readFrame() throws RemoteException {
        if (state != 2 || service == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        Bundle request = new Bundle();
        request.putString("package_name", ((Context) context).getPackageName());
        Parcel in = Parcel.obtain();
        Parcel out = Parcel.obtain();
        try {
            in.writeInterfaceToken("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            in.writeInt(1);
            request.writeToParcel(in, 0);
            ((IBinder) service).transact(IBinder.FIRST_CALL_TRANSACTION, in, out, 0);
            out.readException();
            Bundle details = out.readInt() != 0 ? Bundle.CREATOR.createFromParcel(out) : null;
            return new ReferrerBundle(details);
        } finally {
            in.recycle();
            out.recycle();
        }
    }
}
