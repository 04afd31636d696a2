package com.mm.camera;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J4: the camera model picked in CameraPickerActivity is the one the camera screen then uses. */
@RunWith(RobolectricTestRunner.class)
public class CameraPickerFlowTest {
    @Test
    public void pickedCameraIsTheScreensCamera() throws Exception {
        MainActivity main = CameraFlow.start();
        assertTrue(!"mm_camera_c35".equals(main.currentCameraModel().id));
        // The camera button's long press offers the camera settings, which open the picker.
        StartScreen.find(main.getWindow().getDecorView(), "camera.cameraPickerButton").performLongClick();
        ShadowLooper.idleMainLooper();
        Activity picker = StartScreen.tap(main, "camera.cameraSettingsContextAction");
        assertTrue(picker instanceof CameraPickerActivity);
        StartScreen.tap(picker, "camera.picker.photo.mm_camera_c35");
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertEquals("mm_camera_c35", main.currentCameraModel().id);
        assertEquals("mm_camera_c35", main.currentCaptureSettings().recipeId);
        assertEquals("mm_camera_c35", main.getSharedPreferences("mm-camera-selection-v1", 0)
                .getString("photoCameraIdentifier", null));
    }

    @Test
    public void proCameraWithoutProOpensItsSampleInsteadOfBeingPicked() throws Exception {
        MainActivity main = CameraFlow.start();
        StartScreen.find(main.getWindow().getDecorView(), "camera.cameraPickerButton").performLongClick();
        ShadowLooper.idleMainLooper();
        Activity picker = StartScreen.tap(main, "camera.cameraSettingsContextAction");
        StartScreen.tap(picker, "camera.picker.photo.mm_camera_k80");
        assertTrue(ShadowDialog.getLatestDialog() instanceof app.camera.CameraSampleDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("mm_camera_mclassic", main.getSharedPreferences("mm-camera-selection-v1", 0)
                .getString("photoCameraIdentifier", null));
    }
}
