/* Stand-in: the binder proxy of the system OpenID service as the code names it; a is the remote binder. */
package k0;

import android.os.IBinder;

public final class a_2 implements c_2 {
    public final IBinder a;

    public a_2(IBinder a) {
        this.a = a;
    }
}
