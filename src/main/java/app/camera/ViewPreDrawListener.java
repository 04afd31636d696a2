/*
 * One-shot pre-draw hook. It removes the holder's stored listener from the banner's tree observer,
 * clears it, posts a follow-up task to the banner, and always lets the draw proceed.
 */
package app.camera;

import android.view.ViewTreeObserver;


public final class ViewPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    public final OverlayRequest holder;

    public ViewPreDrawListener(OverlayRequest holder) {
        this.holder = holder;
    }

    @Override
    public final boolean onPreDraw() {
        OverlayRequest holder = this.holder;
        if (holder.preDrawListener != null) {
            ViewTreeObserver viewTreeObserver = holder.bannerView.getViewTreeObserver();
            // Removing from an observer that is no longer alive throws, so the removal is skipped
            // in that case.
            if (viewTreeObserver.isAlive()) {
                viewTreeObserver.removeOnPreDrawListener(holder.preDrawListener);
            }
            holder.preDrawListener = null;
        }
        this.holder.bannerView.post(new app.sheet.DispatchRunnable(27, this.holder));
        return true;
    }
}
