package app.camera;

import android.view.View;

/**
 * It holds no state, so one instance can serve any number of views.
 */
public final class EditorClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
        // Only reads the dialog's shared store; the click has no other effect.
        PromptThrottle store = ProBenefitsDialog.store;
    }
}
