package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

import app.camera.ActionType2;
import app.camera.FilmRollView;
import app.camera.MeteringRegion;

/**
 * The film roll, from the start: the camera's quick controls open the film roll screen, whose New and Create
 * buttons make a roll; back on the camera, each shot is the active roll's next frame, and the roll
 * opens with its photos.
 */
@RunWith(RobolectricTestRunner.class)
public class FilmRollJobTest {
    /** Draws the view so that it lays out its hit targets, then taps the first one of the kind. */
    static void tapTarget(FilmRollView view, ActionType2 kind) {
        view.draw(new Canvas(Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888)));
        RectF bounds = null;
        for (MeteringRegion target : view.hitTargets) {
            if (target.anchor == kind) {
                bounds = target.bounds;
                break;
            }
        }
        assertNotNull("no " + kind + " on the film roll screen", bounds);
        float scale = (float) (view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()) / 393f; // FilmRollView.DESIGN_WIDTH
        float x = bounds.centerX() * scale + view.getPaddingLeft();
        float y = bounds.centerY() * scale + view.getPaddingTop();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void aRollMadeFromTheCameraTakesTheShotsAndOpensWithThem() throws Exception {
        // The camera shows red.
        Bitmap frame = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.RED);
        File input = StartScreen.showOnCameras(frame);
        try {
            MainActivity main = CameraFlow.start();
            CameraFlow.waitFor(() -> main.cameraController != null && main.cameraController.isReady());
            StartScreen.tap(main, "camera.quickControlsButton");
            // The roll's badge shows while the level is off (CameraOverlayView.updateHintVisibility).
            StartScreen.tap(main, "camera.levelButton");
            assertTrue(CameraFlow.waitFor(() -> !main.overlay.active));
            FilmRollActivity rolls = (FilmRollActivity) StartScreen.tap(main, "camera.filmRollButton");
            assertEquals(main.currentCameraModel().id, rolls.cameraId);
            FilmRollView view = rolls.filmRollView;
            tapTarget(view, ActionType2.NEW);
            tapTarget(view, ActionType2.CREATE);
            assertEquals(1, view.items.size());
            String rollId = view.items.get(0).source.getId();
            assertEquals(12, view.items.get(0).source.getRemainingFrames());
            tapTarget(view, ActionType2.CLOSE);
            assertTrue(rolls.isFinishing());
            // Back on the camera screen, which resumes: its badge counts the new roll's frames.
            assertEquals(main, StartScreen.follow(rolls));
            View badge = StartScreen.find(main.getWindow().getDecorView(), "camera.filmRollRemainingBadge");
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("12 left", main.overlay.getRemainingShotsText());
            CameraFlow.waitFor(() -> main.cameraController != null && main.cameraController.isReady());

            // Two shots: each is the active roll's next frame, not a library photo.
            for (int shot = 1; shot <= 2; shot++) {
                int frames = shot;
                StartScreen.tap(main, "camera.shutterControl");
                assertTrue(CameraFlow.waitFor(() -> main.filmRoll.findProject(rollId).getFrameCount() == frames));
            }
            assertEquals(10, main.filmRoll.findProject(rollId).getRemainingFrames());
            // The camera screen's badge shows the roll's remaining frames.
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals("10 left", main.overlay.getRemainingShotsText());
            assertNull(main.lastError);
            assertTrue(CameraFlow.items(main).isEmpty());

            // The roll screen opens the roll with its two photos.
            StartScreen.tap(main, "camera.quickControlsButton");
            rolls = (FilmRollActivity) StartScreen.tap(main, "camera.filmRollButton");
            view = rolls.filmRollView;
            tapTarget(view, ActionType2.OPEN_DETAIL);
            FilmRollView shown = view;
            assertTrue(CameraFlow.waitFor(() -> shown.findItem(rollId).items.size() == 2 && shown.findItem(rollId).items.get(1) != null));
            for (Bitmap photo : view.findItem(rollId).items) {
                int top = photo.getPixel(photo.getWidth() / 2, photo.getHeight() / 4);
                assertTrue(Color.red(top) > 150 && Color.blue(top) < 100);
            }

            // Ten more shots fill the roll, which then waits to be developed; the next shot is a library photo.
            for (int shot = 3; shot <= 12; shot++) {
                int frames = shot;
                StartScreen.tap(main, "camera.shutterControl");
                assertTrue(CameraFlow.waitFor(() -> main.filmRoll.findProject(rollId).getFrameCount() == frames));
            }
            assertEquals(0, main.filmRoll.findProject(rollId).getRemainingFrames());
            assertEquals(3, main.filmRoll.findProject(rollId).getStateCode());
            assertEquals(View.GONE, badge.getVisibility());
            StartScreen.tap(main, "camera.shutterControl");
            assertTrue(CameraFlow.waitFor(() -> CameraFlow.items(main).size() == 1));
            assertEquals(12, main.filmRoll.findProject(rollId).getFrameCount());
        } finally {
            System.clearProperty(app.camera.device.InputFrameSource.PROPERTY);
            input.delete();
        }
    }
}
