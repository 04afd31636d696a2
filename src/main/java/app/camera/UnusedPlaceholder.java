/*
 * A final class with no members; it holds no state and has no behaviour.
 */
package app.camera;

public final class UnusedPlaceholder {
}
