/*
 * ArrayAdapter with two looks chosen by constructor: the List constructor sets kind 0, the array
 * constructor kind 1, and the int given to either is the row layout resource. getView styles the
 * closed spinner view and getDropDownView the popup rows, each branching on kind. Styling is
 * reapplied on every call because convertView may be a recycled row carrying an earlier row's
 * settings.
 */
package app.camera;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class TextListAdapter extends ArrayAdapter {
    // 0: list created from a List, 1: list created from an array
    public final int kind;

    public TextListAdapter(int i, Context context, List list) {
        super(context, i, list);
        this.kind = 0;
    }

    public TextListAdapter(Context context, int i, Object[] objArr) {
        super(context, i, objArr);
        this.kind = 1;
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.SpinnerAdapter
    public final View getDropDownView(int i, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            case 0:
                View dropDownView = super.getDropDownView(i, view, viewGroup);
                // Kind 0 styles only TextView rows and returns other views as they are; kind 1
                // casts without checking.
                if (dropDownView instanceof TextView) {
                    ((TextView) dropDownView).setTextColor(-16777216);
                }
                return dropDownView;
            default:
                TextView textView = (TextView) super.getDropDownView(i, view, viewGroup);
                // setTextColor takes an ARGB int: -1 is opaque white, and -16777216 in kind 0 is
                // opaque black.
                textView.setTextColor(-1);
                textView.setTextSize(16.0f);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return textView;
        }
    }

    @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.Adapter
    public final View getView(int i, View view, ViewGroup viewGroup) {
        switch (this.kind) {
            case 0:
                View view2 = super.getView(i, view, viewGroup);
                // Disabled positions get a lighter gray; both branches set a color so a reused
                // view never keeps the other state.
                if (view2 instanceof TextView) {
                    ((TextView) view2).setTextColor(isEnabled(i) ? -1 : -3355444);
                }
                return view2;
            default:
                TextView textView = (TextView) super.getView(i, view, viewGroup);
                textView.setTextColor(ActionSceneView.MUTED_TEXT_COLOR);
                textView.setTextSize(16.0f);
                // The closed view's text sits at the end edge, vertically centered, unlike the
                // drop-down rows.
                textView.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                textView.setSingleLine(true);
                textView.setEllipsize(TextUtils.TruncateAt.END);
                return textView;
        }
    }
}
