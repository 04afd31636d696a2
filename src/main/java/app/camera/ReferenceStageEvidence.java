/*
 * Records the evidence of one stage of a reference render as final values: its order, how it was
 * handled and executed, any blocker, its operation and resource counts, and the resources it
 * touched.
 */
package app.camera;

import java.util.List;

/**
 * Evidence for one stage of a reference render (ReferenceRenderEvidence.stages): how the stage
 * was handled and executed, its operation and resource counts, and the resources it touched.
 */
public final class ReferenceStageEvidence {
    public final int order;
    public final String semanticStage;
    public final String disposition;
    public final String operationType;
    public final boolean materialized;
    public final String executionBackend;
    public final boolean executed;
    public final String blocker;
    public final int compiledOperationCount;
    public final int resourceUseCount;
    public final int resourceReadCount;
    public final List<ResourceEvidence> resources;

    /**
     * The counts are stored as given. Nothing here checks that resourceUseCount or
     * resourceReadCount agrees with the size of resources.
     */
    public ReferenceStageEvidence(int order, String semanticStage, String disposition, String operationType,
            boolean materialized, String executionBackend, boolean executed, String blocker,
            int compiledOperationCount, int resourceUseCount, int resourceReadCount, List<ResourceEvidence> resources) {
        this.order = order;
        this.semanticStage = semanticStage;
        this.disposition = disposition;
        this.operationType = operationType;
        this.materialized = materialized;
        this.executionBackend = executionBackend;
        this.executed = executed;
        this.blocker = blocker;
        this.compiledOperationCount = compiledOperationCount;
        this.resourceUseCount = resourceUseCount;
        this.resourceReadCount = resourceReadCount;
        // List.copyOf makes an unmodifiable copy, so later changes to the caller's list do not
        // reach this record. It throws NullPointerException if resources or any of its elements is
        // null.
        this.resources = List.copyOf(resources);
    }
}
