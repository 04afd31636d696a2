package com.mm.camera.editor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;

import com.mm.camera.CameraFlow;
import com.mm.camera.GalleryActivity;
import com.mm.camera.GalleryJobTest;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.StartScreen;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.camera.LibraryMigration;
import app.camera.MediaItem4;
import app.camera.PrefsStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The photo editor, from the start: consent, then a photo opens in the editor with the intent that the photo
 * detail screen's edit button builds; the editor's own buttons edit, undo, redo and save it. And a
 * photo taken with the camera, edited from the library, is saved as an image that shares.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorJobTest {
    @Rule
    public final CameraFlow.Scene scene = new CameraFlow.Scene();

    static void await(BooleanSupplier done) throws Exception {
        com.mm.camera.StandIns.await(done, 20000);
    }

    /** Taps the view and waits for the render that it starts. */
    static void tapAndRender(PhotoEditorActivity editor, String tag) throws Exception {
        Bitmap before = editor.editedBitmap;
        StartScreen.tap(editor, tag);
        await(() -> editor.editedBitmap != before && editor.pendingRender == null && !editor.renderScheduled);
    }

    static int[] pixels(Bitmap b) {
        int[] out = new int[b.getWidth() * b.getHeight()];
        b.getPixels(out, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return out;
    }

    static int meanRed(Bitmap b) {
        long sum = 0;
        for (int y = 0; y < b.getHeight(); y++) for (int x = 0; x < b.getWidth(); x++) sum += (b.getPixel(x, y) >> 16) & 255;
        return (int) (sum / (b.getWidth() * b.getHeight()));
    }

    /** From the start: consent, then the bitmap, written as a PNG, opens in the editor. */
    static PhotoEditorActivity openInEditor(Bitmap bitmap) throws Exception {
        StartScreen.installDevice();
        Activity main = StartScreen.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        StartScreen.tap(main, "privacy.consent.accept");
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(main, PhotoEditorActivity.class)
                .putExtra("com.mm.camera.editor.extra.MEDIA_KIND", "photo")
                .putExtra("com.mm.camera.editor.extra.SOURCE_PATH", photo.getAbsolutePath());
        PhotoEditorActivity editor = (PhotoEditorActivity) StartScreen.launch(PhotoEditorActivity.class, intent);
        await(() -> editor.editedBitmap != null);
        return editor;
    }

    @Test
    public void editsAPhotoAndSavesItToTheLibrary() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 48; y++) for (int x = 0; x < 64; x++) bitmap.setPixel(x, y, 0xFF000080 | x * 3 << 16 | y * 4 << 8);
        PhotoEditorActivity editor = openInEditor(bitmap);
        assertEquals(meanRed(bitmap), meanRed(editor.editedBitmap));

        // An adjustment past its range (brightness runs -1 to 1) is clamped and brightens the photo.
        StartScreen.tap(editor, "photo.editor.module.adjust");
        Bitmap before = editor.editedBitmap;
        editor.editorView.listener.onValueChanged("brightness", 5, true);
        await(() -> editor.editedBitmap != before && editor.pendingRender == null && !editor.renderScheduled);
        assertEquals(1.0, editor.editorSession.getBrightness(), 0);
        assertTrue(meanRed(editor.editedBitmap) > meanRed(bitmap) + 100);

        StartScreen.tap(editor, "photo.editor.module.filter");
        int[] unfiltered = pixels(editor.editedBitmap);
        tapAndRender(editor, "photo.filter.option.chengshi");
        assertEquals("chengshi", editor.editorSession.getFilter());
        assertFalse(java.util.Arrays.equals(unfiltered, pixels(editor.editedBitmap)));

        StartScreen.tap(editor, "photo.editor.module.geometry");
        tapAndRender(editor, "photo.geometry.aspect.square");
        assertEquals(48, editor.editedBitmap.getWidth());
        assertEquals(48, editor.editedBitmap.getHeight());

        StartScreen.tap(editor, "photo.editor.module.sticker");
        tapAndRender(editor, "photo.sticker.option.sticker.headwear.1");
        assertEquals("sticker.headwear.1", editor.editorSession.getStickerAsset());

        tapAndRender(editor, "photo.undoButton");
        assertEquals("off", editor.editorSession.getStickerAsset());
        tapAndRender(editor, "photo.undoButton");
        assertEquals(64, editor.editedBitmap.getWidth());
        tapAndRender(editor, "photo.redoButton");
        assertEquals(48, editor.editedBitmap.getWidth());

        StartScreen.tap(editor, "photo.editor.save");
        await(() -> shadowOf(editor).getResultIntent() != null);
        Uri saved = shadowOf(editor).getResultIntent().getData();
        assertNotNull(saved);
    }

    /** The sticker is drawn into the saved photo; Canvas draws only in Robolectric's native graphics. */
    @Test
    public void aStickerIsDrawnIntoTheSavedPhoto() throws Exception {
        PhotoEditorActivity editor = withASticker();
        StartScreen.tap(editor, "photo.editor.save");
        await(() -> shadowOf(editor).getResultIntent() != null);
        Bitmap saved;
        try (InputStream in = editor.getContentResolver().openInputStream(shadowOf(editor).getResultIntent().getData())) {
            saved = BitmapFactory.decodeStream(in);
        }
        assertEquals(64, saved.getWidth());
        // A manual sticker sits in the middle (the yellow crown asset); the corners keep the photo.
        int centre = saved.getPixel(32, 24);
        assertTrue(Integer.toHexString(centre), (centre >> 16 & 255) > 0xC0 && (centre & 255) < 0x40);
        for (int corner : new int[] {saved.getPixel(1, 1), saved.getPixel(62, 46)}) {
            assertTrue(Integer.toHexString(corner), Math.abs((corner >> 16 & 255) - 0x20) < 8
                    && Math.abs((corner >> 8 & 255) - 0x40) < 8 && Math.abs((corner & 255) - 0x60) < 8);
        }
    }

    /** A sticker dragged with two fingers stays put when the first finger lifts and the other holds still. */
    @Test
    public void aStickerStaysPutWhenTheFirstOfTwoFingersLifts() throws Exception {
        PhotoEditorActivity editor = withASticker();
        View surface = editor.editorView.panDragView;
        RectF box = editor.editorView.stickerBounds(0);
        float x = box.centerX() - surface.getLeft(), y = box.centerY() - surface.getTop(), x2 = x + 60;
        double offsetX = editor.editorSession.getStickerLayers().get(0).offsetX;
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, new float[][] {{0, x, y}}));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                new float[][] {{0, x, y}, {1, x2, y}}));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP, new float[][] {{0, x, y}, {1, x2, y}}));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, new float[][] {{1, x2, y}}));
        surface.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, new float[][] {{1, x2, y}}));
        assertEquals(offsetX, editor.editorSession.getStickerLayers().get(0).offsetX, 1e-6);
    }

    /** A 64x48 photo in the editor, with the crown sticker placed by a finger on its option. */
    static PhotoEditorActivity withASticker() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF204060);
        PhotoEditorActivity editor = openInEditor(bitmap);
        StartScreen.tap(editor, "photo.editor.module.sticker");
        tapAndRender(editor, "photo.sticker.option.sticker.headwear.1");
        return editor;
    }

    /** An event whose pointers are given as {id, x, y}. */
    static MotionEvent touch(int action, float[][] pointers) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[pointers.length];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[pointers.length];
        for (int i = 0; i < pointers.length; i++) {
            ids[i] = new MotionEvent.PointerProperties();
            ids[i].id = (int) pointers[i][0];
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = pointers[i][1];
            at[i].y = pointers[i][2];
        }
        return MotionEvent.obtain(0, 0, action, pointers.length, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * A photo taken with the camera, opened from the library and edited there, is saved as an
     * image of the export format (JPEG): in Photos while the save setting is on, and shared.
     */
    @Test
    public void anEditedLibraryPhotoIsSavedAsAnImageThatShares() throws Exception {
        MainActivity main = CameraFlow.start();
        PrefsStore prefs = new PrefsStore(main);
        LibraryMigration settings = prefs.load();
        settings.setSelection("latestPhotoPlacement", "top");
        prefs.save(settings);
        CameraFlow.takePhoto(main, 1);
        GalleryActivity gallery = (GalleryActivity) StartScreen.tap(main, "camera.recentPhotoButton");
        PhotoEditorActivity editor = (PhotoEditorActivity) StartScreen.tap(GalleryJobTest.openFirstCell(gallery), "darkroom.photoDetailEdit");
        await(() -> editor.editedBitmap != null);
        StartScreen.tap(editor, "photo.editor.module.filter");
        tapAndRender(editor, "photo.filter.option.chengshi");
        StartScreen.tap(editor, "photo.editor.save");
        await(() -> shadowOf(editor).getResultIntent() != null);
        MediaItem4 edited = CameraFlow.items(main).get(1);
        assertTrue(edited.file.getName(), edited.file.getName().endsWith(".jpg"));
        assertEquals(edited.systemUri, shadowOf(editor).getResultIntent().getData());
        assertEquals("image/jpeg", editor.getContentResolver().getType(edited.systemUri));

        // With the save setting off, the next save stays in the library alone.
        settings.setFlag("exportToPhotos", false);
        prefs.save(settings);
        StartScreen.tap(editor, "photo.editor.save");
        await(() -> CameraFlow.items(main).size() == 3);
        assertEquals(null, CameraFlow.items(main).get(2).systemUri);

        // The library's newest photo, the edit, shares as a JPEG that opens.
        gallery = (GalleryActivity) StartScreen.tap(StartScreen.tap(editor, "photo.editor.back"), "darkroom.photoDetailBackButton");
        GalleryJobTest.settle();
        ImageDetailActivity detail = GalleryJobTest.openFirstCell(gallery);
        assertEquals(CameraFlow.items(main).get(2).id, detail.currentItem.id);
        StartScreen.tap(detail, "darkroom.photoDetailShare");
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
        GalleryJobTest.settle();
        Intent send = shadowOf(detail).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        try (InputStream in = detail.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertNotNull(BitmapFactory.decodeStream(in));
        }
    }
}
