/*
 * Single-method contract for a unit of work that yields a RenderOutcome.
 */
package app.camera;

public interface Step {
    RenderOutcome run();
}
