/*
 * A BiConsumer whose behaviour is picked by kind, with target cast to match. Kind 0 runs a
 * ListCleanupTask and ignores both arguments. Kind 1 forwards a color choice to a
 * CompactPanelView's listener, and any other kind copies a completion outcome into a
 * CompletableFuture.
 */
package app.camera;

import app.editor.CompactPanelView;
import app.editor.EditListener;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

public final class PairConsumer implements BiConsumer {
    public final int kind;
    public final Object target;

    public PairConsumer(int kind, Object target) {
        this.kind = kind;

        this.target =
                target;
    }

    @Override
    public void accept(Object first, Object second) {
        switch (kind) {
        case 0: {
            // Both arguments are cast but not used, so the cleanup runs whether or not a failure
            // was passed.
            ItemRef item = (ItemRef) first;

            Throwable failure = (Throwable) second;
            ((ListCleanupTask) target).run();
            return;
        }
        case 1:
            Integer color = (Integer) first;
            Boolean custom = (Boolean) second;
            EditListener presenter = ((CompactPanelView) target).listener;
            // Nothing happens when no listener is attached.
            if (presenter != null) {
                // The flag picks the key: true reports under collage.customBackgroundColor, false
                // under collage.backgroundColor.
                String key = custom
                    ? "collage.customBackgroundColor"
                    : "collage.backgroundColor";
                presenter.onIndexChanged(
                    color,
                    key
                );
            }
            return;
        default:
            Void ignored = (Void) first;

            Throwable error = (Throwable) second;

            CompletableFuture<Void> future =
                    (CompletableFuture<Void>) target;
            // A null error completes the future normally with null; otherwise the same throwable
            // completes it exceptionally.
            if (error == null) {
                future.complete(null);
                return;
            }

            future.completeExceptionally(error);
        }
    }
}
