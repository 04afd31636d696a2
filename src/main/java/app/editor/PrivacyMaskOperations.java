package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Reads the "privacyMaskOperations" array of a privacy mask layer. */
public final class PrivacyMaskOperations {
    private PrivacyMaskOperations() {}

    /** Copies of the layer's operation objects, in order; empty when the layer has none. */
    public static List parse(I1.t_2 layer) {
        if (!layer.a.containsKey("privacyMaskOperations") || !(layer.q("privacyMaskOperations") instanceof I1.p_2)) {
            return Collections.emptyList();
        }
        ArrayList operations = new ArrayList();
        for (I1.q_2 operation : layer.r("privacyMaskOperations").a) {
            operations.add(operation.h().a());
        }
        return operations;
    }
}
