/*
 * Touch listener that serves thirteen targets chosen by kind, with the target cast to that type.
 * Most branches only mirror the pressed state or hold off parent interception, and return false so
 * the view's own handling still runs. Kinds 1, 5 and 8 are sliders that map x to a value and save
 * it only when it changes. Kind 10 implements its own tap and long-press detection and consumes
 * the whole gesture. Action codes are compared as raw ints: 0 down, 1 up, 2 move, 3 cancel, 5
 * pointer down.
 */
package app.input;

import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.mm.camera.MainActivity;

import core.PreviewOverlayAction;
import app.camera.AnchorMenuView;
import app.camera.CameraAssistSettings;
import app.camera.CameraOverlayView;
import app.camera.CameraPhotoUtils;
import app.camera.CameraPickerScene;
import app.camera.CreatorSettingsView;
import app.camera.DelayedAction;
import app.camera.FocusedEffectsView;
import app.camera.LibraryMigration;
import app.camera.MainActivityAction;
import app.camera.OptionSheetView;
import app.camera.TouchTargetController;
import app.camera.PickerTask;
import app.camera.ProBenefitsDialog;
import app.camera.SettingsSheetView;
import app.camera.ToolbarShortcut;
import app.camera.ToolbarView;
import app.editor.CompactPanelView;
import app.editor.PhotoEditorSlider;
import app.editor.StyleListener;

public final class TouchDispatcher implements android.view.View.OnTouchListener {

    public final int kind;
    public final Object target;

