package app.camera;

import android.app.Activity;
import android.view.View;

/**
 * Click on one item of a sheet, chosen by kind. Kind 2: a sample author's platform pill on the
 * RenderHost opens that platform's profile.
 */
public final class ItemClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object item;

    public ItemClickListener(int kind, Object target, Object item) {
        this.kind = kind;
        this.target = target;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        if (kind == 2) {
            RenderHost host = (RenderHost) target;
            AuthorIntentLauncher.openCommunityPairing((Activity) host.getContext(), (AuthorPlatform) item);
        }
    }
}
