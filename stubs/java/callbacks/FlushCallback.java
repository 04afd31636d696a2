// Name under which app.transfer.TransferCodec.copyState (an R8-merged piece of library code that
// nothing in the app calls) takes its adapter: the two steps that it runs on it, in this order.
package callbacks;

public interface FlushCallback {
    void passFont();

    void startStaggerTransform();
}
