package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.LocaleManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.camera.PrefsStore;
import app.camera.device.InputDisplay;

/**
 * Settings, opened from the started app (the camera screen's quick controls, or consent, then
 * the settings screen with the intent that the camera screen's settings control builds). A toggled
 * setting is stored where the camera screen loads its settings from, and the grid shows on the camera
 * screen when it returns; a language choice is applied to this screen and the next one; the
 * diagnostics export is shared through SettingsExportProvider and deleted when the share returns.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static SettingsActivity openSettings() throws Exception {
        StartScreen.installDevice();
        Activity main = StartScreen.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        StartScreen.tap(main, "privacy.consent.accept");
        return (SettingsActivity) StartScreen.launch(SettingsActivity.class, new Intent(main, SettingsActivity.class));
    }

    /** The brightest pixel of the camera screen where its grid's left line crosses the preview's top third. */
    static int gridLine(MainActivity main) {
        RectF preview = main.overlay.previewBounds;
        int[] at = new int[2];
        main.overlay.getLocationInWindow(at);
        Bitmap screen = StartScreen.draw(main);
        int x = at[0] + Math.round(preview.left + preview.width() / 3);
        int y = at[1] + Math.round(preview.top + preview.height() / 6);
        int brightest = 0;
        for (int dx = -1; dx <= 1; dx++) {
            brightest = Math.max(brightest, CameraFlow.brightness(screen.getPixel(x + dx, y)));
        }
        return brightest;
    }

    @Test
    public void changedSettingsAreStoredAndApplied() throws Exception {
        // Settings, opened from the camera screen's quick controls.
        MainActivity main = CameraFlow.start();
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(gridLine(main) < 20);
        StartScreen.tap(main, "camera.quickControlsButton");
        SettingsActivity settings = (SettingsActivity) StartScreen.tap(main, "camera.quickSettingsButton");

        // A toggle: stored, and the camera screen draws its grid when it shows again.
        assertFalse(new PrefsStore(app).load().getFlag("gridEnabled"));
        StartScreen.tap(settings, "settings.grid");
        assertTrue(app.getSharedPreferences(PrefsStore.FILE_NAME, 0).getBoolean("gridEnabled", false));
        assertTrue(new PrefsStore(app).load().getFlag("gridEnabled"));
        assertEquals(main, StartScreen.tap(settings, "settings.backButton"));
        assertTrue(gridLine(main) > 40);
        StartScreen.tap(main, "camera.quickControlsButton");
        settings = (SettingsActivity) StartScreen.tap(main, "camera.quickSettingsButton");

        // The language: stored, applied to this screen and the app, and the next screen starts in it.
        StartScreen.tap(settings, "settings.language");
        StartScreen.tap(settings, "settings.selection.language.zh-Hans");
        assertEquals("zh-Hans", app.getSharedPreferences(PrefsStore.FILE_NAME, 0).getString("language", null));
        Locale shown = settings.getResources().getConfiguration().getLocales().get(0);
        assertEquals("zh", shown.getLanguage());
        assertEquals("Hans", shown.getScript());
        assertEquals("zh-Hans", app.getSystemService(LocaleManager.class).getApplicationLocales().toLanguageTags());
        settings.onBackPressed();
        ShadowLooper.idleMainLooper();
        Activity feedback = StartScreen.tap(settings, "settings.feedback");
        assertTrue(feedback instanceof FeedbackActivity);
        assertEquals("Hans", feedback.getResources().getConfiguration().getLocales().get(0).getScript());
    }

    @Test
    public void preserveSwitchesDecideWhatTheCameraOpensWith() throws Exception {
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        // Exposure: hold on the preview, then drag up. Colour temperature: a touch on the panel's slider.
        View preview = main.textureView;
        float x = preview.getWidth() / 2f;
        float y = preview.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y - 75f, 0));
        preview.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y - 75f, 0));
        ShadowLooper.idleMainLooper();
        float ev = main.currentCaptureSettings().exposure;
        assertTrue("ev " + ev, ev > 0.5f);
        CameraFlow.touchTemperatureSlider(main, 0.15f);
        double kelvin = main.settings.getNumber("whiteBalanceTemperature");
        assertEquals("custom", main.settings.getString("whiteBalanceMode"));
        assertEquals(3200.0, kelvin, 50.0);

        // Preserve settings on (the default): the camera screen opens again with both.
        MainActivity again = CameraFlow.reopen(main);
        assertEquals(ev, again.currentCaptureSettings().exposure, 0.05f);
        assertEquals("custom", again.settings.getString("whiteBalanceMode"));
        assertEquals(kelvin, again.settings.getNumber("whiteBalanceTemperature"), 0.0);

        // Off for exposure and colour temperature: the camera screen opens at auto.
        SettingsActivity settings = CameraFlow.openSettings(again);
        StartScreen.tap(settings, "settings.preserve");
        StartScreen.tap(settings, "settings.preserve.exposure");
        StartScreen.tap(settings, "settings.preserve.colorTemperature");
        settings.finish();
        ShadowLooper.idleMainLooper();
        MainActivity third = CameraFlow.reopen(again);
        assertEquals(0f, third.currentCaptureSettings().exposure, 0f);
        assertEquals("automatic", third.settings.getString("whiteBalanceMode"));
    }

    @Test
    public void diagnosticsExportIsServedThroughTheProvider() throws Exception {
        SettingsActivity settings = openSettings();
        Application app = RuntimeEnvironment.getApplication();
        StartScreen.find(settings.getWindow().getDecorView(), "settings.diagnostics").performClick();
        settings.navigationView.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();

        ShadowActivity.IntentForResult share = shadowOf(settings).getNextStartedActivityForResult();
        assertNotNull(share);
        assertEquals(4204, share.requestCode);
        Intent send = share.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(app.getPackageName() + ".settings-export", uri.getAuthority());
        String json;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        JSONObject report = new JSONObject(json);
        assertEquals(1, report.getInt("schemaVersion"));
        assertEquals(app.getPackageName(), report.getJSONObject("app").getString("package"));

        File export = (File) settings.diagnosticsExport.primary;
        assertTrue(export.isFile());
        shadowOf(settings).receiveResult(share.intent, Activity.RESULT_OK, null);
        assertFalse(export.exists());
    }

    @Test
    public void clearCacheKeepsThePhotosAndDeleteLibraryRemovesThem() throws Exception {
        SettingsActivity settings = openSettings();
        app.camera.FilmRollLibrary library = new app.camera.FilmRollLibrary(settings);
        library.addPhoto(GalleryJobTest.jpeg(android.graphics.Color.RED), null, new byte[]{1, 2, 3}, "photo",
                "mm_camera_native", "original", 1_000_000L);
        library.addPhoto(GalleryJobTest.jpeg(android.graphics.Color.BLUE), null, null, "photo",
                "mm_camera_native", "original", 2_000_000L);
        StartScreen.tap(settings, "settings.storage");
        app.camera.StorageSettingsView page = (app.camera.StorageSettingsView) StartScreen.find(
                settings.getWindow().getDecorView(), "settings.storage.scene");
        StandIns.await(() -> !page.busy && page.stats != null, 20_000);
        assertEquals(1, page.stats.gap);

        // Clear cache: the overlay asks its question as the heading; Delete removes the negative only.
        assertEquals("Clear cache?", confirmDeletion(settings, "settings.storage.cache"));
        // The page's counts (stats): photos in columns, negatives in gap.
        StandIns.await(() -> !page.busy && page.stats.gap == 0, 20_000);
        assertEquals(2, page.stats.columns);
        assertEquals(2, library.items().size());

        // Delete library: every photo goes, and the page counts 0 photos.
        assertEquals("Delete library?", confirmDeletion(settings, "settings.storage.gallery"));
        StandIns.await(() -> !page.busy && page.stats.columns == 0, 20_000);
        assertEquals(0, library.items().size());
    }

    /** Taps a storage row and its overlay's Delete; the overlay's heading. */
    private static String confirmDeletion(SettingsActivity settings, String row) throws Exception {
        StartScreen.tap(settings, row);
        StandIns.await(() -> StartScreen.find(settings.getWindow().getDecorView(), "settings.confirmation") != null, 20_000);
        String heading = ((app.camera.ConfirmationOverlay) StartScreen.find(
                settings.getWindow().getDecorView(), "settings.confirmation")).title;
        StartScreen.tap(settings, "settings.confirmation.delete");
        return heading;
    }

    @Test
    public void footerAndStorageRowsShowTheirTexts() throws Exception {
        SettingsActivity settings = openSettings();
        app.camera.SettingsScene scene = (app.camera.SettingsScene) StartScreen.find(settings.getWindow().getDecorView(), "settings.scene");
        // The red card above the share group shows the heading that it is sized for; the footer the
        // manifest's version and the ID under the label the code falls back to.
        assertEquals(settings.getString(R.string.support_creator_heading), settings.getString(scene.slots.get(4).resId));
        assertTrue(scene.identityFooter.getContentDescription().toString().startsWith("Version: 1.5.2    UID: "));

        // Storage: a row's title is drawn from its left edge and its size at its right (both red).
        StartScreen.tap(settings, "settings.storage");
        settings.navigationView.executor.submit(() -> { }).get(20, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        android.view.View row = (android.view.View) ((app.camera.StorageSettingsView) StartScreen.find(
                settings.getWindow().getDecorView(), "settings.storage.scene")).items.get(1);
        android.graphics.Bitmap shot = StartScreen.draw(settings);
        int[] at = new int[2];
        row.getLocationInWindow(at);
        int inset = Math.round(20 * settings.getResources().getDisplayMetrics().density);
        int[] red = new int[2];
        for (int y = at[1]; y < at[1] + row.getHeight(); y++) {
            for (int x = at[0] + inset; x < at[0] + row.getWidth() - inset; x++) {
                int color = shot.getPixel(x, y);
                if (android.graphics.Color.red(color) > 200 && android.graphics.Color.green(color) < 120) {
                    red[x < at[0] + row.getWidth() / 2 ? 0 : 1]++;
                }
            }
        }
        assertTrue(red[0] > 0 && red[1] > 0);
    }
}
