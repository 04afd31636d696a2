/*
 * An immutable record of one stage: its position, name, disposition, operation type, whether it is
 * active and its resources.
 */
package app.camera;

import java.util.List;

/** What ReferenceCatalog.buildGraph decided for one of the 29 canonical stages. */
public final class StageRecord {
    public final int order;
    public final String stage;
    public final String disposition;
    public final String operationType;
    public final boolean active;
    public final List resources;

    public StageRecord(int order, String stage, String disposition, String operationType, boolean active, List resources) {
        this.order = order;
        this.stage = stage;
        this.disposition = disposition;
        this.operationType = operationType;
        this.active = active;
        // List.copyOf stores an unmodifiable copy, so later changes to the caller's list do not
        // reach the record; a null list or element throws.
        this.resources = List.copyOf(resources);
    }
}
