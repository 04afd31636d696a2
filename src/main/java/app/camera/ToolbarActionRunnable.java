/*
 * Runs one picker toolbar action, chosen by an integer code fixed at construction, so each
 * instance can be posted as a plain Runnable. Most codes forward to the hosting
 * CameraPickerActivity and do nothing when the toolbar has no host reference. The rest change
 * toolbar state directly: redrawing categories after pending loads, animating category scrolls to
 * centre, or toggling the catalog order.
 */
package app.camera;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Intent;
import android.view.animation.PathInterpolator;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.ProActivity;

import java.util.ArrayList;

import app.catalog.CameraCatalog;

public final class ToolbarActionRunnable implements Runnable {
  public final int action;
  public final CameraPickerScene toolbar;

  public ToolbarActionRunnable(CameraPickerScene toolbar, int action) {
    this.action = action;
    this.toolbar = toolbar;
  }

  @Override public void run() {
    switch (action) {
      case 0:
        if (toolbar.hostRef != null) {
          CameraPickerActivity host = (CameraPickerActivity) toolbar.hostRef.host;
          host.startActivity(new Intent(host, ProActivity.class));
        }
        break;
      default:
        // Any code without its own case re-enables the dismiss button unless the toolbar is
        // suppressed.
        if (!toolbar.suppressed) toolbar.dismissButton.setEnabled(true);
        break;
      case 8:
        if (toolbar.hostRef != null) ((CameraPickerActivity) toolbar.hostRef.host).syncSelectionState();
        break;
      case 7: {
        // Cleared before the suppression check, so it resets even when nothing is redrawn.
        toolbar.started.set(false);
        if (!toolbar.suppressed) {
          final ArrayList keys;
          // The snapshot and clear happen under the pendingLoads lock, so loads added meanwhile
          // wait for the next run instead of being lost between the copy and the clear.
          synchronized (toolbar.pendingLoads) {
            keys = new ArrayList<>(toolbar.pendingLoads);
            toolbar.pendingLoads.clear();
          }
          int flags = 0;
          for (Object key : keys) {
            Integer loadFlag = (Integer) toolbar.itemKeys.get(key);
            // A key with no entry in itemKeys counts as flag 1. For example, keys mapped to 2 and
            // 4 plus one unmapped key give 7, which redraws the toolbar, favorites and photos.
            flags |= loadFlag == null ? 1 : loadFlag;
          }
          if ((flags & 1) != 0) toolbar.postInvalidateOnAnimation();
          // The open anchor menu is redrawn on every run, regardless of the flags.
          if (toolbar.anchorMenu.open) toolbar.anchorMenu.postInvalidateOnAnimation();
          if ((flags & 2) != 0) toolbar.postInvalidateCategory(ItemCategory.FAVORITE);
          if ((flags & 4) != 0) toolbar.postInvalidateCategory(ItemCategory.PHOTO);
          if ((flags & 8) != 0) toolbar.postInvalidateCategory(ItemCategory.VIDEO);
          if ((flags & 0x10) != 0) toolbar.postInvalidateCategory(ItemCategory.LENS);
          if ((flags & 0x20) != 0) toolbar.postInvalidateCategory(ItemCategory.ACCESSORY);
        }
        break;
      }
      case 2:
        if (toolbar.hostRef != null) ((CameraPickerActivity) toolbar.hostRef.host).showAccessoryDialog();
        break;
      case 1:
        if (toolbar.hostRef != null) {
          CameraPickerActivity host = (CameraPickerActivity) toolbar.hostRef.host;
          if (host.selectionState != null && host.pickerView != null) {
            Dialog shown = host.loaderTask;
            // A loader dialog that is still showing blocks a second one, so repeated taps open at
            // most one.
            if (shown == null || !shown.isShowing()) {
              PickerDialog loader = new PickerDialog(host, host.selectionState, new CameraPickerTask(host, 2)); host.loaderTask = loader;
              loader.setOnDismissListener(new DismissClearListener(host, loader, 3));
              loader.show();
            }
          }
        }
        break;
      case 5:
        toolbar.searchField.setText("");
        break;
      case 4:
        if (toolbar.hostRef != null) {
          CameraModel selected = toolbar.state.getSelectedPreset();
          ((CameraPickerActivity) toolbar.hostRef.host).showCameraPreviewDialog(selected);
        }
        break;
      case 6: {
        // Each of the three categories moves only if its scroll is more than half a unit from the
        // centred target.
        final ItemCategory[] domains = {ItemCategory.FAVORITE, ItemCategory.PHOTO, ItemCategory.VIDEO};
        final float[] source = new float[domains.length];
        final float[] target = new float[domains.length];
        final boolean[] changeable = new boolean[domains.length];
        boolean changed = false;
        for (int index = 0; index < domains.length; index++) {
          source[index] = toolbar.scrollOf(domains[index]);
          target[index] = toolbar.centerTarget(domains[index], source[index]);
          changed |= changeable[index] = Math.abs(source[index] - target[index]) > .5f;
        }
        if (changed) {
          // Any running idle animation is cancelled first, so it does not compete with the new
          // one.
          if (toolbar.idleAnimator != null) toolbar.idleAnimator.cancel();
          // With animations off, changed categories jump straight to their target; otherwise they
          // ease out over 220 ms.
          if (!CameraMediaUtils.areAnimationsEnabled()) {
            for (int index = 0; index < domains.length; index++) if (changeable[index]) {
              toolbar.clampScroll(domains[index], target[index]);
              toolbar.cullCategory(domains[index]);
            }
          } else {
            toolbar.idleAnimator = ValueAnimator.ofFloat(0f, 1f);
            toolbar.idleAnimator.setDuration(220);
            toolbar.idleAnimator.setInterpolator(new PathInterpolator(0f, 0f, .58f, 1f));
            toolbar.idleAnimator.addUpdateListener(new TransitionUpdateListener(toolbar, domains, changeable, source, target));
            toolbar.idleAnimator.addListener(new AnimationEndHandler(toolbar, domains, changeable, 0));
            toolbar.idleAnimator.start();
          }
        }
        break;
      }
      case 3: {
        // Flips the catalog order flag reached through toolbar.state.smoothed, then rebuilds the
        // rows in that order.
        CameraCatalog layout = (CameraCatalog) toolbar.state.smoothed;
        layout.keepDefaultOrder = !layout.keepDefaultOrder;
        // Pending scroll, tap and idle animation are cancelled before the rows are rebuilt in the
        // toggled order.
        toolbar.cancelScroll();
        toolbar.removeCallbacks(toolbar.tapRunnable);
        toolbar.cancelIdleAnimator();
        toolbar.aspectsInitialized = false;
        toolbar.rebuildTopItems();
        toolbar.scheduleInvalidate();
        break;
      }
    }
  }
}
