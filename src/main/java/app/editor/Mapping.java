/*
 * Immutable pairing of a BatchItem target with the ExportResult variant for it.
 */
package app.editor;

public final class Mapping {
    public final BatchItem target;
    public final ExportResult variant;

    public Mapping(BatchItem target, ExportResult variant) {
        this.target = target;
        this.variant = variant;
    }
}
