package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import app.camera.FileBundle;
import app.camera.FilmRollLibrary;
import app.camera.MediaItem4;

/**
 * J8 from the start (consent, then the screen with the intent its caller builds or, where no
 * caller exists, the extras it reads): two picked photos become one side-by-side photo in the
 * library, and the ordered-stills workflow stages the picked photos in order.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the photos are drawn and scaled on a Canvas
@RunWith(RobolectricTestRunner.class)
public class ComposedShotsJobTest {
    @Test
    public void twoInOnePutsThePickedPhotosSideBySideInTheLibrary() throws Exception {
        Activity main = StandIns.startConsented();
        // The intent of the settings screen's two-in-one entry (ActionHandler action 1).
        TwoInOneStudioActivity studio = (TwoInOneStudioActivity) StartScreen.launch(TwoInOneStudioActivity.class,
                new Intent(main, TwoInOneStudioActivity.class));
        StartScreen.tap(studio, "twoInOne.choose");
        ComposedShotsInputsTest.pick(studio, ComposedShotsInputsTest.photo("left", Color.RED, Color.RED), ComposedShotsInputsTest.photo("right", Color.BLUE, Color.BLUE));
        GalleryJobTest.settle();
        assertEquals(2, studio.closeables.size());
        StartScreen.tap(studio, "twoInOne.generate");
        GalleryJobTest.settle();

        List<MediaItem4> items = new FilmRollLibrary(studio).items();
        assertEquals(1, items.size());
        assertEquals("mm_camera_two_in_one", items.get(0).cameraId);
        assertEquals("sideBySide", items.get(0).recipeId);
        Bitmap result = BitmapFactory.decodeFile(items.get(0).file.getAbsolutePath());
        int left = result.getPixel(result.getWidth() / 4, result.getHeight() / 2);
        int right = result.getPixel(result.getWidth() * 3 / 4, result.getHeight() / 2);
        assertTrue(Color.red(left) > 200 && Color.blue(left) < 60);
        assertTrue(Color.blue(right) > 200 && Color.red(right) < 60);
    }


    @Test
    public void orderedStillsStagesThePickedPhotosInOrder() throws Exception {
        Activity main = StandIns.startConsented();
        OrderedStillsWorkflowActivity stills = ComposedShotsInputsTest.launchStills(main,
                "{\"cameraIdentifier\":\"mm_video_instant_story\",\"recipeIdentifier\":\"instss_ordered_stills_v1\",\"randomSeed\":7,\"frozenAtUnixMilliseconds\":1000}");
        assertNull(stills.errorMessage);
        ComposedShotsInputsTest.pick(stills, ComposedShotsInputsTest.photo("s1", Color.RED, Color.RED), ComposedShotsInputsTest.photo("s2", Color.GREEN, Color.GREEN), ComposedShotsInputsTest.photo("s3", Color.BLUE, Color.BLUE));
        for (int i = 0; i < 4; i++) {
            GalleryJobTest.settle();
        }
        assertNull(stills.errorMessage);
        assertEquals("reviewing", stills.workflow.getSessionId());
        List<FileBundle> staged = stills.workflow.stagingStore.snapshot();
        assertEquals(3, staged.size());
        // In pick order, each the picked photo.
        int[] colours = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            Bitmap still = BitmapFactory.decodeFile(staged.get(i).primaryFile.getAbsolutePath());
            int pixel = still.getPixel(still.getWidth() / 2, still.getHeight() / 2);
            assertTrue("still " + i, Math.abs(Color.red(pixel) - Color.red(colours[i])) < 40
                    && Math.abs(Color.green(pixel) - Color.green(colours[i])) < 40
                    && Math.abs(Color.blue(pixel) - Color.blue(colours[i])) < 40);
        }
    }

}
