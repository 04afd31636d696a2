package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * J11 settings export: a diagnostics export in the export folder is served by SettingsExportProvider;
 * other names and files elsewhere are refused.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsExportProviderTest {
    @Test
    public void servesTheDiagnosticsExport() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(SettingsExportProvider.class, app.getPackageName() + ".settings-export");
        File export = new File(SettingsExportProvider.getExportDirectory(app),
                "MMCam-Diagnostics-20261216-083000-0123abcd.json");
        try (FileOutputStream out = new FileOutputStream(export)) {
            out.write("{}".getBytes());
        }
        Uri uri = SettingsExportProvider.getExportUri(app, export);
        try (Cursor cursor = app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(export.getName(), cursor.getString(0));
            assertEquals(2, cursor.getLong(1));
        }
    }

    @Test
    public void refusesOtherNamesAndFolders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = SettingsExportProvider.getExportDirectory(app);
        File other = new File(dir, "settings.json");
        other.createNewFile();
        File outside = new File(app.getCacheDir(), "MMCam-Diagnostics-20261216-083000-0123abcd.json");
        outside.createNewFile();
        for (File file : new File[]{other, outside, new File(dir, "../" + outside.getName())}) {
            assertEquals("Unsafe MM Cam settings export path",
                    assertThrows(IOException.class, () -> SettingsExportProvider.getExportUri(app, file)).getMessage());
        }
    }
}
