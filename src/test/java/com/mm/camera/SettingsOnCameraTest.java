/*
 * Starts the camera screen through CameraFlow, changes rows on the settings screen, and checks
 * that the camera screen follows them. The rows covered are location written into a photo's EXIF,
 * the creator HUD with a pinned control, the histogram and waveform scopes drawn over the preview
 * and switched from the HUD, and the recipe in the viewfinder's render plan once Labs is on. Each
 * test runs under the CameraFlow.Scene rule. Tests that need creator features first store an
 * entitlement through SettingsStore.
 */
package com.mm.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.camera.SettingsStore;
import app.camera.device.InputDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Settings rows whose choice the camera screen follows: Save location, the creator HUD and its
 * monitoring (histogram, waveform), Labs.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsOnCameraTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    @Test
    public void saveLocationWritesThePhonesFixIntoThePhoto() throws Exception {
        // The fine-location permission is granted before the camera starts, so a fix can be read
        // once the setting is turned on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = CameraFlow.start();
        SettingsActivity settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.location");
        assertEquals(main, StartScreen.tap(settings, "settings.backButton"));

        CameraFlow.takePhoto(main, 1);
        float[] position = new float[2];
        assertTrue(new ExifInterface(CameraFlow.items(main).get(0).file.getPath()).getLatLong(position));
        // Both coordinates must match the environment's fix to within 1e-4 degrees.
        assertEquals(48.8584, position[0], 1e-4);
        assertEquals(2.2945, position[1], 1e-4);

        // Tapping the same row again turns location off, so the second photo has no coordinates
        // and getLatLong returns false.
        settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.location");
        StartScreen.tap(settings, "settings.backButton");
        CameraFlow.takePhoto(main, 2);
        assertFalse(new ExifInterface(CameraFlow.items(main).get(1).file.getPath()).getLatLong(position));
    }

    @Test
    public void creatorHudAndPinnedControlChosenInSettingsShowOnTheCamera() throws Exception {
        MainActivity main = CameraFlow.start();
        // An entitlement stored with its first flag true comes before the check, yet the HUD
        // button stays GONE until turnOnCreator runs.
        new SettingsStore((Context) main).saveEntitlement(true, 1, System.currentTimeMillis(), null, null, null, null);
        View hud = StartScreen.find(main.getWindow().getDecorView(), "camera.creatorHUDButton");
        assertEquals(View.GONE, hud.getVisibility());

        CameraFlow.turnOnCreator(main, "iso");

        assertEquals(View.VISIBLE, hud.getVisibility());
        // Exactly one control, "iso", is pinned, so the list must equal the one-element list.
        assertEquals(java.util.Collections.singletonList("iso"), main.overlay.buttons.getSelectedProControls());
        // Opening the HUD shows the pinned ISO button.
        StartScreen.tap(main, "camera.creatorHUDButton");
        assertEquals(View.VISIBLE, StartScreen.find(main.getWindow().getDecorView(), "camera.creatorHUD.pinned.iso").getVisibility());
    }

    @Test
    public void creatorHistogramAndWaveformAreDrawnFromThePreviewsFrames() throws Exception {
        MainActivity main = CameraFlow.start();
        new SettingsStore((Context) main).saveEntitlement(true, 1, System.currentTimeMillis(), null, null, null, null);
        // Composing the window lets the preview produce frames, and waiting for requestBuilder
        // means the capture request exists before the scopes are turned on.
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);

        CameraFlow.turnOnCreator(main, "histogram", "waveform");

        // The preview's frames are black here (the host's display keeps no pixels): the histogram
        // has its one peak at black, the waveform lies along its floor.
        assertTrue(CameraFlow.waitFor(() -> main.overlayView.controlState != null));
        // The histogram's first bin holds all of the weight (1.0) and the waveform's first value
        // is 0.0, which is what an all-black frame gives.
        assertEquals(1.0, ((double[]) main.overlayView.controlState.context)[0], 0.0);
        assertEquals(0.0, ((double[]) main.overlayView.controlState.store)[0], 0.0);
        // The overlay draws them over the preview: the histogram's white curve along the floor of
        // its plot (top left), the waveform's green dots along the floor of its band (bottom).
        Bitmap shown = StartScreen.draw(main);
        RectF preview = main.overlayView.previewBounds;
        // Offsets are in units of the overlay's text size, and the overlay's window position is
        // added. The histogram is probed 40 units right of and 135 units below the preview's
        // top-left corner.
        float unit = main.overlayView.computeTextSize(main.overlayView.getWidth());
        int[] at = new int[2];
        main.overlayView.getLocationInWindow(at);
        // A white pixel has both red and blue above 100.
        assertTrue(drawn(shown, at[0] + preview.left + 40 * unit, at[1] + preview.top + 135 * unit, c -> Color.red(c) > 100 && Color.blue(c) > 100));
        // The waveform's green dots are sought 14 units in from the left and 72 units above the
        // preview's bottom, where green exceeds red by more than 40.
        assertTrue(drawn(shown, at[0] + preview.left + 14 * unit, at[1] + preview.bottom - 72 * unit, c -> Color.green(c) > Color.red(c) + 40));

        // The scopes come back when the camera screen is closed and opened again.
        MainActivity again = CameraFlow.reopen(main);
        InputDisplay.compose(again.getWindow().getDecorView());
        assertTrue(CameraFlow.waitFor(() -> again.overlayView.controlState != null));
    }

    @Test
    public void creatorHudsHistogramToggleStartsAndStopsTheScopes() throws Exception {
        MainActivity main = CameraFlow.start();
        new SettingsStore((Context) main).saveEntitlement(true, 1, System.currentTimeMillis(), null, null, null, null);
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.turnOnCreator(main);

        StartScreen.press(main, "camera.creatorHUDButton");
        StartScreen.press(main, "camera.creatorHUD.overlay.histogram");
        assertTrue(CameraFlow.waitFor(() -> main.overlayView.controlState != null));
        // A second press of the same toggle stops the scopes, which must leave the monitor
        // registry with no targets.
        StartScreen.press(main, "camera.creatorHUD.overlay.histogram");
        assertTrue(main.monitorRegistry.targets.isEmpty());
    }

    /** Whether a pixel of that colour lies within 4 px of y, from x along 100 px. */
    private static boolean drawn(Bitmap shown, float x, float y, java.util.function.IntPredicate colour) {
        // Columns run from x up to, but not including, x + 100, and rows from y - 4 to y + 4. The
        // first matching pixel ends the search.
        for (int i = (int) x; i < x + 100; i++) {
            for (int j = (int) y - 4; j <= y + 4; j++) {
                if (colour.test(shown.getPixel(i, j))) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void viewfinderShowsTheRecipeOnlyWithLabsRealtimeEffects() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> CameraFlow.previewOnDisplay(main));
        // With Labs realtime effects off, the render plan carries no recipe.
        assertEquals(null, main.cameraController.renderer.plan.recipeId);

        SettingsActivity settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.labs");
        StartScreen.tap(settings, "settings.labs.recipes");
        // Back leaves the Labs page, and the back button then leaves settings for the camera
        // screen.
        settings.onBackPressed();
        assertEquals(main, StartScreen.tap(settings, "settings.backButton"));
        CameraFlow.waitFor(() -> main.cameraController.renderer.plan.recipeId != null);
        // Once Labs recipes are on, the plan must name this recipe.
        assertEquals("mm_camera_mclassic", main.cameraController.renderer.plan.recipeId);
    }
}
