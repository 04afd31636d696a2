/*
 * Runnable that runs one deferred action on a ProBenefitsDialog, picked by the action code fixed
 * at construction.
 */
package app.camera;

import android.view.animation.PathInterpolator;

public final class DelayedAction implements Runnable {
    public final int action;
    public final ProBenefitsDialog host;

    public DelayedAction(ProBenefitsDialog host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public void run() {
        final ProBenefitsDialog host = this.host;
        switch (action) {
            case 0:
                // Selects the page nearest the scroll offset, and Math.max guards against a zero
                // pageWidth. For example, scrollX 750 at width 300 rounds 2.5 up to page 3.
                host.selectPage(Math.round((float) host.pagerScroll.getScrollX() / Math.max(1, host.pageWidth)));
                return;
            case 1:
                host.cancelAutoAdvance();
                return;
            case 2:
                // The slide-up from the sheet's own height runs only when animations are enabled,
                // and page 0 is selected either way.
                if (!UiHelpers.areAnimationsDisabled(host.activity)) {
                    host.sheet.setTranslationY(host.sheet.getHeight());
                    host.sheet.animate()
                            .translationY(0f)
                            .setDuration(480)
                            .setInterpolator(new PathInterpolator(0.20f, 0.80f, 0.22f, 1.00f))
                            .start();
                }
                host.selectPage(0);
                return;
            case 3:
                host.pagerScroll.scrollTo(
                        host.pageWidth * host.currentPage,
                        0
                );
                return;
            case 4:
                // Auto-advance steps through four pages, wrapping from 3 to 0. It runs only while
                // the dialog is showing and is not paused, dismissed or touched, and only with
                // animations enabled.
                if (!host.userInteracted
                        && !host.paused
                        && !host.dismissed
                        && host.isShowing()
                        && !UiHelpers.areAnimationsDisabled(host.activity)) {
                    host.goToPage((host.currentPage + 1) % 4, false);
                }
                return;
            case 5:
                host.dismiss();
                return;
            default:
                // Any other code goes to the nearest page with the true flag, unlike code 0, which
                // uses selectPage.
                host.goToPage(Math.round((float) host.pagerScroll.getScrollX() / Math.max(1, host.pageWidth)), true);
        }
    }
}
