/*
 * Builds the start row of a Material text field: a checkable icon button followed by a prefix text
 * view, both configured from the field's styled attributes. The icon's drawable decides its
 * visibility, listeners, description and tooltip, while updatePrefixPadding and updateVisibility
 * keep the prefix aligned with the field's edit text and hide the whole row when neither child
 * shows. Icon visibility changes and each measure pass rerun the padding step, and every
 * visibility update ends by asking the TextInputLayout to refresh its start drawables.
 */
package app.input;

import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.textfield.TextInputLayout;

import app.compat.LibraryMembers;
import gestureMode.DialogBuilder;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TintTypedArray;

public final class StartIconView extends LinearLayout {
    public final CheckableImageButton iconButton;
    public ColorStateList iconTint;
    public PorterDuff.Mode iconTintMode;
    public View.OnLongClickListener longClickListener;
    /**
     * Null when the styled text is empty, which updateVisibility treats as having no prefix.
     */
    public CharSequence prefixText;
    public final AppCompatTextView prefixView;
    /**
     * Starts at 0; a size from attributes is copied to the button's minimum width and height only
     * when it differs from this value.
     */
    public int iconSize;
    public ImageView.ScaleType scaleType;
    public final TextInputLayout inputLayout;
    /**
     * When true the prefix stays hidden even if prefixText is set.
     */
    public boolean hintHidden;

    public StartIconView(TextInputLayout textInputLayout, TintTypedArray tintTypedArray) {
        super(textInputLayout.getContext());
        this.inputLayout = textInputLayout;
        // The row starts hidden; the updateVisibility call near the end of construction decides
        // whether it shows.
        setVisibility(View.GONE);
        setOrientation(0);
        setLayoutParams(new FrameLayout.LayoutParams(-2, -1, 8388611));
        CheckableImageButton checkableImageButton = (CheckableImageButton) LayoutInflater.from(getContext()).inflate(2131427371, this, false);
        this.iconButton = checkableImageButton;
        this.prefixView = new AppCompatTextView(getContext(), null);
        if (MaterialResources.isFontScaleAtLeast1_3(getContext())) {
            ((ViewGroup.MarginLayoutParams) checkableImageButton.getLayoutParams()).setMarginEnd(0);
        }
        // This sequence leaves the button with no click or long-click listener and
        // longClickListener null, reconfiguring clickability after each change.
        View.OnLongClickListener onLongClickListener = this.longClickListener;
        checkableImageButton.setOnClickListener(null);
        DialogBuilder.configureClickable(checkableImageButton, onLongClickListener);
        this.longClickListener = null;
        checkableImageButton.setOnLongClickListener(null);
        DialogBuilder.configureClickable(checkableImageButton, null);
        TypedArray typedArray = tintTypedArray.getWrappedTypeArray();
        if (typedArray.hasValue(70)) {
            this.iconTint = MaterialResources.getColorStateList(getContext(), tintTypedArray, 70);
        }
        if (typedArray.hasValue(71)) {
            this.iconTintMode = com.google.android.material.internal.ViewUtils.parseTintMode(typedArray.getInt(71, -1), null);
        }
        if (typedArray.hasValue(67)) {
            setIconDrawable(tintTypedArray.getDrawable(67));
            if (typedArray.hasValue(66)) {
                setIconContentDescription(typedArray.getText(66));
            }
            checkableImageButton.setCheckable(typedArray.getBoolean(65, true));
        }
        // The size falls back to a dimension resource when the attribute is absent, and a negative
        // result is rejected before anything is changed.
        int dimensionPixelSize = typedArray.getDimensionPixelSize(68, getResources().getDimensionPixelSize(2131100675));
        if (dimensionPixelSize < 0) {
            throw new IllegalArgumentException("startIconSize cannot be less than 0");
        }
        if (dimensionPixelSize != this.iconSize) {
            this.iconSize = dimensionPixelSize;
            checkableImageButton.setMinimumWidth(dimensionPixelSize);
            checkableImageButton.setMinimumHeight(dimensionPixelSize);
        }
        if (typedArray.hasValue(69)) {
            this.scaleType = DialogBuilder.toScaleType(typedArray.getInt(69, -1));
            checkableImageButton.setScaleType(this.scaleType);
        }
        AppCompatTextView prefix = this.prefixView;
        prefix.setVisibility(View.GONE);
        prefix.setId(2131231208);
        prefix.setLayoutParams(new LinearLayout.LayoutParams(-2, -2));
        prefix.setAccessibilityLiveRegion(1);
        prefix.setTextAppearance(typedArray.getResourceId(61, 0));
        if (typedArray.hasValue(62)) {
            prefix.setTextColor(tintTypedArray.getColorStateList(62));
        }
        CharSequence text = typedArray.getText(60);
        // The view itself still gets the raw text, while prefixText becomes null for an empty
        // string so the prefix counts as absent.
        this.prefixText = TextUtils.isEmpty(text) ? null : text;
        prefix.setText(text);
        updateVisibility();
        // Children are added icon first, so in the horizontal row the icon sits at the start and
        // the prefix after it.
        addView(checkableImageButton);
        addView(prefix);
        // The tooltip refresh on a focusability change (CallbackDispatcher kind 0, onFocusableChanged)
        // has nothing to register with: the served Material 1.12.0's CheckableImageButton has no
        // focusable-changed listener.
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal measure, the prefix padding is recomputed from the edit text's current
        // paddings.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        updatePrefixPadding();
    }

