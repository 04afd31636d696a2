// A device-identifier SDK's vendor provider (the OAID/MSA SDKs are not served), as
// app.device.IdentifierHelper, a copy of those providers, implements it.
package lastY;

import android.content.Context;

public interface IdProvider {
    String getDeviceId(Context context);
}
