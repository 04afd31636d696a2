/*
 * Consumer that forwards a value to one of two listeners with a stored index, chosen by kind.
 */
package app.camera;

import android.location.Location;

import java.util.function.Consumer;

public final class ResultConsumer implements Consumer {
    public final int kind;
    public final Object listener;
    public final int index;

    public ResultConsumer(Object listener, int index, int kind) {
        this.kind = kind;
        this.listener = listener;
        this.index = index;
    }

    @Override
    public final void accept(Object o) {
        // Kind 0 passes a Location fix to a LocationCapture with the index; any other kind passes
        // a reason string to BillingController.failWithReason.
        switch(this.kind) {
        case 0:
            Location location = (Location)o;
            ((LocationCapture)this.listener).onLocationFix(this.index, location);
            break;
        // The listener is cast to match the kind, so pairing a kind with the wrong listener type
        // throws ClassCastException.
        default:
            String reason = (String)o;
            ((BillingController)this.listener).failWithReason(this.index, reason);
        }

    }
}