    public final int getTotalWidth() {
        int marginEnd;
        // Width of the start area is row padding plus prefix start padding plus, when the icon is
        // visible, its measured width and end margin; for example 0 + 0 + 48 + 8 = 56, and with
        // the icon gone the prefix padding equals the edit text's start padding.
        if (this.iconButton.getVisibility() == 0) {
            CheckableImageButton checkableImageButton = this.iconButton;
            marginEnd = checkableImageButton.getMeasuredWidth() + ((ViewGroup.MarginLayoutParams) checkableImageButton.getLayoutParams()).getMarginEnd();
        } else {
            marginEnd = 0;
        }
        return getPaddingStart() + this.prefixView.getPaddingStart() + marginEnd;
    }

    public final void setIconContentDescription(CharSequence charSequence) {
        // This is a reference comparison, so an equal string in a new object still updates; the
        // tooltip is rebuilt from the new description and the current long-click listener.
        if (this.iconButton.getContentDescription() != charSequence) {
            this.iconButton.setContentDescription(charSequence);
            DialogBuilder.updateTooltip(this.iconButton, this.longClickListener, charSequence);
        }
    }

    public final void setIconDrawable(Drawable drawable) {
        CheckableImageButton checkableImageButton = this.iconButton;
        checkableImageButton.setImageDrawable(drawable);
        // A non-null drawable is tinted before the icon is shown and its state refreshed after;
        // null hides the icon, removes both listeners and clears the description.
        if (drawable != null) {
            DialogBuilder.applyIconTint(this.inputLayout, checkableImageButton, this.iconTint, this.iconTintMode);
            setIconVisible(true);
            DialogBuilder.refreshIconState(this.inputLayout, checkableImageButton, this.iconTint);
        } else {
            setIconVisible(false);
            View.OnLongClickListener onLongClickListener = this.longClickListener;
            checkableImageButton.setOnClickListener(null);
            DialogBuilder.configureClickable(checkableImageButton, onLongClickListener);
            this.longClickListener = null;
            checkableImageButton.setOnLongClickListener(null);
            DialogBuilder.configureClickable(checkableImageButton, null);
            setIconContentDescription(null);
        }
    }

    public final void setIconVisible(boolean visible) {
        int visibility;
        boolean shown = false;
        CheckableImageButton checkableImageButton = this.iconButton;
        if (checkableImageButton.getVisibility() == 0) {
            shown = true;
        }
        // Nothing happens when the icon is already in the requested state.
        if (shown != visible) {
            // Before a focused icon is hidden, focus moves to the edit text, if there is one, so
            // it does not stay on a gone view.
            if (!visible && checkableImageButton.hasFocus()) {
                View editText = this.inputLayout.getEditText();
                if (editText != null) {
                    editText.requestFocus();
                }
            }
            if (visible) {
                visibility = 0;
            } else {
                visibility = 8;
            }
            checkableImageButton.setVisibility(visibility);
            // Prefix padding and row visibility both depend on the icon's visibility, so both are
            // recomputed after it changes.
            updatePrefixPadding();
            updateVisibility();
        }
    }

    public final void updatePrefixPadding() {
        int startPadding;
        EditText editText = this.inputLayout.getEditText();
        // Without an edit text there is nothing to align with, so the padding is left unchanged.
        if (editText == null) {
            return;
        }
        // A visible icon already fills the start, so the prefix gets no start padding; otherwise
        // it copies the edit text's start padding, and its top and bottom copy the compound
        // paddings so the prefix lines up with the typed text.
        if (this.iconButton.getVisibility() == 0) {
            startPadding = 0;
        } else {
            startPadding = editText.getPaddingStart();
        }
        int compoundPaddingTop = editText.getCompoundPaddingTop();
        int dimensionPixelSize = getContext().getResources().getDimensionPixelSize(2131100542);
        int compoundPaddingBottom = editText.getCompoundPaddingBottom();
        this.prefixView.setPaddingRelative(startPadding, compoundPaddingTop, dimensionPixelSize, compoundPaddingBottom);
    }

    // The row stays visible while either the icon or the prefix text is shown.
    public final void updateVisibility() {
        boolean prefixShown;
        boolean iconShown;
        boolean showPrefix = false;
        // The prefix counts as shown only when it has text and hintHidden is false.
        if (this.prefixText != null && !this.hintHidden) {
            prefixShown = true;
        } else {
            prefixShown = false;
        }
        if (this.iconButton.getVisibility() == 0) {
            iconShown = true;
        } else {
            iconShown = false;
        }
        if (!iconShown && !prefixShown) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
        // After the row and prefix visibility are set, TextInputLayout is asked by name to
        // recompute its start drawables, since the width of the start area may have changed.
        AppCompatTextView prefix = this.prefixView;
        if (prefixShown) {
            showPrefix = true;
        }
        prefix.setVisibility(showPrefix ? View.VISIBLE : View.GONE);
        // updateDummyDrawables is package-private in TextInputLayout.
        LibraryMembers.call(this.inputLayout, TextInputLayout.class, "updateDummyDrawables", new Class<?>[0]);
    }

}
