/*
 * Applies the user's chosen app language at each entry point of the application and frees cached
 * byte data under memory pressure. The stored language tag from CameraMediaUtils is built into the
 * base context before anything else runs and reapplied after every configuration change. On
 * Android 13 and later it is also registered with the system LocaleManager, and
 * LocaleActivityCallbacks is registered for every activity.
 */
package com.mm.camera;

import android.app.Application;
import android.app.LocaleManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.os.LocaleList;

import java.util.Arrays;
import java.util.Collection;

import app.camera.ProtectedResources;
import app.camera.LocaleActivityCallbacks;
import app.camera.CameraMediaUtils;

import app.activation.CrashDiagnostics;
import app.activation.Telemetry;

public final class CameraApplication extends Application {
    @Override
    public final void attachBaseContext(Context context) {
        // Wrapping the base context here means resources looked up through the application already
        // use the chosen locale.
        super.attachBaseContext(context.createConfigurationContext(CameraMediaUtils.createLocaleConfiguration(context, CameraMediaUtils.getLanguageTag(context))));
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // A system configuration change brings the device locale back, so the chosen tag is
        // applied again.
        CameraMediaUtils.applyLocale(this, CameraMediaUtils.getLanguageTag(this));
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        if (Build.VERSION.SDK_INT >= 33) {
            LocaleManager localeManager = getSystemService(LocaleManager.class);
            if (localeManager != null) {
                String tags = CameraMediaUtils.toLanguageTags(CameraMediaUtils.getLanguageTag(this));
                // A null tag list becomes the empty list, which means following the system. The
                // set call is skipped when the system already holds an equal list.
                LocaleList forLanguageTags = tags == null ? LocaleList.getEmptyLocaleList() : LocaleList.forLanguageTags(tags);
                if (!forLanguageTags.equals(localeManager.getApplicationLocales())) {
                    localeManager.setApplicationLocales(forLanguageTags);
                }
            }
        }
        registerActivityLifecycleCallbacks(new LocaleActivityCallbacks(this));
        if (CameraMediaUtils.isDiagnosticsEnabled(this)) {
            CrashDiagnostics.captureLaunchDiagnostics(this, Telemetry.getInstance(this));
        }
    }

    @Override
    public final void onTrimMemory(int i) {
        super.onTrimMemory(i);
        // Level 10 is TRIM_MEMORY_RUNNING_LOW, and it and every higher level, such as UI_HIDDEN at
        // 20, empty the cache. Each array is zero-filled before the map is cleared so its bytes
        // don't linger. cacheBytes is reset to match the emptied cache, all under CACHE_LOCK.
        if (i >= 10) {
            synchronized (ProtectedResources.CACHE_LOCK) {
                for (byte[] fill : (Collection<byte[]>) ProtectedResources.CACHE.values()) {
                    Arrays.fill(fill, (byte) 0);
                }
                ProtectedResources.CACHE.clear();
                ProtectedResources.cacheBytes = 0;
            }
        }
    }
}
