/*
 * Lays out two labels with a divider, side by side when their text fits the offered width and
 * stacked otherwise. The constructor starts horizontal; onMeasure re-checks the fit on every
 * measure pass and rebuilds the children through applyOrientation only when the chosen orientation
 * changes, before the normal LinearLayout measurement runs.
 */
package app.camera;

import android.widget.LinearLayout;
import android.widget.TextView;

public final class AdaptiveLabelRow extends LinearLayout {
    public final ConfirmDialog owner;
    public final TextView primaryLabel;
    public final TextView secondaryLabel;
    /**
     * Last orientation applied; -1 only until the constructor's first applyOrientation call.
     */
    public int orientation = -1;

    public AdaptiveLabelRow(ConfirmDialog owner, TextView primaryLabel, TextView secondaryLabel) {
        super(owner.context);
        this.owner = owner;
        this.primaryLabel = primaryLabel;
        this.secondaryLabel = secondaryLabel;
        applyOrientation(HORIZONTAL);
    }

    public final void applyOrientation(int nextOrientation) {
        orientation = nextOrientation;
        // Children are rebuilt from scratch, so each switch gets a fresh divider from the owner
        // and reorders the labels: horizontal is primary, divider, secondary with equal weights,
        // vertical puts secondary above primary.
        removeAllViews();
        setOrientation(nextOrientation);
        if (nextOrientation == HORIZONTAL) {
            addView(
                    primaryLabel,
                    new LayoutParams(
                            0, LayoutParams.WRAP_CONTENT, 1.0f));
            addView(
                    owner.createDivider(),
                    ConfirmDialog.layoutParams(1, UiHelpers.dpToPx(owner.context, 50.0f), 0));
            addView(
                    secondaryLabel,
                    new LayoutParams(
                            0, LayoutParams.WRAP_CONTENT, 1.0f));
        } else {
            addView(secondaryLabel, ConfirmDialog.layoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
            addView(owner.createDivider(), ConfirmDialog.layoutParams(LayoutParams.MATCH_PARENT, 1, 0));
            addView(primaryLabel, ConfirmDialog.layoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0));
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float primaryWidth =
                primaryLabel.getPaint().measureText(primaryLabel.getText().toString());
        float secondaryWidth =
                secondaryLabel.getPaint().measureText(secondaryLabel.getText().toString());
        // Each label needs its widest text plus 24dp, doubled for two equal halves, plus 1 for the
        // divider: with texts of 100 and 140 px and 24dp converting to 48 px, (140+48)*2+1 = 377.
        int requiredRowWidth =
                (int)
                        Math.ceil(
                                Math.max(primaryWidth, secondaryWidth)
                                        + UiHelpers.dpToPx(owner.context, 24.0f))
                        * 2
                        + 1;
        // Stack the labels vertically when they do not fit side by side.
        int desired =
                requiredRowWidth > MeasureSpec.getSize(widthMeasureSpec)
                        ? VERTICAL
                        : HORIZONTAL;
        if (orientation != desired) {
            applyOrientation(desired);
        }
        // The children are swapped before this call, so this pass measures the new arrangement.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
