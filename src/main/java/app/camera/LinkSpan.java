/*
 * Underlined clickable span, drawn in a fixed color. When clicked it opens ProActivity's legal
 * overlay with a URL from a string resource.
 */
package app.camera;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mm.camera.ProActivity;

public final class LinkSpan extends ClickableSpan {
    public final ProSceneView host;

    public LinkSpan(ProSceneView proSceneView) {
        super();
        this.host = proSceneView;
    }

    @Override
    public final void onClick(View view) {
        // pendingState.host must be a ProActivity or the cast throws.
        ProActivity proActivity = (ProActivity) this.host.pendingState.host;
        // The resource string must pass MediaPublisher.requireHttpsUrl before the overlay is
        // shown.
        ProActivity.showLegalOverlay(proActivity, MediaPublisher.requireHttpsUrl(proActivity.getString(2131690171)), 2131690662, 2131690865);
    }

    @Override
    public final void updateDrawState(TextPaint textPaint) {
        textPaint.setColor(-2046607);
        textPaint.setUnderlineText(true);
    }
}
