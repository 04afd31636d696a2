package app.collection;

import java.util.HashMap;

/** Map from a graph node to the list of nodes it points to (WorkflowHolder kind 18's graph). */
public final class ObjectArrayMap extends HashMap<Object, Object> {
    public ObjectArrayMap(int capacity) {
        super(Math.max(1, capacity));
    }
}
