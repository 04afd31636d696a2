/*
 * Routes the accepted value by kind. Kind 0 wraps the String in a PurchaseResult for failPurchase,
 * and kind 1 wraps it in an EncoderConfig with code 4 for deliverRestoreResult. Any other kind
 * ignores the input and posts an EditorTaskRunner to the editor activity's main handler.
 */
package app.camera;

import com.mm.camera.editor.PhotoEditorActivity;

import app.editor.EditorTaskRunner;

import java.util.function.Consumer;

/**
 * kind ごとに受け取った値を BillingController または PhotoEditorActivity へ渡す Consumer。
 */
public final class ConsumerDispatch implements Consumer {

    public final int kind;
    public final Object target;

    public ConsumerDispatch(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void accept(Object input) {
// target must have the type cast for its kind, otherwise accept throws ClassCastException.
switch (kind) {
            case 0:
                ((BillingController)target).failPurchase(
                    new PurchaseResult((String)input));
                break;
            case 1:
                ((BillingController)target).deliverRestoreResult(
                    new EncoderConfig(4, (String)input, null));
                break;
            default:
                ((PhotoEditorActivity)target).mainHandler.post(
                    new EditorTaskRunner((PhotoEditorActivity)target, 7));
                break;
        }
    }
}
