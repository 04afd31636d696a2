/*
 * Receives a single yes/no result, which ActivationTask fills with the owner's activation state.
 */
package app.activation;

public interface BooleanCallback {
    void onResult(boolean activated);
}
