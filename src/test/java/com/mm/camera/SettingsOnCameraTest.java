package com.mm.camera;

import android.Manifest;
import android.content.Context;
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

/** Settings rows whose choice the camera screen follows: Save location, the creator HUD, Labs. */
@RunWith(RobolectricTestRunner.class)
public class SettingsOnCameraTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    @Test
    public void saveLocationWritesThePhonesFixIntoThePhoto() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = CameraFlow.start();
        SettingsActivity settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.location");
        assertEquals(main, StartScreen.tap(settings, "settings.backButton"));

        CameraFlow.takePhoto(main, 1);
        float[] position = new float[2];
        assertTrue(new ExifInterface(CameraFlow.items(main).get(0).file.getPath()).getLatLong(position));
        assertEquals(48.8584, position[0], 1e-4);
        assertEquals(2.2945, position[1], 1e-4);

        settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.location");
        StartScreen.tap(settings, "settings.backButton");
        CameraFlow.takePhoto(main, 2);
        assertFalse(new ExifInterface(CameraFlow.items(main).get(1).file.getPath()).getLatLong(position));
    }

    @Test
    public void creatorHudAndPinnedControlChosenInSettingsShowOnTheCamera() throws Exception {
        MainActivity main = CameraFlow.start();
        new SettingsStore((Context) main).saveEntitlement(true, 1, System.currentTimeMillis(), null, null, null, null);
        View hud = StartScreen.find(main.getWindow().getDecorView(), "camera.creatorHUDButton");
        assertEquals(View.GONE, hud.getVisibility());

        SettingsActivity settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.creator");
        StartScreen.tap(settings, "settings.creator.enabled");
        StartScreen.tap(settings, "settings.creator.iso");
        settings.onBackPressed();
        assertEquals(main, StartScreen.tap(settings, "settings.backButton"));

        assertEquals(View.VISIBLE, hud.getVisibility());
        assertEquals(java.util.Collections.singletonList("iso"), main.overlay.buttons.getSelectedProControls());
        // Opening the HUD shows the pinned ISO button.
        StartScreen.tap(main, "camera.creatorHUDButton");
        assertEquals(View.VISIBLE, StartScreen.find(main.getWindow().getDecorView(), "camera.creatorHUD.pinned.iso").getVisibility());
    }

    @Test
    public void viewfinderShowsTheRecipeOnlyWithLabsRealtimeEffects() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        assertEquals(null, main.cameraController.renderer.plan.recipeId);

        SettingsActivity settings = CameraFlow.openSettings(main);
        StartScreen.tap(settings, "settings.labs");
        StartScreen.tap(settings, "settings.labs.recipes");
        settings.onBackPressed();
        assertEquals(main, StartScreen.tap(settings, "settings.backButton"));
        CameraFlow.waitFor(() -> main.cameraController.renderer.plan.recipeId != null);
        assertEquals("mm_camera_mclassic", main.cameraController.renderer.plan.recipeId);
    }
}
