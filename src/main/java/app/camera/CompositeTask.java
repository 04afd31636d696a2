package app.camera;

import java.util.function.Consumer;

import app.activation.BooleanCallback;

/**
 * Continuations chosen by kind. Kind 2 follows an install activation (ActivationTask mode 2) for
 * the billing controller in owner: once activated, success (a Runnable) runs on the identity
 * executor; otherwise failure (a Consumer of the error code) gets
 * "billing_identity_not_initialized".
 */
public final class CompositeTask implements BooleanCallback {
    public final int kind;
    public final Object owner;
    public final Object failure;
    public final Object success;

    public CompositeTask(Object owner, Object failure, Object success, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.failure = failure;
        this.success = success;
    }

    @Override
    public final void onResult(boolean activated) {
        switch (kind) {
            case 2: {
                BillingController billing = (BillingController) owner;
                if (activated) {
                    billing.identity.executor.execute((Runnable) success);
                } else {
                    ((Consumer) failure).accept("billing_identity_not_initialized");
                }
                return;
            }
            default:
                throw new IllegalStateException("CompositeTask kind " + kind + " is no activation continuation");
        }
    }
}
