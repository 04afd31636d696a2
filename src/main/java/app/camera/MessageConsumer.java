package app.camera;

import java.util.function.Consumer;

/**
 * Wraps the received message in an EncoderConfig with code 3 and delivers it to the target. A value
 * that is not a String throws ClassCastException.
 */
public final class MessageConsumer implements Consumer {
    public final BillingController host;
    public final ResultCallback2 target;

    public MessageConsumer(BillingController billingController, ResultCallback2 messageTarget) {
        this.host = billingController;
        this.target = messageTarget;
    }

    @Override // java.util.function.Consumer
    public final void accept(Object value) {
        String message = (String) value;
        BillingController billingController = this.host;
        ResultCallback2 messageTarget = this.target;
        billingController.deliverResult(messageTarget, new EncoderConfig(3, message, null));
    }
}
