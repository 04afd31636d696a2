/*
 * Describes a Material TextInputLayout's field to accessibility services by merging its typed
 * text, hint, displayed helper text, placeholder, error and counter limit into one node, and by
 * ordering the node after the prefix or start icon. Private layout parts are read by name through
 * LibraryMembers. The active end icon delegate is called last for both node info and populated
 * events, so anything it sets replaces this delegate's values.
 */
package app.input;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import com.google.android.material.textfield.TextInputLayout;

import app.accessibility.NodeInfoWrapper;
import app.compat.AccessibilityDelegateBase;
import app.compat.LibraryMembers;

public final class TextInputAccessibilityDelegate extends AccessibilityDelegateBase {
    private static final String TEXT_FIELD = "com.google.android.material.textfield.";

    public final TextInputLayout textInputLayout;

    public TextInputAccessibilityDelegate(TextInputLayout textInputLayout) {
        this.textInputLayout = textInputLayout;
    }

    @Override
    public final void onInitializeAccessibilityNodeInfo(View view, NodeInfoWrapper nodeInfo) {
        AccessibilityNodeInfo info = nodeInfo.info;
        this.frameworkDelegate.onInitializeAccessibilityNodeInfo(view, info);
        TextInputLayout textInputLayout = this.textInputLayout;
        EditText editText = textInputLayout.getEditText();
        CharSequence text;
        if (editText != null) {
            text = editText.getText();
        } else {
            text = null;
        }
        CharSequence hint = textInputLayout.getHint();
        CharSequence helperText = textInputLayout.getHelperText();
        CharSequence error = textInputLayout.getError();
        CharSequence placeholderText = textInputLayout.getPlaceholderText();
        int counterMaxLength = textInputLayout.getCounterMaxLength();
        CharSequence counterOverflowDescription = (CharSequence) LibraryMembers.call(textInputLayout, TextInputLayout.class, "getCounterOverflowDescription", new Class<?>[0]);
        boolean zIsEmpty = TextUtils.isEmpty(text);
        boolean zIsEmpty2 = TextUtils.isEmpty(hint);
        boolean skipPlaceholder = (Boolean) LibraryMembers.get(textInputLayout, TextInputLayout.class, "hintExpanded");
        boolean errorEmpty = TextUtils.isEmpty(error);
        // An error is reported when either the error text or the counter overflow description is
        // non-empty; the error text takes precedence.
        boolean showError = !errorEmpty || !TextUtils.isEmpty(counterOverflowDescription);
        String string = !zIsEmpty2 ? hint.toString() : "";
        if (!TextUtils.isEmpty(helperText)) {
            // The layout's caption controller (IndicatorViewController) is private to Material.
            Object captionController = LibraryMembers.get(textInputLayout, TextInputLayout.class, "indicatorViewController");
            Class<?> captions = LibraryMembers.type(TEXT_FIELD + "IndicatorViewController");
            // Only announce helper text while it is the caption being displayed.
            if ((Integer) LibraryMembers.get(captionController, captions, "captionDisplayed") == 2
                    && LibraryMembers.get(captionController, captions, "helperTextView") != null
                    && !TextUtils.isEmpty((CharSequence) LibraryMembers.get(captionController, captions, "helperText"))) {
                if (TextUtils.isEmpty(string)) {
                    string = helperText.toString();
                } else {
                    // Hint and displayed helper text are joined with a comma, so hint "Email" and
                    // helper "Required" give "Email, Required"; with no hint the helper text
                    // stands alone.
                    string = string + ", " + helperText;
                }
            }
        }
        // The start layout (StartCompoundLayout) with its prefix and icon is private to Material.
        Object startIconView = LibraryMembers.get(textInputLayout, TextInputLayout.class, "startLayout");
        Class<?> startLayout = LibraryMembers.type(TEXT_FIELD + "StartCompoundLayout");
        View prefixView = (View) LibraryMembers.get(startIconView, startLayout, "prefixTextView");
        // When the prefix is visible it labels the field and is read just before it; otherwise the
        // field is read after the start icon.
        if (prefixView.getVisibility() == 0) {
            info.setLabelFor(prefixView);
            info.setTraversalAfter(prefixView);
        } else {
            info.setTraversalAfter((View) LibraryMembers.get(startIconView, startLayout, "startIconView"));
        }
        // Typed text wins; an empty field shows the hint string, with the placeholder appended
        // unless the hint is expanded, giving "Name, e.g. 42"; with neither, the placeholder alone
        // is used.
        if (!zIsEmpty) {
            nodeInfo.setText(text);
        } else if (!TextUtils.isEmpty(string)) {
            nodeInfo.setText(string);
            if (!skipPlaceholder && placeholderText != null) {
                nodeInfo.setText(string + ", " + placeholderText);
            }
        } else if (placeholderText != null) {
            nodeInfo.setText(placeholderText);
        }
        if (!TextUtils.isEmpty(string)) {
            int sdkInt = Build.VERSION.SDK_INT;
            // From API 26 the hint string is set as the node's hint; below that it is folded into
            // the text after any typed text, so text abc and hint Name give "abc, Name".
            if (sdkInt >= 26) {
                nodeInfo.setHintText(string);
            } else {
                nodeInfo.setText(!zIsEmpty ? text + ", " + string : string);
            }
            if (sdkInt >= 26) {
                // Showing-hint is true exactly when the field is empty.
                info.setShowingHintText(zIsEmpty);
            } else {
                nodeInfo.setBooleanProperty(4, zIsEmpty);
            }
        }
        // The limit is reported only when the text length equals the counter maximum; with a
        // maximum of 10, ten characters report 10 and nine report -1.
        info.setMaxTextLength(text == null || text.length() != counterMaxLength ? -1 : counterMaxLength);
        if (showError) {
            info.setError(!errorEmpty ? error : counterOverflowDescription);
        }
        LibraryMembers.call(activeIconHandler(textInputLayout), LibraryMembers.type(TEXT_FIELD + "EndIconDelegate"), "onInitializeAccessibilityNodeInfo",
                new Class<?>[] {View.class, AccessibilityNodeInfoCompat.class}, view, nodeInfo.compat);
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        // The base delegate populates the event before the end icon delegate adds to it.
        super.onPopulateAccessibilityEvent(view, accessibilityEvent);
        LibraryMembers.call(activeIconHandler(this.textInputLayout), LibraryMembers.type(TEXT_FIELD + "EndIconDelegate"), "onPopulateAccessibilityEvent",
                new Class<?>[] {View.class, AccessibilityEvent.class}, view, accessibilityEvent);
    }

    /** The end layout's active end icon delegate; both are private to Material. */
    private static Object activeIconHandler(TextInputLayout textInputLayout) {
        // Reads the end layout from the text input layout, then asks it for its current end icon
        // delegate; both accessibility callbacks above use this lookup.
        Object endLayout = LibraryMembers.get(textInputLayout, TextInputLayout.class, "endLayout");
        return LibraryMembers.call(endLayout, LibraryMembers.type(TEXT_FIELD + "EndCompoundLayout"), "getEndIconDelegate", new Class<?>[0]);
    }
}
