/*
 * Lays out one OptionItemView per item of the owning BottomMenu in a single horizontal row.
 * rebuildButtons recreates the children from owner.items, then applies the owner's enabled state
 * and selection; updateSelection casts every child to OptionItemView, which holds because
 * rebuildButtons adds only those. onMeasure and onLayout use the same spacing, 8 dp on each side
 * and a gap of 2 dp in PRIMARY mode or 4 dp otherwise, and layout ends by asking the owner to
 * apply any pending scroll.
 */
package app.editor;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import app.camera.ClickActionListener;
import app.strings.StringResources;

public final class ToolbarView
extends ViewGroup {
    public final BottomMenu owner;

    public ToolbarView(BottomMenu menu, Activity activity) {
        super(activity);
        this.owner = menu;
        ToolbarView viewGroup = this;
        viewGroup.setClipChildren(false);
        viewGroup.setWillNotDraw(true);
    }

    public final void rebuildButtons() {
        ToolbarView viewGroup = this;
        viewGroup.removeAllViews();
        for (Object entry : this.owner.items) {
            EditorMenuItem editorMenuItem = (EditorMenuItem) entry;
            OptionItemView optionItemView = new OptionItemView(this.owner, viewGroup.getContext(), editorMenuItem);
            String tag = editorMenuItem.accessibilityIdentifier;
            // Items without their own accessibility identifier get the owner's prefix joined to
            // the item identifier by a dot.
            if (tag == null) {
                tag = this.owner.accessibilityPrefix + "." + editorMenuItem.identifier;
            }
            optionItemView.setTag(tag);
            String title = editorMenuItem.title;
            Boolean checked = editorMenuItem.checked;
            // A non-null checked flag appends the resolved enabled or disabled string after a
            // comma to the resolved title.
            String description = checked == null ? StringResources.get(viewGroup.getContext(), title) : StringResources.get(viewGroup.getContext(), title) + ", " + StringResources.get(viewGroup.getContext(), checked.booleanValue() ? "common.enabled" : "common.disabled");
            optionItemView.setContentDescription(description);
            optionItemView.setOnClickListener(new ClickActionListener(10, this, editorMenuItem));
            viewGroup.addView(optionItemView);
        }
        int index = 0;
        while (index < viewGroup.getChildCount()) {
            OptionItemView optionItemView = (OptionItemView)viewGroup.getChildAt(index);
            optionItemView.setEnabled(this.owner.actionsEnabled);
            optionItemView.updateAppearance();
            ++index;
        }
        viewGroup.updateSelection();
        viewGroup.requestLayout();
    }

    public final View findSelectedChild() {
        int index = 0;
        while (index < this.getChildCount()) {
            View view = this.getChildAt(index);
            if (view.isSelected()) {
                return view;
            }
            ++index;
        }
        return null;
    }

    public final void updateSelection() {
        int index = 0;
        while (index < this.getChildCount()) {
            OptionItemView optionItemView = (OptionItemView)this.getChildAt(index);
            // A child is selected exactly when its identifier equals owner.selectedIdentifier, so
            // with no match none is selected and findSelectedChild returns null.
            optionItemView.setSelected(optionItemView.item.identifier.equals(this.owner.selectedIdentifier));
            optionItemView.updateAppearance();
            ++index;
        }
    }

    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ToolbarView viewGroup = this;
        int gap = viewGroup.owner.dpToPx(viewGroup.owner.mode == ColorSlot.PRIMARY ? 2.0f : 4.0f);
        int x = viewGroup.owner.mode == ColorSlot.PRIMARY ? viewGroup.owner.dpToPx(8.0f) : viewGroup.owner.dpToPx(8.0f);
        int index = 0;
        while (index < viewGroup.getChildCount()) {
            View view = viewGroup.getChildAt(index);
            // Children are centered vertically, and one taller than the view is placed at the top
            // rather than at a negative offset.
            int childTop = Math.max(0, (viewGroup.getHeight() - view.getMeasuredHeight()) / 2);
            int childWidth = view.getMeasuredWidth();
            view.layout(x, childTop, x + childWidth, view.getMeasuredHeight() + childTop);
            x += view.getMeasuredWidth() + gap;
            ++index;
        }
        viewGroup.owner.applyPendingScroll();
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        int height = View.MeasureSpec.getSize(heightSpec);
        int gap = this.owner.dpToPx(this.owner.mode == ColorSlot.PRIMARY ? 2.0f : 4.0f);
        // Width starts from padding on both sides; if dpToPx gives 16 for 8 dp and 4 for 2 dp,
        // three 40 px children in PRIMARY mode measure 32 + 120 + 2 * 4 = 160 px, and onLayout
        // places them at x 16, 60 and 104.
        int width = (this.owner.mode == ColorSlot.PRIMARY ? this.owner.dpToPx(8.0f) : this.owner.dpToPx(8.0f)) * 2;
        int index = 0;
        while (index < this.getChildCount()) {
            View view = this.getChildAt(index);
            // Children get an unspecified width spec, so each takes its own width, and the height
            // spec BottomMenu.exactMeasureSpec builds from this view's height.
            view.measure(View.MeasureSpec.makeMeasureSpec(0, 0), BottomMenu.exactMeasureSpec(height));
            width += view.getMeasuredWidth();
            ++index;
            if (index >= this.getChildCount()) continue;
            width += gap;
        }
        // The measured width is at least the width offered by the spec, so a short row still fills
        // it.
        this.setMeasuredDimension(View.resolveSize(Math.max(width, View.MeasureSpec.getSize(widthSpec)), widthSpec), height);
    }
}
