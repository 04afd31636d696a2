/*
 * Holds a single UiContract in a final field set at construction.
 */
package app.camera;

public final class SourceHolder {
    public final UiContract source;

    public SourceHolder(UiContract contract) {
        this.source = contract;
    }
}
