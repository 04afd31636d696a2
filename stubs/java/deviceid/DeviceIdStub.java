// Binder glue for deviceid.DeviceIdInterface (the vendor SDK is not served): wraps the bound
// service's binder in a proxy that asks it for the identifier (transaction 1).
package deviceid;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class DeviceIdStub {
    public static final String DESCRIPTOR = "com.samsung.android.deviceidservice.IDeviceIdService";

    private DeviceIdStub() {}

    public static DeviceIdInterface asInterface(IBinder binder) {
        if (binder == null) return null;
        if (binder.queryLocalInterface(DESCRIPTOR) instanceof DeviceIdInterface local) return local;
        return () -> {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                binder.transact(1, data, reply, 0);
                reply.readException();
                return reply.readString();
            } finally {
                reply.recycle();
                data.recycle();
            }
        };
    }
}
