package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The corner names of a document quadrilateral, in DocumentQuad's order. */
public final class DocumentQuadCorners {
    public static final List NAMES = Collections.unmodifiableList(
            Arrays.asList("topLeft", "topRight", "bottomRight", "bottomLeft"));

    private DocumentQuadCorners() {}
}
