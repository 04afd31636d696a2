package support;

/**
 * Told when a view's focusability changed.
 */
public interface FocusableChangeCallback {
    void onFocusableChanged();
}
