/*
 * Drives a confirmation overlay on a NavigationStackView in three chained stages. Step 0 clears
 * the busy state and fades the overlay in. Step 1 removes it with an animation and then queues
 * step 2. Step 2, which is any step other than 0 or 1, marks the settings busy and hands
 * UiTaskRunnable action 9 to panel.runIfValid with a new token. Every follow-up task reuses the
 * same panel, settings view and item.
 */
package app.camera;

import android.view.View;
import android.widget.FrameLayout;

import com.mm.camera.SettingsActivity;

/** Shows, dismisses and acts on a settings confirmation overlay, one stage per {@code step}. */
public final class SettingsTask implements Runnable {
  public final int step;
  public final NavigationStackView panel;
  public final StorageSettingsView settings;
  public final FeatureContour item;

  public SettingsTask(
      NavigationStackView panel, StorageSettingsView settings, FeatureContour item, int step) {
    this.step = step;
    this.panel = panel;
    this.settings = settings;
    this.item = item;
  }

  @Override
  public final void run() {
    switch (step) {
      case 0:
        {
          NavigationStackView panel = this.panel;
          StorageSettingsView settings = this.settings;
          settings.setBusy(false);
          FeatureContour item = this.item;
          // Removing the overlay chains steps 1 then 2; confirming runs ActionRunnable action 5.
          SettingsTask remove = new SettingsTask(panel, settings, item, 1);
          ActionRunnable confirm = new ActionRunnable(5, panel, item);
          SettingsActivity activity = panel.activity;
          String title = item.title;
          String message = item.message;
          View overlay =
              new ConfirmationOverlay(
                  activity, message, title, remove, confirm);
          // -1 is MATCH_PARENT in both directions, so the overlay covers the whole panel. Alpha is
          // set to 0 first so the 180 ms animation fades it in from transparent.
          panel.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
          overlay.setAlpha(0.0f);
          overlay.animate().alpha(1.0f).setDuration(180L).start();
          return;
        }
      case 1:
        {
          NavigationStackView panel = this.panel;
          // Removes the view tagged settings.confirmation and passes step 2 as the task to run
          // once the removal finishes.
          panel.removeViewAnimated(
              panel.findViewWithTag("settings.confirmation"),
              new SettingsTask(panel, this.settings, this.item, 2));
          return;
        }
      default:
        {
          NavigationStackView panel = this.panel;
          StorageSettingsView settings = this.settings;
          settings.setBusy(true);
          // A fresh token is taken for this action, and runIfValid receives both the token and the
          // task built with it.
          EncryptedFrameCache token = panel.newToken(settings);
          panel.runIfValid(
              token,
              new UiTaskRunnable(panel, this.item, token, settings, 9));
          return;
        }
    }
  }
}
