package app.editor;

/**
 * The footer buttons of an OutputSettingsSheet. Kind 0 (cancel) restores the state the editor had
 * before the sheet opened; kind 1 (done) first applies a size still typed in the fields, and keeps
 * the sheet open while that size is out of range, then keeps the edits.
 */
public final class PendingUpdate implements Runnable {
    public final OutputSettingsSheet sheet;
    public final EditorActionHandler host;
    public final int kind;

    public PendingUpdate(OutputSettingsSheet sheet, EditorActionHandler host, int kind) {
        this.sheet = sheet;
        this.host = host;
        this.kind = kind;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            host.cancel();
            return;
        }
        OutputSettingsSheet owner = sheet;
        if (owner.widthInput != null && owner.heightInput != null
                && (!owner.commitSizeInput(owner.widthInput, "output.width")
                || !owner.commitSizeInput(owner.heightInput, "output.height"))) {
            return;
        }
        host.finish();
    }
}
