/*
 * Runs one of several UI jobs on a CameraBaseActivity, picked by the integer action code fixed at
 * construction. The jobs open one of two URLs in a browser with a toast on failure, refresh the
 * focus overlay, restore screen state after the permission view resets, gate and show the Pro
 * benefits dialog, clear the hint text, show a throttled location message, offer a rating prompt,
 * and by default open ProActivity. Each branch reads and writes the activity's fields directly and
 * calls view methods such as setText and show, which Android allows only on the thread that
 * created those views. The rating prompt either launches store review intents or builds its own
 * dialog, and records the request with PromptState only after one of these succeeds.
 */
package app.camera;

import com.mm.camera.R;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.sheet.HideController;

import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.ProActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ActionTask3 implements Runnable {
    /**
     * The activity every branch acts on; several branches cast it to CameraBaseActivity or
     * MainActivity.
     */
    public final CameraBaseActivity activity;
    /**
     * Selects the branch in run. Codes 0 to 9 have their own branches; 10 and any other value open
     * ProActivity.
     */
    public final int action;

    public ActionTask3(CameraBaseActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Reused across cases to hold the activity typed as a Context; branches cast it back where
        // they need activity fields.
        Context context;
        switch (action) {
            case 0:
                context = activity;
                boolean posted = false;
                try {
                    // Any RuntimeException from building or opening the URL leaves posted false,
                    // so the failure toast appears instead of the task crashing.
                    posted = ColorTools.openUrlInBrowser(R.string.d3, context, ColorTools.requireHttpsUrl(context.getString(R.string.d1)));
                } catch (RuntimeException exception) {
                }
                if (!posted) {
                    Toast.makeText(context, R.string.d0, Toast.LENGTH_LONG).show();
                }
                break;
            case 1:
                context = activity;
                boolean posted_fallback = false;
                try {
                    // Same flow as case 0, with a different URL and title resource and the same
                    // failure toast.
                    posted_fallback = ColorTools.openUrlInBrowser(R.string.dm, context, ColorTools.requireHttpsUrl(context.getString(R.string.d2)));
                } catch (RuntimeException exception) {
                }
                if (!posted_fallback) {
                    Toast.makeText(context, R.string.d0, Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                // Refreshes the overlay unconditionally, whereas case 3 first checks that the
                // camera is open and the activity is still alive.
                activity.updateFocusOverlay();
                break;
            case 3:
                context = activity;
                if (((CameraBaseActivity) context).isCameraOpen && !((CameraBaseActivity) context).isFinishing() && !((CameraBaseActivity) context).isDestroyed()) {
                    ((CameraBaseActivity) context).updateFocusOverlay();
                }
                break;
            case 4:
                context = activity;
                CameraPermissionView permission_view = ((CameraBaseActivity) context).permissionView;
                if (permission_view != null) {
                    // Both flags are cleared before updateState, so the view is re-evaluated with
                    // its current rationale and microphone banner only.
                    permission_view.needsSettings = false;
                    permission_view.suppressed = false;
                    permission_view.updateState(permission_view.showRationale, permission_view.microphoneBanner);
                }
                // The pending action is passed at most once, because actionDelivered is set on
                // first use. Later runs pass null unless it is cleared elsewhere.
                Integer override = null;
                // hadFocus is set whenever tracking is on, even when no pending action is passed
                // on.
                if (((CameraBaseActivity) context).focusActionState.tracking) {
                    ((CameraBaseActivity) context).focusActionState.hadFocus = true;
                    if (((CameraBaseActivity) context).focusActionState.actionReady && !((CameraBaseActivity) context).focusActionState.actionDelivered) {
                        ((CameraBaseActivity) context).focusActionState.actionDelivered = true;
                        override = ((CameraBaseActivity) context).focusActionState.pendingAction;
                    }
                }
                ((CameraBaseActivity) context).applyPendingAction(override);
                ((CameraBaseActivity) context).switchingCamera = false;
                // The hint is left in place while processing or in M3d mode.
                if (!((CameraBaseActivity) context).processing && !((CameraBaseActivity) context).isM3dMode()) {
                    ((CameraBaseActivity) context).hintText.setText("");
                }
                ((CameraBaseActivity) context).updateCaptureButton();
                ((CameraBaseActivity) context).resetCapture();
                // The output panel is re-shown only when it is the open one.
                if (((CameraBaseActivity) context).viewfinder.mode == ControlKind.OUTPUT) {
                    ((com.mm.camera.MainActivity) context).showPanel(ControlKind.OUTPUT);
                }
                break;
            case 5:
                CameraBaseActivity camera_base = activity;
                // Cleared first, so each run consumes the scheduled attempt whether or not a
                // dialog appears.
                camera_base.dialogScheduled = false;
                if (camera_base.isResumed && camera_base.isCameraOpen && !camera_base.isFinishing() && !camera_base.isDestroyed()) {
                    // The Pro benefits dialog may only appear while the camera is idle
                    boolean ready = false;
                    // A result of 0 from checkSelfPermission is PERMISSION_GRANTED. The remaining
                    // checks require the camera to be ready and idle: no processing, no request,
                    // no image reader, no state callback, no active count and no renderer.
                    if (camera_base.hasWindowFocus() && camera_base.checkSelfPermission("android.permission.CAMERA") == 0 && camera_base.cameraReady && !camera_base.processing && camera_base.currentRequest == null && camera_base.imageReader == null && camera_base.stateCallback == null && camera_base.activeCount == 0 && camera_base.renderer == null) {
                        boolean frame_pending;
                        // pendingRequest is read while holding the frameStore monitor.
                        synchronized (camera_base.frameStore) {
                            frame_pending = camera_base.frameStore.pendingRequest != null;
                        }
                        if (!frame_pending) {
                            boolean hiding = false;
                            HideController hide_controller = camera_base.hideController;
                            if (hide_controller != null) {
                                // A non-null owner, read under the controller's monitor, means a
                                // hide is in progress.
                                synchronized (hide_controller) {
                                    hiding = hide_controller.owner != null;
                                }
                            }
                            if (!hiding && !camera_base.previewStarted && !camera_base.timerEnabled && camera_base.flagsSet == null && !PermissionRequester.hasPendingRequest(camera_base)) {
                                ready = true;
                            }
                        }
                    }
                    boolean pro_benefits_eligible = ready;
                    PromptThrottle throttle = ProBenefitsDialog.store;
                    boolean manual_suppressed = camera_base.proStatus.isEntitlementActive();
                    String onboarding_token = MMOnboardingActivity.SESSION_TOKEN;
                    // A missing preference reads as 0, so onboarding counts as required until
                    // completedVersion is at least 1.
                    boolean onboarding_required = camera_base.getSharedPreferences("mm-onboarding", 0).getInt("completedVersion", 0) < 1;
                    long now_ms = System.currentTimeMillis();
                    boolean show = false;
                    synchronized (throttle) {
                        // The canShow check and the marking of the throttle happen inside one
                        // synchronized block on the throttle.
                        if (throttle.canShow(now_ms) && !manual_suppressed && !onboarding_required && pro_benefits_eligible) {
                            throttle.dismissed = true;
                            show = true;
                        }
                    }
                    if (show) {
                        // The dialog's action task uses code 10, which falls to the default branch
                        // and opens ProActivity.
                        ProBenefitsDialog dialog = new ProBenefitsDialog(camera_base, new ActionTask3(camera_base, 10));
                        camera_base.pendingDialog = dialog;
                        dialog.setOnDismissListener(new DismissListener(camera_base, 0));
                        camera_base.pendingDialog.show();
                        // Returns here so the throttle is not marked a second time below.
                        return;
                    }
                    // When no dialog was shown: if the camera is idle and there is no hide
                    // controller, or it is not hiding, the method returns and leaves the throttle
                    // alone. Unlike the check above, activeCount only needs to be at most 0 here.
                    if (!camera_base.processing && camera_base.currentRequest == null && camera_base.imageReader == null && camera_base.stateCallback == null && camera_base.activeCount <= 0 && camera_base.renderer == null) {
                        boolean frame_busy;
                        synchronized (camera_base.frameStore) {
                            frame_busy = camera_base.frameStore.pendingRequest != null;
                        }
                        if (!frame_busy) {
                            HideController hide_controller = camera_base.hideController;
                            if (hide_controller == null) {
                                return;
                            }
                            boolean hiding;
                            synchronized (hide_controller) {
                                hiding = hide_controller.owner != null;
                            }
                            if (!hiding) {
                                return;
                            }
                        }
                    }
                    // Reached when the camera is busy or a hide is in progress; the throttle is
                    // then marked as dismissed even though nothing was shown. For example, a run
                    // during an active capture, with processing true, ends here.
                    synchronized (throttle) {
                        throttle.dismissed = true;
                    }
                }
                break;
            case 6:
                CameraSessionBase camera_session = activity;
                LocationRequest request = camera_session.currentRequest;
                // Only a flagged current request marks the session as saving and resets the
                // capture.
                if (request != null && request.flagged) {
                    camera_session.isSaving = true;
                    camera_session.hintText.setText("");
                    camera_session.resetCapture();
                }
                break;
            case 7:
                context = activity;
                // The hint is cleared only outside M3d mode and with no processing, request or
                // state callback.
                if (!((CameraBaseActivity) context).isM3dMode() && !((CameraBaseActivity) context).processing && ((CameraBaseActivity) context).currentRequest == null && ((CameraBaseActivity) context).stateCallback == null) {
                    ((CameraBaseActivity) context).hintText.setText("");
                }
                break;
            case 8:
                // uptimeMillis is monotonic, so wall-clock changes cannot break the 10-second
                // spacing below.
                long now = SystemClock.uptimeMillis();
                if (activity.isCameraOpen) {
                    if (!activity.isFinishing()) {
                        if (!activity.isDestroyed()) {
                            // Requires a MainActivity. The message repeats at most every 10000 ms:
                            // with the last at 5000, a run at 12000 shows nothing (7000 elapsed),
                            // while one at 15000 shows it and stores 15000.
                            if (((com.mm.camera.MainActivity) activity).settings.getBoolean("saveLocation") && now - activity.lastLocationToastMillis >= 10000) {
                                activity.lastLocationToastMillis = now;
                                activity.showMessage(activity.getText(R.string.gi));
                            }
                        }
                    }
                }
                break;
            case 9:
                showRatingPrompt();
                break;
            default:
                context = activity;
                // Code 10, from the Pro benefits dialog, and any unlisted code land here.
                context.startActivity(new Intent(context, ProActivity.class));
                break;
        }
    }

    /**
     * Proceeds only when the activity is resumed, the camera is open, no dialog is pending,
     * nothing is capturing or being set up, and no permission request is pending. PromptState
     * decides whether a prompt is due. OPPO-family markets get review intents, and other devices
     * get an in-app dialog. The request is recorded only after a route starts or the dialog shows.
     */
    private final void showRatingPrompt() {
        CameraBaseActivity activity = this.activity;
        if (activity.isResumed && activity.isCameraOpen && activity.pendingDialog == null && !activity.isFinishing() && !activity.isDestroyed() && !activity.processing && activity.currentRequest == null && activity.imageReader == null && activity.stateCallback == null && activity.activeCount == 0 && !activity.previewStarted && !activity.timerEnabled && activity.flagsSet == null && !PermissionRequester.hasPendingRequest(activity) && !activity.isFinishing() && !activity.isDestroyed()) {
            PromptState state = new PromptState(activity);
            int request;
            // decideRequest runs under PromptState.LOCK. A result of 0 means no prompt.
            synchronized (PromptState.LOCK) {
                request = PromptState.decideRequest(state.loadState(), System.currentTimeMillis(), PromptState.getAppVersion((Context) state.primary));
            }
            if (request != 0) {
                if (CameraMediaUtils.isOppoMarketInstalled(activity)) {
                    if (CameraMediaUtils.isOppoMarketInstalled(activity)) {
                        String packageName = activity.getPackageName();
                        List<Intent> intents = new ArrayList<>();
                        PackageManager packageManager = activity.getPackageManager();
                        PackageInfo packageInfo = null;
                        PackageInfo heytap = null;
                        try {
                            // A package that is not installed, or that cannot be queried, leaves
                            // the info null.
                            heytap = packageManager.getPackageInfo("com.heytap.market", 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        } catch (SecurityException e) {
                        }
                        try {
                            packageInfo = packageManager.getPackageInfo("com.oppo.market", 0);
                        } catch (PackageManager.NameNotFoundException e2) {
                        } catch (SecurityException e2) {
                        }
                        // Only markets with version code at least 84000 contribute review intents;
                        // both markets may contribute.
                        if (heytap != null && CameraMediaUtils.versionCodeOf(heytap) >= 84000) {
                            CameraMediaUtils.addStoreReviewIntents(intents, packageName, heytap);
                        }
                        if (packageInfo != null && CameraMediaUtils.versionCodeOf(packageInfo) >= 84000) {
                            CameraMediaUtils.addStoreReviewIntents(intents, packageName, packageInfo);
                        }
                        // If neither market qualifies, the method ends here with nothing launched
                        // and nothing recorded.
                        if (!intents.isEmpty()) {
                            if (intents.isEmpty()) {
                                throw new IllegalArgumentException("An external action needs at least one route");
                            }
                            // Null entries are skipped and each Intent is copied into a read-only
                            // list.
                            List<Intent> copies = new ArrayList<>(intents.size());
                            for (Intent intent : intents) {
                                if (intent == null) {
                                    continue;
                                }
                                copies.add(new Intent(intent));
                            }
                            if (copies.isEmpty()) {
                                throw new IllegalArgumentException("An external action needs at least one route");
                            }
                            List<Intent> routes = Collections.unmodifiableList(copies);
                            Intent first_route = routes.get(0);
                            if (routes.size() > 1) {
                                Intent second_route = routes.get(1);
                            }
                            // Routes are tried in order. The first that starts records the request
                            // and returns, while ActivityNotFoundException or SecurityException
                            // moves on to the next. If every route fails, nothing is recorded.
                            for (Intent route : routes) {
                                try {
                                    activity.startActivity(new Intent(route));
                                } catch (ActivityNotFoundException | SecurityException ignored) {
                                    continue;
                                }
                                state.tryRecordRequest(request);
                                return;
                            }
                            return;
                        }
                    }
                } else {
                    // Callback handed to the rate button's click listener.
                    UiFeedbackTask callback = new UiFeedbackTask(activity, 1);
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        try {
                            Dialog dialog = new Dialog(activity);
                            // Feature 1 is Window.FEATURE_NO_TITLE.
                            dialog.requestWindowFeature(1);
                            dialog.setCanceledOnTouchOutside(false);
                            LinearLayout card = new LinearLayout(activity);
                            // Orientation 1 is vertical. Layout direction 3, set below, is
                            // LAYOUT_DIRECTION_LOCALE.
                            card.setOrientation(1);
                            card.setGravity(Gravity.CENTER_HORIZONTAL);
                            card.setLayoutDirection(3);
                            card.setPadding(PixelUtils.dp(activity, 24), PixelUtils.dp(activity, 22), PixelUtils.dp(activity, 24), PixelUtils.dp(activity, 16));
                            int card_background = Color.rgb(22, 22, 22);
                            GradientDrawable background = new GradientDrawable();
                            background.setColor(card_background);
                            background.setCornerRadius(PixelUtils.dp(activity, 8));
                            card.setBackground(background);
                            ImageView heart = new ImageView(activity);
                            heart.setImageResource(R.drawable.dk);
                            heart.setContentDescription(activity.getString(R.string.ch));
                            LinearLayout.LayoutParams icon_params = new LinearLayout.LayoutParams(PixelUtils.dp(activity, 62), PixelUtils.dp(activity, 62));
                            // Gravity 1 is CENTER_HORIZONTAL.
                            icon_params.gravity = 1;
                            icon_params.topMargin = PixelUtils.dp(activity, 0);
                            icon_params.bottomMargin = PixelUtils.dp(activity, 12);
                            card.addView(heart, icon_params);
                            TextView title_view = PixelUtils.createText(activity, R.string.db, 20.0f, -1, true);
                            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full-width rows with
                            // their natural height.
                            LinearLayout.LayoutParams title_params = new LinearLayout.LayoutParams(-1, -2);
                            title_params.topMargin = PixelUtils.dp(activity, 0);
                            title_params.bottomMargin = PixelUtils.dp(activity, 8);
                            card.addView(title_view, title_params);
                            TextView message_view = PixelUtils.createText(activity, R.string.d_, 14.0f, Color.rgb(190, 190, 190), false);
                            message_view.setGravity(Gravity.CENTER);
                            message_view.setLineSpacing(0.0f, 1.12f);
                            LinearLayout.LayoutParams message_params = new LinearLayout.LayoutParams(-1, -2);
                            message_params.topMargin = PixelUtils.dp(activity, 0);
                            message_params.bottomMargin = PixelUtils.dp(activity, 16);
                            card.addView(message_view, message_params);
                            View rate_button = PixelUtils.createRow(activity, R.string.da, true);
                            LinearLayout.LayoutParams rate_params = new LinearLayout.LayoutParams(-1, -2);
                            rate_params.topMargin = PixelUtils.dp(activity, 0);
                            rate_params.bottomMargin = PixelUtils.dp(activity, 8);
                            card.addView(rate_button, rate_params);
                            View dismiss_button = PixelUtils.createRow(activity, R.string.df, false);
                            LinearLayout.LayoutParams dismiss_params = new LinearLayout.LayoutParams(-1, -2);
                            dismiss_params.topMargin = PixelUtils.dp(activity, 0);
                            dismiss_params.bottomMargin = PixelUtils.dp(activity, 0);
                            card.addView(dismiss_button, dismiss_params);
                            rate_button.setOnClickListener(new ClickActionListener(7, dialog, callback));
                            dismiss_button.setOnClickListener(new ActionTask2(12, dialog));
                            dialog.setContentView(card);
                            Window dialog_window = dialog.getWindow();
                            if (dialog_window != null) {
                                // A transparent window background lets the card's rounded dark
                                // drawable show as the dialog's shape.
                                dialog_window.setBackgroundDrawableResource(android.R.color.transparent);
                                WindowManager.LayoutParams layout_params = dialog_window.getAttributes();
                                // Width is the smaller of 360dp and the screen width minus 40dp.
                                // If dp(360) is 1080 px, dp(40) is 120 px and the screen is 1080
                                // px wide, the available width is 960, so the dialog is 960 px
                                // wide.
                                int desired = PixelUtils.dp(activity, 360);
                                int available = activity.getResources().getDisplayMetrics().widthPixels - PixelUtils.dp(activity, 40);
                                if (available < desired) {
                                    desired = available;
                                }
                                layout_params.width = desired;
                                layout_params.height = -2;
                                // Height wraps the content, and the screen behind is dimmed to
                                // 0.72 through FLAG_DIM_BEHIND.
                                layout_params.dimAmount = 0.72f;
                                dialog_window.setAttributes(layout_params);
                                dialog_window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                            }
                            dialog.show();
                        } catch (RuntimeException ignored) {
                            // If building or showing the dialog throws, the method returns without
                            // recording the request.
                            return;
                        }
                        // Recorded only after show returns normally.
                        state.tryRecordRequest(request);
                        return;
                    }
                }
            }
        }
    }
}
