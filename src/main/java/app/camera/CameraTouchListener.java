/*
 * Handles touches on the camera preview through one-element arrays shared with the code that built
 * this listener. On down it records the point and time, resets the per-gesture flags and, when the
 * touch is away from the edges, schedules the long-press runnable. On move it tracks distance and,
 * while the dragging flag is set, turns vertical travel into an exposure value. Up and cancel end
 * a drag by restoring focus and the stored exposure level, and a still tap on up sets a focus
 * point on the controller and starts the focus hint animation. Every event is also fed to the
 * scale detector.
 */
package app.camera;

import android.graphics.RectF;
import android.os.Handler;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.mm.camera.MainActivity;

/**
 * Each field is a one-element array, so writes made here and writes made by the long-press
 * runnable or other shared holders are seen by both sides.
 */
public final class CameraTouchListener implements View.OnTouchListener {
        public final MainActivity activity;
        public final float[] downPoint;
        public final float[] lastPoint;
        public final long[] downTime;
        public final boolean[] active;
        public final boolean[] longPressPending;
        public final boolean[] moved;
        public final boolean[] scrolled;
        public final boolean[] dragging;
        public final boolean[] focusSet;
        public final boolean[] exposureRecordedForTouch;
        public final float[] activeEv;
        public final boolean[] exposureToastShown;
        public final boolean[] longPressMenuShown;
        public final Runnable[] longPressRunnable;
        public final float[] activeBaseEv;
        public final ScaleGestureDetector scaleGestureDetector;

        public CameraTouchListener(MainActivity activity, float[] downPoint, float[] lastPoint, long[] downTime, boolean[] active, boolean[] longPressPending, boolean[] moved, boolean[] scrolled, boolean[] dragging, boolean[] focusSet, boolean[] exposureRecordedForTouch, float[] activeEv, boolean[] exposureToastShown, boolean[] longPressMenuShown, Runnable[] longPressRunnable, float[] activeBaseEv, ScaleGestureDetector scaleGestureDetector) {
            this.activity = activity;
            this.downPoint = downPoint;
            this.lastPoint = lastPoint;
            this.downTime = downTime;
            this.active = active;
            this.longPressPending = longPressPending;
            this.moved = moved;
            this.scrolled = scrolled;
            this.dragging = dragging;
            this.focusSet = focusSet;
            this.exposureRecordedForTouch = exposureRecordedForTouch;
            this.activeEv = activeEv;
            this.exposureToastShown = exposureToastShown;
            this.longPressMenuShown = longPressMenuShown;
            this.longPressRunnable = longPressRunnable;
            this.activeBaseEv = activeBaseEv;
            this.scaleGestureDetector = scaleGestureDetector;
        }

