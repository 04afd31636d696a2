/*
 * Resets a picker scene whenever a text field changes. The trimmed text becomes the selector's
 * lastChoice, any scroll is cancelled, every scroll offset goes back to zero and the top items are
 * rebuilt.
 */
package app.camera;

import android.text.Editable;
import android.text.TextWatcher;

public final class TextChangeWatcher implements TextWatcher {
    public final CameraPickerScene owner;
    public final FilterPresetSelector field;

    public TextChangeWatcher(CameraPickerScene page, FilterPresetSelector tab) {
        this.owner = page;
        this.field = tab;
    }

    public final void afterTextChanged(Editable text) {
    }

    public final void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    public final void onTextChanged(CharSequence text, int start, int before, int count) {
        // A null sequence counts as empty, so lastChoice then becomes an empty string.
        String value = text == null ? "" : text.toString();
        this.field.lastChoice = value != null ? value.trim() : "";
        this.owner.cancelScroll();
        this.owner.lensScroll = 0.0F;
        this.owner.accessoryScroll = 0.0F;
        this.owner.videoScroll = 0.0F;
        this.owner.photoScroll = 0.0F;
        this.owner.favoriteScroll = 0.0F;
        this.owner.scrollY = 0.0F;
        this.owner.rebuildTopItems();
    }
}
