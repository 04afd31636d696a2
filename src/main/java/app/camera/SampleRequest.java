/*
 * Holds an IdentifierLoader host, a Context and an index, all final, with no behavior of its own.
 */
package app.camera;

import android.content.Context;

public final class SampleRequest {
    public final IdentifierLoader host;
    public final Context context;

    public SampleRequest(IdentifierLoader host, Context context, int index) {
        this.index = index;
        this.host = host;
        this.context = context;
    }

    public final int index;
}
