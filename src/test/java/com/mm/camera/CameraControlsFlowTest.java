package com.mm.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.SensorManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.camera.CaptureSettings;
import app.camera.ControlKind;
import app.camera.LocationRequest;
import app.camera.OverlayState;
import app.camera.device.InputDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The camera screen's own controls change the settings that the next capture is made with,
 * and the photo it saves shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraControlsFlowTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    @Test
    public void screenControlsChangeTheNextPhoto() throws Exception {
        MainActivity main = CameraFlow.start();
        assertEquals("3:4", main.getAspectRatioKey());

        // Aspect, in the settings sheet: the camera button's long press offers the camera
        // settings; the picker opens with the sheet of the current camera, 1:1 is chosen, Done.
        StartScreen.find(main.getWindow().getDecorView(), "camera.cameraPickerButton").performLongClick();
        ShadowLooper.idleMainLooper();
        Activity picker = StartScreen.tap(main, "camera.cameraSettingsContextAction");
        assertTrue(picker instanceof CameraPickerActivity);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        StartScreen.tap(picker, "camera.settings.null.1:1");
        CameraFlow.close(picker, "camera.settings.done", main);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("1:1", main.getAspectRatioKey());
        assertEquals(1.0, main.overlay.aspectRatio, 0.0);

        // The window draws: the preview's TextureView gets its surface, and the camera's
        // repeating preview request starts. The first photo is square, the scene's black edge
        // round its grey patch.
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        CaptureSettings before = main.currentCaptureSettings();
        assertFalse(before.flash);
        assertEquals(0, before.timerSeconds);
        assertEquals(1f, before.zoom, 0f);
        assertEquals(0f, before.exposure, 0f);
        Bitmap plain = CameraFlow.takePhoto(main, 1);
        assertEquals(plain.getWidth(), plain.getHeight());
        int plainCentre = CameraFlow.brightness(plain.getPixel(plain.getWidth() / 2, plain.getHeight() / 2));
        assertTrue(plainCentre > CameraFlow.brightness(plain.getPixel(4, 4)) + 40);

        // Resolution: the photo output pill opens the panel of the camera's sizes (4:3, one a
        // megapixel value); 2 MP takes the next photo at 1920x1440, and the pill says so.
        StartScreen.tap(main, "camera.photoOutputButton");
        assertEquals(ControlKind.OUTPUT, main.overlayView.contextMenuView.getMode());
        StartScreen.tap(main, "camera.photoOutput.resolution.2");
        main.overlayView.backgroundView.performClick();
        CameraFlow.waitFor(() -> main.cameraController.isReady() && main.cameraController.requestBuilder != null);
        assertEquals(2, main.overlay.meterIndex);

        // The flash button (the bolt at camera.aspectButton) steps off, auto, on; the self-timer
        // button (camera.audioButton) steps 0, 3 seconds, which its badge shows.
        assertFalse(main.overlay.flashOn);
        StartScreen.tap(main, "camera.aspectButton");
        assertEquals(1, main.flashMode);
        assertTrue(main.overlay.flashOn);
        StartScreen.tap(main, "camera.aspectButton");
        StartScreen.tap(main, "camera.audioButton");
        assertEquals("Self-timer", main.overlay.audioButton2.getContentDescription());
        assertEquals("Import photo", main.overlay.flashButton.getContentDescription());
        CaptureSettings after = main.currentCaptureSettings();
        assertTrue(after.flash);
        assertEquals(3, after.timerSeconds);
        assertEquals(3, main.overlay.focusIndex);

        View preview = main.textureView;
        float centerX = preview.getWidth() / 2f;
        float centerY = preview.getHeight() / 2f;

        // Zoom: two fingers spread apart on the preview (ZoomGestureListener).
        pinch(preview, centerX, centerY, 100f, 300f);
        float zoom = main.currentCaptureSettings().zoom;
        assertTrue("zoom " + zoom, zoom > 2f && zoom <= 8f);
        Rect crop = main.cameraController.requestBuilder.get(CaptureRequest.SCALER_CROP_REGION);
        assertEquals(Math.round(4032 / zoom), crop.width());

        // Exposure: hold on the preview, then drag up 75 px (CameraTouchListener, ExposureUpdater).
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, centerX, centerY, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        for (int step = 1; step <= 5; step++) {
            preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    centerX, centerY - step * 15f, 0));
        }
        preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                centerX, centerY - 75f, 0));
        ShadowLooper.idleMainLooper();
        float ev = main.currentCaptureSettings().exposure;
        assertTrue("ev " + ev, ev > 0.5f);
        // The overlay's readout beside its "A" shows the value.
        assertEquals(String.format(java.util.Locale.getDefault(), "%+.1f", ev), main.overlay.exposureLabel);
        // The stand-in camera steps exposure compensation by 1/6 EV.
        int steps = Math.round(ev * 6f);
        assertEquals(Integer.valueOf(steps), main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AE_EXPOSURE_COMPENSATION));

        // Quick controls: the panel opens from its button and its location switch turns saving
        // the location on, which the capture's settings carry.
        assertFalse(main.settings.getBoolean("saveLocation"));
        StartScreen.tap(main, "camera.quickControlsButton");
        assertEquals(ControlKind.QUICK, main.overlayView.contextMenuView.getMode());
        assertEquals(View.VISIBLE, main.overlayView.contextMenuView.getVisibility());
        StartScreen.tap(main, "camera.saveLocationButton");
        assertTrue(main.settings.getBoolean("saveLocation"));
        assertTrue(main.overlayView.contextMenuView.quickState.saveLocationEnabled);
        // A tap beside the panel (on the overlay's scrim) closes it.
        main.overlayView.backgroundView.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, main.overlayView.backgroundView.getVisibility());

        // Focus: a tap on the upper left quarter of the preview meters there.
        tap(preview, preview.getWidth() / 4f, preview.getHeight() / 4f);
        // The back sensor is turned 90 degrees: the view's (0.25, 0.25) is the sensor's (0.25, 0.75).
        OverlayState state = main.cameraController.getStateHolder();
        assertEquals(0.25f, state.offsetX, 0.01f);
        assertEquals(0.75f, state.offsetY, 0.01f);
        // The camera thread sets the request's regions.
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS) != null);
        MeteringRectangle[] regions = main.cameraController.requestBuilder.get(CaptureRequest.CONTROL_AF_REGIONS);
        assertEquals(1, regions.length);
        // The metering area is centred on that point of the zoomed crop.
        assertEquals(crop.left + crop.width() * 0.25f, regions[0].getX() + regions[0].getWidth() / 2f, 2f);
        assertEquals(crop.top + crop.height() * 0.75f, regions[0].getY() + regions[0].getHeight() / 2f, 2f);

        // The shutter starts the 3 s countdown, which the overlay shows; the shutter waits
        // disabled and no photo is taken before its end.
        StartScreen.tap(main, "camera.shutterControl");
        assertEquals(3, main.overlay.countdownSeconds);
        assertFalse(main.overlay.shutterButton.isEnabled());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(1, main.overlay.countdownSeconds);
        assertEquals(null, main.pendingRequest);
        // At its end the photo is taken: its request holds the exposure, zoom and focus point and
        // the settings with the location on; the still is taken with the flash.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(main.overlay.shutterButton.isEnabled());
        LocationRequest request = main.pendingRequest;
        assertEquals(steps, request.listener.index);
        assertEquals(zoom, request.listener.scale, 0.001f);
        assertEquals(0.25f, request.listener.offsetX, 0.01f);
        assertTrue(request.policy.getBoolean("saveLocation"));
        CameraFlow.waitFor(() -> main.cameraController.captureResult != null);
        android.hardware.camera2.TotalCaptureResult result = main.cameraController.captureResult;
        assertEquals(Integer.valueOf(steps), result.get(CaptureResult.CONTROL_AE_EXPOSURE_COMPENSATION));
        assertEquals(crop, result.get(CaptureResult.SCALER_CROP_REGION));
        assertEquals(Integer.valueOf(CaptureResult.CONTROL_AE_MODE_ON_ALWAYS_FLASH), result.get(CaptureResult.CONTROL_AE_MODE));

        // The saved photo is 2 MP and square, zoomed into the grey patch (no black edge left) and brighter.
        Bitmap changed = CameraFlow.savedPhoto(main, 2);
        assertEquals(1440, changed.getWidth());
        assertEquals(changed.getWidth(), changed.getHeight());
        int centre = CameraFlow.brightness(changed.getPixel(changed.getWidth() / 2, changed.getHeight() / 2));
        assertEquals(centre, CameraFlow.brightness(changed.getPixel(4, 4)), 12);
        assertTrue(centre + " after " + plainCentre, centre > plainCentre + 20);

        // The flip button: its view's tap turns to the front camera, a touch on the place the
        // overlay draws it back to the back camera.
        StartScreen.tap(main, "camera.flipButton");
        CameraFlow.waitFor(() -> "1".equals(main.cameraController.cameraId) && main.cameraController.isReady());
        assertTrue(main.frontFacing);
        RectF place = main.overlay.bottomBounds2;
        long touch = SystemClock.uptimeMillis();
        main.overlay.onTouchEvent(MotionEvent.obtain(touch, touch, MotionEvent.ACTION_DOWN, place.centerX(), place.centerY(), 0));
        main.overlay.onTouchEvent(MotionEvent.obtain(touch, touch + 50, MotionEvent.ACTION_UP, place.centerX(), place.centerY(), 0));
        CameraFlow.waitFor(() -> "0".equals(main.cameraController.cameraId) && main.cameraController.isReady());
        assertFalse(main.frontFacing);
    }

    /**
     * The phone's gravity sensor: held upright the level shows, aligned; the quick controls' grid
     * shows with the next sample; turned to landscape the controls turn and the next photo is
     * landscape.
     */
    @Test
    public void turningThePhoneTurnsTheControlsAndThePhoto() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        assertTrue(CameraFlow.waitFor(() -> main.overlay.active && main.overlay.indicatorStyle == 1 && main.overlay.highlightOn));

        assertFalse(main.overlay.gridEnabled);
        StartScreen.tap(main, "camera.quickControlsButton");
        StartScreen.tap(main, "camera.gridButton");
        main.overlayView.backgroundView.performClick();
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(main.overlay.gridEnabled);

        Bitmap upright = CameraFlow.takePhoto(main, 1);
        assertTrue(upright.getWidth() < upright.getHeight());
        StartScreen.gravity = new float[] {SensorManager.GRAVITY_EARTH, 0f, 0f};
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(90f, main.overlay.rotationDegrees, 0.01f);
        Bitmap landscape = CameraFlow.takePhoto(main, 2);
        assertTrue(landscape.getWidth() > landscape.getHeight());
    }

    /** A camera's frame cell gets the sheet's frame row, whose item opens the frame dialog. */
    @Test
    public void aFrameCellInTheSettingsSheetOpensTheFrameDialog() throws Exception {
        MainActivity main = CameraFlow.start();
        StartScreen.find(main.getWindow().getDecorView(), "camera.cameraPickerButton").performLongClick();
        ShadowLooper.idleMainLooper();
        CameraPickerActivity picker = (CameraPickerActivity) StartScreen.tap(main, "camera.cameraSettingsContextAction");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        app.camera.CameraModel instant = MainActivity.findModel("mm_camera_instant_sq");
        app.camera.TripleList cells = new app.camera.TripleList(java.util.Collections.EMPTY_LIST,
                java.util.Collections.singletonList(new app.camera.SettingOptionModel("MMOptionInstFrameCellModel",
                        "Frame", "option_frame", java.util.Collections.singletonList("photo"))),
                java.util.Collections.EMPTY_LIST);
        app.camera.SettingsSheetView sheet = new app.camera.SettingsSheetView(picker, instant, "", cells, true,
                picker.accessoryRegistry, picker.recipeCache, new app.camera.PromptState(picker, instant), null);
        StartScreen.find(sheet, "camera.settings.frame").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(picker.cameraDialog.isShowing());
    }

    private static void tap(View view, float x, float y) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Two fingers on a horizontal line through (x, y), moved from halfStart to halfEnd off it. */
    private static void pinch(View view, float x, float y, float halfStart, float halfEnd) {
        MotionEvent.PointerProperties[] fingers = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        for (int i = 0; i < 2; i++) {
            fingers[i].id = i;
            fingers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
        }
        long down = SystemClock.uptimeMillis();
        int moves = 10;
        for (int step = 0; step <= moves + 2; step++) {
            float half = halfStart + (halfEnd - halfStart) * Math.max(0, Math.min(moves, step - 1)) / moves;
            MotionEvent.PointerCoords left = new MotionEvent.PointerCoords();
            MotionEvent.PointerCoords right = new MotionEvent.PointerCoords();
            left.x = x - half;
            right.x = x + half;
            left.y = y;
            right.y = y;
            left.pressure = right.pressure = 1f;
            left.size = right.size = 1f;
            int action = step == 0 ? MotionEvent.ACTION_DOWN
                    : step == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : step == moves + 2 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 20L, action, step == 0 ? 1 : 2, fingers,
                    new MotionEvent.PointerCoords[] {left, right}, 0, 0, 1f, 1f, 0, 0, 0, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + (moves + 3) * 20L, MotionEvent.ACTION_UP, x - halfEnd, y, 0));
        ShadowLooper.idleMainLooper();
    }
}
