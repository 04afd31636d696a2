/*
 * Builds the whole dialog in its constructor. The content is a vertical dark card holding the
 * title in white at 18 sp, the label in grey, and an OK text whose tap goes to a
 * ClickActionListener of kind 7 with this dialog as its target. The title, label and callback are
 * also kept as fields, and the constructor never calls the callback itself.
 */
package app.camera;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.input.ClickActionListener;

/**
 * Explains a picker's current option: its title, the option's label and a close button
 * (ClickActionListener kind 7 dismisses it). callback is the picker's, for a choice made here.
 */
public final class OptionInfoDialog extends Dialog {
    public final String title;
    public final String label;
    public final OptionCallback callback;

    public OptionInfoDialog(Activity activity, String title, String label, OptionCallback callback) {
        super(activity);
        this.title = title;
        this.label = label;
        this.callback = callback;
        // One 20 dp padding is used on all four sides of the card, and half of it (10 dp)
        // separates the OK text from the label above it.
        int padding = PixelUtils.dp(activity, 20);
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(padding, padding, padding, padding);
        card.setBackgroundColor(Color.rgb(22, 22, 22));
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(18f);
        card.addView(titleView);
        TextView labelView = new TextView(activity);
        labelView.setText(label);
        labelView.setTextColor(Color.rgb(190, 190, 190));
        card.addView(labelView);
        TextView close = new TextView(activity);
        close.setText(android.R.string.ok);
        close.setTextColor(Color.WHITE);
        close.setPadding(0, padding / 2, 0, 0);
        close.setOnClickListener(new ClickActionListener(7, this));
        card.addView(close);
        setContentView(card);
    }
}
