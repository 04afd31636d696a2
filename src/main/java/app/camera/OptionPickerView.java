/*
 * A horizontal row with the title on the left, stretched by weight 1, then the selected option's
 * label in grey, then an "i" mark wired to a ClickActionListener of kind 5 with this view as its
 * target. The constructor shows the initial selection, index 0, without notifying the callback.
 * Only select(...) changes the selection and reports it.
 */
package app.camera;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.input.ClickActionListener;
import app.strings.StringResources;

/**
 * A titled choice among options: shows the title and the selected option's label; tapping the
 * info mark opens an OptionInfoDialog about the selection (ClickActionListener kind 5).
 */
public final class OptionPickerView extends LinearLayout {
    public final String title;
    public final PickerOption[] options;
    public final OptionCallback callback;
    public int selectedIndex;
    public final TextView valueView;

    public OptionPickerView(Context context, String title, PickerOption[] options, OptionCallback callback) {
        super(context);
        this.title = title;
        // A null options array becomes an empty one, so the length checks below never meet null.
        this.options = options == null ? new PickerOption[0] : options;
        this.callback = callback;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        TextView titleView = new TextView(context);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        valueView = new TextView(context);
        valueView.setTextColor(Color.rgb(190, 190, 190));
        addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        TextView info = new TextView(context);
        info.setText("i");
        info.setTextColor(Color.WHITE);
        info.setGravity(Gravity.CENTER);
        info.setOnClickListener(new ClickActionListener(5, this));
        addView(info, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        showSelection();
    }

    /** Selects option index (clamped to the options) and tells the callback. */
    public void select(int index) {
        // With no options, select does nothing: selectedIndex stays as it is and the callback is
        // not told.
        if (this.options.length == 0) {
            return;
        }
        // Clamp example: with 3 options, select(7) gives 2 and select(-4) gives 0, and the
        // callback receives that clamped index.
        selectedIndex = Math.max(0, Math.min(this.options.length - 1, index));
        showSelection();
        if (callback != null) {
            callback.onOptionSelected(selectedIndex);
        }
    }

    private void showSelection() {
        if (this.options.length == 0) {
            valueView.setText("");
            return;
        }
        // Clamps again because selectedIndex is a public field that can be set directly to any
        // value.
        PickerOption option = this.options[Math.max(0, Math.min(this.options.length - 1, selectedIndex))];
        valueView.setText(StringResources.get(getContext(), option.labelKey));
    }
}
