package com.mm.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.camera.CameraAssistSettings;
import app.camera.CameraOverlayView;
import app.camera.SettingsStore;
import app.camera.device.InputCamera;
import app.camera.device.InputDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The camera modes that a model or the open camera offers: a video model's own buttons and its
 * still from a long press on the shutter, double exposure on M EXPOSURE, the mirror button on the
 * front camera and the negative button on a camera that keeps a negative.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraModesTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    /** Starts the camera with Pro (recorded by the test: the billing stand-in never takes a payment) and picks a camera. */
    private static MainActivity withCamera(String pickerTag) throws Exception {
        MainActivity main = CameraFlow.start();
        new SettingsStore((Context) main).saveEntitlement(true, 1, System.currentTimeMillis(), null, null, null, null);
        Activity picker = StartScreen.tap(main, "camera.cameraPickerButton");
        StartScreen.tap(picker, pickerTag);
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        InputDisplay.compose(main.getWindow().getDecorView());
        assertTrue(CameraFlow.waitFor(() -> main.cameraController.isReady() && main.cameraController.isPreviewReady()));
        return main;
    }

    @Test
    public void aVideoModelShowsItsButtonsAndALongPressTakesAStill() throws Exception {
        MainActivity main = withCamera("camera.picker.video.mm_video_mmovie");
        // With the creator HUD (turned on in Settings) opened from its button, the toolbar shows
        // the model's own buttons, each with a finger's effect.
        CameraFlow.turnOnCreator(main);
        StartScreen.press(main, "camera.creatorHUDButton");
        StartScreen.press(main, "camera.videoLogButton");
        assertEquals("Log profile on", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        StartScreen.press(main, "camera.videoLongPressModeButton");
        assertEquals("Long-press to record", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The stabilization button opens its level choice in the toolbar; level 1 (the camera's
        // video stabilization ON) is picked, the button shows it and the recording below has it.
        StartScreen.press(main, "camera.videoStabilizationButton");
        View root = main.getWindow().getDecorView();
        CharSequence level = StartScreen.find(root, "camera.videoStabilizationOption.1").getContentDescription();
        StartScreen.press(main, "camera.videoStabilizationOption.1");
        assertEquals(level, StartScreen.find(root, "camera.videoStabilizationButton").getContentDescription());

        // A long press on the shutter takes a still with the video camera.
        View shutter = StartScreen.find(main.getWindow().getDecorView(), "camera.shutterControl");
        int[] at = new int[2];
        shutter.getLocationInWindow(at);
        float x = at[0] + shutter.getWidth() / 2f, y = at[1] + shutter.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        main.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        CameraFlow.savedPhoto(main, 1);
        assertEquals("mm_video_mmovie", CameraFlow.items(main).get(0).cameraId);
        assertFalse(main.recording);
        // Then a finger on the shutter starts a recording, and a second stops it.
        StartScreen.press(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> main.recording && main.cameraController.recorder != null && main.cameraController.recorder.frameIndex >= 5));
        assertEquals(Integer.valueOf(android.hardware.camera2.CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE_ON),
                main.cameraController.requestBuilder.get(android.hardware.camera2.CaptureRequest.CONTROL_VIDEO_STABILIZATION_MODE));
        StartScreen.press(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> !main.recording && CameraFlow.items(main).size() == 2));
        assertEquals("video", CameraFlow.items(main).get(1).type);
        // The video is published to the media store, then its thumbnail is shown: the test ends
        // with no publication still running.
        assertTrue(CameraFlow.waitFor(() -> String.valueOf(main.overlayView.currentBitmapKey).startsWith("video-")));
        assertNull(main.lastError);
    }

    @Test
    public void doubleExposureMakesOnePhotoOfTwoShots() throws Exception {
        MainActivity main = withCamera("camera.picker.photo.mm_camera_mexposure");
        // A finger on M EXPOSURE's double exposure button opens its blend bar; one on Screen
        // turns double exposure on.
        StartScreen.press(main, "camera.doubleExposureButton");
        StartScreen.press(main, "Screen");
        // The first shot (a red patch on the scene's left) is held: no photo, a "1/2" badge.
        StartScreen.showOnCameras(CameraFlow.patch(4, 14, 24, 34, Color.rgb(220, 0, 0))).deleteOnExit();
        StartScreen.press(main, "camera.shutterControl");
        assertTrue(CameraFlow.waitFor(() -> main.overlay.orientation == 1));
        assertEquals(0, CameraFlow.items(main).size());
        // Off now asks first; Cancel keeps the first exposure.
        StartScreen.press(main, "camera.doubleExposureButton");
        StartScreen.press(main, "Off");
        android.app.Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing() && StartScreen.find(ask.getWindow().getDecorView(), "Turn off double exposure?") != null);
        StartScreen.tap(main, "Cancel");
        // The second shot (a green patch on the right) makes one photo holding both patches, in
        // their colours, over the scenes' black (the still is turned a quarter: the scene's left
        // lies at its top).
        StartScreen.showOnCameras(CameraFlow.patch(40, 14, 60, 34, Color.rgb(0, 220, 0))).deleteOnExit();
        StartScreen.press(main, "camera.shutterControl");
        Bitmap photo = CameraFlow.savedPhoto(main, 1);
        int black = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 2);
        int first = photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 3 / 16);
        int second = photo.getPixel(photo.getWidth() / 2, photo.getHeight() * 13 / 16);
        assertTrue(Color.red(first) > Color.red(black) + 100 && Color.blue(first) < Color.blue(black) + 50);
        assertTrue(Color.green(second) > Color.green(black) + 100 && Color.blue(second) < Color.blue(black) + 50);
    }

    @Test
    public void aFingerOnTheNegativeButtonKeepsTheNextPhotosNegative() throws Exception {
        // The back camera has RAW, whose frame is the negative that the library keeps.
        System.setProperty(InputCamera.RAW_PROPERTY, "true");
        try {
            MainActivity main = withCamera("camera.picker.photo.mm_camera_mclassic");
            // The loading screen goes (CameraHudView, 420 ms) before a finger finds the controls.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // First use: the guide shows first, and its Continue turns negative mode on.
            StartScreen.press(main, "camera.negativeButton");
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(main.cameraParams.isSaveNegative("mm_camera_mclassic"));
            StartScreen.tap(main, "Continue");
            assertTrue(main.cameraParams.isSaveNegative("mm_camera_mclassic"));
            CameraFlow.takePhoto(main, 1);
            assertTrue(CameraFlow.items(main).get(0).negative);

            // A second press turns it off, and the next photo is saved alone.
            StartScreen.press(main, "camera.negativeButton");
            assertFalse(main.cameraParams.isSaveNegative("mm_camera_mclassic"));
            CameraFlow.takePhoto(main, 2);
            assertFalse(CameraFlow.items(main).get(1).negative);
        } finally {
            System.clearProperty(InputCamera.RAW_PROPERTY);
        }
    }

    @Test
    public void theFrontCameraTakesPhotosAfterTheBackCameraWithRaw() throws Exception {
        // The back camera has RAW and takes its stills as RAW frames; the front camera has none.
        System.setProperty(InputCamera.RAW_PROPERTY, "true");
        try {
            MainActivity main = withCamera("camera.picker.photo.mm_camera_mclassic");
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            StartScreen.press(main, "camera.flipButton");
            assertTrue(CameraFlow.waitFor(() -> "1".equals(main.cameraController.cameraId) && main.cameraController.isReady()
                    && main.cameraController.isPreviewReady()));
            CameraFlow.takePhoto(main, 1);
        } finally {
            System.clearProperty(InputCamera.RAW_PROPERTY);
        }
    }

    @Test
    public void theFrontCameraMirrorsItsPhotosWhileTheMirrorIsOn() throws Exception {
        // A scene that its mirror image is not: a white square in the top left corner.
        StartScreen.showOnCameras(CameraFlow.patch(0, 0, 20, 20, Color.WHITE)).deleteOnExit();
        MainActivity main = withCamera("camera.picker.photo.mm_camera_mclassic");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StartScreen.press(main, "camera.flipButton");
        assertTrue(CameraFlow.waitFor(() -> "1".equals(main.cameraController.cameraId) && main.cameraController.isReady()
                && main.cameraController.isPreviewReady()));
        Bitmap plain = CameraFlow.takePhoto(main, 1);
        StartScreen.press(main, "camera.mirrorButton");
        assertTrue(main.defaultSettings.getBoolean("mirrorFrontCamera"));
        assertTrue(main.overlay.mirrorEnabled);
        assertTrue(CameraFlow.waitFor(() -> main.cameraController.isReady() && main.cameraController.isPreviewReady()));
        Bitmap mirrored = CameraFlow.takePhoto(main, 2);

        // Each point of the mirrored photo is the plain photo's point across its vertical middle.
        boolean asymmetric = false;
        for (int j = 1; j < 12; j += 2) {
            for (int i = 1; i < 12; i += 2) {
                int x = plain.getWidth() * i / 12;
                int y = plain.getHeight() * j / 12;
                int across = CameraFlow.brightness(plain.getPixel(plain.getWidth() - 1 - x, y));
                assertEquals(x + "/" + y, across, CameraFlow.brightness(mirrored.getPixel(x, y)), 40);
                asymmetric |= Math.abs(across - CameraFlow.brightness(plain.getPixel(x, y))) > 100;
            }
        }
        assertTrue(asymmetric);
    }
}
