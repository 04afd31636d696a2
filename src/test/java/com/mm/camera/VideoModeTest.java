package com.mm.camera;

import android.app.Activity;
import android.hardware.camera2.CaptureRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.camera.CameraProfiles;
import app.camera.FilmRollLibrary;
import app.camera.MediaItem4;
import app.camera.RecipePreviewBuilder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A camera of the picker's video row puts the camera screen in video mode, and the shutter
 * records a video (GPU recipe, recorder, encoder, MP4) that the library lists.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoModeTest {
    @Test
    public void shutterInVideoModeRecordsAVideoThatTheLibraryLists() throws Exception {
        MainActivity main = videoCameraFromThePicker();
        assertEquals("mm_video_basic", main.currentCameraModel().id);
        assertEquals("mm_video_basic", main.getSharedPreferences("mm-camera-selection-v1", 0)
                .getString("videoCameraIdentifier", null));
        // The photo camera stays the photo mode's choice.
        assertEquals("mm_camera_mclassic", main.photoCameraId);

        // The first tap starts the recording: the camera's frames reach the encoder.
        StartScreen.tap(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> main.cameraController.recorder != null && main.cameraController.recorder.frameIndex >= 5));
        assertTrue(main.recording);
        assertTrue(main.overlay.exposureLocked2); // the overlay shows the running time
        // The second tap stops it; the finished MP4 is imported into the library and, with "Save to
        // Photos" on (the default), published to the media store; then its thumbnail is shown.
        StartScreen.tap(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> main.lastError != null || String.valueOf(main.overlayView.currentBitmapKey).startsWith("video-")));

        assertNull(main.lastError);
        assertFalse(main.recording);
        List<MediaItem4> items = CameraFlow.items(main);
        assertEquals(1, items.size());
        MediaItem4 video = items.get(0);
        assertEquals("video", video.type);
        assertEquals("mm_video_basic", video.cameraId);
        assertTrue(video.videoFile.getName().endsWith(".MP4"));
        assertTrue(video.videoFile.length() > 0);
        // The library reads the movie's duration from the file.
        assertTrue(FilmRollLibrary.readDuration(video.videoFile) > 0);
        // The library records the media store copy, which holds the same movie.
        try (InputStream published = main.getContentResolver().openInputStream(video.systemUri)) {
            assertArrayEquals(Files.readAllBytes(video.videoFile.toPath()), published.readAllBytes());
        }
    }

    @Test
    public void aVideoRecipeWithoutTypedProfileIsRefusedAndNothingIsRecorded() throws Exception {
        MainActivity main = videoCameraFromThePicker();
        // GpuVideoPrepareTask builds the recipe's plan, which a typed id needs from the typed
        // catalogue ("legacy fallback is forbidden"): with the camera's recipe (mm_camera_native)
        // missing from it, the start ends in the code's own message.
        RecipePreviewBuilder recipes = main.cameraController.sessionStore;
        Map<Object, Object> typed = new LinkedHashMap<>(recipes.loadRenderRecipes().profiles);
        typed.remove("mm_camera_native");
        recipes.renderRecipes = new CameraProfiles(typed);
        StartScreen.tap(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> main.lastError != null && !main.recording));
        assertEquals("Unable to prepare the GPU video recipe", main.lastError);
        assertNull(main.cameraController.recorder);
        assertTrue(CameraFlow.items(main).isEmpty());
    }

    @Test
    public void aTapOnThePreviewWhileRecordingFollowsTheVideoFocusSetting() throws Exception {
        MainActivity main = videoCameraFromThePicker();
        StartScreen.tap(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> main.cameraController.recording && main.cameraController.captureSession != null));
        app.camera.device.InputDisplay.compose(main.getWindow().getDecorView());
        assertTrue(CameraFlow.waitFor(() -> main.overlay.captureIndicator.getVisibility() != android.view.View.VISIBLE));
        // Video focus "Continuous" (the default): after a tap on the middle of the preview the
        // recording focuses continuously (no AF trigger) on the tapped region.
        android.view.View preview = main.overlay.previewTexture;
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        StartScreen.touch(main, at[0] + preview.getWidth() / 2f, at[1] + preview.getHeight() / 2f);
        CaptureRequest.Builder request = main.cameraController.requestBuilder;
        assertTrue(CameraFlow.waitFor(() -> request.get(CaptureRequest.CONTROL_AF_REGIONS) != null
                && Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO).equals(request.get(CaptureRequest.CONTROL_AF_MODE))));
        assertEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO), request.get(CaptureRequest.CONTROL_AF_MODE));
        assertNotEquals(Integer.valueOf(CaptureRequest.CONTROL_AF_TRIGGER_START), request.get(CaptureRequest.CONTROL_AF_TRIGGER));
        android.graphics.Rect region = request.get(CaptureRequest.CONTROL_AF_REGIONS)[0].getRect();
        assertEquals(4032 / 2, region.centerX(), 2);
        assertEquals(3024 / 2, region.centerY(), 2);
        assertTrue(main.cameraController.recording);
    }

    @Test
    public void withTheSelfTimerSetAVideoModelsShutterRecordsAtOnceWithNoCountdown() throws Exception {
        MainActivity main = CameraFlow.start();
        // Once the loading screen is gone, the photo camera's self-timer button steps 0 -> 3 s;
        // then the video model is picked and a finger on its shutter records, with no countdown.
        app.camera.device.InputDisplay.compose(main.getWindow().getDecorView());
        assertTrue(CameraFlow.waitFor(() -> main.splashOverlay.getParent() == null));
        StartScreen.press(main, "camera.audioButton");
        assertEquals(3, main.overlay.focusIndex);
        videoCameraFromThePicker(main);
        StartScreen.press(main, "camera.shutterControl");
        assertTrue(main.recording);
        assertFalse(main.timerEnabled);
        assertEquals(0, main.overlay.countdownSeconds);
        assertTrue(main.cancelButton.isEnabled());
    }

    private static MainActivity videoCameraFromThePicker() throws Exception {
        return videoCameraFromThePicker(CameraFlow.start());
    }

    private static MainActivity videoCameraFromThePicker(MainActivity main) throws Exception {
        assertFalse(main.videoMode);
        StartScreen.find(main.getWindow().getDecorView(), "camera.cameraPickerButton").performLongClick();
        ShadowLooper.idleMainLooper();
        Activity picker = StartScreen.tap(main, "camera.cameraSettingsContextAction");
        StartScreen.tap(picker, "camera.picker.video.mm_video_basic");
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertTrue(main.videoMode);
        // The camera's video modes reach the screen once its GPU preview has opened the camera.
        assertTrue(CameraFlow.waitFor(() -> !main.videoTargets.isEmpty() && main.cameraController.renderer != null
                && main.cameraController.isPreviewReady()));
        return main;
    }
}
