package com.mm.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.concurrent.TimeUnit;

import app.camera.device.InputDisplay;
import app.camera.device.InputFrameSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The camera screen and capture, from the start: the launcher's MainActivity, the privacy consent, the five onboarding
 * steps, the Pro screen's close, the camera permission, then the camera screen and its shutter.
 * The phone has system animations off (a device setting the onboarding honours).
 */
@RunWith(RobolectricTestRunner.class)
public class CameraScreenTest {
    private File input;

    @Before
    public void setUp() throws Exception {
        // The camera input: left half red, right half blue.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                frame.setPixel(x, y, x < 32 ? Color.RED : Color.BLUE);
            }
        }
        input = StartScreen.showOnCameras(frame);
        StartScreen.installDevice();
    }

    @After
    public void tearDown() {
        System.clearProperty(InputFrameSource.PROPERTY);
        input.delete();
    }

    static MainActivity startCameraScreen() throws Exception {
        Activity current = StartScreen.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        MainActivity camera = (MainActivity) current;
        String[] taps = {"privacy.consent.accept", "onboarding.next", "onboarding.next", "onboarding.next",
                "onboarding.next", "onboarding.next", "pro.close", "permission.allow"};
        for (String tap : taps) {
            current = StartScreen.tap(current, tap);
        }
        assertTrue(current == camera);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return camera;
    }

    @Test
    public void startOpensTheCameraScreenWithItsControls() throws Exception {
        MainActivity camera = startCameraScreen();

        assertEquals(1, camera.getSharedPreferences("mm-onboarding", 0).getInt("completedVersion", 0));
        View shutter = StartScreen.find(camera.getWindow().getDecorView(), "camera.shutterControl");
        View picker = StartScreen.find(camera.getWindow().getDecorView(), "camera.cameraPickerButton");
        assertNotNull(shutter);
        assertNotNull(picker);

        // The overlay paints its controls: the shutter's ring and disc stand out from the black
        // screen, and a pressed camera picker is drawn at half its alpha.
        Bitmap screen = StartScreen.draw(camera);
        int background = screen.getPixel(1, screen.getHeight() - 2);
        assertEquals(Color.BLACK, background);
        assertNotEquals(background, pixelAtCenter(screen, shutter));
        int picker0 = pixelAtCenter(screen, picker);
        assertNotEquals(background, picker0);
        picker.setPressed(true);
        assertNotEquals(picker0, pixelAtCenter(StartScreen.draw(camera), picker));

        assertTrue(camera.cameraReady);
        // The back camera of the stand-in is open with its session, so the shutter can take a photo.
        assertEquals("0", camera.cameraController.cameraId);
        assertTrue(CameraFlow.waitFor(camera.cameraController::isReady));
        assertTrue(camera.isCaptureAllowed());

        // The preview's first frame fades out the privacy shield over it, so a tap on the preview
        // reaches the viewfinder, which draws its focus reticle (the accent colour) around that point.
        InputDisplay.compose(camera.getWindow().getDecorView());
        assertTrue(CameraFlow.waitFor(() -> camera.overlay.captureIndicator.getVisibility() != View.VISIBLE));
        View preview = camera.overlay.previewTexture;
        int[] at = new int[2];
        preview.getLocationInWindow(at);
        float x = at[0] + preview.getWidth() / 2f;
        float y = at[1] + preview.getHeight() / 2f;
        assertEquals(0, accentPixelsAround(StartScreen.draw(camera), x, y));
        StartScreen.touch(camera, x, y);
        assertTrue(accentPixelsAround(StartScreen.draw(camera), x, y) > 0);
    }

    @Test
    public void theFirstStartShownOnTheDisplayOpensTheCameraWithoutAnError() throws Exception {
        MainActivity camera = startCameraScreen();
        // The display shows the screen while the first open is still in flight: the preview's
        // TextureView gets its surface late, and the user waits 1.5 s, as the start's "wait:1500".
        StartScreen.waitShown(camera, 1500);
        assertEquals(null, org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(null, camera.lastError);
        assertTrue(CameraFlow.waitFor(() -> CameraFlow.previewOnDisplay(camera)));
    }

    private static int accentPixelsAround(Bitmap screen, float x, float y) {
        int count = 0;
        for (int py = (int) y - 60; py < y + 60; py++) {
            for (int px = (int) x - 60; px < x + 60; px++) {
                int pixel = screen.getPixel(px, py);
                count += Color.red(pixel) > 200 && Color.green(pixel) > 150 && Color.blue(pixel) < 130 ? 1 : 0;
            }
        }
        return count;
    }

    private static int pixelAtCenter(Bitmap screen, View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        return screen.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
    }

    @Test
    public void shutterTakesTheStillFromTheCameraInput() throws Exception {
        MainActivity camera = startCameraScreen();

        StartScreen.tap(camera, "camera.shutterControl");
        CameraFlow.waitFor(() -> camera.cameraController.jpegBytes != null);

        // The still request carried the turn of the back sensor (90 degrees, phone upright), and
        // the JPEG that came back is the input at the session's still size, turned: red on top, blue below.
        assertEquals(Integer.valueOf(90), camera.cameraController.captureResult.get(android.hardware.camera2.CaptureResult.JPEG_ORIENTATION));
        byte[] jpeg = camera.cameraController.jpegBytes;
        assertNotNull(jpeg);
        Bitmap still = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        android.util.Size size = camera.cameraController.getPreviewSize();
        assertEquals(size.getHeight(), still.getWidth());
        assertEquals(size.getWidth(), still.getHeight());
        int top = still.getPixel(still.getWidth() / 2, still.getHeight() / 4);
        int bottom = still.getPixel(still.getWidth() / 2, still.getHeight() * 3 / 4);
        assertTrue(Color.red(top) > 200 && Color.blue(top) < 60);
        assertTrue(Color.blue(bottom) > 200 && Color.red(bottom) < 60);

        // The capture pipeline renders the still with the camera's recipe and the library keeps it.
        CameraFlow.waitFor(() -> !CameraFlow.items(camera).isEmpty());
        java.util.List<app.camera.MediaItem4> photos = CameraFlow.items(camera);
        assertEquals(null, camera.lastError);
        assertEquals(1, photos.size());
        app.camera.MediaItem4 photo = photos.get(0);
        assertEquals("mm_camera_mclassic", photo.cameraId);
        // The default camera's typed recipe keeps the 3:4 frame and colours it with its main LUT
        // (LUTs/Recipe132/mm_camera_mclassic_tone.cube): pure red and pure blue become the cube's
        // red and blue corners.
        Bitmap saved = BitmapFactory.decodeFile(photo.file.getPath());
        assertEquals(still.getWidth(), saved.getWidth());
        assertEquals(still.getHeight(), saved.getHeight());
        float[][] cube = readCube(camera, "CCDCamera/Resources/LUTs/Recipe132/mm_camera_mclassic_tone.cube");
        assertColor(cube[8], saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 4));
        assertColor(cube[8 * 81], saved.getPixel(saved.getWidth() / 2, saved.getHeight() * 3 / 4));
    }

    @Test
    public void aShutterPressedWhileTheSessionRestartsTakesItsPhotoOnceItIsConfigured() throws Exception {
        MainActivity camera = startCameraScreen();
        assertTrue(CameraFlow.waitFor(camera.cameraController::isReady));
        // The session restarts (as after a recording) on the camera thread, which is held so that the
        // shutter is pressed after the old session went and before the new one is configured.
        java.util.concurrent.Semaphore step = new java.util.concurrent.Semaphore(0);
        Runnable hold = step::acquireUninterruptibly;
        camera.cameraController.cameraHandler.post(hold);
        camera.cameraController.restartSession();
        camera.cameraController.cameraHandler.post(hold);
        step.release();
        assertTrue(CameraFlow.waitFor(() -> !camera.cameraController.isReady()));
        StartScreen.tap(camera, "camera.shutterControl");
        assertTrue(camera.captureArmed);
        step.release();
        assertTrue(CameraFlow.waitFor(() -> CameraFlow.items(camera).size() == 1));
    }

    private static float[][] readCube(Activity context, String path) throws Exception {
        java.util.List<float[]> entries = new java.util.ArrayList<>();
        try (java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(
                context.getAssets().open(path), java.nio.charset.StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length == 3 && !Character.isLetter(parts[0].charAt(0))) {
                    entries.add(new float[] {Float.parseFloat(parts[0]), Float.parseFloat(parts[1]),
                            Float.parseFloat(parts[2])});
                }
            }
        }
        return entries.toArray(new float[0][]);
    }

    private static void assertColor(float[] expected, int actual) {
        assertEquals(expected[0] * 255f, Color.red(actual), 6f);
        assertEquals(expected[1] * 255f, Color.green(actual), 6f);
        assertEquals(expected[2] * 255f, Color.blue(actual), 6f);
    }
}
