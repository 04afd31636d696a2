/*
 * Shows a horizontal row of ParameterItemView chips and styles them from the rail's selectedKey,
 * enabled and dark fields. onMeasure sizes each chip from its label text, and onLayout places the
 * chips left to right at those measured widths. Nothing here restyles the chips when those fields
 * change, so updateChipStates has to run after each change to show it.
 */
package app.editor;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ParameterRail extends ViewGroup {
    public final ViewportListener leftButton;
    public final ViewportListener rightButton;
    public final ArrayList chips;
    public List options;
    public String selectedKey;
    public boolean enabled;
    public boolean dark;

    public ParameterRail(Activity context, ViewportListener leftButton, ViewportListener rightButton) {
        super(context);
        // Starts with an empty list rather than null, so reads of options need no null check.
        options = Collections.emptyList();
        chips = new ArrayList();
        enabled = true;
        this.leftButton = leftButton;
        this.rightButton = rightButton;
        // With clipping off, chips may draw outside the rail's bounds.
        setClipChildren(false);
        setClipToPadding(false);
        setTag("photo.editor.parameter.selector.rail");

    }

    public final void updateChipStates() {
        for (Object obj : chips) {
            ParameterItemView chip = (ParameterItemView) obj;
            // A null selectedKey leaves every chip unselected, because equals(null) is false.
            boolean selected = chip.key.equals(selectedKey);
            boolean enabled = this.enabled;
            chip.setSelected(selected);
            chip.setEnabled(enabled);
            ParameterRail owner = chip.owner;
            // Text is translucent white when disabled, opaque black for the selected chip on a
            // dark rail, and opaque white otherwise.
            chip.label.setTextColor(!enabled ? Color.argb(70, 255, 255, 255) : selected && owner.dark ? -16777216 : -1);
            // A selected chip gets opaque white on a dark rail and 51-alpha white otherwise, while
            // unselected chips get a faint 18-alpha white.
            int fill = selected ? (owner.dark ? -1 : Color.argb(51, 255, 255, 255)) : Color.argb(18, 255, 255, 255);
            // Each chip gets a new drawable on every call, so chips never share background state.
            GradientDrawable background = new GradientDrawable();
            background.setColor(fill);
            background.setCornerRadius(owner.toPx(6));
            chip.label.setBackground(background);
        }
    }

    public final int toPx(float value) {
        // Converts dp to pixels and rounds, for example 14 dp at density 2.0 gives 28 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Ignores the left and top arguments: chips start 14 dp in, sit at top 0 and are all 48 dp
        // tall.
        int cursor = toPx(14);
        for (int i = 0; i < chips.size(); ++i) {
            if (i > 0) {
                cursor += toPx(8);
            }
            ParameterItemView child = (ParameterItemView) chips.get(i);
            child.layout(cursor, 0, cursor + child.getMeasuredWidth(), toPx(48));
            cursor += child.getMeasuredWidth();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The 28 dp start covers the 14 dp padding on each side. At density 1, chips of 60 px and
        // 80 px give 28 + 60 + 8 + 80 = 176 px.
        int naturalWidth = toPx(28);
        for (int i = 0; i < chips.size(); ++i) {
            ParameterItemView child = (ParameterItemView) chips.get(i);
            // Width is the label's text width plus 20 dp, but never below 48 dp.
            int cellWidth = Math.max(toPx(48), Math.round(child.label.getPaint().measureText(child.label.getText().toString())) + child.owner.toPx(20));
            child.measure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(toPx(48), MeasureSpec.EXACTLY));
            naturalWidth += cellWidth + (i > 0 ? toPx(8) : 0);
        }
        // resolveSize keeps the natural size within the parent's constraints.
        setMeasuredDimension(resolveSize(naturalWidth, widthMeasureSpec), resolveSize(toPx(48), heightMeasureSpec));
    }
}
