/*
 * Static helpers that build dark-themed controls: text views, rounded drawables, ripple-backed
 * buttons and menu items. All sizes are given in dp and converted by dpToPx using the activity's
 * display density. Each button or menu item takes a string resource id for both its text and its
 * content description, and a string id as its view tag.
 */
package app.camera;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class ViewFactory {
	/**
	 * The palette uses near-black surfaces, a red accent, and white text at partial alpha: 205/255
	 * is about 80%, 174 about 68%, and the divider's 38 about 15%.
	 */
	public static final int BACKGROUND_COLOR = Color.rgb(23, 23, 23);
	public static final int SURFACE_COLOR = Color.rgb(34, 34, 34);
	public static final int ACCENT_COLOR = Color.rgb(220, 80, 66);
	public static final int TEXT_PRIMARY = Color.argb(205, 255, 255, 255);
	public static final int TEXT_SECONDARY = Color.argb(174, 255, 255, 255);
	public static final int DIVIDER_COLOR = Color.argb(38, 255, 255, 255);
	public static final int ACCENT_LIGHT_COLOR = Color.rgb(255, 107, 97);

	public static TextView createButton(CameraBaseActivity activity, int label, int textColor, int backgroundColor, String id) {
		TextView button = createTextView(activity, label, 16, textColor, Typeface.BOLD);
		button.setGravity(Gravity.CENTER);
		button.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
		button.setPaddingRelative(dpToPx(activity, 14), dpToPx(activity, 8), dpToPx(activity, 14), dpToPx(activity, 8));
		// The mask has the same 8dp rounded shape as the base, so the white ripple at alpha 42
		// stays inside the rounded corners.
		GradientDrawable base = createRoundedDrawable(activity, backgroundColor, 8, Color.TRANSPARENT);
		GradientDrawable mask = createRoundedDrawable(activity, Color.WHITE, 8, Color.TRANSPARENT);
		button.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(42, 255, 255, 255)), base, mask));
		button.setTag(id);
		button.setContentDescription(activity.getString(label));
		button.setClickable(true);
		button.setFocusable(true);
		return button;
	}

	public static int dpToPx(CameraBaseActivity activity, int dp) {
		float density = activity.getResources().getDisplayMetrics().density;
		// Math.round rounds halves up. For example, density 2.75 and 14dp give 38.5, which becomes
		// 39 pixels.
		return Math.round(dp * density);
	}

	public static TextView createMenuItem(CameraBaseActivity activity, int label, String id, Runnable action) {
		TextView item = createTextView(activity, label, 15, Color.WHITE, Typeface.BOLD);
		item.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
		item.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
		item.setMinHeight(dpToPx(activity, 52));
		item.setPaddingRelative(dpToPx(activity, 16), dpToPx(activity, 10), dpToPx(activity, 16), dpToPx(activity, 10));
		// The relative setter places the icon at the end edge, so it moves to the left in
		// right-to-left layouts.
		item.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 2131165339, 0);
		item.setCompoundDrawablePadding(dpToPx(activity, 12));
		// A transparent base with radius 0 makes a plain rectangle. The white mask still gives the
		// ripple a visible area even though the base draws nothing.
		GradientDrawable base = createRoundedDrawable(activity, Color.TRANSPARENT, 0, Color.TRANSPARENT);
		GradientDrawable mask = createRoundedDrawable(activity, Color.WHITE, 0, Color.TRANSPARENT);
		item.setBackground(new RippleDrawable(ColorStateList.valueOf(Color.argb(42, 255, 255, 255)), base, mask));
		item.setTag(id);
		item.setContentDescription(activity.getString(label));
		item.setClickable(true);
		item.setFocusable(true);
		item.setOnClickListener(new ClickAction(action, 0));
		return item;
	}

	public static LinearLayout.LayoutParams createMatchWrapParams() {
		// -1 and -2 are MATCH_PARENT for the width and WRAP_CONTENT for the height.
		return new LinearLayout.LayoutParams(-1, -2);
	}

	public static GradientDrawable createRoundedDrawable(CameraBaseActivity activity, int fillColor, int radiusDp, int strokeColor) {
		GradientDrawable drawable = Messages.ShapeFactory.createSolid(fillColor);
		drawable.setCornerRadius(dpToPx(activity, radiusDp));
		// A stroke is added only when the stroke colour has non-zero alpha. Every caller here
		// passes TRANSPARENT, so none of these drawables gets a border.
		if (Color.alpha(strokeColor) > 0)
			drawable.setStroke(dpToPx(activity, 1), strokeColor);
		return drawable;
	}

	public static TextView createTextView(CameraBaseActivity activity, int label, int textSizeSp, int textColor, int style) {
		TextView view = new TextView(activity);
		view.setText(label);
		view.setTextColor(textColor);
		// The single-argument setTextSize takes sp, so text scales with the user's font-size
		// setting.
		view.setTextSize(textSizeSp);
		view.setTypeface(Typeface.create("sans-serif", style));
		// Without the extra font padding, the padding set by callers is the actual space around
		// the text.
		view.setIncludeFontPadding(false);
		view.setTextDirection(View.TEXT_DIRECTION_LOCALE);
		return view;
	}
}
