/*
 * Checks that SettingsExportProvider.getExportUri refuses three files: one inside the export
 * directory whose name is not an export name, one in the cache directory, and a path that starts
 * in the export directory and climbs out with "..". Each refusal must be an IOException with the
 * same message.
 */
package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.IOException;

/**
 * Settings export (served in SettingsTest): other names and files outside the export folder
 * are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsExportProviderTest {
    @Test
    public void refusesOtherNamesAndFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = SettingsExportProvider.getExportDirectory(app);
        File other = new File(dir, "settings.json");
        // The files are created, so each refusal comes from the name or the location and not from
        // a missing file.
        other.createNewFile();
        File outside = new File(app.getCacheDir(), "MMCam-Diagnostics-20261216-083000-0123abcd.json");
        outside.createNewFile();
        // The third path starts inside the export directory, so a check on its unresolved text
        // alone would pass it.
        for (File file : new File[]{other, outside, new File(dir, "../" + outside.getName())}) {
            assertEquals("Unsafe MM Cam settings export path",
                    assertThrows(IOException.class, () -> SettingsExportProvider.getExportUri(app, file)).getMessage());
        }
    }
}
