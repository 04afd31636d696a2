package com.mm.camera.editor;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.SeekBar;

import com.mm.camera.CameraFlow;
import com.mm.camera.StartScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.editor.Layer;
import app.editor.PrivacyMask;
import app.editor.PrivacyWorkspace;
import app.editor.Region2;
import app.editor.StudioHistoryEntry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The image studio, from the start: consent, onboarding, the camera screen's studio button,
 * then each toolbox tile with its photos picked; the studio opens the tool's screen on the project
 * that the pick made, the tool does its work and saves it into the library (or shares it), and
 * the studio hears back.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageStudioJobTest {
    /** A 128x96 photo: a white 16 px border around a solid subject of the given colour. */
    static File photo(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        for (int y = 16; y < 80; y++) for (int x = 16; x < 112; x++) bitmap.setPixel(x, y, color);
        return write(name, bitmap);
    }

    static File write(String name, Bitmap bitmap) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    static void await(BooleanSupplier done) throws Exception {
        com.mm.camera.StandIns.await(done, 15000);
    }

    /** From the start (consent, onboarding, Pro) to the camera screen's studio button. */
    static ImageStudioActivity openStudio() throws Exception {
        return (ImageStudioActivity) StartScreen.tap(CameraFlow.start(), "camera.imageStudioButton");
    }

    /** Taps the tool's tile, answers the photo picker with the photos and returns the screen that opens. */
    static Activity open(ImageStudioActivity studio, String tool, File... photos) throws Exception {
        StartScreen.tap(studio, "imageStudio.tool." + tool);
        String[] paths = new String[photos.length];
        for (int i = 0; i < photos.length; i++) paths[i] = photos[i].getPath();
        // The studio copies the photos on its own thread, then opens the tool's screen.
        Activity screen = StartScreen.pick(studio, paths);
        if (screen == studio) {
            await(() -> shadowOf(studio).peekNextStartedActivity() != null);
            screen = StartScreen.follow(studio);
        }
        assertEquals(tool, screen.getIntent().getStringExtra("com.mm.camera.editor.route.QUICK_ACTION"));
        return screen;
    }

    /** The tool screen closes after its save; the studio, back on its toolbox, touches the project. */
    static void backToStudio(Activity screen, ImageStudioActivity studio) throws Exception {
        String projectId = screen.getIntent().getStringExtra("com.mm.camera.editor.extra.PROJECT_ID");
        await(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return screen.isFinishing();
        });
        assertEquals(studio, StartScreen.follow(screen));
        StudioHistoryEntry entry = (StudioHistoryEntry) studio.projectStore.loadHistory().stream()
                .filter(e -> ((StudioHistoryEntry) e).projectId.equals(projectId)).findFirst().get();
        assertTrue(entry.updatedAt > entry.createdAt);
        assertNull(studio.pendingPhotoEditorProject);
    }

    /** Taps the screen's save button and returns the image that the save adds to the library. */
    static Bitmap save(Activity screen, String tag) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "MMCameraLibrary/Local/library/rendered");
        List<String> before = dir.list() == null ? List.of() : List.of(dir.list());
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
    public void eachToolOpensFromTheToolboxAndSavesItsWork() throws Exception {
        ImageStudioActivity studio = openStudio();
        File red = photo("red.png", Color.RED);
        File blue = photo("blue.png", Color.BLUE);

        // Collage: a pick of no photos starts nothing and one photo is refused (a grid takes 2 to 12).
        StartScreen.tap(studio, "imageStudio.tool.smartGrid");
        StartScreen.pick(studio);
        StartScreen.tap(studio, "imageStudio.tool.smartGrid");
        StartScreen.pick(studio, red.getPath());
        assertEquals(studio.getString(2131689781) + "\n" + studio.getString(2131689780, 2, 12), ShadowToast.getTextOfLatestToast());
        assertEquals(0, studio.projectStore.loadHistory().size());
        // Two photos are laid out side by side and saved as one image.
        ImageStudioCollageActivity collage = (ImageStudioCollageActivity) open(studio, "smartGrid", red, blue);
        await(() -> collage.project != null && !collage.editorView.loading);
        assertEquals(2, collage.project.sources().size());
        Bitmap grid = save(collage, "imageStudio.collage.save");
        assertEquals(0, differing(grid, 0.2, 0.4, 0.3, 0.6, Color.RED));
        assertEquals(0, differing(grid, 0.7, 0.4, 0.8, 0.6, Color.BLUE));
        backToStudio(collage, studio);

        // Cutout: the mmvision stand-in separates the subject (the blue square, not the white
        // border), and the export saves it.
        ImageStudioCutoutActivity cutout = (ImageStudioCutoutActivity) open(studio, "personCutout", blue);
        await(() -> cutout.backgroundSession != null && !cutout.editorView.controlPanel.locked);
        assertTrue(cutout.backgroundSession.hasSubject);
        assertEquals(255, cutout.backgroundSession.mask[48 * 128 + 64] & 0xFF);
        assertEquals(0, cutout.backgroundSession.mask[4 * 128 + 4] & 0xFF);
        Bitmap person = save(cutout, "imageStudio.cutout.export");
        assertEquals(0, differing(person, 0.3, 0.4, 0.7, 0.6, Color.BLUE));
        backToStudio(cutout, studio);

        // Design: the quick action's title layer deleted, Add text places a text layer, and the
        // typed text is drawn into the saved photo.
        ImageStudioDesignActivity design = (ImageStudioDesignActivity) open(studio, "textDesign", red);
        await(() -> design.project != null && !design.workspace.busy);
        StartScreen.tap(design, "imageStudio.design.delete");
        assertTrue(design.project.readLayerState().layers.isEmpty());
        StartScreen.tap(design, "imageStudio.design.addText");
        Layer layer = design.project.readLayerState().findLayer(design.workspace.selectedLayerId);
        assertEquals("text", layer.kind);
        ((EditText) StartScreen.find(design.getWindow().getDecorView(), "imageStudio.design.textInput")).setText("HELLO");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("HELLO", design.project.readLayerState().findLayer(layer.layerId).text);
        Bitmap text = save(design, "imageStudio.design.export");
        // The layer's box (0.12..0.88 x 0.08..0.22) holds dark glyphs; the middle stays red.
        assertTrue(differing(text, 0.12, 0.08, 0.88, 0.22, Color.RED) > 20);
        assertEquals(0, differing(text, 0.3, 0.4, 0.7, 0.6, Color.RED));
        backToStudio(design, studio);

        // Privacy: Done saves the photo with the project's region mosaicked (cells averaging the
        // 2 px checker to grey) and the rest as it was.
        Bitmap checker = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 128; x++) checker.setPixel(x, y, (x / 2 + y / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
        ImageStudioPrivacyActivity privacy = (ImageStudioPrivacyActivity) open(studio, "mosaicMask", write("checker.png", checker));
        await(() -> privacy.projectSession != null && !privacy.privacyPanel.overlayVisible);
        PrivacyMask region = ((Region2) privacy.projectSession.getPrivacyRegions().get(0)).regionShape;
        assertEquals("mosaic", region.effect);
        Bitmap masked = save(privacy, "imageStudio.privacy.export");
        assertTrue(changed(masked, checker, region.x, region.y, region.x + region.width, region.y + region.height) > 0.9);
        assertTrue(changed(masked, checker, 0, 0, 1, region.y - 0.05) < 0.02);
        backToStudio(privacy, studio);

        // Enhancement: the intensity slider, released at its end, is stored and rendered.
        ImageStudioEnhancementActivity enhancement = (ImageStudioEnhancementActivity) open(studio, "dehaze",
                photo("muted.png", Color.rgb(150, 130, 110)));
        await(() -> enhancement.project != null && enhancement.workspace.previewBitmap != null && !enhancement.workspace.overlayVisible);
        Bitmap preview = enhancement.workspace.previewBitmap;
        assertEquals(0.5, enhancement.project.readEnhancements().findStep("dehaze").strength, 1e-9);
        SeekBar intensity = (SeekBar) StartScreen.find(enhancement.getWindow().getDecorView(), "imageStudio.enhancement.intensity");
        intensity.setProgress(1000);
        shadowOf(intensity).getOnSeekBarChangeListener().onStopTrackingTouch(intensity);
        await(() -> enhancement.workspace.previewBitmap != preview);
        assertEquals(1.0, enhancement.project.readEnhancements().findStep("dehaze").strength, 1e-9);
        // Export saves the photo at its size; its pixels come from the GPU pass, which the host
        // does not draw.
        Bitmap enhanced = save(enhancement, "imageStudio.enhancement.export");
        assertEquals(128, enhanced.getWidth());
        assertEquals(96, enhanced.getHeight());
        backToStudio(enhancement, studio);

        // Output: the two photos are resized to 96x72, converted to PNG and shared.
        ImageStudioOutputActivity output = (ImageStudioOutputActivity) open(studio, "resize", red, blue);
        await(() -> output.settings != null && !output.outputPreview.workspace.busy);
        // The preview of the first photo (EXIF orientation 1) keeps its size: nothing is turned.
        assertEquals(128, output.outputPreview.preview.getWidth());
        assertEquals(96, output.outputPreview.preview.getHeight());
        StartScreen.tap(output, "imageStudio.outputFormat.png");
        ((EditText) StartScreen.find(output.getWindow().getDecorView(), "imageStudio.outputWidth")).setText("96");
        ((EditText) StartScreen.find(output.getWindow().getDecorView(), "imageStudio.outputHeight")).setText("72");
        StartScreen.tap(output, "imageStudio.shareOrSaveToFiles");
        Intent[] chooser = new Intent[1];
        await(() -> (chooser[0] = shadowOf(output).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        int[] colors = {Color.RED, Color.BLUE};
        assertEquals(2, uris.size());
        for (int i = 0; i < 2; i++) {
            assertEquals("com.mm.camera.image-studio-share", uris.get(i).getAuthority());
            try (InputStream in = output.getContentResolver().openInputStream(uris.get(i))) {
                byte[] bytes = in.readAllBytes();
                assertEquals('P', bytes[1]);
                Bitmap shared = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                assertEquals(96, shared.getWidth());
                assertEquals(72, shared.getHeight());
                assertEquals(colors[i], shared.getPixel(48, 36));
                assertEquals(Color.WHITE, shared.getPixel(1, 1));
            }
        }
    }

    @Test
    public void collageSwapExchangesTheSelectedPhotoWithTheNext() throws Exception {
        ImageStudioActivity studio = openStudio();
        ImageStudioCollageActivity collage = (ImageStudioCollageActivity) open(studio, "smartGrid",
                photo("red.png", Color.RED), photo("blue.png", Color.BLUE));
        await(() -> collage.project != null && !collage.editorView.loading);
        // Before a photo is chosen swap has no pair: the tap does nothing.
        StartScreen.tap(collage, "imageStudio.collage.swap");
        assertEquals(0, collage.project.state().layers.get(0).sourceIndex);
        // A tap on the left photo chooses it; swap then exchanges it with the right one.
        CollageOverlayView canvas = collage.editorView.canvasView;
        int[] at = new int[2];
        canvas.getLocationInWindow(at);
        StartScreen.touch(collage, at[0] + canvas.getWidth() / 4f, at[1] + canvas.getHeight() / 2f);
        await(() -> collage.project.state().selectedLayer == 0 && !collage.editorView.loading);
        StartScreen.tap(collage, "imageStudio.collage.swap");
        await(() -> !collage.editorView.loading);
        Bitmap grid = save(collage, "imageStudio.collage.save");
        assertEquals(0, differing(grid, 0.2, 0.4, 0.3, 0.6, Color.BLUE));
        assertEquals(0, differing(grid, 0.7, 0.4, 0.8, 0.6, Color.RED));
    }

    @Test
    public void privacyBrushSizeSetsTheStrokeWidth() throws Exception {
        Bitmap checker = Bitmap.createBitmap(128, 96, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 128; x++) checker.setPixel(x, y, (x / 2 + y / 2) % 2 == 0 ? Color.BLACK : Color.WHITE);
        ImageStudioPrivacyActivity privacy = (ImageStudioPrivacyActivity) open(openStudio(), "mosaicMask", write("checker.png", checker));
        PrivacyWorkspace workspace = privacy.privacyPanel;
        await(() -> privacy.projectSession != null && !workspace.overlayVisible);
        StartScreen.tap(privacy, "imageStudio.removal.shape.brush");
        await(() -> "brush".equals(workspace.currentRegion.shape));
        // The slider at its end sets a brush of 20% of the shorter side (19 px of 96).
        SeekBar size = (SeekBar) StartScreen.find(privacy.getWindow().getDecorView(), "imageStudio.privacy.brushSize");
        size.setProgress(1000);
        shadowOf(size).getOnSeekBarChangeListener().onStopTrackingTouch(size);
        assertEquals(0.20, workspace.currentRegion.brushWidth, 1e-9);
        assertEquals(1000, size.getProgress());
        // A dab in the middle of the photo is mosaicked 19 px wide, not the 5 px it started at.
        int[] at = new int[2];
        workspace.getLocationInWindow(at);
        StartScreen.touch(privacy, at[0] + workspace.imageBounds.centerX(), at[1] + workspace.imageBounds.centerY());
        Bitmap masked = save(privacy, "imageStudio.privacy.export");
        assertTrue(changed(masked, checker, 0.45, 0.44, 0.55, 0.56) > 0.9);
    }
}
