package com.mm.camera;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import app.camera.ControlKind;
import app.camera.FilmRollLibrary;
import app.camera.MediaItem4;
import app.camera.device.InputFrameSource;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: the user's way from the launcher to the camera screen. MainActivity starts, the
 * privacy consent is accepted, the onboarding pages are stepped through to the Pro page, which is
 * closed; each screen's result goes back to the one that asked for it, as Android does.
 */
public final class CameraFlow {
    private CameraFlow() {
    }

    /** Lets the camera's threads and the main looper run until the condition holds (at most ~10 s); whether it does. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        return condition.getAsBoolean();
    }

    /** A 4:3 scene (64x48): a patch of the colour from (left, top) to (right, bottom) on black. */
    public static Bitmap patch(int left, int top, int right, int bottom, int colour) {
        Bitmap scene = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        scene.eraseColor(Color.BLACK);
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                scene.setPixel(x, y, colour);
            }
        }
        return scene;
    }

    /**
     * The scene the phone's cameras show during a test (4:3): a mid-grey patch over the middle 60%
     * of a black frame.
     */
    public static final class Scene extends ExternalResource {
        private File input;

        @Override
        protected void before() throws Exception {
            input = StartScreen.showOnCameras(patch(13, 10, 51, 38, Color.rgb(128, 128, 128)));
        }

        @Override
        protected void after() {
            System.clearProperty(InputFrameSource.PROPERTY);
            input.delete();
        }
    }

    /** Taps the shutter and waits until the library holds count photos; the newest one, decoded. */
    public static Bitmap takePhoto(MainActivity main, int count) throws Exception {
        StartScreen.tap(main, "camera.shutterControl");
        return savedPhoto(main, count);
    }

    /** Waits until the library holds count photos; the newest one, decoded. */
    public static Bitmap savedPhoto(Activity screen, int count) throws Exception {
        waitFor(() -> items(screen).size() >= count);
        List<MediaItem4> photos = items(screen);
        if (photos.size() != count) {
            throw new AssertionError(photos.size() + " photos in the library, not " + count);
        }
        return BitmapFactory.decodeFile(photos.get(count - 1).file.getPath());
    }

    /** The mean of a pixel's red, green and blue. */
    public static int brightness(int color) {
        return (Color.red(color) + Color.green(color) + Color.blue(color)) / 3;
    }

    /** The items of the app's library. */
    public static List<MediaItem4> items(Activity screen) {
        try {
            return new FilmRollLibrary(screen).items();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static MainActivity start() throws Exception {
        StartScreen.installDevice();
        // Camera and microphone were allowed on this phone before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity main = (MainActivity) StartScreen.launch(MainActivity.class, launcher);
        Activity onboarding = StartScreen.tap(main, "privacy.consent.accept");
        Activity screen = onboarding;
        for (int i = 0; i < 5 && screen == onboarding; i++) {
            screen = StartScreen.tap(onboarding, "onboarding.next");
        }
        if (StartScreen.tap(screen, "pro.close") == screen) {
            returnResult(screen, onboarding);
            returnResult(onboarding, main);
        }
        return main;
    }

    /** The camera's session is ready and its GPU renderer draws on the preview's surface (the display's). */
    public static boolean previewOnDisplay(MainActivity main) {
        app.camera.GpuPreviewRenderer renderer = main.cameraController.renderer;
        return renderer != null && renderer.outputTexture == main.cameraController.textureView.getSurfaceTexture()
                && main.cameraController.isReady();
    }

    /** The camera screen closes and the launcher opens it again. */
    public static MainActivity reopen(MainActivity main) {
        main.finish();
        ShadowLooper.idleMainLooper();
        return (MainActivity) StartScreen.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    /** Opens Settings from the camera screen's quick controls. */
    public static SettingsActivity openSettings(MainActivity main) throws Exception {
        StartScreen.tap(main, "camera.quickControlsButton");
        return (SettingsActivity) StartScreen.tap(main, "camera.quickSettingsButton");
    }

    /** Turns Settings → Creator on with those of its rows (each by finger), and comes back to the camera. */
    public static void turnOnCreator(MainActivity main, String... rows) throws Exception {
        SettingsActivity settings = openSettings(main);
        StartScreen.tap(settings, "settings.creator");
        StartScreen.press(settings, "settings.creator.enabled");
        for (String row : rows) {
            StartScreen.press(settings, "settings.creator." + row);
        }
        settings.onBackPressed();
        org.junit.Assert.assertEquals(main, StartScreen.tap(settings, "settings.backButton"));
    }

    /**
     * Opens the white balance panel and touches its temperature slider at that fraction of its
     * width (2000 K at its left end, 10000 K at its right).
     */
    public static void touchTemperatureSlider(MainActivity main, float fraction) {
        main.showPanel(ControlKind.TEMPERATURE);
        ShadowLooper.idleMainLooper();
        View slider = main.overlayView.contextMenuView.temperatureView;
        long touch = SystemClock.uptimeMillis();
        slider.dispatchTouchEvent(MotionEvent.obtain(touch, touch, MotionEvent.ACTION_DOWN, slider.getWidth() * fraction, slider.getHeight() / 2f, 0));
        slider.dispatchTouchEvent(MotionEvent.obtain(touch, touch + 50, MotionEvent.ACTION_UP, slider.getWidth() * fraction, slider.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }

    /** Taps the view that closes a screen and makes sure its result reached the screen that started it. */
    public static void close(Activity screen, String tagOrText, Activity caller) throws Exception {
        if (StartScreen.tap(screen, tagOrText) == screen) {
            returnResult(screen, caller);
        }
    }

    /** Hands the finished screen's result to the screen that started it. */
    public static void returnResult(Activity finished, Activity caller) {
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
                shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
