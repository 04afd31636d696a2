package app.camera;

/**
 * Listeners of the detail screen's animations. (The library part wrote the kinds its screens use;
 * other parts add the nested classes and kinds of their own call sites.)
 */
public final class Animations {
    private Animations() {
    }

    /**
     * Kind 21: the detail pager's page strip follows the value (its x offset in pixels). Kind 25:
     * the trial preview keeps its close button, title and bottom panel inside the window insets.
     */
    public static final class WindowOps implements FloatValueListener, BoundsListener {
        public final int kind;
        public final Object target;

        public WindowOps(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public void onValueChanged(float value) {
            if (kind != 21) throw new IllegalStateException("Unknown WindowOps kind " + kind);
            ImagePagerView pager = (ImagePagerView) target;
            pager.pageOffsetX = value;
            pager.slider.setTranslationX(value);
        }

        @Override
        public void onBoundsChanged(int left, int top, int right, int bottom) {
            if (kind == 20) {
                // The pro benefits dialog keeps its content inside the window insets.
                ((ProBenefitsDialog) target).root.setPadding(left, top, right, bottom);
                return;
            }
            if (kind != 25) throw new IllegalStateException("Unknown WindowOps kind " + kind);
            TrialPreviewDialog dialog = (TrialPreviewDialog) target;
            if (dialog.container == null) return;
            android.widget.FrameLayout.LayoutParams close =
                    (android.widget.FrameLayout.LayoutParams) dialog.closeButton.getLayoutParams();
            close.setMargins(left + dialog.dp(12), top + dialog.dp(8), 0, 0);
            dialog.closeButton.setLayoutParams(close);
            android.widget.FrameLayout.LayoutParams title =
                    (android.widget.FrameLayout.LayoutParams) dialog.titleView.getLayoutParams();
            title.setMargins(left + dialog.dp(64), top + dialog.dp(10), right + dialog.dp(64), 0);
            dialog.titleView.setLayoutParams(title);
            dialog.bottomPanel.setPadding(left + dialog.dp(20), dialog.dp(12), right + dialog.dp(20),
                    bottom + dialog.dp(12));
        }
    }

    /**
     * Touches on a drawn control (camera2's kinds; other parts add theirs): kind 1 is the focused
     * effects sheet's light-leak slider, where a press or drag sets the percentage under the finger.
     */
    public static final class OptionTouchListener implements android.view.View.OnTouchListener {
        public final int kind;
        public final Object target;

        public OptionTouchListener(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public boolean onTouch(android.view.View view, android.view.MotionEvent event) {
            switch (kind) {
                case 1: {
                    FocusedEffectsView sheet = (FocusedEffectsView) target;
                    int action = event.getActionMasked();
                    if (action == android.view.MotionEvent.ACTION_CANCEL) {
                        view.setPressed(false);
                        sheet.invalidate();
                        return true;
                    }
                    if (action != android.view.MotionEvent.ACTION_DOWN && action != android.view.MotionEvent.ACTION_MOVE
                            && action != android.view.MotionEvent.ACTION_UP) {
                        return false;
                    }
                    view.getParent().requestDisallowInterceptTouchEvent(action != android.view.MotionEvent.ACTION_UP);
                    view.setPressed(action != android.view.MotionEvent.ACTION_UP);
                    android.graphics.RectF bar = sheet.sliderRect;
                    // The slider view's x is taken into the sheet's coordinates, then onto the bar.
                    float x = view.getLeft() + event.getX();
                    float fraction = bar.width() <= 0f ? 0f : (x - bar.left) / bar.width();
                    int percentage = Math.round(Math.max(0f, Math.min(1f, fraction)) * 100f);
                    sheet.settings.setOptionValue(sheet.mode.modelId, "light_leak_percentage", String.valueOf(percentage));
                    sheet.updateAccessibility();
                    sheet.invalidate();
                    return true;
                }
                case 7: {
                    // The pro benefits pager: a touch stops auto-advance; on release the pager
                    // settles on the nearest page. The scroll view still handles the touch.
                    ProBenefitsDialog dialog = (ProBenefitsDialog) target;
                    int action = event.getActionMasked();
                    if (action == android.view.MotionEvent.ACTION_DOWN) {
                        dialog.cancelAutoAdvance();
                    } else if (action == android.view.MotionEvent.ACTION_UP
                            || action == android.view.MotionEvent.ACTION_CANCEL) {
                        dialog.pagerScroll.removeCallbacks(dialog.scrollSettleTask);
                        dialog.pagerScroll.post(dialog.scrollSettleTask);
                    }
                    return false;
                }
                default:
                    return false;
            }
        }
    }

    /**
     * The end of a view animation: kind 3 closes the camera picker dialog once its sheet slid
     * out, kind 7 dismisses the camera HUD once it faded, kind 8 runs the given Runnable (the
     * trial preview's hide step) and kind 9 hides the video player's controls once they faded,
     * unless they were shown again meanwhile.
     */
    public static final class ViewOps extends android.animation.AnimatorListenerAdapter {
        public final int kind;
        public final Object target;

        public ViewOps(int kind, Object target) {
            this.kind = kind;
            this.target = target;
        }

        @Override
        public void onAnimationEnd(android.animation.Animator animation) {
            switch (kind) {
                case 3:
                    CameraPickerDialog.finishDismiss((CameraPickerDialog) target);
                    return;
                case 7:
                    ((CameraHudView) target).dismiss();
                    return;
                case 8:
                    ((Runnable) target).run();
                    return;
                case 9: {
                    com.mm.camera.VideoPlaybackActivity activity = (com.mm.camera.VideoPlaybackActivity) target;
                    if (!activity.controlsVisible) activity.controlsLayer.setVisibility(android.view.View.INVISIBLE);
                    return;
                }
                default:
            }
        }
    }
}
