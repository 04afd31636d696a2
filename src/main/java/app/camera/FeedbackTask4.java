/*
 * Serves as a colour callback for an editor page or as a feedback request builder, depending on
 * which object view holds. As a colour callback it turns an ARGB int into 0–1 channel values and
 * applies them as a gradient colour or a solid colour. As a request it builds a GET query that
 * carries a cursor only in the inverted case.
 */
package app.camera;

import android.graphics.Color;
import android.view.KeyEvent;

import app.editor.EditorPage;
import app.editor.BackgroundConfig;
import app.editor.IntCallback;

import com.mm.camera.FeedbackActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

/**
 * One class serves two uses, and view must match the use. onValueChanged casts it to EditorPage and
 * run casts it to FeedbackActivity.
 */
public final class FeedbackTask4 implements JsonTask, IntCallback {
    public final KeyEvent.Callback view;
    public final boolean inverted;

    public FeedbackTask4(KeyEvent.Callback view, boolean inverted) {
        this.view = view;
        this.inverted = inverted;
    }

    @Override
    public void onValueChanged(int color) {
        EditorPage panel = (EditorPage) this.view;
        // The colour change is ignored when the page refuses edits.
        if (!panel.canEdit()) {
            return;
        }
        // Each channel is scaled by 255; for example 0x80FF0000 gives red 1.0, green 0, blue 0 and
        // alpha about 0.502.
        double red = Color.red(color) / 255.0d;
        double green = Color.green(color) / 255.0d;
        double blue = Color.blue(color) / 255.0d;
        double alpha = Color.alpha(color) / 255.0d;
        BackgroundConfig config = this.inverted ? panel.state.withGradientColors(red, green, blue, alpha) : panel.state.withColors(red, green, blue, alpha);
        panel.listener.applyState(config, true);
    }

    @Override
    public Object runTask() throws UnsupportedEncodingException, JSONException {
        FeedbackActivity activity = (FeedbackActivity) this.view;
        String params;
        // The cursor is sent only when inverted is set and a pending key exists, URL-encoded as
        // UTF-8; in every other case the query is empty.
        if (this.inverted) {
            if (activity.pendingKey != null) {
                params = "?cursor=" + URLEncoder.encode(activity.pendingKey, "UTF-8");
            } else {
                params = "";
            }
        } else {
            params = "";
        }
        return FeedbackClient.requestJson(activity, params, "GET", null, null);
    }
}
