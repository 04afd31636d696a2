package com.mm.camera;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.camera.device.InputDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The camera model picked in CameraPickerActivity is the one the camera screen then uses. */
@RunWith(RobolectricTestRunner.class)
public class CameraPickerFlowTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    @Test
    public void pickedCameraIsTheScreensCameraAndColoursItsPhotos() throws Exception {
        MainActivity main = CameraFlow.start();
        SharedPreferences selection = main.getSharedPreferences("mm-camera-selection-v1", 0);
        assertEquals("mm_camera_mclassic", main.currentCameraModel().id);
        // A fresh install keeps a video camera for the video mode.
        assertEquals("mm_video_basic", main.videoCameraId);
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        Bitmap classic = CameraFlow.takePhoto(main, 1);

        // A tap on the camera button opens the picker; C35 is picked.
        Activity picker = StartScreen.tap(main, "camera.cameraPickerButton");
        assertTrue(picker instanceof CameraPickerActivity);
        StartScreen.tap(picker, "camera.picker.photo.mm_camera_c35");
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("mm_camera_c35", main.currentCameraModel().id);
        assertEquals("mm_camera_c35", main.currentCaptureSettings().recipeId);
        assertEquals("mm_camera_c35", selection.getString("photoCameraIdentifier", null));

        // Its photo of the same scene has its own colour.
        Bitmap c35 = CameraFlow.takePhoto(main, 2);
        assertEquals("mm_camera_c35", CameraFlow.items(main).get(1).cameraId);
        int a = classic.getPixel(classic.getWidth() / 2, classic.getHeight() / 2);
        int b = c35.getPixel(c35.getWidth() / 2, c35.getHeight() / 2);
        int difference = Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b));
        assertTrue("colour difference " + difference, difference > 30);

        // A video camera picked then is the video mode's, with its recipe; the photo recipe stays.
        picker = StartScreen.tap(main, "camera.cameraPickerButton");
        // Its tile in the recipe row is drawn from the camera's art.
        app.camera.PriorityTaskRunner tiles = ((CameraPickerActivity) picker).pickerView.imageCache;
        assertTrue(CameraFlow.waitFor(() -> tiles.pendingTasks.containsKey(
                app.camera.CameraMediaUtils.getCameraIconPath("mm_video_instant_story"))));
        StartScreen.tap(picker, "camera.picker.video.mm_video_instant_story");
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        assertEquals("mm_video_instant_story", selection.getString("videoCameraIdentifier", null));
        assertEquals("instss", selection.getString("videoRecipeIdentifier", null));
        assertEquals("mm_camera_c35", selection.getString("photoRecipeIdentifier", null));
    }

    @Test
    public void pickedTimestampStyleReachesTheRenderer() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        CameraFlow.takePhoto(main, 1);
        assertEquals(0, drawnTimestampStyle());

        // The picker's timestamp accessory: Digital, Done; the next photo's renderer is handed it.
        Activity picker = StartScreen.tap(main, "camera.cameraPickerButton");
        StartScreen.tap(picker, "camera.picker.setting.MMOptionTimestampCellModel");
        StartScreen.tap(picker, "camera.settings.timestamp_style.digital");
        CameraFlow.close(picker, "camera.settings.done", main);
        CameraFlow.takePhoto(main, 2);
        assertEquals(2, drawnTimestampStyle());
    }

    /** The timestamp style in the settings the GPU renderer's latest pipeline drew with. */
    private static int drawnTimestampStyle() {
        app.camera.GpuPipeline latest = null;
        for (app.camera.GpuPipeline pipeline : app.camera.GpuPhotoRenderer.instance.entries.values()) {
            latest = pipeline;
        }
        return latest.drawnSettings.timestampStyle;
    }

    @Test
    public void aFingerOnACameraMenuItemRunsIt() throws Exception {
        MainActivity main = CameraFlow.start();
        Activity picker = StartScreen.tap(main, "camera.cameraPickerButton");
        // A long press on C35 opens its menu; a finger on Hide in it takes C35 off the picker.
        StartScreen.tap(picker, "hold:camera.picker.photo.mm_camera_c35");
        // The menu is drawn opened (its open step ran), not left transparent.
        assertEquals(1f, ((CameraPickerActivity) picker).pickerView.anchorMenu.progress, 0f);
        StartScreen.press(picker, "camera.picker.anchorMenu.item.hide");
        assertNull(StartScreen.find(picker.getWindow().getDecorView(), "camera.picker.photo.mm_camera_c35"));
    }

    @Test
    public void proCameraWithoutProOpensItsSampleInsteadOfBeingPicked() throws Exception {
        MainActivity main = CameraFlow.start();
        Activity picker = StartScreen.tap(main, "camera.cameraPickerButton");
        StartScreen.tap(picker, "camera.picker.photo.mm_camera_k80");
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.camera.CameraSampleDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Its sheet names the selected profile, the model's recipe.
        assertTrue(((app.camera.CameraSampleDialog) ShadowDialog.getLatestDialog()).sheet.inspirationView.getText()
                .toString().startsWith("K80 · "));
        assertEquals("mm_camera_mclassic", main.getSharedPreferences("mm-camera-selection-v1", 0)
                .getString("photoCameraIdentifier", null));
    }
}
