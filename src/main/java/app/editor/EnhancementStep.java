/*
 * Defines one immutable enhancement step and the rules it must satisfy: a safe id, a supported
 * kind, finite numeric parameters, and a document quadrilateral only on perspective steps.
 * createStep supplies defaults. On perspective steps a numeric manual flag chooses whether
 * perspectiveQuad derives the quadrilateral from the parameters or returns the stored one.
 */
package app.editor;

import java.util.Objects;

import app.camera.ConstantLookups;

public final class EnhancementStep {
    public final String stepId;
    public final String kind;
    public final double strength;
    public final boolean enabled;
    public final I1.t_2 parameters;
    public final DocumentQuad documentQuad;

    public EnhancementStep(
            String stepId,
            String kind,
            double strength,
            boolean enabled,
            I1.t_2 parameters,
            DocumentQuad documentQuad
    ) {
        ImageStudioProject.requireSafeId(stepId, "enhancement id");
        if (!EnhancementActions.isSupported(kind)) {
            throw new IllegalArgumentException("enhancement kind is invalid");
        }
        if (parameters == null) {
            throw new NullPointerException("enhancement parameters");
        }
        // Each parameter must be a number-holding value with a finite reading, so NaN, infinity or
        // a non-number entry rejects the step and the message names the key.
        for (Object key : parameters.a.keySet()) {
            String name = (String) key;
            I1.q_2 value = parameters.q(name);
            if (!(value instanceof I1.v_2)
                    || !(((I1.v_2) value).a instanceof Number)
                    || !Double.isFinite(value.d())) {
                throw new IllegalArgumentException(ConstantLookups.concatStrings("enhancement parameter is invalid: ", name));
            }
        }
        if (!"perspective".equals(kind) && documentQuad != null) {
            throw new IllegalArgumentException("document quadrilateral requires a perspective enhancement");
        }

        this.stepId = stepId;
        this.kind = kind;
        // Strength is stored only after clampIntensity, so callers may pass any value.
        this.strength = EnhancementActions.clampIntensity(strength);
        this.enabled = enabled;
        this.parameters = parameters.a();
        this.documentQuad = documentQuad;
        // The returned quadrilateral is discarded, so this call matters only for any exception it
        // raises on a manual perspective step.
        if ("perspective".equals(kind) && hasManualPerspective()) {
            PerspectiveUtils.quadFromStyle(this.parameters);
        }
    }

    public static EnhancementStep createStep(String stepId, String kind) {
        I1.t_2 defaults = new I1.t_2();
        if ("perspective".equals(kind)) {
            // New perspective steps start with manual 0, which hasManualPerspective reads as not
            // manual.
            defaults.n("manual", 0);
        }
        return new EnhancementStep(stepId, kind, 0.5, true, defaults, null);
    }

    public boolean hasManualPerspective() {
        if (!"perspective".equals(this.kind)) {
            return false;
        }
        I1.t_2 params = this.parameters;
        // A missing key reads as not manual; values at or above 0.5 count as manual, so 0 is off
        // and 1 is on.
        return params.a.containsKey("manual") && params.q("manual").d() >= 0.5;
    }

    public DocumentQuad perspectiveQuad() {
        if (!"perspective".equals(this.kind)) {
            return null;
        }
        if (hasManualPerspective()) {
            return PerspectiveUtils.quadFromStyle(this.parameters);
        }
        return this.documentQuad;
    }

    public void requirePerspective() {
        if (!"perspective".equals(this.kind)) {
            throw new IllegalArgumentException("Step is not perspective correction");
        }
    }

    @Override
    public boolean equals(Object value) {
        if (!(value instanceof EnhancementStep)) {
            return false;
        }
        EnhancementStep other = (EnhancementStep) value;
        // Strengths within 1.0E-7 count as equal; hashCode leaves strength out, so such equal
        // steps still hash alike.
        return this.stepId.equals(other.stepId)
                && this.kind.equals(other.kind)
                && Math.abs(this.strength - other.strength) <= 1.0E-7d
                && this.enabled == other.enabled
                && this.parameters.equals(other.parameters)
                && Objects.equals(this.documentQuad, other.documentQuad);
    }

    @Override
    public int hashCode() {
        int result = 31 * this.stepId.hashCode() + this.kind.hashCode();
        result = 31 * result + (this.enabled ? 1 : 0);
        result = 31 * result + this.parameters.a.hashCode();
        return 31 * result + Objects.hashCode(this.documentQuad);
    }
}
