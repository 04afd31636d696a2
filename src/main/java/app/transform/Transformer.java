package app.transform;

/**
 * Common transformer contract.
 */
public interface Transformer {
    /**
     * Maps one input object to a result; each implementation fixes the types.
     */
    Object apply(Object input);
}
