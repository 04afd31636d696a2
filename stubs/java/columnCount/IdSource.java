// A device-identifier SDK's identifier source (the OAID/MSA SDKs are not served), as
// app.device.IdentifierHelper, a copy of those sources, implements it.
package columnCount;

import android.content.Context;

public interface IdSource {
    String getDeviceId(Context context);
}
