package com.mm.camera.editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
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
import java.io.InputStream;

/**
 * J10 output share: an exported studio file is shared through ImageStudioShareProvider; names outside
 * the export pattern are refused on both sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageStudioShareProviderTest {
    @Test
    public void sharesExportsByTheirNumberedName() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ImageStudioShareProvider.class, app.getPackageName() + ".image-studio-share");
        File dir = new File(app.getCacheDir(), "mmstudio-share");
        dir.mkdirs();
        File export = new File(dir, "MMStudio-42-30.png");
        try (FileOutputStream out = new FileOutputStream(export)) {
            out.write(new byte[]{7, 8, 9});
        }
        Uri uri = ImageStudioShareProvider.getShareUri(app, export);
        assertEquals("content://" + app.getPackageName() + ".image-studio-share/MMStudio-42-30.png", uri.toString());
        assertEquals("image/png", app.getContentResolver().getType(uri));
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(new byte[]{7, 8, 9}, in.readAllBytes());
        }
    }

    @Test
    public void refusesNamesOutsideThePattern() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ImageStudioShareProvider provider = Robolectric.setupContentProvider(
                ImageStudioShareProvider.class, app.getPackageName() + ".image-studio-share");
        File dir = new File(app.getCacheDir(), "mmstudio-share");
        dir.mkdirs();
        File thirtyFirst = new File(dir, "MMStudio-42-31.png");
        thirtyFirst.createNewFile();
        assertEquals("Unsafe Image Studio share path",
                assertThrows(IOException.class, () -> ImageStudioShareProvider.getShareUri(app, thirtyFirst)).getMessage());
        assertNull(provider.query(Uri.parse("content://" + app.getPackageName()
                + ".image-studio-share/MMStudio-42-0.jpg"), null, null, null, null));
    }
}
