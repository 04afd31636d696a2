/*
 * Sends text-change events from an edit field to one of two host activities, picking the activity
 * by the mode fixed at construction. Only onTextChanged acts: mode 0 has the feedback screen save
 * its draft, and any other mode tells the main screen that its input changed. The host must be the
 * activity type that matches the mode.
 */
package app.camera;

import android.text.Editable;
import android.text.TextWatcher;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.MainActivity;

public final class ActivityTextWatcher implements TextWatcher {
    public final int mode;

    public final LocalizedActivity host;

    public ActivityTextWatcher(LocalizedActivity host, int mode) {
        this.mode = mode;
        this.host = host;
    }

    private final void handleAfterText(Editable text) {
    }

    private final void handleAfterTextRefresh(Editable text) {
    }

    private final void handleBeforeText(int start, int count, int after, CharSequence s) {
    }

    private final void handleTextChange(int start, int before, int count, CharSequence s) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        switch (mode) {
        }
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
        switch (mode) {
        }
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
        // The cast depends on mode: a MainActivity host given mode 0, or a FeedbackActivity host
        // given any nonzero mode, throws ClassCastException on the first text change.
        switch (mode) {
            case 0:
                FeedbackActivity feedbackActivity = (FeedbackActivity) this.host;
                feedbackActivity.saveDraft();
                return;
            default:
                MainActivity mainActivity = (MainActivity) this.host;
                mainActivity.onInputTextChanged();
                return;
        }
    }
}
