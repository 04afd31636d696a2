package app.input;

/**
 * Marker type that ActionRouter carries among its callback interfaces; it declares no members, so
 * implementing it adds no behaviour.
 */
public interface WorkspaceSaveTask {
}
