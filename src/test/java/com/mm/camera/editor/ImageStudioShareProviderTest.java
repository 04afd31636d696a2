/*
 * Checks both ends of the Image Studio share provider under Robolectric: making a share URI for a
 * file in the cache share folder, and answering a query sent through the provider's registered
 * authority.
 */
package com.mm.camera.editor;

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
import java.io.IOException;

/**
 * Output share (served in ImageStudioJobTest): names outside the export pattern are refused on
 * both sides.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ImageStudioShareProviderTest {
    @Test
    public void refusesNamesOutsideThePattern() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setupContentProvider creates the provider, attaches it under this authority and runs
        // onCreate, so the content URI built below is routed to this instance.
        ImageStudioShareProvider provider = Robolectric.setupContentProvider(
                ImageStudioShareProvider.class, app.getPackageName() + ".image-studio-share");
        File dir = new File(app.getCacheDir(), "mmstudio-share");
        dir.mkdirs();
        // The file is really created on disk, so the refusal below cannot come from a missing
        // file.
        File thirtyFirst = new File(dir, "MMStudio-42-31.png");
        thirtyFirst.createNewFile();
        // assertThrows hands back the thrown exception, so its message is compared exactly.
        assertEquals("Unsafe Image Studio share path",
                assertThrows(IOException.class, () -> ImageStudioShareProvider.getShareUri(app, thirtyFirst)).getMessage());
        // A null cursor, not an exception, is how the query refuses this name.
        assertNull(provider.query(Uri.parse("content://" + app.getPackageName()
                + ".image-studio-share/MMStudio-42-0.jpg"), null, null, null, null));
    }
}
