package app.camera;

import android.app.Activity;
import android.content.Context;

/**
 * Base class of the app's screens: the base context is wrapped in the stored language before any
 * resource is read, so the screen shows that language from its first string.
 */
public abstract class LocalizedActivity extends Activity {
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context.createConfigurationContext(
                CameraMediaUtils.createLocaleConfiguration(context, CameraMediaUtils.getLanguageTag(context))));
    }
}
