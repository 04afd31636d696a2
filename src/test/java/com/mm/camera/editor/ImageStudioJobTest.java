package com.mm.camera.editor;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import com.mm.camera.MainActivity;
import com.mm.camera.StartScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import app.editor.Layer;
import app.editor.PrivacyMask;
import app.editor.Region2;
import app.editor.StudioHistoryEntry;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * J10, the image studio, from the start: consent on the launcher screen, the studio opened with
 * the camera toolbar's intent, a toolbox tool tapped and photos picked; the tool's screen then
 * opens the studio project that the pick recorded (with the extras that its onCreate reads).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageStudioJobTest {
    @Before
    public void arm64Phone() {
        // The vision library ships for arm64-v8a only; the phone stand-in is such a device.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
    }

    /** A 128x96 photo: a white 16 px border around a solid subject of the given colour. */
    static File photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 16; y < 80; y++) for (int x = 16; x < 112; x++) bitmap.setPixel(x, y, color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void await(BooleanSupplier done) throws Exception {
        com.mm.camera.StandIns.await(done, 15000);
    }

    /** From the start to the studio's toolbox, with the intent that the camera toolbar builds. */
    static ImageStudioActivity openStudio() throws Exception {
        StartScreen.installDevice();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        org.robolectric.android.controller.ActivityController<MainActivity> camera =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, launcher).setup();
        ShadowLooper.idleMainLooper();
        Activity main = camera.get();
        StartScreen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "privacy.consent.accept").performClick();
        ShadowLooper.idleMainLooper();
        // The consent's onboarding is not followed here; the studio covers the camera screen,
        // which Android pauses and stops.
        camera.pause().stop();
        Intent intent = new Intent(main, ImageStudioActivity.class);
        intent.putExtra("com.mm.camera.imageStudio.extra.SOURCE", "cameraToolbar");
        return (ImageStudioActivity) StartScreen.launch(ImageStudioActivity.class, intent);
    }

    /** Taps the tool, answers its photo picker with the given files and waits for the project. */
    static StudioHistoryEntry pick(ImageStudioActivity studio, String tool, File... photos) throws Exception {
        StartScreen.find(studio.getWindow().getDecorView(), "imageStudio.tool." + tool).performClick();
        ShadowLooper.idleMainLooper();
        Intent picker = shadowOf(studio).getNextStartedActivityForResult().intent;
        Intent result = new Intent();
        if (photos.length == 1) {
            result.setData(Uri.fromFile(photos[0]));
        } else {
            ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(photos[0]));
            for (int i = 1; i < photos.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(photos[i])));
            result.setClipData(clip);
        }
        shadowOf(studio).receiveResult(picker, Activity.RESULT_OK, result);
        await(() -> studio.activeEntry != null);
        return studio.activeEntry;
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T openTool(Class<T> type, String prefix, StudioHistoryEntry entry) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type);
        intent.putExtra(prefix + "sourcePath", entry.sourcePath);
        intent.putExtra(prefix + "sourceSha256", entry.sourceSha256);
        intent.putExtra(prefix + "projectId", entry.projectId);
        intent.putExtra(prefix + "quickAction", entry.quickAction);
        intent.putExtra(prefix + "launchSource", entry.launchSource);
        return (T) StartScreen.launch(type, intent);
    }

    static String sha256(byte[] bytes) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }

    /** A new studio screen over the same app, opened as the camera toolbar opens it. */
    static ImageStudioActivity studio() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageStudioActivity.class);
        intent.putExtra("com.mm.camera.imageStudio.extra.SOURCE", "cameraToolbar");
        return (ImageStudioActivity) StartScreen.launch(ImageStudioActivity.class, intent);
    }

    @Test
    public void studioRunsItsToolsOnPickedPhotos() throws Exception {
        // The studio opens a photo: the pick is copied into the library and recorded.
        ImageStudioActivity studio = openStudio();
        File red = photo("red.png", Color.RED);
        File blue = photo("blue.png", Color.BLUE);
        StudioHistoryEntry entry = pick(studio, "dehaze", red);
        byte[] original = Files.readAllBytes(red.toPath());
        assertEquals(sha256(original), entry.sourceSha256);
        assertArrayEquals(original, Files.readAllBytes(new File(entry.sourcePath).toPath()));
        assertTrue(studio.projectStore.loadHistory().stream()
                .anyMatch(e -> ((StudioHistoryEntry) e).projectId.equals(entry.projectId)));

        // Output: the two photos are resized to 96x72, converted to PNG and shared.
        StudioHistoryEntry batch = pick(studio(), "resize", red, blue);
        assertEquals(2, batch.sourceCount);
        ImageStudioOutputActivity output = openTool(ImageStudioOutputActivity.class, "imageStudio.output.", batch);
        await(() -> output.settings != null && !output.outputPreview.workspace.busy);
        // The preview of the first photo (EXIF orientation 1) keeps its size: nothing is turned.
        assertEquals(128, output.outputPreview.preview.getWidth());
        assertEquals(96, output.outputPreview.preview.getHeight());
        View root = output.getWindow().getDecorView();
        StartScreen.tap(output, "imageStudio.outputFormat.png");
        ((EditText) StartScreen.find(root, "imageStudio.outputWidth")).setText("96");
        ((EditText) StartScreen.find(root, "imageStudio.outputHeight")).setText("72");
        StartScreen.tap(output, "imageStudio.shareOrSaveToFiles");
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(output).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(2, uris.size());
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            assertEquals("com.mm.camera.image-studio-share", uris.get(i).getAuthority());
            try (InputStream in = output.getContentResolver().openInputStream(uris.get(i))) {
                byte[] bytes = in.readAllBytes();
                assertEquals((byte) 0x89, bytes[0]);
                assertEquals('P', bytes[1]);
                Bitmap shared = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                assertEquals(96, shared.getWidth());
                assertEquals(72, shared.getHeight());
                assertEquals(colors[i], shared.getPixel(48, 36));
                assertEquals(Color.WHITE, shared.getPixel(1, 1));
            }
        }

        // Cutout: the photo is segmented by the mmvision stand-in into a mask of the preview's size.
        StudioHistoryEntry person = pick(studio(), "personCutout", blue);
        ImageStudioCutoutActivity cutout = openTool(ImageStudioCutoutActivity.class, "imageStudio.cutout.", person);
        await(() -> cutout.backgroundSession != null);
        assertEquals(cutout.sourceBitmap.getWidth(), cutout.backgroundSession.width);
        assertEquals(cutout.sourceBitmap.getHeight(), cutout.backgroundSession.height);
        assertEquals(Color.BLUE, cutout.sourceBitmap.getPixel(cutout.sourceBitmap.getWidth() / 2, cutout.sourceBitmap.getHeight() / 2));
        // The subject is separated: the mask covers the blue square and leaves the white border out.
        assertTrue(cutout.backgroundSession.hasSubject);
        assertEquals(255, cutout.backgroundSession.mask[48 * 128 + 64] & 0xFF);
        assertEquals(0, cutout.backgroundSession.mask[4 * 128 + 4] & 0xFF);

        // Design, enhancement and privacy open their projects on the picked photo.
        StudioHistoryEntry text = pick(studio(), "textDesign", red);
        ImageStudioDesignActivity design = openTool(ImageStudioDesignActivity.class, "imageStudio.design.", text);
        await(() -> design.project != null);
        assertEquals(text.projectId, design.project.getProjectId());
        assertEquals("textDesign", design.project.getQuickAction());
        StudioHistoryEntry dehaze = pick(studio(), "dehaze", red);
        ImageStudioEnhancementActivity enhancement = openTool(ImageStudioEnhancementActivity.class, "imageStudio.enhancement.", dehaze);
        await(() -> enhancement.project != null);
        assertNotNull(enhancement.project.readEnhancements().findStep("dehaze"));
        StudioHistoryEntry mosaic = pick(studio(), "mosaicMask", blue);
        ImageStudioPrivacyActivity privacy = openTool(ImageStudioPrivacyActivity.class, "imageStudio.privacy.", mosaic);
        await(() -> privacy.projectSession != null);
        assertEquals(mosaic.projectId, privacy.projectSession.getProjectId());

        // Collage: both photos are laid out in the template.
        StudioHistoryEntry grid = pick(studio(), "smartGrid", red, blue);
        ImageStudioCollageActivity collage = openTool(ImageStudioCollageActivity.class, "imageStudio.collage.", grid);
        await(() -> collage.project != null && !collage.editorView.loading);
        assertEquals(2, collage.project.sources().size());
        assertNotNull(collage.project.state().templateIdentifier);
    }

    /** Taps the screen's export button and returns the image that the export adds to the library. */
    static Bitmap export(Activity screen, String tag) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MMCameraLibrary/Local/library/rendered");
        java.util.List<String> before = dir.list() == null ? java.util.List.of() : java.util.List.of(dir.list());
        StartScreen.tap(screen, tag);
        File[] added = new File[1];
        await(() -> {
            File[] files = dir.listFiles();
            // The library writes name.jpg.tmp first and renames it when complete.
            if (files != null) for (File f : files) if (!before.contains(f.getName()) && !f.getName().endsWith(".tmp")) added[0] = f;
            return added[0] != null;
        });
        return BitmapFactory.decodeFile(added[0].getPath());
    }

    /** Pixels of the region (fractions of the image) that differ from color by more than 60 in a channel. */
    static int differing(Bitmap image, double left, double top, double right, double bottom, int color) {
        int count = 0;
        for (int y = (int) (top * image.getHeight()); y < (int) (bottom * image.getHeight()); y++) {
            for (int x = (int) (left * image.getWidth()); x < (int) (right * image.getWidth()); x++) {
                int p = image.getPixel(x, y);
                if (Math.abs(Color.red(p) - Color.red(color)) > 60 || Math.abs(Color.green(p) - Color.green(color)) > 60
                        || Math.abs(Color.blue(p) - Color.blue(color)) > 60) count++;
            }
        }
        return count;
    }

    /** Share of the pixels in the region (fractions of the image) whose grey differs by more than 60. */
    static double changed(Bitmap image, Bitmap source, double left, double top, double right, double bottom) {
        int count = 0, total = 0;
        for (int y = (int) Math.ceil(top * image.getHeight()); y < (int) (bottom * image.getHeight()); y++) {
            for (int x = (int) Math.ceil(left * image.getWidth()); x < (int) (right * image.getWidth()); x++, total++) {
                if (Math.abs(Color.green(image.getPixel(x, y)) - Color.green(source.getPixel(x, y))) > 60) count++;
            }
        }
        return (double) count / total;
    }

    @Test
    public void panelsChangeTheSavedOrShownPhoto() throws Exception {
        ImageStudioActivity studio = openStudio();
        File red = photo("red.png", Color.RED);

        // Design: Add text places a text layer; an empty text stays an empty layer; typed text is
        // drawn into the saved JPEG.
        StudioHistoryEntry text = pick(studio, "textDesign", red);
        ImageStudioDesignActivity design = openTool(ImageStudioDesignActivity.class, "imageStudio.design.", text);
        await(() -> design.project != null && !design.workspace.busy);
        // The quick action's title layer is deleted first, so only the added text can draw glyphs.
        StartScreen.tap(design, "imageStudio.design.delete");
        assertTrue(design.project.readLayerState().layers.isEmpty());
        StartScreen.tap(design, "imageStudio.design.addText");
        Layer layer = design.project.readLayerState().findLayer(design.workspace.selectedLayerId);
        assertEquals("text", layer.kind);
        EditText input = (EditText) StartScreen.find(design.getWindow().getDecorView(), "imageStudio.design.textInput");
        input.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("", design.project.readLayerState().findLayer(layer.layerId).text);
        input.setText("HELLO");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("HELLO", design.project.readLayerState().findLayer(layer.layerId).text);
        Bitmap saved = export(design, "imageStudio.design.export");
        // The layer's box (0.12..0.88 x 0.08..0.22) holds dark glyphs; the middle stays red.
        assertTrue(differing(saved, 0.12, 0.08, 0.88, 0.22, Color.RED) > 20);
        assertEquals(0, differing(saved, 0.3, 0.4, 0.7, 0.6, Color.RED));

        // Enhancement: the intensity slider, released at its end, is stored in the project and a
        // new preview is rendered for it.
        StudioHistoryEntry dehaze = pick(studio(), "dehaze", photo("muted.png", Color.rgb(150, 130, 110)));
        ImageStudioEnhancementActivity enhancement = openTool(ImageStudioEnhancementActivity.class, "imageStudio.enhancement.", dehaze);
        await(() -> enhancement.project != null && enhancement.workspace.previewBitmap != null && !enhancement.workspace.overlayVisible);
        Bitmap preview = enhancement.workspace.previewBitmap;
        assertEquals(0.5, enhancement.project.readEnhancements().findStep("dehaze").strength, 1e-9);
        SeekBar intensity = (SeekBar) StartScreen.find(enhancement.getWindow().getDecorView(), "imageStudio.enhancement.intensity");
        intensity.setProgress(1000);
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        await(() -> enhancement.workspace.previewBitmap != preview);
        assertEquals(1.0, enhancement.project.readEnhancements().findStep("dehaze").strength, 1e-9);
        assertEquals(1.0, enhancement.workspace.state.findStep("dehaze").strength, 1e-9);

        // Privacy: Done saves the photo with the project's region mosaicked (cells averaging the
        // 2 px checker to grey) and the rest as it was.
        Bitmap checker = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 128; x++) checker.setPixel(x, y, (x / 2 + y / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
        File checkerPhoto = new File(RuntimeEnvironment.getApplication().getCacheDir(), "checker.png");
        try (FileOutputStream out = new FileOutputStream(checkerPhoto)) {
            checker.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StudioHistoryEntry mosaic = pick(studio(), "mosaicMask", checkerPhoto);
        ImageStudioPrivacyActivity privacy = openTool(ImageStudioPrivacyActivity.class, "imageStudio.privacy.", mosaic);
        await(() -> privacy.projectSession != null && !privacy.privacyPanel.overlayVisible);
        PrivacyMask region = ((Region2) privacy.projectSession.getPrivacyRegions().get(0)).regionShape;
        assertEquals("mosaic", region.effect);
        Bitmap masked = export(privacy, "imageStudio.privacy.export");
        double inside = changed(masked, checker, region.x, region.y, region.x + region.width, region.y + region.height);
        double outside = changed(masked, checker, 0, 0, 1, region.y - 0.05);
        assertTrue(inside > 0.9);
        assertTrue(outside < 0.02);
    }

}
