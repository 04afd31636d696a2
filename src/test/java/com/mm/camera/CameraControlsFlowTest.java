package com.mm.camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.camera.CaptureSettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J5: the camera screen's own controls change the settings that the next capture is made with. */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsFlowTest {
    @Test
    public void flashAndTimerControlsChangeTheNextCapture() throws Exception {
        MainActivity main = CameraFlow.start();
        CaptureSettings before = main.currentCaptureSettings();
        assertFalse(before.flash);
        assertEquals(0, before.timerSeconds);

        // PreviewOverlayAction 20 (the control at camera.cameraPickerButton) toggles the flash,
        // 23 (at camera.audioButton) steps the self-timer 0, 3, 10 seconds.
        StartScreen.tap(main, "camera.cameraPickerButton");
        StartScreen.tap(main, "camera.audioButton");
        CaptureSettings after = main.currentCaptureSettings();
        assertTrue(after.flash);
        assertEquals(1, main.cameraController.flashMode);
        assertEquals(3, after.timerSeconds);

        StartScreen.tap(main, "camera.audioButton");
        assertEquals(10, main.currentCaptureSettings().timerSeconds);
        StartScreen.tap(main, "camera.audioButton");
        assertEquals(0, main.currentCaptureSettings().timerSeconds);
    }
}
