/*
 * Returns a new enhancement step whose parameters carry a manual flag of 1 or 0. When the flag is
 * on, the step keeps its quad or gets a default one, and that quad is also written into the
 * parameters. When the flag is off, the existing quad, possibly null, passes through unchanged.
 */
package app.editor;

public final class ManualFlagApplier implements ImageTransform {

    public final boolean manual;

    public ManualFlagApplier(boolean manual) {
        this.manual = manual;
    }

    @Override
    public final EnhancementStep transform(EnhancementStep step) {
        step.requirePerspective();

        I1.t_2 parameters = step.parameters.a();
        parameters.n("manual", manual ? 1 : 0);

        DocumentQuad nextQuad = step.documentQuad;
        if (manual) {
            nextQuad = (nextQuad != null)
                    ? nextQuad
                    : PerspectiveUtils.defaultQuad();

            PerspectiveUtils.writeQuad(parameters, nextQuad);
        }

        return new EnhancementStep(
                step.stepId,
                step.kind,
                step.strength,
                step.enabled,
                parameters,
                nextQuad);
    }

}
