/*
 * Robolectric tests of the image studio's launch and result rules. Each malformed set of
 * tool-screen extras must make the activity finish during `onCreate`, before any content view is
 * attached. A well-formed resize launch of the output screen must stay open. The remaining tests
 * check three things: the text a studio export result shows when no photo was stored, how
 * `PanelCatalog.resolveFeature` picks a panel's feature, and which `StudioHistoryEntry` arguments
 * its constructor refuses.
 */
package com.mm.camera.editor;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import app.camera.UiTaskRunnable;
import app.editor.PanelCatalog;
import app.editor.StudioHistoryEntry;
import studio.ExportSummary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The launch rules of the studio's tool screens and of the history entries that feed them; the studio export's result; the feature a panel opens on. */
@RunWith(RobolectricTestRunner.class)
public class ImageStudioLaunchRulesTest {
    /**
     * A 64-character lower-case hex string, the shape of a SHA-256 digest; its upper-case form is
     * one of the malformed launches.
     */
    static final String SHA = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

    /**
     * Every key is the screen's own prefix plus a fixed name, e.g. "imageStudio.cutout." +
     * "sourcePath", so one helper builds the extras for each tool screen.
     */
    static Intent extras(Class<? extends Activity> type, String prefix, String path, String sha,
            String projectId, String quickAction, String launchSource) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra(prefix + "sourcePath", path);
        intent.putExtra(prefix + "sourceSha256", sha);
        intent.putExtra(prefix + "projectId", projectId);
        intent.putExtra(prefix + "quickAction", quickAction);
        intent.putExtra(prefix + "launchSource", launchSource);
        return intent;
    }

    @SuppressWarnings("unchecked")
    static Activity create(Intent intent) throws Exception {
        // The class comes from the intent's component, so each intent in the array launches its
        // own screen type; only `create()` runs, so the state checked is the one right after
        // `onCreate`.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).create().get();
    }

    @Test
    public void badLaunchExtraFinishesEveryToolScreenBeforeAnyView() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // The file must exist so that, of these launches, only the ".gone" path fails for a
        // missing file.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(new byte[] {1, 2, 3});
        }
        String path = photo.getAbsolutePath();
        Intent[] bad = {
            // An unknown quick action, an upper-case digest, a bad id, an unknown source, a missing file.
            extras(ImageStudioCutoutActivity.class, "imageStudio.cutout.", path, SHA, "p1", "dehaze", "cameraToolbar"),
            extras(ImageStudioDesignActivity.class, "imageStudio.design.", path, SHA.toUpperCase(), "p1", "textDesign", "cameraToolbar"),
            extras(ImageStudioEnhancementActivity.class, "imageStudio.enhancement.", path, SHA, "p/1", "dehaze", "mmLibrary"),
            extras(ImageStudioPrivacyActivity.class, "imageStudio.privacy.", path, SHA, "p1", "mosaicMask", "gallery"),
            extras(ImageStudioPrivacyActivity.class, "imageStudio.privacy.", path + ".gone", SHA, "p1", "blurMask", "mmLibrary"),
            extras(ImageStudioOutputActivity.class, "imageStudio.output.", path, SHA, "p1", "perspective", "cameraToolbar"),
            new Intent(RuntimeEnvironment.getApplication(), ImageStudioCollageActivity.class)
                    .putExtra("imageStudio.collage.projectId", "../p1"),
        };
        for (Intent intent : bad) {
            Activity activity = create(intent);
            assertTrue(intent.toString(), activity.isFinishing());
            // No child under `android.R.id.content` shows the screen finished before it set any
            // content view.
            ViewGroup content = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            assertEquals(intent.toString(), 0, content.getChildCount());
        }
        // The output screen checks no launch source or file: a well-formed resize launch stays.
        Activity output = create(extras(ImageStudioOutputActivity.class, "imageStudio.output.", "", SHA, "p1", "resize", "elsewhere"));
        assertFalse(output.isFinishing());
    }

    @Test
    public void studioExportThatStoresNoPhotoShowsTheFailureText() {
        ImageStudioActivity studio = Robolectric.buildActivity(ImageStudioActivity.class).create().get();
        CollageEditorView view = new CollageEditorView(studio, "resize", null, null);
        // The runnable writes its message into the studio's `editorView`, so the view under test
        // is installed there first.
        studio.editorView = view;
        // Both output photos failed and were skipped: the result (task 17) reads the summary.
        new UiTaskRunnable(studio, view, new ExportSummary(2, 0, 2, false, 2), "resize", 17).run();
        assertEquals(studio.getString(2131690162), view.messageView.getText().toString());
    }

    @Test
    public void panelKeepsItsOwnPreviousFeatureElseOpensOnItsDefault() {
        // With an earlier feature, "skinSmoothing", the adjust panel keeps it; with null, the
        // enhance panel opens on "dehaze" and the adjust panel on "photoColor".
        assertEquals("skinSmoothing", PanelCatalog.resolveFeature("adjust", "adjustBasic", "skinSmoothing"));
        assertEquals("dehaze", PanelCatalog.resolveFeature("enhance", "enhanceEffects", null));
        assertEquals("photoColor", PanelCatalog.resolveFeature("adjust", "adjustBasic", null));
    }

    @Test
    public void historyEntryNamesAToolboxItemNotItsCategory() {
        // A toolbox item such as "personCutout" is accepted. A category name ("cutout"), a sixth
        // argument of 31 instead of 1, and a last timestamp of 4 below the earlier 5 each throw
        // `IllegalArgumentException`.
        StudioHistoryEntry entry = new StudioHistoryEntry("p1", "cameraToolbar", "personCutout", "/x.jpg", SHA, 1, 5L, 5L);
        assertEquals("personCutout", entry.quickAction);
        IllegalArgumentException category = assertThrows(IllegalArgumentException.class,
                () -> new StudioHistoryEntry("p1", "cameraToolbar", "cutout", "/x.jpg", SHA, 1, 5L, 5L));
        assertEquals("History tool has no Android execution backend", category.getMessage());
        assertThrows(IllegalArgumentException.class,
                () -> new StudioHistoryEntry("p1", "cameraToolbar", "dehaze", "/x.jpg", SHA, 31, 5L, 5L));
        assertThrows(IllegalArgumentException.class,
                () -> new StudioHistoryEntry("p1", "cameraToolbar", "dehaze", "/x.jpg", SHA, 1, 5L, 4L));
    }
}