    public TouchDispatcher(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (kind) {
            case 0:
                AutoCompleteEndIconDelegate autoCompleteEndIconDelegate =
                        (AutoCompleteEndIconDelegate) target;
                autoCompleteEndIconDelegate.getClass();
                // Kind 0 acts only on ACTION_UP. Example: a dismiss stamped at 1000 ms and an up
                // at 1200 ms give elapsed 200, so the touchPending set by DismissListener survives
                // into updateDropdownState; at 1400 ms it is cleared first. A negative elapsed
                // also clears it.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    long elapsed = SystemClock.uptimeMillis() - autoCompleteEndIconDelegate.lastTouchTime;
                    if (elapsed < 0 || elapsed > 300) {
                        autoCompleteEndIconDelegate.touchPending = false;
                    }

                    autoCompleteEndIconDelegate.updateDropdownState();
                    // The pending mark and timestamp are refreshed after the update, so the next
                    // up is measured from this one.
                    autoCompleteEndIconDelegate.touchPending = true;
                    autoCompleteEndIconDelegate.lastTouchTime = SystemClock.uptimeMillis();
                }
                return false;
            case 1:
                FocusedEffectsView focusedEffectsView = (FocusedEffectsView) target;
                focusedEffectsView.getClass();
                int actionMasked = event.getActionMasked();
                boolean handled = true;
                String leakQuality;

                // Down and move update the value, up and cancel only release the pressed state,
                // and any other action is reported as unhandled.
                if (actionMasked != 0 && actionMasked != 2) {
                    if (actionMasked != MotionEvent.ACTION_UP &&
                            actionMasked != MotionEvent.ACTION_CANCEL) {
                        handled = false;
                    } else {
                        v.setPressed(false);
                        focusedEffectsView.invalidate();
                    }
                } else {
                    // x becomes a fraction of the width, with max(1, width) guarding a zero-width
                    // view. For x=150 on a 300-pixel view, 0.5 is passed to quantizePercent and
                    // the result is kept as a string.
                    leakQuality = Integer.toString(
                            CameraPhotoUtils.quantizePercent(event.getX() / Math.max(1.0f, v.getWidth())));

                    String lightLeakPercentage = focusedEffectsView.mode.id;

                    // The option is written, accessibility refreshed and the listener run only
                    // when the string differs, so moves within the same step cause no writes.
                    if (!leakQuality.equals(focusedEffectsView.settings
                            .getOptionValue(lightLeakPercentage, "light_leak_percentage"))) {

                        focusedEffectsView.settings
                                .setOptionValue(
                                        focusedEffectsView.mode.id,
                                        "light_leak_percentage",
                                        leakQuality);

                        focusedEffectsView.updateAccessibility();

                        Runnable filterTask = focusedEffectsView.listener;

                        if (filterTask != null) {
                            filterTask.run();
                        }
                        focusedEffectsView.invalidate();
                    }
                    v.setPressed(true);
                }
                return handled;
            case 2:
                // Kinds 2 and 3 only mirror the press state and redraw; returning false leaves
                // click handling to the view.
                AnchorMenuView anchorMenuView = (AnchorMenuView) target;
                anchorMenuView.getClass();
                int actionMasked2 = event.getActionMasked();
                if (actionMasked2 == 0) {
                    v.setPressed(true);
                } else if (actionMasked2 == 1 || actionMasked2 == 3) {
                    v.setPressed(false);
                }
                anchorMenuView.invalidate();
                return false;
            case 3:
                OptionSheetView optionSheetView = (OptionSheetView) target;
                optionSheetView.getClass();
                int actionMasked3 = event.getActionMasked();
                if (actionMasked3 == 0) {
                    v.setPressed(true);
                } else if (actionMasked3 == 1 || actionMasked3 == 3) {
                    v.setPressed(false);
                }
                optionSheetView.invalidate();
                return false;
            case 4:
                CameraPickerScene cameraPickerScene = (CameraPickerScene) target;
                // Kind 4 presses the view registered under "camera.picker.apply" rather than v,
                // and does nothing when that item is absent.
                TouchTargetController findItem = cameraPickerScene.findItem("camera.picker.apply");
                if (findItem != null) {
                    int actionMasked4 = event.getActionMasked();
                    View view = findItem.owner;
                    if (actionMasked4 == 0) {
                        view.setPressed(true);
                    } else if (actionMasked4 == 1 || actionMasked4 == 3) {
                        view.setPressed(false);
                    }
                    cameraPickerScene.invalidate();
                }
                return false;
            case 5:
                SettingsSheetView settingsSheetView = (SettingsSheetView) target;
                settingsSheetView.getClass();
                int actionMasked5 = event.getActionMasked();
                boolean consumed = true;
                if (actionMasked5 != 0 && actionMasked5 != 2) {
                    if (actionMasked5 != 1 && actionMasked5 != 3) {
                        consumed = false;
                    } else {
                        v.setPressed(false);
                        settingsSheetView.invalidate();
                    }
                } else {
                    // A 32 dp inset on each side forms the track. If dpToPx(32) returns 64 on a
                    // 528-pixel view, the track is 400 px, and x=364 gives (364-64)/400 = 0.75, so
                    // -3 + 4.5 = 1.5 EV. Touches beyond the track clamp to -3 or +3.
                    float dpToPx = settingsSheetView.dpToPx(32.0f);
                    float x = event.getX();
                    float max = Math.max(1.0f, v.getWidth() - dpToPx * 2.0f);
                    LibraryMigration libraryMigration = settingsSheetView.settingsSnapshot;
                    double exposure = -3.0;

                    // Map the touch position to -3..+3 EV, rounded to 0.1
                    exposure += Math.max(0.0f, Math.min(1.0f, (x - dpToPx) / max)) * 6.0;

                    double round = Math.rint(exposure * 10.0) / 10.0;

                    // The 1e-4 tolerance absorbs floating-point error, so saving and refreshing
                    // happen only when the 0.1 step changes.
                    if (Math.abs(round - libraryMigration.getNumber("exposureCompensationEV")) > 1.0E-4d) {
                        libraryMigration.setNumber(round, "exposureCompensationEV");
                        settingsSheetView.preferenceStore.save(libraryMigration);
                        settingsSheetView.refreshSheet();
                    }
                    v.setPressed(true);
                }
                return consumed;
            case 6:
                ToolbarView toolbarView = (ToolbarView) target;
                toolbarView.getClass();
                int actionMasked6 = event.getActionMasked();
                // Press turns on at down and stays on during moves only if it was already on; up,
                // cancel and every other action clear it.
                v.setPressed(actionMasked6 == 0 || (v.isPressed() && actionMasked6 == 2));
                toolbarView.invalidate();
                return false;
            case 7:
                ProBenefitsDialog proBenefitsDialog = (ProBenefitsDialog) target;
                proBenefitsDialog.getClass();
                int actionMasked7 = event.getActionMasked();
                DelayedAction delayedAction = proBenefitsDialog.scrollSettleTask;
                View pagerScroll = proBenefitsDialog.pagerScroll;
                // A touch stops auto-advance and removes any queued settle task, so it cannot fire
                // mid-drag; release queues it again 120 ms later.
                if (actionMasked7 == 0) {
                    proBenefitsDialog.cancelAutoAdvance();
                    pagerScroll.removeCallbacks(delayedAction);
                }
                if (event.getActionMasked() == 1 || event.getActionMasked() == 3) {
                    pagerScroll.postDelayed(delayedAction, 120L);
                }
                return false;
            case 8:
                CreatorSettingsView creatorSettingsView = (CreatorSettingsView) target;
                CameraAssistSettings cameraAssistSettings = creatorSettingsView.settings;
                // While the settings are disabled, touches pass through unhandled.
                if (!cameraAssistSettings.enabled) {
                    return false;
                }
                int actionMasked8 = event.getActionMasked();
                if (actionMasked8 == 0 || actionMasked8 == 2 || actionMasked8 == 1) {
                    // A 20 dp inset at each end leaves width minus 40 dp as the track, which is
                    // scaled to 20 steps and rounded, so values move in 0.05 increments. If
                    // dpToPx(20) returns 40 on a 480-pixel view, x=240 gives 200/400 × 20 = 10
                    // steps, stored as 0.5.
                    double steps = ((event.getX() - creatorSettingsView.dpToPx(20.0f))
                            / Math.max(1.0, (v.getWidth())
                                    - creatorSettingsView.dpToPx(40.0f))) * 20.0d;

                    cameraAssistSettings.setHighlightDiffusion(Math.rint(steps) / 20.0d);

                    creatorSettingsView.pinnedControls.saveSettings(cameraAssistSettings);
                    creatorSettingsView.actions2.notifyChanged();
                    creatorSettingsView.refresh();
                    // Event type 4 is AccessibilityEvent.TYPE_VIEW_SELECTED, sent once when the
                    // finger lifts.
                    if (actionMasked8 == 1) {
                        v.sendAccessibilityEvent(4);
                    }
                    return true;
                }
                // Cancel is consumed without changing the value; other actions are not handled.
                return actionMasked8 == 3;
            case 9:
                MainActivity mainActivity = (MainActivity) target;
                if (event.getAction() == 0) {
                    // Down sets touchHeld, and up or cancel schedules MainActivityAction kind 9
                    // half a second later.
                    mainActivity.touchHeld = true;
                } else if (event.getAction() == 1 || event.getAction() == 3) {
                    mainActivity.contentView.postDelayed(new MainActivityAction(mainActivity, 9), 500L);
                }
                return false;
            case 10:
                CameraOverlayView cameraOverlayView = (CameraOverlayView) target;
                cameraOverlayView.getClass();
                int actionMasked9 = event.getActionMasked();
                PreviewOverlayAction actionRunnable2 = cameraOverlayView.redrawAction;
                Handler handler = cameraOverlayView.handler;
                if (actionMasked9 == 0) {
                    // A down is tracked only while ringDimmed is set; otherwise the gesture is
                    // still consumed but ignored. The start position is kept in shutterProgress
                    // and zoomLevel for the slop test on later moves.
                    if (cameraOverlayView.ringDimmed) {
                        cameraOverlayView.shutterProgress = event.getX();
                        cameraOverlayView.zoomLevel = event.getY();
                        cameraOverlayView.lastStepTime = event.getEventTime();

                        cameraOverlayView.focusLocked = false;
                        cameraOverlayView.exposureLocked = false;

                        // mirrored decides whether the delayed action may fire. Any earlier post
                        // of redrawAction is removed first, so at most one is pending, and a new
                        // one is posted after 300 ms only when mirrored is true.
                        cameraOverlayView.mirrored = cameraOverlayView.expanded
                                && !cameraOverlayView.exposureLocked2
                                && cameraOverlayView.enabled
                                && cameraOverlayView.cameraState
                                .isEnabled(ToolbarShortcut.LONG_PRESS_CAPTURE);

                        v.setPressed(true);
                        handler.removeCallbacks(actionRunnable2);
                        if (cameraOverlayView.mirrored) {
                            handler.postDelayed(actionRunnable2, 300L);
                        }
                        cameraOverlayView.invalidate();
                    }
                } else if (actionMasked9 == 2) {
                    if (!cameraOverlayView.focusLocked) {
                        float startX = cameraOverlayView.shutterProgress;
                        float startY = cameraOverlayView.zoomLevel;
                        float currentX = event.getX();
                        float currentY = event.getY();
                        float widthProgress = cameraOverlayView.getWidthProgress();
                        float scale;
                        // Slop scales with getWidthProgress, falling back to 1 for NaN, infinite,
                        // zero or negative values. With scale 2 the slop is 20 px; dx=12 and dy=16
                        // give 400, which is not greater than 400, so the touch still counts as a
                        // tap. Comparing squared distances avoids a square root.
                        if (Float.isFinite(widthProgress) && widthProgress > 0.0f) {
                            scale = widthProgress;
                        } else {
                            scale = 1.0f;
                        }

                        float slop = 10.0f * scale;
                        float dx = currentX - startX;
                        float dy = currentY - startY;
                        if (dy * dy + dx * dx > slop * slop) {
                            // Once movement passes the slop, focusLocked blocks the tap on release
                            // and the pending delayed action is cancelled.
                            cameraOverlayView.focusLocked = true;
                            handler.removeCallbacks(actionRunnable2);
                            v.setPressed(false);

                            cameraOverlayView.invalidate();
                        }
                    }
                } else if (actionMasked9 == 3 || actionMasked9 == 5) {
                    handler.removeCallbacks(actionRunnable2);
                    v.setPressed(false);
                    cameraOverlayView.focusLocked = false;
                    cameraOverlayView.exposureLocked = false;
                    cameraOverlayView.mirrored = false;
                    cameraOverlayView.invalidate();
                } else if (actionMasked9 == 1) {
                    handler.removeCallbacks(actionRunnable2);
                    // A click fires only if the down was tracked, neither lock flag was set, and
                    // the finger lifted inside the view's bounds.
                    boolean shouldClick = false;
                    if (cameraOverlayView.ringDimmed) {
                        boolean focusLocked = cameraOverlayView.focusLocked;
                        boolean exposureLocked = cameraOverlayView.exposureLocked;
                        if (!focusLocked && !exposureLocked && event.getX() >= 0.0f && event.getY() >= 0.0f
                                && event.getX() <= v.getWidth() && event.getY() <= v.getHeight()) {
                            shouldClick = true;
                        }
                    }
                    handler.removeCallbacks(actionRunnable2);
                    v.setPressed(false);
                    cameraOverlayView.focusLocked = false;
                    cameraOverlayView.exposureLocked = false;
                    cameraOverlayView.mirrored = false;
                    cameraOverlayView.invalidate();
                    // performClick runs after the reset and invalidate, so click handlers see a
                    // released view.
                    if (shouldClick) {
                        v.performClick();
                    }
                }
                // Kind 10 consumes every action, so clicks on this view come only from
                // performClick above.
                return true;
            case 11:
                CompactPanelView compactPanelView = (CompactPanelView) target;
                compactPanelView.getClass();
                int actionMasked10 = event.getActionMasked();
                if (actionMasked10 == 0) {
                    // Kind 11 stops the parent from intercepting for the length of the gesture and
                    // gives interception back on up or cancel.
                    compactPanelView.requestDisallowInterceptTouchEvent(true);
                } else if (actionMasked10 == 1 || actionMasked10 == 3) {
                    compactPanelView.requestDisallowInterceptTouchEvent(false);
                }
                return false;
            default:
                // The default branch requires a PhotoEditorSlider target.
                PhotoEditorSlider photoEditorSlider = (PhotoEditorSlider) target;
                photoEditorSlider.getClass();
                int actionMasked11 = event.getActionMasked();
                if (actionMasked11 == 0) {
                    photoEditorSlider.tracking = false;
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                } else if (actionMasked11 == 3) {
                    StyleListener styleListener = photoEditorSlider.listener;
                    boolean tracking = styleListener != null && styleListener.isIgnored();
                    photoEditorSlider.tracking = tracking;
                    if (tracking) {
                        photoEditorSlider.listener.onReset();
                    }
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                } else if (actionMasked11 == 1) {
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                }
                return false;
        }
    }
}
