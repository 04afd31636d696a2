/*
 * Runs one of many small deferred UI actions on the object passed as target, with the integer kind
 * given at construction choosing the action. run casts target to the type that kind expects, so
 * whoever creates the runnable must pair each kind with the right target. Most kinds make a single
 * call or flag update. Kind 5 steps every spring animation of a handler for one frame and reposts
 * itself through Choreographer until none remain. Kinds 24 and 27 delegate to the private helpers
 * below, which also read target. HideController creates kind 0 and posts it on a side sheet's view
 * to drive settling.
 */
package app.sheet;

import app.camera.BitmapLoader;
import app.camera.CameraSampleDialog;
import app.camera.CameraSessionBase;
import app.camera.Camera2Preview;
import app.camera.ConfirmDialog;
import app.camera.ItemProgressDialog;
import app.camera.LibraryView;
import app.camera.LocationCapture;
import app.camera.MediaExporter;
import app.camera.NavigationStackView;
import app.camera.OptionSheetView;
import app.camera.OverlayRequest;
import app.camera.OverlayState;
import app.camera.ParamsSnapshot;
import app.camera.PermissionRequester;
import app.camera.PickerDialog;
import app.camera.PagerView;
import app.camera.PromptState;
import app.camera.SceneTagSheetView;
import app.camera.SettingsScene;
import app.camera.SourceHolder;
import app.camera.TextureListener;
import app.camera.UiContract;
import app.camera.OptionSheetDialog;
import app.compat.LibraryMembers;
import app.input.AutoCompleteEndIconDelegate;
import app.input.DropdownEndIconDelegate;
import dynamicanimation.DynamicAnimation;
import ui.overlay.OverlayHolder;
import kotlin.jvm.internal.Intrinsics;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Toast;

