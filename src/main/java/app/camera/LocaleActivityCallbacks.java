package app.camera;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Gives every activity the app's stored language when it is created, so screens that are not a
 * LocalizedActivity (the payment callbacks, for one) resolve strings in that language too.
 */
public final class LocaleActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public final Application application;

    public LocaleActivityCallbacks(Application application) {
        this.application = application;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        CameraMediaUtils.applyLocaleConfiguration(activity, CameraMediaUtils.getLanguageTag(application));
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
