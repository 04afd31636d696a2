/*
 * Full-screen black dialog that shows a list of items in a PagerView. Over the page it shows a
 * spinner or a tap-to-retry message, depending on the per-item checked flags, done and
 * currentIndex. onCreate builds the header, hint, pager, overlays and counter. It then queues
 * CameraTask kind 2 with a ResourceBitmapLoader on a single-thread executor. dismiss does its
 * teardown once, guarded by dismissed, and then closes the window if it is showing.
 */
package app.camera;

import com.mm.camera.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.camera.task.CameraTask;
import app.input.CallbackDispatcher;

public final class ItemProgressDialog extends Dialog {
    public final Activity activity;
    public final String title;
    public final List items;
    /**
     * Holds one flag per item, in item order. It is sized from items.size() at construction and
     * never resized.
     */
    public final boolean[] checked;
    /**
     * Tasks for this dialog run one at a time on one thread. After dismiss calls shutdownNow, the
     * executor rejects new tasks.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * volatile so that a read on another thread, such as the executor's, sees the latest write.
     */
    public volatile boolean dismissed;

    public boolean done;
    public PagerView listView;
    public ProgressBar progressBar;
    public TextView retryView;
    public TextView statusText;
    public int currentIndex;

    public ItemProgressDialog(Activity activity, String title, List items) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.items = items;
        checked = new boolean[items.size()];
    }

    /**
     * Rounds dp to whole pixels using the display density. For example, 56 dp at density 2.75
     * gives 154 px.
     */
    public final int dp(float v) {
        return Math.round(v * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Returns before onCreate has created the overlay views.
     */
    public final void updateViews() {
        if (progressBar == null || retryView == null) {
            return;
        }
        // The bounds check keeps an empty items list, with currentIndex at 0, from indexing past
        // checked. A flagged page hides both overlays. An unflagged page shows the spinner until
        // done, and then shows the retry text instead.
        boolean current = currentIndex < checked.length && checked[currentIndex];
        progressBar.setVisibility(!current && !done ? View.VISIBLE : View.GONE);
        retryView.setVisibility(current || !done ? View.GONE : View.VISIBLE);
    }

    public final void updateCounter(int index) {
        if (statusText == null) {
            return;
        }
        // Shows the position counting from one, so index 0 of 5 items is formatted with 1 and 5.
        statusText.setText(activity.getString(R.string.photoProgressStatus,
                Integer.valueOf(index + 1), Integer.valueOf(this.items.size())));
    }

    @Override
    public final void dismiss() {
        // Only the first call shuts down the executor, which interrupts running work, and detaches
        // the pager. Later calls only close the window if it is still showing.
        if (!dismissed) {
            dismissed = true;
            executor.shutdownNow();
            PagerView listView = this.listView;
            if (listView != null) {
                // The disabled flag keeps the pager from being released twice.
                if (!listView.disabled) {
                    listView.disabled = true;
                    listView.reset();
                    listView.listener = null;
                    listView.controller = null;
                    listView.setInteractive(false);
                }
                this.listView = null;
            }
        }
        if (isShowing()) {
            super.dismiss();
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before content is set, which is why this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setGravity(Gravity.CENTER_HORIZONTAL);
        body.setBackgroundColor(Color.BLACK);

        FrameLayout header = new FrameLayout(activity);
        body.addView(header, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));

        TextView headerTitle = new TextView(activity);
        headerTitle.setText(title);
        headerTitle.setTextColor(Color.WHITE);
        headerTitle.setTextSize(17);
        headerTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        headerTitle.setGravity(Gravity.CENTER);
        header.addView(headerTitle, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        Button close = new Button(activity);
        close.setAllCaps(false);
        close.setText(R.string.close);
        close.setTextColor(Color.WHITE);
        close.setTextSize(15);
        close.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        close.setGravity(Gravity.CENTER);
        close.setBackgroundColor(Color.TRANSPARENT);
        close.setContentDescription(activity.getString(R.string.close));
        close.setOnClickListener(new ActionClickListener(this, 0));
        FrameLayout.LayoutParams closeParams = new FrameLayout.LayoutParams(
                dp(76), dp(56));
        closeParams.gravity = Gravity.CENTER_VERTICAL | Gravity.END;
        closeParams.setMarginEnd(dp(4));
        header.addView(close, closeParams);

        TextView hint = new TextView(activity);
        hint.setText(R.string.highQualityPhotoSlide);
        hint.setTextColor(Color.argb(158, 255, 255, 255));
        hint.setTextSize(14);
        hint.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        hint.setGravity(Gravity.CENTER);
        body.addView(hint, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(36)));

        listView = new PagerView(activity);
        listView.setPageCount(items.size());
        // The pager gets one page per item.
        listView.listener = new Animations.WindowOps(6, this);
        listView.setContentDescription(activity.getString(R.string.highQualityPhotoSlide));
        LinearLayout.LayoutParams listParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        listParams.setMargins(dp(12), 0, dp(12), 0);
        FrameLayout listContainer = new FrameLayout(activity);
        listContainer.addView(listView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(activity);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(Color.WHITE));
        FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
                dp(36), dp(36), Gravity.CENTER);
        listContainer.addView(progressBar, progressParams);
        retryView = new TextView(activity);
        retryView.setText(R.string.photoLoadFailedTapRetry);
        retryView.setTextColor(Color.argb(184, 255, 255, 255));
        retryView.setTextSize(16);
        retryView.setGravity(Gravity.CENTER);
        retryView.setOnClickListener(new ActionClickListener(this, 1));
        listContainer.addView(retryView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        body.addView(listContainer, listParams);
        // This first refresh runs before statusText exists, which is fine because updateViews
        // reads only progressBar and retryView.
        updateViews();

        statusText = new TextView(activity);
        statusText.setTextColor(Color.argb(184, 255, 255, 255));
        statusText.setTextSize(13);
        statusText.setGravity(Gravity.CENTER);
        body.addView(statusText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(48)));
        updateCounter(0);

        setContentView(body);
        setCanceledOnTouchOutside(false);

        // done is reset so that the spinner shows while the queued task begins.
        done = false;
        updateViews();
        // The loading work runs off the UI thread, on the executor that dismiss shuts down.
        executor.execute(new CameraTask(2,
                this, new ResourceBitmapLoader(activity)));
    }

    @Override
    public final void onStart() {
        super.onStart();
        Window window = getWindow();
        // getWindow can return null, and then the window styling below is skipped.
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        CameraPhotoUtils.setSystemBarColors(window, Color.BLACK);
        // Stretches the dialog window to fill the screen both ways.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

}
