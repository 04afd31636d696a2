/*
 * Builds a titleless dialog in code: a dark column with a title, a message, a thin divider and an
 * AdaptiveLabelRow, which is given the confirm and cancel labels. The window background is
 * transparent. Cancel only dismisses; confirm goes through confirm(), where the handled flag lets
 * the action run at most once.
 */
package app.camera;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.camera.ProActivity;
import com.mm.camera.R;

/**
 * Asks for the privacy consent before a purchase starts: a title, the message and a row with
 * cancel and the confirm action. Confirming runs the action once (ActionRunnable kind 21).
 */
public final class ConfirmDialog extends Dialog {
    public final Context context;
    public final Runnable confirmAction;
    /**
     * Set before the action runs, so any later confirm tap does nothing and the action cannot run
     * twice.
     */
    public boolean handled;

    public ConfirmDialog(ProActivity activity, Runnable confirmAction) {
        super(activity);
        this.context = activity;
        this.confirmAction = confirmAction;
        // A window feature has to be requested before setContentView adds content, so this call
        // comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 20 dp in pixels. The title gets only half of it below, so it sits close to the message.
        int padding = UiHelpers.dpToPx(activity, 20.0f);
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xFF1C1C1E);
        TextView title = createLabel(activity.getString(R.string.pro_privacy_required_title), 18, 0xFFFFFFFF);
        title.setPadding(padding, padding, padding, padding / 2);
        content.addView(title, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        TextView message = createLabel(activity.getString(R.string.pro_privacy_required_message), 15, 0xFFD0D0D0);
        message.setPadding(padding, 0, padding, padding);
        content.addView(message, layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        // The divider is 1 px tall and separates the message from the button row.
        content.addView(createDivider(), layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1, 0));
        TextView cancel = createLabel(activity.getString(R.string.cancel), 16, 0xFFB0B0B0);
        cancel.setOnClickListener(view -> dismiss());
        TextView confirm = createLabel(activity.getString(R.string.pro_privacy_required_action), 16, 0xFFFFC83D);
        confirm.setOnClickListener(view -> confirm());
        content.addView(new AdaptiveLabelRow(this, confirm, cancel),
                layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
        setContentView(content);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background, so only the dark content column is drawn behind the
            // dialog's views.
            window.setBackgroundDrawable(new ColorDrawable(0));
        }
    }

    /** Runs the confirm action at most once and only while the dialog shows. */
    public final void confirm() {
        if (!handled && isShowing()) {
            handled = true;
            // The dialog is dismissed before the action runs, so it is already closed when the
            // action starts.
            dismiss();
            confirmAction.run();
        }
    }

    public final View createDivider() {
        View divider = new View(context);
        divider.setBackgroundColor(0x33FFFFFF);
        return divider;
    }

    /**
     * Every label gets 14 dp padding on all sides and vertically centred, start-aligned text.
     * setTextSize reads sizeSp as sp.
     */
    public final TextView createLabel(String text, int sizeSp, int color) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextSize(sizeSp);
        label.setTextColor(color);
        label.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        int padding = UiHelpers.dpToPx(context, 14.0f);
        label.setPadding(padding, padding, padding, padding);
        return label;
    }

    /**
     * Every call site passes 0 as topMargin, so the pieces stack with no gap between them.
     */
    public static LinearLayout.LayoutParams layoutParams(int width, int height, int topMargin) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        params.topMargin = topMargin;
        return params;
    }
}
