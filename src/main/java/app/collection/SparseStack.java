package app.collection;

import java.util.ArrayDeque;

/** A stack of pending entries (WorkflowHolder kind 3); the capacity is the initial size. */
public final class SparseStack extends ArrayDeque<Object> {
    public SparseStack(int capacity) {
        super(Math.max(1, capacity));
    }
}
