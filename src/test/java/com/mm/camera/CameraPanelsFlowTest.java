package com.mm.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.camera.QuickControlsView;
import app.camera.device.InputDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The camera screen's Import photo, the AE/AF lock of a long press on the preview, and the
 * focal-length, white-balance and exposure panels (the slider's step is Settings → Manual slider;
 * its choice shows on the readout and the camera opens with it again).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraPanelsFlowTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    @Test
    public void importPhotoDevelopsThePickedPhotoIntoTheLibrary() throws Exception {
        MainActivity main = CameraFlow.start();
        File photo = File.createTempFile("picked", ".png");
        Bitmap picked = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.rgb(200, 120, 40));
        try (FileOutputStream out = new FileOutputStream(photo)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StartScreen.tap(main, "camera.modeButton");
        StartScreen.pick(main, photo.getPath());
        // The picked photo is developed with the camera's recipe into the library, and the
        // toolbar is free again.
        Bitmap developed = CameraFlow.savedPhoto(main, 1);
        assertNotEquals(picked.getPixel(32, 24), developed.getPixel(developed.getWidth() / 2, developed.getHeight() / 2));
        assertEquals(main.selectedRecipeId, CameraFlow.items(main).get(0).recipeId);
        assertNull(main.imageReader);
        photo.delete();
    }

    @Test
    public void aeAfLockLabelFollowsTheRequestAfterLift() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null && main.cameraController.isReady());
        // Once the loading screen and the preview's shield are gone, a finger held on the preview.
        CameraFlow.waitFor(() -> main.splashOverlay.getParent() == null && main.overlay.captureIndicator.getVisibility() != View.VISIBLE);
        View preview = main.textureView;
        View window = main.getWindow().getDecorView();
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        float x = at[0] + preview.getWidth() / 2f;
        float y = at[1] + preview.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(main.cameraController.touchLocked);
        assertEquals("AE/AF 锁定", main.overlay.getLockStateText());
        // While held, the repeating request keeps the exposure locked.
        CameraFlow.waitFor(() -> Boolean.TRUE.equals(main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK)));
        assertEquals(Boolean.TRUE, main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK));
        // The lift releases the lock (CameraTouchListener); the label no longer says locked.
        window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        CameraFlow.waitFor(() -> Boolean.FALSE.equals(main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK)));
        assertEquals(Boolean.FALSE, main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_LOCK));
        assertEquals("已对焦", main.overlay.getLockStateText());
    }

    @Test
    public void customColourTemperatureTintsTheNextPhoto() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null && main.cameraController.isReady());
        Bitmap auto = CameraFlow.takePhoto(main, 1);
        // The white balance panel's slider at 2800 K.
        CameraFlow.touchTemperatureSlider(main, 0.1f);
        CameraFlow.waitFor(() -> main.cameraController.isReady());
        // Set for warm light, the camera turns the grey patch of the scene blue.
        Bitmap warm = CameraFlow.takePhoto(main, 2);
        int before = auto.getPixel(auto.getWidth() / 2, auto.getHeight() / 2);
        int after = warm.getPixel(warm.getWidth() / 2, warm.getHeight() / 2);
        assertTrue(Integer.toHexString(before) + " " + Integer.toHexString(after),
                Color.blue(after) - Color.red(after) > Color.blue(before) - Color.red(before) + 20);
    }

    @Test
    public void focalLengthPanelZoomsAndWhiteBalancePanelOffersItsPresets() throws Exception {
        MainActivity main = CameraFlow.start();
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null && main.cameraController.isReady());
        QuickControlsView panel = main.overlay.contextMenuView;
        StartScreen.tap(main, "camera.preview.focalLength");
        // The phone's one back lens (26 mm) and its 2x; the lens in use is selected.
        assertEquals(Arrays.asList("26", "52"), panel.optionLabels);
        assertEquals(0, panel.selectedOption);
        StartScreen.tap(main, "52");
        assertEquals(2f, main.currentZoom(), 1e-3f);
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION) != null);
        assertEquals(2016, main.cameraController.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION).width());

        StartScreen.tap(main, "camera.preview.temperature");
        assertEquals(3, panel.optionLabels.size());
        assertEquals(0, panel.selectedOption);
        ((View) panel.optionButtons.get(2)).performClick();
        assertEquals("incandescent", main.settings.getSelection("whiteBalanceMode"));
        assertEquals(3200.0, main.settings.getNumber("whiteBalanceTemperature"), 1e-3);
    }

    @Test
    public void exposurePanelSliderMovesTheExposureInTheStepsThatSettingsName() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null && main.cameraController.isReady());
        // The start's splash goes before a finger reaches the controls.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("0", main.overlay.exposureLabel);
        // Stepped (the default): the slider moves in the camera's 1/6 EV over its -2..+2 EV.
        StartScreen.press(main, "camera.preview.exposure");
        drag(main, main.overlay.contextMenuView, 0.63f);
        assertEquals(0.5f, main.overlay.contextMenuView.getProgress(), 1e-4f);
        // Once the drag settles, the readout ("A" and the value) shows the user's choice.
        CameraFlow.waitFor(() -> "+0.5".equals(main.overlay.exposureLabel));
        assertEquals("+0.5", main.overlay.exposureLabel);
        assertEquals(Integer.valueOf(3), main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        // Preserve exposure is on (the default): the camera screen opens again with it.
        MainActivity again = CameraFlow.reopen(main);
        InputDisplay.compose(again.getWindow().getDecorView());
        CameraFlow.waitFor(() -> again.cameraController.requestBuilder != null && again.cameraController.isReady());
        assertEquals(Integer.valueOf(3), again.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals("+0.5", again.overlay.exposureLabel);
        // At +1.0 the panel's "0" sets the camera, the slider and the readout back to 0.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StartScreen.press(again, "camera.preview.exposure");
        drag(again, again.overlay.contextMenuView, 0.75f);
        CameraFlow.waitFor(() -> "+1.0".equals(again.overlay.exposureLabel));
        assertEquals(Integer.valueOf(6), again.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        StartScreen.press(again, "0");
        assertEquals(0f, again.overlay.contextMenuView.getProgress(), 1e-4f);
        assertEquals(Integer.valueOf(0), again.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals("0", again.overlay.exposureLabel);

        Activity settings = CameraFlow.openSettings(again);
        StartScreen.tap(settings, "settings.manualSliders");
        StartScreen.tap(settings, "settings.selection.manualSliderStyle.continuous");
        settings.onBackPressed();
        assertEquals(again, StartScreen.tap(settings, "settings.backButton"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Continuous: the slider stops where the finger does.
        StartScreen.press(again, "camera.preview.exposure");
        drag(again, again.overlay.contextMenuView, 0.63f);
        float progress = again.overlay.contextMenuView.getProgress();
        assertTrue(Math.abs(progress * 6f - Math.round(progress * 6f)) > 0.01f);
    }

    /** A finger drags the open panel's slider, where the screen draws it, to that fraction of its track. */
    private static void drag(MainActivity main, QuickControlsView panel, float fraction) {
        InputDisplay.compose(main.getWindow().getDecorView());
        StartScreen.draw(main);
        android.widget.SeekBar bar = panel.seekBar;
        assertTrue(bar.isShown() && bar.getWidth() > 0);
        int[] at = new int[2];
        bar.getLocationInWindow(at);
        float x = at[0] + bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = at[1] + bar.getHeight() / 2f;
        View window = main.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_MOVE, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(down, down + 80, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
