/*
 * Moves one named corner of an enhancement step's perspective quad to the point stored in the
 * width and height fields, and returns a new step carrying the updated quad and rewritten
 * parameters. A step without manual perspective is rejected with IllegalArgumentException; id,
 * kind, strength and enabled carry over unchanged.
 */
package app.editor;


public final class PerspectiveTransform implements ImageTransform {
    public final String key;
    public final double width;
    public final double height;

    public PerspectiveTransform(double x, double y, String cornerIndex) {
        this.key = cornerIndex;
        this.width = x;
        this.height = y;
    }

    @Override
    public final EnhancementStep transform(EnhancementStep oldStep) {
        oldStep.requirePerspective();
        if (!oldStep.hasManualPerspective()) {
            throw new IllegalArgumentException("Perspective corners require manual mode");
        }
        DocumentQuad updatedQuad = oldStep.perspectiveQuad().withCorner(width, height, key);
        I1.t_2 newParams = oldStep.parameters.a();
        PerspectiveUtils.writeQuad(newParams, updatedQuad);
        return new EnhancementStep(oldStep.stepId, oldStep.kind, oldStep.strength, oldStep.enabled, newParams, updatedQuad);
    }
}
