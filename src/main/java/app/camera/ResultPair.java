package app.camera;

import app.diagnostics.DiagnosticsRecord;
import app.diagnostics.DiagnosticsWriter;

public final class ResultPair {
    public final DiagnosticsRecord first;
    public final DiagnosticsRecord second;
    public final DiagnosticsWriter extra;

    /**
     * All three arguments are copied, so later changes to the originals do not reach this pair.
     * None may be null.
     */
    public ResultPair(DiagnosticsRecord one, DiagnosticsRecord two, DiagnosticsWriter three) {
        this.first = one.copy();
        this.second = two.copy();
        this.extra = three.copy();
    }
}
