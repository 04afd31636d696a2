package app.editor;

import java.util.function.ToDoubleFunction;

public final class ValueSelector implements ToDoubleFunction {
    public final boolean preferFirst;
    public final int mode;

    public ValueSelector(boolean preferFirst, int mode) {
        this.mode = mode;
        this.preferFirst = preferFirst;
    }

    @Override
    public final double applyAsDouble(Object value) {
        // Every mode reaches the default branch, so mode does not change the result; an argument
        // that is not a ScoredCandidate throws ClassCastException.
        switch (mode) {
         default: {
            ScoredCandidate candidate = (ScoredCandidate) value;
            return preferFirst ? candidate.x : candidate.y;
            }
        }
    }
}
