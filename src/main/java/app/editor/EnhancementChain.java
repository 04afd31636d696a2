/*
 * Holds an ordered, immutable chain of enhancement steps and derives edited copies from it. The
 * constructor checks the list and stores an unmodifiable copy. Every editing method builds a new
 * list and passes it back through that constructor, so each result is checked again under the same
 * rules. activeStep, the last enabled step, is the step withActiveValue edits, and equality
 * follows the step list.
 */
package app.editor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class EnhancementChain {
    /**
     * Unmodifiable list of EnhancementStep in caller order, holding at most 32 steps with no two
     * sharing an id or a kind.
     */
    public final List steps;

    public EnhancementChain(List<EnhancementStep> steps) {
        if (steps == null) {
            throw new NullPointerException("steps");
        }
        if (steps.size() > 32) {
            throw new IllegalArgumentException("too many enhancements");
        }

        ArrayList normalized = new ArrayList(steps.size());
        for (EnhancementStep step : steps) {
            if (step == null) {
                throw new NullPointerException("enhancement step");
            }
            // Compares each step with every step already accepted; a repeated id or kind fails the
            // whole chain, so each kind occurs at most once.
            for (Object addedObj : normalized) {
                EnhancementStep added = (EnhancementStep) addedObj;
                if (added.stepId.equals(step.stepId) || added.kind.equals(step.kind)) {
                    throw new IllegalArgumentException("duplicate enhancement step");
                }
            }
            normalized.add(step);
        }
        this.steps = Collections.unmodifiableList(normalized);
    }

    public EnhancementStep activeStep() {
        List values = this.steps;
        // Walks from the end, so with steps [A enabled, B disabled] it returns A, and with none
        // enabled it returns null.
        for (int i = values.size() - 1; i >= 0; i--) {
            EnhancementStep step = (EnhancementStep) values.get(i);
            if (step.enabled) {
                return step;
            }
        }
        return null;
    }

    public EnhancementChain replacePerspective(ImageTransform result) {
        ArrayList next = new ArrayList(this.steps);
        for (int i = 0; i < next.size(); i++) {
            EnhancementStep step = (EnhancementStep) next.get(i);
            if ("perspective".equals(step.kind) && step.enabled) {
                // Only the first enabled perspective step is replaced; the new chain rechecks it,
                // so a transform that turns its id or kind into a duplicate is rejected.
                EnhancementStep replacement = result.transform(step);
                next.set(i, replacement);
                return new EnhancementChain(next);
            }
        }
        throw new IllegalArgumentException("No enabled perspective correction step");
    }

    public EnhancementStep findStep(String kind) {
        String normalizedKind = kind;
        // Only kinds in basicActions are normalized before the exact kind match; other names are
        // compared as given.
        if (EnhancementActions.basicActions.contains(kind)) {
            normalizedKind = EnhancementActions.normalizeAction(kind);
        }
        for (EnhancementStep step : (List<EnhancementStep>) this.steps) {
            if (step.kind.equals(normalizedKind)) {
                return step;
            }
        }
        return null;
    }

    public EnhancementChain toggleEnhancement(String kind) {
        if (!EnhancementActions.documentActions.contains(kind)) {
            throw new IllegalArgumentException("enhancement kind is invalid");
        }
        String normalizedKind = kind;
        // shadowCleanup toggles the documentCleanup step instead, so both names act on one step.
        if ("shadowCleanup".equals(kind)) {
            normalizedKind = "documentCleanup";
        }
        ArrayList next = new ArrayList(this.steps);
        for (int i = 0; i < next.size(); i++) {
            EnhancementStep current = (EnhancementStep) next.get(i);
            if (normalizedKind.equals(current.kind)) {
                next.set(i, new EnhancementStep(
                        current.stepId,
                        current.kind,
                        current.strength,
                        !current.enabled,
                        current.parameters,
                        current.documentQuad
                ));
                return new EnhancementChain(next);
            }
        }
        // No step of this kind yet: appends an enabled one with a random id and createStep
        // defaults; the constructor still rejects a 33rd step.
        next.add(EnhancementStep.createStep(java.util.UUID.randomUUID().toString(), normalizedKind));
        return new EnhancementChain(next);
    }

    public EnhancementChain withActiveValue(double value) {
        // Without an enabled step the chain is returned unchanged; otherwise only the active
        // step's strength changes, clamped by the EnhancementStep constructor.
        EnhancementStep active = activeStep();
        if (active == null) {
            return this;
        }

        ArrayList next = new ArrayList(this.steps);
        for (int i = 0; i < next.size(); i++) {
            EnhancementStep current = (EnhancementStep) next.get(i);
            String currentId = current.stepId;
            if (active.stepId.equals(currentId)) {
                next.set(i, new EnhancementStep(
                        active.stepId,
                        active.kind,
                        value,
                        active.enabled,
                        active.parameters,
                        active.documentQuad
                ));
                return new EnhancementChain(next);
            }
        }
        return new EnhancementChain(next);
    }

    @Override
    public boolean equals(Object value) {
        return value instanceof EnhancementChain
                && this.steps.equals(((EnhancementChain) value).steps);
    }

    @Override
    public int hashCode() {
        return this.steps.hashCode();
    }
}
