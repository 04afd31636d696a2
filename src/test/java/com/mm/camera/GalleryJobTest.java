package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.camera.FilmRollLibrary;
import app.camera.LibraryMigration;
import app.camera.LibraryView;
import app.camera.MediaItem4;
import app.camera.PrefsStore;
import app.camera.SessionMetadata;

/**
 * The gallery, from the start: consent on the camera screen, then the gallery that the camera's Gallery
 * button opens, listing the photos the library holds in the order its setting gives; a tapped
 * photo opens full screen, where share hands out a ShareFileProvider URI, save exports it and
 * delete removes it from the library.
 */
@RunWith(RobolectricTestRunner.class)
public class GalleryJobTest {
    static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** Runs the main looper while the screens' executors finish their work. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
    }

    static GalleryActivity openGallery(Activity main) throws Exception {
        // The intent of the camera's Gallery button (MainActivityClickListener action 1).
        GalleryActivity gallery = (GalleryActivity) StartScreen.launch(GalleryActivity.class,
                new Intent(main, GalleryActivity.class));
        settle();
        return gallery;
    }

    /** A tap on the gallery's first cell; the full-screen view that it opens. */
    public static ImageDetailActivity openFirstCell(GalleryActivity gallery) throws Exception {
        LibraryView grid = gallery.galleryView;
        float x = grid.gridBounds.left + grid.cellSize / 2, y = grid.gridBounds.top + grid.cellSize / 2;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        ImageDetailActivity detail = (ImageDetailActivity) StartScreen.follow(gallery);
        settle();
        return detail;
    }

    static List<String> shown(GalleryActivity gallery) {
        List<String> ids = new ArrayList<>();
        for (Object item : gallery.galleryView.visibleItems()) {
            ids.add(((SessionMetadata) item).displayName);
        }
        return ids;
    }

    @Test
    public void galleryListsOpensSharesExportsAndDeletes() throws Exception {
        Activity main = StandIns.startConsented();
        Application app = RuntimeEnvironment.getApplication();
        FilmRollLibrary library = new FilmRollLibrary(app);
        String older = library.addPhoto(jpeg(Color.RED), null, null, "photo", "mm_camera_native", "original", 1_000_000L).id;
        String newer = library.addPhoto(jpeg(Color.BLUE), null, null, "photo", "mm_camera_native", "original", 2_000_000L).id;

        // Without the setting the newest photo comes last; "top" puts it first.
        GalleryActivity gallery = openGallery(main);
        assertEquals(List.of(older, newer), shown(gallery));
        PrefsStore prefs = new PrefsStore(app);
        LibraryMigration settings = prefs.load();
        settings.setSelection("latestPhotoPlacement", "top");
        prefs.save(settings);
        gallery = openGallery(main);
        assertEquals(List.of(newer, older), shown(gallery));

        // A tap on the first cell opens that photo full screen.
        ImageDetailActivity detail = openFirstCell(gallery);
        assertEquals(newer, detail.currentItem.id);
        assertEquals(2, detail.items.size());

        // Share, first choice: a SEND of the library file through ShareFileProvider.
        StartScreen.tap(detail, "darkroom.photoDetailShare");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://" + app.getPackageName() + ".mmcam-share/library-rendered/" + newer + ".jpg", stream.toString());

        // Save exports the photo to the media store and records its system URI in the library.
        StartScreen.tap(detail, "darkroom.photoDetailSave");
        settle();
        assertEquals("Saved to Photos", ShadowToast.getTextOfLatestToast());
        MediaItem4 exported = find(library.items(), newer);
        assertNotNull(exported.systemUri);

        // Delete, confirmed, removes the photo from the library.
        StartScreen.tap(detail, "darkroom.photoDetailDelete");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("This item will be removed from the library.", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(null, find(library.items(), newer));
        assertNotNull(find(library.items(), older));
    }

    @Test
    public void aLongPressSelectsThePhotoAndADragAfterItSelectsTheCellsPassed() throws Exception {
        Activity main = StandIns.startConsented();
        FilmRollLibrary library = new FilmRollLibrary(main);
        String first = library.addPhoto(jpeg(Color.RED), null, null, "photo", "mm_camera_native", "original", 1_000_000L).id;
        String second = library.addPhoto(jpeg(Color.GREEN), null, null, "photo", "mm_camera_native", "original", 2_000_000L).id;
        String third = library.addPhoto(jpeg(Color.BLUE), null, null, "photo", "mm_camera_native", "original", 3_000_000L).id;
        LibraryView grid = openGallery(main).galleryView;
        float x = grid.gridBounds.left + grid.cellSize / 2, y = grid.gridBounds.top + grid.cellSize / 2;

        // Held past the long press's 420 ms on the first cell, then lifted: the photo stays selected.
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 450, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(List.of(first), new ArrayList<>(grid.library.selectedIds));

        // A long press on the second cell and a drag across the third selects both.
        now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x + grid.cellSize, y, 0));
        ShadowLooper.idleMainLooper(450, TimeUnit.MILLISECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 500, MotionEvent.ACTION_MOVE, x + grid.cellSize * 1.5f, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 550, MotionEvent.ACTION_MOVE, x + grid.cellSize * 2, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 600, MotionEvent.ACTION_UP, x + grid.cellSize * 2, y, 0));
        assertEquals(List.of(first, second, third), new ArrayList<>(grid.library.selectedIds));
    }

    @Test
    public void sharingAPhotoWhoseFileIsMissingShowsTheCodesMessage() throws Exception {
        Activity main = StandIns.startConsented();
        MediaItem4 photo = new FilmRollLibrary(main).addPhoto(jpeg(Color.RED), null, null, "photo",
                "mm_camera_native", "original", 1_000_000L);
        assertTrue(photo.file.delete());
        // The detail screen as the gallery opens it for this photo.
        ImageDetailActivity detail = (ImageDetailActivity) StartScreen.launch(ImageDetailActivity.class,
                new Intent(main, ImageDetailActivity.class).putExtra("com.mm.camera.extra.LIBRARY_ID", photo.id)
                        .putExtra("com.mm.camera.extra.MEDIA_TYPE", "photo")
                        .putExtra("com.mm.camera.extra.LIBRARY_FILTER", "ALL")
                        .putExtra("com.mm.camera.extra.LIBRARY_SOURCE", "FILM_ROLL"));
        settle();
        StartScreen.tap(detail, "darkroom.photoDetailShare");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        settle();
        // Without its rendered file the photo is not shared; the share ends in the code's toast.
        assertEquals(null, shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(0x7f0f008f), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDetailLaunchWithoutAPhotoFinishes() throws Exception {
        Activity main = StandIns.startConsented();
        Activity detail = StartScreen.launch(ImageDetailActivity.class, new Intent(main, ImageDetailActivity.class));
        assertTrue(detail.isFinishing());
    }

    static MediaItem4 find(List<MediaItem4> items, String id) {
        for (MediaItem4 item : items) {
            if (item.id.equals(id)) {
                return item;
            }
        }
        return null;
    }
}
