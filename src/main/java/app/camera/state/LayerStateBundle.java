package app.camera.state;

import java.util.LinkedHashMap;

/**
 * The compact-panel values of one design layer (studio.LayerStates.stateFor): the design document
 * and layer they were read from, and the values by key, grouped by type as the compact panel
 * state groups them.
 */
public final class LayerStateBundle {
    public final String document;
    public final String layerId;
    public final LinkedHashMap strings = new LinkedHashMap();
    public final LinkedHashMap values = new LinkedHashMap();
    public final LinkedHashMap toggles = new LinkedHashMap();
    public final LinkedHashMap colors = new LinkedHashMap();
    public final LinkedHashMap texts = new LinkedHashMap();
    public final LinkedHashMap options = new LinkedHashMap();

    public LayerStateBundle(String document, String layerId) {
        this.document = document;
        this.layerId = layerId;
    }
}