        @Override // android.view.View.OnTouchListener
        public final boolean onTouch(View view, MotionEvent motionEvent) {
            MainActivity activity = this.activity;
            float[] downPoint = this.downPoint;
            float[] lastPoint = this.lastPoint;
            long[] downTime = this.downTime;
            boolean[] active = this.active;
            boolean[] longPressPending = this.longPressPending;
            boolean[] moved = this.moved;
            boolean[] scrolled = this.scrolled;
            boolean[] dragging = this.dragging;
            boolean[] focusSet = this.focusSet;
            boolean[] exposureRecordedForTouch = this.exposureRecordedForTouch;
            float[] activeEv = this.activeEv;
            boolean[] exposureToastShown = this.exposureToastShown;
            boolean[] longPressMenuShown = this.longPressMenuShown;
            Runnable[] longPressRunnable = this.longPressRunnable;
            float[] activeBaseEv = this.activeBaseEv;
            ScaleGestureDetector scaleGestureDetector = this.scaleGestureDetector;
            int actionMasked = motionEvent.getActionMasked();
            // The control scale, floored at 0.1, is the unit for every distance threshold. For
            // example, at a scale of 1.5 the edge band is 108 px, the long-press cancel distance
            // is 33 px and the scroll distance is 18 px.
            float max = Math.max(0.1f, activity.overlay.controlScale);
            // The action codes are the MotionEvent constants: 0 is down, 5 is a second pointer
            // down, 2 is move, 1 is up and 3 is cancel.
            if (actionMasked == 0) {
                downPoint[0] = motionEvent.getX();
                float y = motionEvent.getY();
                downPoint[1] = y;
                lastPoint[0] = downPoint[0];
                lastPoint[1] = y;
                downTime[0] = SystemClock.uptimeMillis();
                active[0] = true;
                float touchY = downPoint[1];
                float height = view.getHeight();
                // Long press only counts away from the top and bottom edges
                boolean eligible = Float.isFinite(touchY) && Float.isFinite(height) && Float.isFinite(max) && height > 0.0f && max > 0.0f
                        && touchY >= 72.0f * max && touchY <= height - (max * 72.0f) && activity.overlay.shouldShowHint();
                // The flag is read again on up as the condition for tap-to-focus, so a down near
                // an edge never focuses either.
                longPressPending[0] = eligible;
                moved[0] = false;
                scrolled[0] = false;
                dragging[0] = false;
                focusSet[0] = false;
                exposureRecordedForTouch[0] = false;
                activeEv[0] = 0.0f;
                exposureToastShown[0] = false;
                longPressMenuShown[0] = false;
                if (longPressPending[0]) {
                    // The long press fires 450 ms after the down unless movement, a second finger,
                    // up or cancel removes it first.
                    view.postDelayed(longPressRunnable[0], 450L);
                }
            } else if (actionMasked == 5) {
                moved[0] = true;
                // A second finger ends any drag. Clearing active means later moves fall into the
                // branch below, which ignores moves, so the drag cannot continue.
                view.removeCallbacks(longPressRunnable[0]);
                if (dragging[0]) {
                    if (focusSet[0]) {
                        activity.cameraController.cancelFocus(false);
                    }
                    activity.overlay.setLevel(activeEv[0], false);
                    active[0] = false;
                }
            } else if (actionMasked != 2 || !active[0]) {
                if (actionMasked == 1) {
                    view.removeCallbacks(longPressRunnable[0]);
                    if (dragging[0]) {
                        if (focusSet[0]) {
                            activity.cameraController.cancelFocus(false);
                            activity.resetFocus();
                        }
                        if (exposureRecordedForTouch[0]) {
                            activity.setExposureDrag(activeEv[0], true);
                        }
                        // After a drag, the level indicator goes back to the stored compensation
                        // preference.
                        activity.overlay.setLevel((float) activity.prefs.getNumber("exposureCompensationEV"), false);
                    } else {
                        // A tap does nothing while a dialog is open or a capture is started but
                        // not finished.
                        boolean blocked = activity.openDialog != null || (activity.pendingCapture != null && !activity.captureFinished);
                        boolean showHint = activity.overlay.shouldShowHint();
                        // Focus needs a down away from the edges, no scroll past 12 × scale, no
                        // long-press menu, nothing blocking, and the overlay hint shown.
                        boolean tapToFocus = longPressPending[0] && !scrolled[0] && !longPressMenuShown[0] && !blocked && showHint;
                        if (tapToFocus) {
                            CameraController capture = activity.cameraController;
                            if (capture != null) {
                                float tapX = motionEvent.getX();
                                float tapY = motionEvent.getY();
                                boolean continuous = "continuous".equals(activity.prefs.getString("videoFocusMode"));
                                CameraCapabilities3 focus = capture.capabilities;
                                // mapToPreview maps view coordinates, so the preview has to be
                                // laid out and the camera's capabilities known.
                                if (focus != null && capture.textureView.getWidth() > 0 && capture.textureView.getHeight() > 0) {
                                    float[] point = capture.mapToPreview(tapX, tapY);
                                    // The request fields are cleared and the new overlay state set
                                    // together under the controller's lock.
                                    synchronized (capture) {
                                        if (capture.recording) {
                                            // While recording, the focus lock follows whether the
                                            // video focus mode preference is continuous.
                                            capture.focusLocked = continuous;
                                        }
                                        capture.touchLocked = false;
                                        capture.touchActive = false;
                                        capture.focusRequest = null;
                                        capture.meteringRequest = null;
                                        OverlayState state = capture.overlayState;
                                        // Only the point changes; exposure index, zoom and white
                                        // balance are copied from the current state.
                                        capture.overlayState = focus.resolveRequest(state.withValues(state.index, state.scale, state.level, point[0], point[1]));
                                    }
                                    Handler handler = capture.handler;
                                    if (handler != null) {
                                        // The update is posted to the controller's handler and is
                                        // skipped when no handler is set.
                                        handler.post(new CameraRunnable(capture, 2));
                                    }
                                }
                            }
                            float hintTapX = motionEvent.getX();
                            float hintTapY = motionEvent.getY();
                            CameraOverlayView overlay = activity.overlay;
                            if (overlay != null) {
                                RectF bounds = overlay.previewBounds;
                                // The hint position is the tap offset by the top-left corner of
                                // the overlay's preview bounds.
                                float hintX = bounds.left + hintTapX;
                                float hintY = bounds.top + hintTapY;
                                // A new token invalidates pending timeouts of earlier taps
                                int token = ++overlay.focusToken;
                                overlay.exposureValue = hintX;
                                overlay.accessoryValue = hintY;
                                overlay.focusProgress = 0.0f;
                                overlay.focusDone = false;
                                overlay.aeAfLockState = 1;
                                overlay.previewTexture.setContentDescription(overlay.getContext().getString(2131689499));
                                overlay.invalidate();
                                // The timeout carries the token, so a later tap that increments
                                // focusToken makes it stale.
                                overlay.postDelayed(new FocusHintTimeout(overlay, token, hintX, hintY), 800L);
                            }
                        }
                    }
                    // Clearing active makes any stray move after the gesture ends fall into the
                    // branch that ignores moves.
                    active[0] = false;
                } else if (actionMasked == 3) {
                    // 3 is ACTION_CANCEL. After any drag the level shows the stored compensation
                    // again; focus is cancelled only when a focus area was set during the drag.
                    view.removeCallbacks(longPressRunnable[0]);
                    if (dragging[0]) {
                        if (focusSet[0]) {
                            activity.cameraController.cancelFocus(false);
                        }
                        if (exposureRecordedForTouch[0]) {
                            activity.setExposureDrag(activeEv[0], true);
                        }
                        activity.overlay.setLevel((float) activity.prefs.getNumber("exposureCompensationEV"), false);
                    }
                    active[0] = false;
                }
            } else {
                lastPoint[0] = motionEvent.getX();
                lastPoint[1] = motionEvent.getY();
                float dx = motionEvent.getX() - downPoint[0];
                float dy = motionEvent.getY() - downPoint[1];
                // Non-finite distances or scale count as movement and cancel the long press.
                if (!Float.isFinite(dx) || !Float.isFinite(dy) || !Float.isFinite(max) || max <= 0.0f) {
                    moved[0] = true;
                    view.removeCallbacks(longPressRunnable[0]);
                } else if (dy * dy + dx * dx > (22.0f * max) * (22.0f * max)) {
                    moved[0] = true;
                    view.removeCallbacks(longPressRunnable[0]);
                }
                // The scroll threshold is smaller than the long-press cancel distance. For
                // example, at a scale of 1 a 15 px move sets scrolled, which blocks tap-to-focus,
                // while the long press stays scheduled.
                if (dy * dy + dx * dx > (12.0f * max) * (12.0f * max)) {
                    scrolled[0] = true;
                }
                // The drag only applies with exactly one pointer. The exposure value comes from
                // the base value saved for the drag plus the vertical offset, scaled by the
                // control scale.
                if (dragging[0] && motionEvent.getPointerCount() == 1) {
                    float ev = ExposureMath.evForDrag(activeBaseEv[0], dy, max);
                    activeEv[0] = ev;
                    if (exposureRecordedForTouch[0]) {
                        activity.setExposureDrag(ev, false);
                        activity.overlay.setExposureValue(activity.exposureKey(), ev);
                    } else if (!exposureToastShown[0] && Math.abs(dy) >= max) {
                        exposureToastShown[0] = true;
                        activity.showToast(activity.getText(2131689679));
                    }
                    activity.overlay.setLevel(ev, exposureRecordedForTouch[0]);
                }
            }
            // The scale detector sees every event, down and up included, so pinches are tracked
            // whatever the branches above did. Returning true keeps the rest of the gesture coming
            // to this listener.
            scaleGestureDetector.onTouchEvent(motionEvent);
            return true;
        }
    }
