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
        assertEquals("mm_video_mmovie", main.currentCameraModel().id);
        CameraOverlayView overlay = main.overlay;
        // The creator HUD is on (the camera's creator settings), and its button opens it.
        CameraAssistSettings creator = main.settingsStore.loadSettings();
        creator.enabled = true;
        main.settingsStore.saveSettings(creator);
        main.refreshSettings();
        StartScreen.tap(main, "camera.creatorHUDButton");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(overlay.expanded);
        for (String tag : new String[] {"camera.videoLogButton", "camera.videoStabilizationButton", "camera.videoLongPressModeButton"}) {
            assertEquals(tag, View.VISIBLE, StartScreen.find(main.getWindow().getDecorView(), tag).getVisibility());
        }
        assertTrue(overlay.driveModeButton.isEnabled());

        // A long press on the shutter takes a still with the video camera.
        View shutter = overlay.shutterButton;
        long down = SystemClock.uptimeMillis();
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5f, 5f, 0));
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        shutter.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5f, 5f, 0));
        CameraFlow.savedPhoto(main, 1);
        assertEquals("mm_video_mmovie", CameraFlow.items(main).get(0).cameraId);
        assertFalse(main.recording);
    }

    @Test
    public void doubleExposureHoldsTheFirstShot() throws Exception {
        MainActivity main = withCamera("camera.picker.photo.mm_camera_mexposure");
        View root = main.getWindow().getDecorView();
        // M EXPOSURE blends two captures: its double exposure button opens the blend bar, and a
        // blend mode starts the session that holds the first exposure.
        assertEquals(View.VISIBLE, StartScreen.find(root, "camera.doubleExposureButton").getVisibility());
        StartScreen.tap(main, "camera.doubleExposureButton");
        assertEquals(View.VISIBLE, main.overlay.bottomRow.getVisibility());
        StartScreen.tap(main, "Screen");
        assertTrue(main.doubleExposure.isPending());
        assertEquals(1, main.doubleExposure.blendMode);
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
    public void theFrontCameraMirrorsItsPhotosWhileTheMirrorIsOn() throws Exception {
        // A scene that its mirror image is not: a white square in the top left corner.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLACK);
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 20; x++) {
                frame.setPixel(x, y, Color.WHITE);
            }
        }
        StartScreen.showOnCameras(frame).deleteOnExit();
        MainActivity main = withCamera("camera.picker.photo.mm_camera_mclassic");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StartScreen.press(main, "camera.flipButton");
        assertTrue(CameraFlow.waitFor(() -> "1".equals(main.cameraController.cameraId) && main.cameraController.isReady()
                && main.cameraController.isPreviewReady()));
        Bitmap plain = CameraFlow.takePhoto(main, 1);
        StartScreen.press(main, "camera.mirrorButton");
        assertTrue(main.defaultSettings.getBoolean("mirrorFrontCamera"));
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
