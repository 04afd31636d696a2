/*
 * Runs a delayed status update for a CutoutPresenter, but only while the presenter is not released
 * and its taskCounter still equals the token captured when the runnable was built. Mode 0 hides
 * the view's spinner and then flashes one string resource. Any other mode clears the shown message
 * and flashes another.
 */
package app.editor;

public final class DelayedStatusRunnable implements Runnable {
   public final int mode;
   public final CutoutPresenter owner;
   public final int token;

   @Override
   public final void run() {
      switch (mode) {
         case 0: {
            CutoutPresenter cutoutPresenter = owner;
            if (!cutoutPresenter.released) {
               int expectedToken = cutoutPresenter.taskCounter;
               // A token that no longer matches the counter means a later task has started, so
               // this stale update is dropped.
               if (token == expectedToken) {
                  CutoutView cutoutView = cutoutPresenter.view;
                  cutoutView.spinner.hideSpinner();
                  // Released is checked again after the spinner is hidden, so no message is
                  // flashed on a released presenter.
                  if (!cutoutPresenter.released) {
                     cutoutView.flashMessage(cutoutPresenter.activity.getString(2131689808));
                  }
               }
            }
            return;
         }
         default: {
            CutoutPresenter cutoutPresenter = owner;
            if (!cutoutPresenter.released) {
               int expectedToken = cutoutPresenter.taskCounter;
               if (token == expectedToken) {
                  CutoutView cutoutView = cutoutPresenter.view;
                  // Clearing the current message first keeps the flash from sitting on top of an
                  // older one.
                  cutoutView.showMessage(null, false);
                  cutoutView.flashMessage(cutoutPresenter.activity.getString(2131689886));
               }
            }
            return;
         }
      }
   }

   public DelayedStatusRunnable(CutoutPresenter owner, int token, int mode) {
      this.mode = mode;
      this.owner = owner;
      this.token = token;
   }
}
