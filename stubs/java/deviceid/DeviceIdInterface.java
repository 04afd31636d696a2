// The remote interface of the vendor device-id service that app.device.IdentifierHelper type 27
// binds (the vendor SDK is not served): reads the identifier.
package deviceid;

import android.os.RemoteException;

public interface DeviceIdInterface {
    String getId() throws RemoteException;
}
