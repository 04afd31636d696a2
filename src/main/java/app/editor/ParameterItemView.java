/*
 * A clickable, focusable rail cell for one parameter. It is tagged "photo.parameter." plus the key
 * and uses the description as both its accessibility text and its centered white label. A click
 * runs the given action through ClickActionListener with code 25.
 */
package app.editor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.input.ClickActionListener;
import ui.ViewUtils;

public final class ParameterItemView extends FrameLayout {
  public final ParameterRail owner;
  public final String key;
  public final TextView label;

  public ParameterItemView(ParameterRail owner, Context context, String key, String description, ActionRunnable action) {
    super(context);
    this.owner = owner;
    this.key = key;
    setTag("photo.parameter." + key);
    setContentDescription(description);
    setClickable(true);
    setFocusable(true);
    setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    setOnClickListener(new ClickActionListener(25, action));
    label = new TextView(context);
    // A null description gives an empty label rather than passing null to setText.
    label.setText(description == null ? "" : description);
    label.setTextSize(12);
    label.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
    label.setTextColor(Color.WHITE);
    label.setGravity(Gravity.CENTER);
    label.setIncludeFontPadding(false);
    ViewUtils.applyTextStyle(label, 9);
    // The label height comes from the owning rail's toPx, so the cell follows the rail's unit
    // conversion.
    addView(label, new LayoutParams(LayoutParams.MATCH_PARENT, owner.toPx(36), Gravity.CENTER));
  }
}
