// Name of the R8 lambda group that app.transfer.TransferCodec.copyState (merged library code that
// nothing in the app calls) hands back: only its kind is known.
package actions;

public final class IndexedAction {
    public final int kind;

    public IndexedAction(int kind) {
        this.kind = kind;
    }
}
