package com.mm.camera;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J3: a camera of the picker's video row puts the camera screen in video mode. */
@RunWith(RobolectricTestRunner.class)
public class VideoModeTest {
    @Test
    public void videoCameraFromThePickerPutsTheScreenInVideoMode() throws Exception {
        MainActivity main = CameraFlow.start();
        assertFalse(main.videoMode);
        StartScreen.find(main.getWindow().getDecorView(), "camera.cameraPickerButton").performLongClick();
        ShadowLooper.idleMainLooper();
        Activity picker = StartScreen.tap(main, "camera.cameraSettingsContextAction");
        StartScreen.tap(picker, "camera.picker.video.mm_video_basic");
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        assertTrue(main.videoMode);
        assertEquals("mm_video_basic", main.currentCameraModel().id);
        assertEquals("mm_video_basic", main.getSharedPreferences("mm-camera-selection-v1", 0)
                .getString("videoCameraIdentifier", null));
        // The photo camera stays the photo mode's choice.
        assertEquals("mm_camera_mclassic", main.photoCameraId);
    }
}
