package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.camera.FileBundle;
import app.camera.MediaItem4;
import app.camera.SettingsStore;

/**
 * From the start, each screen opened where the app offers it: the two-in-one studio from the
 * creator settings (a Pro feature), which puts two picked photos side by side into the library;
 * the ordered stills of the instant-story camera's shutter, which stages the picked photos in
 * order, exports them as a video into the library and opens the video's detail; the camera
 * collage of the mosaic camera's shutter, which stops at its "Could not find a subject" (its face
 * model can't be had).
 */
@RunWith(RobolectricTestRunner.class)
public class ComposedShotsJobTest {
    /** The camera screen with the camera of the picker's row (photo or video) of that id. */
    static MainActivity cameraWith(String row, String cameraId) throws Exception {
        MainActivity main = CameraFlow.start();
        CameraFlow.waitFor(() -> main.cameraController != null && main.cameraController.isReady());
        StartScreen.tap(main, "hold:camera.cameraPickerButton");
        Activity picker = StartScreen.tap(main, "camera.cameraSettingsContextAction");
        StartScreen.tap(picker, "camera.picker." + row + "." + cameraId);
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        assertEquals(cameraId, main.currentCameraModel().id);
        CameraFlow.waitFor(() -> main.cameraController.isReady() && main.isCaptureAllowed());
        return main;
    }

    /** The status line that the two-in-one screen draws under its buttons, or null. */
    static String statusLine(Activity studio) {
        View scene = StartScreen.find(studio.getWindow().getDecorView(), "twoInOne.scene");
        List<String> drawn = new ArrayList<>();
        scene.draw(new Canvas(Bitmap.createBitmap(scene.getWidth(), scene.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        });
        for (int status : new int[] {R.string.two_in_one_status_loading, R.string.two_in_one_status_failed,
                R.string.two_in_one_status_ready, R.string.two_in_one_status_generating}) {
            if (drawn.contains(studio.getString(status))) return studio.getString(status);
        }
        return null;
    }

    @Test
    public void twoInOnePutsThePickedPhotosSideBySideInTheLibrary() throws Exception {
        MainActivity main = CameraFlow.start();
        // The user has Pro (the billing stand-in never takes a payment, so the test records it).
        new SettingsStore((Context) main).saveEntitlement(true, 1, System.currentTimeMillis(), null, null, null, null);
        StartScreen.tap(main, "camera.quickControlsButton");
        Activity settings = StartScreen.tap(main, "camera.quickSettingsButton");
        StartScreen.tap(settings, "settings.creator");
        StartScreen.tap(settings, "settings.creator.enabled");
        TwoInOneStudioActivity studio = (TwoInOneStudioActivity) StartScreen.tap(settings, "settings.creator.config");
        // One photo is no pair yet: no status line.
        StartScreen.tap(studio, "twoInOne.choose");
        StartScreen.pick(studio, ComposedShotsInputsTest.photo("left", Color.RED, Color.RED));
        GalleryJobTest.settle();
        assertNull(statusLine(studio));
        StartScreen.tap(studio, "twoInOne.choose");
        StartScreen.pick(studio, ComposedShotsInputsTest.photo("left", Color.RED, Color.RED), ComposedShotsInputsTest.photo("right", Color.BLUE, Color.BLUE));
        GalleryJobTest.settle();
        assertEquals(2, studio.closeables.size());
        assertEquals(studio.getString(R.string.two_in_one_status_ready), statusLine(studio));
        StartScreen.tap(studio, "twoInOne.generate");
        GalleryJobTest.settle();
        // Created: the line no longer reads Creating…
        assertNull(statusLine(studio));

        List<MediaItem4> items = CameraFlow.items(studio);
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
    public void orderedStillsStagesThePickedPhotosInOrderAndExportsTheVideo() throws Exception {
        MainActivity main = cameraWith("video", "mm_video_instant_story");
        OrderedStillsWorkflowActivity stills = (OrderedStillsWorkflowActivity) StartScreen.tap(main, "camera.shutterControl");
        assertNull(stills.errorMessage);
        StartScreen.pick(stills, ComposedShotsInputsTest.photo("s1", Color.RED, Color.RED), ComposedShotsInputsTest.photo("s2", Color.GREEN, Color.GREEN), ComposedShotsInputsTest.photo("s3", Color.BLUE, Color.BLUE));
        assertTrue(CameraFlow.waitFor(() -> "reviewing".equals(stills.workflow.getSessionId())));
        assertNull(stills.errorMessage);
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

        // Export: the video lands in the library.
        StartScreen.tap(stills, "workflow.export");
        assertTrue(stills.workflow.getSessionId() + " " + stills.errorMessage, CameraFlow.waitFor(() -> "completed".equals(stills.workflow.getSessionId())));
        assertNull(stills.errorMessage);
        MediaItem4 video = CameraFlow.items(stills).get(0);
        assertEquals("mm_video_instant_story", video.cameraId);
        assertTrue(video.videoFile.isFile());
        // The workflow closes on the video's detail screen.
        assertTrue(CameraFlow.waitFor(stills::isFinishing));
        Activity detail = StartScreen.follow(stills);
        assertTrue(detail instanceof ImageDetailActivity);
        assertEquals(video.id, detail.getIntent().getStringExtra("com.mm.camera.extra.LIBRARY_ID"));
    }

    @Test
    public void theCameraCollageStopsWhereItFindsNoSubject() throws Exception {
        MainActivity main = cameraWith("photo", "mm_camera_mosaic");
        CameraCollageActivity collage = (CameraCollageActivity) StartScreen.tap(main, "camera.shutterControl");
        assertTrue(!collage.isFinishing());
        StartScreen.tap(collage, "camera.collage.peoplePicker");
        StartScreen.pick(collage, ComposedShotsInputsTest.photo("person", Color.WHITE, Color.BLACK));
        assertTrue(CameraFlow.waitFor(() -> collage.getString(R.string.studio_subject_failed).equals(ShadowToast.getTextOfLatestToast())));
    }
}
