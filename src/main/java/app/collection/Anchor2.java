package app.collection;

import java.util.ArrayList;

/** The ordered entries of WorkflowHolder kind 3, kept in insertion order. */
public final class Anchor2 extends ArrayList<Object> {
    public Anchor2() {
        super();
    }
}
