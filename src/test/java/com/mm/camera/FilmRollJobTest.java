package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import app.camera.ActionType2;
import app.camera.FilmRollProject;
import app.camera.FilmRollView;
import app.camera.ListHolder;
import app.camera.MeteringRegion;

/**
 * J7 from the start: after consent, the film roll screen that the camera opens (its intent with
 * the camera, preset and aspect); a roll made with its New and Create buttons, given frames by the
 * roll's library, opens with its photos.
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
    public void aFilmRollOpensWithItsPhotos() throws Exception {
        Activity main = StandIns.startConsented();
        FilmRollActivity rolls = (FilmRollActivity) StartScreen.launch(FilmRollActivity.class,
                new Intent(main, FilmRollActivity.class)
                        .putExtra("com.mm.camera.film_roll.camera_id", "mm_camera_native")
                        .putExtra("com.mm.camera.film_roll.preset_id", "original")
                        .putExtra("com.mm.camera.film_roll.aspect", "4:3")
                        .putExtra("com.mm.camera.film_roll.frozen_render_request",
                                "{\"schemaVersion\":1,\"output\":{},\"recipeOptions\":{}}"));
        FilmRollView view = rolls.filmRollView;
        tapTarget(view, ActionType2.NEW);
        tapTarget(view, ActionType2.CREATE);
        assertEquals(1, view.items.size());
        FilmRollProject roll = view.items.get(0).source;
        assertEquals(12, roll.getRemainingFrames());

        // Two exposures on the active roll, as the camera records them.
        rolls.library.addRenderedFrame(roll.getId(), 1_000L, 1_000L, rolls.frozenRenderRequest, GalleryJobTest.jpeg(Color.RED), null);
        rolls.library.addRenderedFrame(roll.getId(), 2_000L, 2_000L, rolls.frozenRenderRequest, GalleryJobTest.jpeg(Color.BLUE), null);
        rolls.refreshView();

        tapTarget(view, ActionType2.OPEN_DETAIL);
        GalleryJobTest.settle();
        ListHolder opened = view.findItem(roll.getId());
        List<Bitmap> photos = opened.items;
        assertEquals(2, photos.size());
        // In the order they were taken, decoded from the roll's frames.
        assertTrue(Color.red(photos.get(0).getPixel(16, 12)) > 240 && Color.blue(photos.get(0).getPixel(16, 12)) < 16);
        assertTrue(Color.blue(photos.get(1).getPixel(16, 12)) > 240 && Color.red(photos.get(1).getPixel(16, 12)) < 16);
    }
}
