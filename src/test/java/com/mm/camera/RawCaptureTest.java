package com.mm.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import app.camera.MediaItem4;
import app.camera.device.InputCamera;
import app.camera.device.InputFrameSource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The capture's RAW half, from the start: the back camera has RAW, which the photo output panel offers, so
 * the shutter takes a RAW_SENSOR frame that the controller develops with the recipe's rawDevelop
 * stage (RawDevelopCallback, RawDeveloper) into the still that the library keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class RawCaptureTest {
    private File input;

    @Before
    public void setUp() throws Exception {
        // The camera input: top half red, bottom half blue (the sensor frame is not turned).
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) {
            for (int x = 0; x < 64; x++) {
                frame.setPixel(x, y, y < 24 ? Color.RED : Color.BLUE);
            }
        }
        input = StartScreen.showOnCameras(frame);
        System.setProperty(InputCamera.RAW_PROPERTY, "true");
        StartScreen.installDevice();
    }

    @After
    public void tearDown() {
        System.clearProperty(InputFrameSource.PROPERTY);
        System.clearProperty(InputCamera.RAW_PROPERTY);
        input.delete();
    }

    @Test
    public void shutterDevelopsTheRawFrameIntoTheLibrary() throws Exception {
        MainActivity camera = CameraScreenTest.startCameraScreen();
        assertTrue(camera.cameraController.supportsRaw);

        // The photo output panel offers RAW, and the tap chooses it.
        StartScreen.tap(camera, "camera.photoOutputButton");
        StartScreen.tap(camera, "camera.photoOutput.format.raw");
        assertTrue(StartScreen.find(camera.getWindow().getDecorView(), "camera.photoOutput.format.raw").isSelected());
        assertEquals("RAW", camera.overlay.captureFormat);
        // The choice is saved, as JPEG's is, for the captures and the next start.
        assertEquals("raw", new app.camera.PrefsStore(camera).load().getSelection("photoOutputFormat"));

        StartScreen.tap(camera, "camera.shutterControl");
        CameraFlow.waitFor(() -> !CameraFlow.items(camera).isEmpty());
        List<MediaItem4> photos = CameraFlow.items(camera);
        assertNull(camera.lastError);
        assertEquals(1, photos.size());

        // The developed still is the 640x480 sensor frame turned by the sensor's 90 degrees: the
        // input's red top becomes the right side, its blue bottom the left side.
        byte[] jpeg = camera.cameraController.jpegBytes;
        assertNotNull(jpeg);
        Bitmap still = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(480, still.getWidth());
        assertEquals(640, still.getHeight());
        Bitmap saved = BitmapFactory.decodeFile(photos.get(0).file.getPath());
        assertEquals(480, saved.getWidth());
        int right = saved.getPixel(saved.getWidth() * 3 / 4, saved.getHeight() / 2);
        int left = saved.getPixel(saved.getWidth() / 4, saved.getHeight() / 2);
        assertTrue(Integer.toHexString(right), Color.red(right) > Color.blue(right) + 60);
        assertTrue(Integer.toHexString(left), Color.blue(left) > Color.red(left) + 60);
    }

    @Test
    public void rawOnKeepsTheDngNegativeInTheLibrary() throws Exception {
        MainActivity camera = CameraScreenTest.startCameraScreen();
        File dngs = new File(camera.getFilesDir(), "MMCameraLibrary/Local/library/dngs");

        // RAW off (the default): the library keeps the rendered photo alone.
        StartScreen.tap(camera, "camera.shutterControl");
        CameraFlow.waitFor(() -> CameraFlow.items(camera).size() == 1);
        assertFalse(CameraFlow.items(camera).get(0).negative);

        // Settings → RAW (keepOriginalPhoto): the next photo keeps its RAW frame as its DNG negative.
        Activity settings = CameraFlow.openSettings(camera);
        StartScreen.tap(settings, "settings.original");
        assertEquals(camera, StartScreen.tap(settings, "settings.backButton"));
        assertTrue(camera.settings.getBoolean("keepOriginalPhoto"));
        StartScreen.tap(camera, "camera.shutterControl");
        CameraFlow.waitFor(() -> CameraFlow.items(camera).size() == 2);
        List<MediaItem4> photos = CameraFlow.items(camera);
        assertNull(camera.lastError);
        assertFalse(photos.get(0).negative);
        assertTrue(photos.get(1).negative);
        File[] kept = dngs.listFiles();
        assertEquals(1, kept.length);
        byte[] header = java.util.Arrays.copyOf(java.nio.file.Files.readAllBytes(kept[0].toPath()), 4);
        assertArrayEquals(new byte[]{'I', 'I', 42, 0}, header);
    }
}
