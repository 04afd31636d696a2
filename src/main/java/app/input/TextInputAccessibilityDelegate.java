package app.input;

import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.EditText;

import com.google.android.material.textfield.TextInputLayout;

import app.accessibility.NodeInfoWrapper;
import app.compat.AccessibilityDelegateBase;

/**
 * Builds the node for the wrapped edit text from its text, hint, helper text, placeholder, error
 * and counter overflow.
 */
public final class TextInputAccessibilityDelegate extends AccessibilityDelegateBase {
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
        CharSequence counterOverflowDescription = textInputLayout.getCounterOverflowDescription();
        boolean zIsEmpty = TextUtils.isEmpty(text);
        boolean zIsEmpty2 = TextUtils.isEmpty(hint);
        boolean skipPlaceholder = textInputLayout.G0;
        boolean errorEmpty = TextUtils.isEmpty(error);
        // An explicit error or a counter overflow description marks an error. The explicit error
        // wins when both exist.
        boolean showError = !errorEmpty || !TextUtils.isEmpty(counterOverflowDescription);
        // The hint is the base of the spoken label, and visible helper text is appended after ",
        // ".
        String string = !zIsEmpty2 ? hint.toString() : "";
        if (!TextUtils.isEmpty(helperText)) {
            CaptionController captionController = textInputLayout.v;
            // Only announce helper text while it is the caption being displayed.
            if (captionController.captionState == 2 && captionController.helperTextView != null && !TextUtils.isEmpty(captionController.helperText)) {
                if (TextUtils.isEmpty(string)) {
                    string = helperText.toString();
                } else {
                    string = string + ", " + helperText;
                }
            }
        }
        StartIconView startIconView = textInputLayout.m;
        View prefixView = startIconView.prefixView;
        // A visible prefix labels the field and is read before it. Otherwise the start icon is
        // read first.
        if (prefixView.getVisibility() == 0) {
            info.setLabelFor(prefixView);
            info.setTraversalAfter(prefixView);
        } else {
            info.setTraversalAfter(startIconView.iconButton);
        }
        // Precedence is typed text, then hint (with placeholder unless skipPlaceholder), then
        // placeholder alone.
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
            // API 26+ keeps the hint separate. Older releases fold it into the text, e.g. "abc,
            // Email".
            if (sdkInt >= 26) {
                nodeInfo.setHintText(string);
            } else {
                nodeInfo.setText(!zIsEmpty ? text + ", " + string : string);
            }
            if (sdkInt >= 26) {
                info.setShowingHintText(zIsEmpty);
            } else {
                nodeInfo.setBooleanProperty(4, zIsEmpty);
            }
        }
        // Max length is reported only when the text is exactly at the counter limit. E.g. limit 10
        // with 10 chars gives 10, and 9 chars or null text give -1.
        info.setMaxTextLength(text == null || text.length() != counterMaxLength ? -1 : counterMaxLength);
        if (showError) {
            info.setError(!errorEmpty ? error : counterOverflowDescription);
        }
        // The active end icon adds its own node info last.
        textInputLayout.n.activeIconHandler().initializeNodeInfo(nodeInfo);
    }

    @Override
    public final void onPopulateAccessibilityEvent(View view, AccessibilityEvent accessibilityEvent) {
        super.onPopulateAccessibilityEvent(view, accessibilityEvent);
        this.textInputLayout.n.activeIconHandler().populateEvent(accessibilityEvent);
    }
}
