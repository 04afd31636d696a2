/*
 * Shows a list of options as a bottom sheet dialog. show sizes the window from the option count
 * and the screen size, and starts the sheet below its final position. Both cancel and dismiss
 * route through animateOut, which slides the sheet down and passes cancelAction, or null for
 * dismiss, to the end listener. dismissImmediately reaches Dialog.dismiss directly, which the
 * overridden dismiss no longer does. The content view exists only after onCreate, which animateOut
 * guards against.
 */
package app.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.PathInterpolator;

import imageStudioButton.AnimatorEndListener;
import app.sheet.DispatchRunnable;
import util.ListUtil;

import java.util.ArrayList;
import java.util.List;

public final class OptionSheetDialog extends Dialog {
        public final Runnable cancelAction;
        public final PickerListener dismissListener;
        /**
         * Set when the exit animation starts so that repeated cancel or dismiss calls do nothing.
         * Nothing in this class clears it.
         */
        public boolean dismissing;
        public OptionSheetView content;
        public final Activity activity;
        public final List items;
        public final ResultListener2 callback;
        public final String title;
        public static final PathInterpolator interpolator = new PathInterpolator(0.320000f, 0.720000f, 0.000000f, 1.000000f);

        public OptionSheetDialog(Activity context, String title, ArrayList options, ResultListener2 callback, Runnable cancelAction, PickerListener dismissListener) {
            super(context);
            activity = context;
            this.title = title;
            items = ListUtil.copyList(options);
            this.callback = callback;
            this.cancelAction = cancelAction;
            this.dismissListener = dismissListener;
        }

        // Calls Dialog.dismiss() directly, bypassing the exit animation
        public static void dismissImmediately(OptionSheetDialog dialog) {
            dialog.superDismiss();
        }

        public final void animateOut(Runnable action) {
            if (dismissing || content == null || !isShowing()) {
                return;
            }
            dismissing = true;
            OptionSheetView sheetView = content;
            // Stops any fling and clears touch state, so the sheet is not moved while it animates
            // out.
            if (!sheetView.scroller.isFinished()) {
                sheetView.scroller.abortAnimation();
            }
            sheetView.resetTouchState();
            content.animate().cancel();
            // Slides the sheet down by its own height over 320 ms. The minimum of 1 pixel keeps a
            // zero-height view moving.
            content.animate().translationY(Math.max(content.getHeight(), 1)).setDuration(320).setInterpolator(interpolator).setListener(new AnimatorEndListener(4, this, action)).start();
        }

        @Override
        public final void cancel() {
            animateOut(cancelAction);
        }

        @Override
        public final void dismiss() {
            animateOut(null);
        }

        @Override
        public final void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The window feature must be requested before setContentView adds content.
            requestWindowFeature(1);
            MediaExporter callback = new MediaExporter(this);
            content = new OptionSheetView(activity, title, items, callback);
            setContentView(content);
            setCanceledOnTouchOutside(true);
            setOnKeyListener(new DialogKeyListener(this, 2));
        }

        @Override
        public final void show() {
            // The immersive setting is applied before super.show; the remaining window attributes
            // are set after it.
            Window window = getWindow();
            if (window != null) {
                CameraPhotoUtils.applyImmersiveWindow(window, false);
            }
            super.show();
            Window window2 = getWindow();
            if (window2 == null) {
                return;
            }
            window2.setBackgroundDrawable(new ColorDrawable(0));
            window2.addFlags(2);
            WindowManager.LayoutParams params = window2.getAttributes();
            // Gravity 80 pins the window to the bottom, and width -1 makes it match the parent
            // width.
            params.gravity = 80;
            params.width = -1;
            float density = activity.getResources().getDisplayMetrics().density;
            float width = activity.getResources().getDisplayMetrics().widthPixels / density;
            // The number of columns depends on the screen width in dp minus 40: 3 columns from 332
            // upward, 2 below that.
            int availableWidth = (int) Math.max(0.000000f, width - 40.000000f);
            int i = 2;
            if (availableWidth >= 332.000000f) {
                i = 3;
            }
            int columnsCount = i;
            // Rows are the ceiling of items divided by columns, at least 1, times 104 dp. For
            // example, 5 items in 2 columns give 3 rows and 312 dp; adding 86 dp gives 398 dp,
            // which is 1194 px at density 3.
            int rows = Math.max(1, (Math.max(1, columnsCount) + Math.max(0, items.size()) - 1) / Math.max(1, columnsCount)) * 104;
            params.height = Math.round(((rows + 86) * activity.getResources().getDisplayMetrics().density));
            int maxHeight = Math.round(activity.getResources().getDisplayMetrics().heightPixels * 0.880000f);
            int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
            // The height is capped at 88% of the screen height; for example, a 2400 px screen caps
            // it at 2112 px.
            params.height = Math.min(params.height, maxHeight);
            params.dimAmount = 0.520000f;
            window2.setAttributes(params);
            CameraPhotoUtils.setupEdgeToEdge(window2, new DialogHeightAdjuster(this, window2, screenHeight, params.height, 1), false);
            // The sheet starts translated by its full height, below its final position.
            content.setTranslationY(params.height);
            content.post(new DispatchRunnable(15, this));
        }

        private void superDismiss() {
            super.dismiss();
        }
    }