import androidx.customview.widget.ViewDragHelper;
import androidx.core.graphics.TypefaceCompat;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat;
import androidx.emoji2.text.EmojiCompat;
import androidx.emoji2.text.MetadataRepo;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.z_2;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.google.android.material.textfield.TextInputLayout;
import com.mm.camera.CameraPickerActivity;
import com.mm.camera.GalleryActivity;
import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.QrScannerActivity;
import com.mm.camera.R;
import com.mm.camera.SettingsActivity;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class DispatchRunnable implements Runnable {
  /**
   * Selects the branch of run; any value without its own case falls through to the
   * SettingsActivity branch.
   */
  public final int kind;
  public final Object target;

  public DispatchRunnable(int kind, Object target) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch (this.kind) {
      case 0: {
        // Kind 0 is posted by HideController.scheduleSettle; pending is cleared first so the
        // reschedule below can post this runnable again.
        HideController holder = (HideController) this.target;
        holder.pending = false;
        SideSheetBehavior sheet = (SideSheetBehavior) holder.owner;
        // The drag helper and setStateInternal are private to SideSheetBehavior.
        ViewDragHelper helper = (ViewDragHelper) LibraryMembers.get(sheet, SideSheetBehavior.class, "viewDragHelper");
        // continueSettling(true) reports whether the drag helper is still moving, and if so
        // another frame is requested with the same stored index. Otherwise a sheet still in state
        // 2 is moved to that stored index.
        if (helper != null && helper.continueSettling(true)) {
          holder.scheduleSettle(holder.index);
        } else if (sheet.getState() == 2) {
          LibraryMembers.call(sheet, SideSheetBehavior.class, "setStateInternal", new Class<?>[] {int.class}, holder.index);
        }
        return;
      }
      case 1:
        ((DropdownEndIconDelegate) this.target).animateTo(true);
        return;
      case 2: {
        AutoCompleteEndIconDelegate holder = (AutoCompleteEndIconDelegate) this.target;
        // The end icon's animation follows whether the popup is showing, and the same value is
        // kept in touchPending.
        boolean popupShowing = holder.dropdownView.isPopupShowing();
        holder.animateTo(popupShowing);
        holder.touchPending = popupShowing;
        return;
      }
      case 3:
        ((TextInputLayout) this.target).getEditText().requestLayout();
        return;
      case 4: {
        View view = ((OverlayHolder) this.target).view;
        ViewParent parent = view.getParent();
        // Detaches the overlay view; with no parent, or a parent that is not a ViewGroup, nothing
        // happens.
        if (parent instanceof ViewGroup) {
          ((ViewGroup) parent).removeView(view);
        }
        return;
      }
      case 5: {
        DynamicAnimation.AnimationCallbackDispatcher bundle = ((DynamicAnimation.AnimationHandler) this.target).callbackBundle;
        bundle.getClass();
        // uptimeMillis stamps frame times, while uptimeMillis1, read a moment later, is compared
        // against delayed start times.
        long uptimeMillis = SystemClock.uptimeMillis();
        DynamicAnimation.AnimationHandler handler = (DynamicAnimation.AnimationHandler) bundle.payload;
        handler.getClass();
        long uptimeMillis1 = SystemClock.uptimeMillis();
        ArrayList animations = handler.animations;
        // Finished animations leave a null slot until the compaction after this loop, so indices
        // stay stable while iterating.
        for (int i = 0; i < animations.size(); i++) {
          DynamicAnimation.SpringAnimation motion = (DynamicAnimation.SpringAnimation) animations.get(i);
          if (motion == null) {
            continue;
          }
          l.h_2 delays = handler.delayedStarts;
          Long startTime = (Long) delays.get(motion);
          // An animation whose delayed start time has not passed yet is skipped this frame. Once
          // that time passes, its entry is removed and it steps normally.
          if (startTime != null) {
            if (startTime < uptimeMillis1) {
              delays.remove(motion);
            } else {
              continue;
            }
          }
          long lastFrame = motion.lastFrameTime;
          // A last frame time of zero marks a first frame: the time is recorded and the current
          // value is dispatched without stepping the spring.
          if (lastFrame == 0) {
            motion.lastFrameTime = uptimeMillis;
            motion.dispatchValue(motion.value);
          } else {
            motion.lastFrameTime = uptimeMillis;
            DynamicAnimation.AnimationHandler scheduler = DynamicAnimation.SpringAnimation.scheduler();
            float scale = scheduler.durationScale;
            // Elapsed time is divided by the duration scale, so 16 ms at scale 0.5 gives a 32 ms
            // step; a scale of zero gives a step of Integer.MAX_VALUE ms.
            long delta = scale == 0.0F ? 2147483647L : (long) ((uptimeMillis - lastFrame) / scale);
            boolean finished = false;
            advance: {
              // An end request applies any pending final position first. It then jumps straight to
              // the final position with zero velocity and finishes the animation.
              if (motion.endRequested) {
                if (motion.pendingPosition != Float.MAX_VALUE) {
                  motion.spring.finalPosition = motion.pendingPosition;
                  motion.pendingPosition = Float.MAX_VALUE;
                }
                motion.value = (float) motion.spring.finalPosition;
                motion.velocity = 0.0F;
                motion.endRequested = false;
                finished = true;
                break advance;
              }
              // A pending final position splits the step in two: half the time toward the old
              // target, then half toward the new one. For example, a delta of 33 gives two 16 ms
              // halves.
              if (motion.pendingPosition != Float.MAX_VALUE) {
                DynamicAnimation.SpringForce spring = motion.spring;
                double value = motion.value;
                double velocity = motion.velocity;
                long halfDelta = delta / 2;
                DynamicAnimation.MassState halfStep = spring.update(value, velocity, halfDelta);
                DynamicAnimation.SpringForce movedSpring = motion.spring;
                movedSpring.finalPosition = motion.pendingPosition;
                motion.pendingPosition = Float.MAX_VALUE;
                DynamicAnimation.MassState fullStep =
                    movedSpring.update(halfStep.value, halfStep.velocity, halfDelta);
                motion.value = fullStep.value;
                motion.velocity = fullStep.velocity;
              } else {
                DynamicAnimation.MassState step = motion.spring.update(motion.value, motion.velocity, delta);
                motion.value = step.value;
                motion.velocity = step.velocity;
              }
              // The value is clamped to the finite float range before the rest check.
              float min = Math.min(motion.value, Float.MAX_VALUE);
              motion.value = min;
              float max = Math.max(min, -3.4028235E38F);
              motion.value = max;
              float currentVelocity = motion.velocity;
              DynamicAnimation.SpringForce currentSpring = motion.spring;
              currentSpring.getClass();
              // The spring counts as settled only when both its speed and its distance from the
              // final position are under their thresholds; it is then snapped exactly onto the
              // final position.
              if ((Math.abs(currentVelocity) < currentSpring.velocityThreshold)
                  && (Math.abs(max - (float) currentSpring.finalPosition) < currentSpring.valueThreshold)) {
                motion.value = (float) motion.spring.finalPosition;
                motion.velocity = 0.0F;
                finished = true;
              }
            }
            // The value is clamped again because an end request skips the clamp above. It is then
            // dispatched on every frame, finished or not.
            float min = Math.min(motion.value, Float.MAX_VALUE);
            motion.value = min;
            float max = Math.max(min, -3.4028235E38F);
            motion.value = max;
            motion.dispatchValue(max);
            // A finished animation is stopped and removed from delayed starts, and its slot in the
            // scheduler's list is nulled with dirty set, so the list is compacted after the loop
            // rather than shifted during it. lastFrameTime returns to zero so a restart begins as
            // a first frame.
            if (finished) {
              motion.running = false;
              DynamicAnimation.AnimationHandler owner = DynamicAnimation.SpringAnimation.scheduler();
              owner.delayedStarts.remove(motion);
              ArrayList running = owner.animations;
              int indexOf = running.indexOf(motion);
              if (indexOf >= 0) {
                running.set(indexOf, null);
                owner.dirty = true;
              }
              motion.lastFrameTime = 0L;
              // Walks the end listener list, throwing what Messages.ShapeFactory.unexpectedEntry
              // returns for any non-null entry, then removes null entries from the back.
              int index = 0;
              while (true) {
                ArrayList listeners = motion.endListeners;
                if (index < listeners.size()) {
                  if (listeners.get(index) != null) {
                    throw Messages.ShapeFactory.unexpectedEntry(index, listeners);
                  }
                  index++;
                  continue;
                }
                for (int back = listeners.size() - 1; back >= 0; back--) {
                  if (listeners.get(back) == null) {
                    listeners.remove(back);
                  }
                }
                break;
              }
            }
          }
        }
        // Compaction runs backward so each removal leaves the indices still to visit unchanged.
        if (handler.dirty) {
          for (int back = animations.size() - 1; back >= 0; back--) {
            if (animations.get(back) == null) {
              animations.remove(back);
            }
          }
          // With no animations left on API 33 and later, the duration scale listener is
          // unregistered and its handle cleared.
          if ((animations.size() == 0) && Build.VERSION.SDK_INT >= 33) {
            DynamicAnimation.PlatformHandle listenerHolder = handler.scaleListenerHolder;
            ValueAnimator.unregisterDurationScaleChangeListener(
                (DynamicAnimation.DurationScaleListener) listenerHolder.handle);
            listenerHolder.handle = null;
          }
          handler.dirty = false;
        }
        // While any animation remains, a new frame callback wrapping frameRunnable is posted, so
        // stepping continues frame by frame until the list empties.
        if (animations.size() > 0) {
          DynamicAnimation.PlatformHandle frameHolder = handler.frameHolder;
          frameHolder.getClass();
          DynamicAnimation.FrameCallbackAdapter callback =
              new DynamicAnimation.FrameCallbackAdapter(handler.frameRunnable);
          ((Choreographer) frameHolder.handle).postFrameCallback(callback);
        }
        return;
      }
      case 6: {
        // The emoji2 font loader keeps its lock, callback, context, helper and steps private.
        Object holder = this.target;
        Class<?> type = holder.getClass();
        Object lock = LibraryMembers.get(holder, type, "mLock");
        synchronized (lock) {
          // A null callback ends the task before any font work starts.
          if (LibraryMembers.get(holder, type, "mCallback") == null) {
            return;
          }
        }
        try {
          FontsContractCompat.FontInfo fontInfo =
              (FontsContractCompat.FontInfo) LibraryMembers.call(holder, type, "retrieveFontInfo", new Class<?>[0]);
          // Any result code other than 0 throws, and the outer catch turns that into onFailed.
          int resultCode = fontInfo.getResultCode();
          if (resultCode == 2) {
            synchronized (lock) {
            }
          }
          if (resultCode != 0) {
            throw new RuntimeException("fetchFonts result is not OK. (" + resultCode + ")");
          }
          MetadataRepo repo;
          try {
            // The trace section is ended on both paths; build errors are rethrown so the outer
            // catch reports them.
            Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface");
            Object helper = LibraryMembers.get(holder, type, "mFontProviderHelper");
            Context context = (Context) LibraryMembers.get(holder, type, "mContext");
            helper.getClass();
            FontsContractCompat.FontInfo[] fonts = new FontsContractCompat.FontInfo[] {fontInfo};
            Typeface typeface = TypefaceCompat.createFromFontInfo(context, null, fonts, 0);
            ByteBuffer buffer = TypefaceCompatUtil.mmap(context, null, fontInfo.getUri());
            // Both the mapped font buffer and the typeface are needed to create the metadata repo.
            if (buffer == null || typeface == null) {
              throw new RuntimeException("Unable to open file.");
            }
            repo = MetadataRepo.create(typeface, buffer);
          } catch (Throwable buildError) {
            Trace.endSection();
            throw buildError;
          }
          Trace.endSection();
          // The callback is read under the same lock used for the early-exit check. cleanUp
          // runs on both the success path and the failure path.
          synchronized (lock) {
            EmojiCompat.MetadataRepoLoaderCallback callback =
                (EmojiCompat.MetadataRepoLoaderCallback) LibraryMembers.get(holder, type, "mCallback");
            if (callback != null) {
              callback.onLoaded(repo);
            }
          }
          LibraryMembers.call(holder, type, "cleanUp", new Class<?>[0]);
        } catch (Throwable error) {
          synchronized (lock) {
            EmojiCompat.MetadataRepoLoaderCallback callback =
                (EmojiCompat.MetadataRepoLoaderCallback) LibraryMembers.get(holder, type, "mCallback");
            if (callback != null) {
              callback.onFailed(error);
            }
          }
          LibraryMembers.call(holder, type, "cleanUp", new Class<?>[0]);
        }
        return;
      }
      case 7: {
        z_2 holder = (z_2) this.target;
        Intrinsics.checkNotNull(holder, "this$0");
        // When m is zero, n is set and ON_PAUSE is dispatched first. The following check can then
        // see n already set and, when l is also zero, dispatch ON_STOP in the same run and set o.
        int pauseCount = holder.m;
        LifecycleRegistry q = holder.q;
        if (pauseCount == 0) {
          holder.n = true;
          q.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        }
        if (holder.l == 0 && holder.n) {
          q.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
          holder.o = true;
        }
        return;
      }
      case 8:
        // Material's own button callback (MaterialButton.a of the newer Material); the served
        // Material 1.12.0 has no such callback, and nothing in the app posts this kind.
        return;
      case 9: {
        BitmapLoader holder = (BitmapLoader) this.target;
        // Clearing loading lets another load start. A redraw is requested only while the loader is
        // not released and its view is still attached.
        holder.loading.set(false);
        if (!holder.released && holder.view.isAttachedToWindow()) {
          holder.view.postInvalidateOnAnimation();
        }
        return;
      }
      case 10: {
        ItemProgressDialog holder = (ItemProgressDialog) this.target;
        // A dismissed dialog is left untouched; otherwise it is marked done and its views are
        // updated.
        if (!holder.dismissed) {
          holder.done = true;
          holder.updateViews();
        }
        return;
      }
      case 11:
        ((CameraSessionBase) this.target).cancelCapture();
        return;
      case 12: {
        SceneTagSheetView holder = (SceneTagSheetView) this.target;
        int height = holder.getHeight();
        // The sheet starts one full height below its place and animates up to zero. With no height
        // yet, or once destroyed, nothing is animated.
        if (height > 0 && !holder.destroyed) {
          holder.setTranslationY((float) height);
          holder.animateTranslation(0.0F, null);
        }
        return;
      }
      case 13:
        ((PickerDialog) this.target).releaseAndDismiss();
        return;
      case 14: {
        CameraPickerActivity holder = (CameraPickerActivity) ((PromptState) this.target).secondary;
        // The picker view is invalidated before the result is saved and returned.
        holder.pickerView.invalidate();
        holder.saveAndReturnResult();
        return;
      }
      case 15:
        ((OptionSheetDialog) this.target).content
            .animate()
            .translationY(0.0F)
            .setDuration(320)
            .setInterpolator(OptionSheetDialog.interpolator)
            .start();
        return;
      case 16: {
        // Without a listener the action does nothing; otherwise the host dialog animates out with
        // its cancel action.
        MediaExporter exporter = ((OptionSheetView) this.target).listener;
        if (exporter != null) {
          OptionSheetDialog dialog = (OptionSheetDialog) exporter.host;
          dialog.animateOut(dialog.cancelAction);
        }
        return;
      }
      case 17:
        ((cache.CacheEntry) this.target).pending = false;
        return;
      case 18: {
        Camera2Preview holder = (Camera2Preview) this.target;
        CaptureRequest.Builder builder = holder.requestBuilder;
        // Settings are applied only when a request builder, a capture session and an overlay state
        // all exist.
        if (builder == null) {
          return;
        }
        if (holder.captureSession == null) {
          return;
        }
        OverlayState overlay = holder.getStateHolder();
        if (overlay == null) {
          return;
        }
        // The recording flag and the current ParamsSnapshot are applied to the builder before
        // onClosed is called.
        holder.applyRequestSettings(builder, overlay, holder.recording, ParamsSnapshot.current());
        holder.onClosed();
        return;
      }
      case 19: {
        int requestCode = MainActivity.REQUEST_CODE;
        CameraSessionBase holder = (MainActivity) this.target;
        // Clears the status text and confirms with a short toast.
        holder.statusText.setText("");
        Toast.makeText(holder, R.string.settings_saved_presets_saved_toast, Toast.LENGTH_SHORT).show();
        return;
      }
      case 20:
        ((LocationCapture) this.target).deliver(null, "location_timeout");
        return;
      case 21: {
        GalleryActivity holder = (GalleryActivity) this.target;
        if (!holder.resumed) return;
        LibraryView galleryView = holder.galleryView;
        if (galleryView == null) return;
        if (!holder.needsRefresh) return;
        // While a load is pending or the gallery is being dragged, the refresh is retried in 80 ms
        // and needsRefresh stays set. Otherwise the flag is cleared before reloading.
        if (holder.loadTicket.pending || galleryView.dragging) {
          galleryView.postDelayed(holder.refreshTask, 80);
          return;
        }
        holder.needsRefresh = false;
        holder.loadItems(null, true, true);
        return;
      }
      case 22: {
        SettingsScene holder = (SettingsScene) this.target;
        // A scene that is not attached to a window is not refreshed.
        if (holder.isAttachedToWindow()) holder.refresh();
        return;
      }
      case 23:
        ((TextureListener) this.target).fail("GPU camera renderer is unavailable for recording", null);
        return;
      case 24:
        DispatchRunnable.this.logFirstFrame();
        return;
      case 25: {
        String token = MMOnboardingActivity.SESSION_TOKEN;
        MMOnboardingActivity holder = (MMOnboardingActivity) this.target;
        int lastStep = holder.step;
        // Step 0 has no previous page. Otherwise the page steps back one, with a backward slide
        // direction and the selection reset to 0.
        if (lastStep <= 0) return;
        holder.slideDirection = -1;
        holder.step = lastStep - 1;
        holder.selection = 0;
        holder.rebuildPage();
        return;
      }
      case 26:
        ((ConfirmDialog) this.target).dismiss();
        return;
      case 27:
        DispatchRunnable.this.requestPermissions();
        return;
      case 28: {
        int requestCode = QrScannerActivity.DEFAULT_FLAG;
        QrScannerActivity holder = (QrScannerActivity) this.target;
        holder.showErrorAndFinish(R.string.import_qr_read_error);
        return;
      }
      default: {
        // Every kind without its own case lands here, so target must then be a SettingsActivity.
        SettingsActivity holder = (SettingsActivity) this.target;
        NavigationStackView navigationView = holder.navigationView;
        if (navigationView != null) {
          navigationView.syncSettingsFlag();
        }
        return;
      }
    }
  }

  /**
   * Used by kind 24. When the pager is enabled, visible and has a controller, marks the sample
   * ready, wakes threads waiting on its lock, and logs the time to the first pager frame once.
   */
  private final void logFirstFrame() {
    PagerView pager = (PagerView) this.target;
    if (pager.disabled || pager.getVisibility() != View.VISIBLE) return;
    SourceHolder holder = pager.controller;
    if (holder == null) return;
    UiContract ui = holder.source;
    // ready is set and notifyAll called while holding the sample's own lock, as notifyAll
    // requires.
    synchronized (((CameraSampleDialog) ui.delegate).lock) {
      CameraSampleDialog sample = (CameraSampleDialog) ui.delegate;
      sample.ready = true;
      sample.lock.notifyAll();
    }
    CameraSampleDialog sample = (CameraSampleDialog) ui.delegate;
    if (sample.hasStarted) return;
    // The log is written only once, and only when a start time was recorded; for example,
    // startTime 1000 and now 1450 log first_pager_frame_ms=450.
    if (sample.startTime > 0L) {
      sample.hasStarted = true;
      long now = SystemClock.elapsedRealtime();
      Log.i("MMSamplePerf",
          "first_pager_frame_ms=" + (now - ((CameraSampleDialog) ui.delegate).startTime) + " "
              + "camera=" + ((CameraSampleDialog) ui.delegate).sampleSpec.cameraId);
    }
  }

  /**
   * Used by kind 27. Requests the overlay's permissions at most once and skips a dismissed
   * request.
   */
  private final void requestPermissions() {
    OverlayRequest request = (OverlayRequest) this.target;
    if (request.dismissed) return;
    if (request.requested) return;
    // requested is set before the request so a second run does nothing.
    request.requested = true;
    View anchor = request.bannerView;
    anchor.announceForAccessibility(anchor.getContentDescription());
    Activity activity = request.activity;
    String[] permissions = request.permissions;
    int requestCode = request.requestCode;
    // The request code is stored per activity in a WeakHashMap, under the map's lock, so the entry
    // does not keep the activity alive.
    WeakHashMap codes = PermissionRequester.requestCodes;
    synchronized (codes) {
      codes.put(activity, requestCode);
    }
    try {
      activity.requestPermissions(permissions, requestCode);
    } catch (RuntimeException ex) {
      WeakHashMap codesLocked = PermissionRequester.requestCodes;
      synchronized (codesLocked) {
        codesLocked.remove(activity);
      }
      PermissionRequester.dispatchPermissionResult(activity, permissions, requestCode);
    }
  }
}
