/*
 * Serves a held Android context two ways: iconFor maps a correction name to a resource key and
 * looks it up through StringResources, and runTask issues a GET to /summary through
 * FeedbackClient, letting JSONException propagate.
 */
package app.camera;

import android.content.Context;

import org.json.JSONException;

import app.editor.IconResolver;
import app.strings.StringResources;

public final class ImageStudioSettings
implements JsonTask,
IconResolver {
    public final Context context;

    public ImageStudioSettings(Context context) {
        this.context = context;
    }

    @Override
    public String iconFor(String string) {
        // Any other name, null included, falls to the horizontal key.
        String key = "verticalCorrection".equals(string) ? "image_studio.vertical" : ("stretchCorrection".equals(string) ? "image_studio.stretch" : "image_studio.horizontal");
        return StringResources.lookup(this.context, key);
    }

    @Override
    public Object runTask() throws JSONException {
        return FeedbackClient.requestJson(this.context, "/summary", "GET", null, null);
    }
}
