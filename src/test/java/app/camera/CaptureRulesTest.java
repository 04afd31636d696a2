/*
 * Each test builds its own inputs and checks one capture rule through the code's results. The
 * tests cover RAW mode selection, reference renders refused without their evidence, preset
 * mismatch detection, the filter core's packed frame, the neutral temperature of a calibrated RAW,
 * and the launch task that opens the Pro benefits gate. RECIPE is shared by all of them.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import app.camera.core.WorkflowHolder;
import app.catalog.CameraCatalog;
import com.mm.camera.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules a capture rests on: which RAW evidence a shot gets, which render the photo
 * pipeline accepts for a reference recipe, the recipe's own preset that its options must match,
 * the filter core's frame packet, and the launch's photo history check that opens
 * the Pro benefits gate.
 */
@RunWith(RobolectricTestRunner.class)
public class CaptureRulesTest {
    /**
     * Serves as both the workflow id and the recipe id, so the recipe is checked against its own
     * preset.
     */
    private static final String RECIPE = "mm_camera_mclassic";

    @Test
    public void rawEvidenceFollowsTheCameraAndItsOutputs() {
        WorkflowHolder lens = new WorkflowHolder("mm_camera_mclassic", RECIPE, null, null);
        // With the first flag true the result is a raster fallback whose reason is front_camera.
        CameraCatalog front = ColorTools.selectRawCaptureMode(lens, true, true, true, true);
        assertEquals("raster_fallback", front.kind);
        assertEquals("front_camera", front.reason);
        // With the first flag false and the others true, RAW is chosen and active.
        CameraCatalog raw = ColorTools.selectRawCaptureMode(lens, false, true, true, true);
        assertEquals("bayer_raw", raw.kind);
        assertTrue(raw.active);
        // The camera screen's session has no RAW output.
        CameraCatalog noRawOutput = ColorTools.selectRawCaptureMode(lens, false, true, true, false);
        assertEquals("raster_fallback", noRawOutput.kind);
        assertEquals("raw_unavailable", noRawOutput.reason);
        assertFalse(noRawOutput.active);
        // A null workflow gives no decision at all rather than a fallback.
        assertNull(ColorTools.selectRawCaptureMode(null, false, true, true, true));
    }

    @Test
    public void referenceRecipesRenderOnlyWithTheirEvidence() throws Exception {
        // A tiny gray JPEG; its content doesn't matter, only whether the render is allowed.
        Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        PhotoPipeline pipeline = new PhotoPipeline(RuntimeEnvironment.getApplication(), false);
        try {
            // The reference render fails with an IOException with this exact message when there is
            // no verified session.
            pipeline.renderPhoto(jpeg, RECIPE, "3:4", 1L, 0.0, 0, 0, 0.0, LensAccessory.none(), null);
            fail("a reference recipe rendered without its session");
        } catch (IOException expected) {
            assertEquals("Reference final-photo render requires a verified external-stage session", expected.getMessage());
        }
        // The evidence here is RAW evidence, so handing it to the raster fallback must be refused.
        CameraCatalog raw = ColorTools.selectRawCaptureMode(new WorkflowHolder("mm_camera_mclassic", RECIPE, null, null),
                false, true, true, true);
        try {
            pipeline.renderRasterFallback(jpeg, raw, RECIPE, 1L, 0.0, 0, 0, 0.0, LensAccessory.none(), null, 95);
            fail("RAW evidence passed as raster evidence");
        } catch (IOException expected) {
            assertEquals("Reference raster fallback evidence does not match the recipe", expected.getMessage());
        }
    }

    @Test
    public void aReferenceRecipeIsItsOwnPresetAndItsShaderJobRefusesOtherOptions() {
        // A recipe id names its own settings: 135 Wide's defaults carry its own pattern.
        assertEquals(2, FilterPresets.findPreset("mm_camera_135wide").pattern);
        // findFirstMismatch returns null when the settings equal the recipe's own preset.
        // Otherwise it returns the first differing field name, or "unmapped_recipe" for an unknown
        // id.
        assertNull(RecipeDiffChecker.findFirstMismatch(RECIPE, FilterPresets.findPreset(RECIPE)));
        // frame_type "1" differs from 135n's defaults, which gives the frameType mismatch.
        FilmFilterSettings otherFrame = FilmFilterSettings.create("mm_camera_135n",
                java.util.Collections.singletonMap("frame_type", "1"));
        assertEquals("frameType", RecipeDiffChecker.findFirstMismatch("mm_camera_135n", otherFrame));
        assertEquals("unmapped_recipe", RecipeDiffChecker.findFirstMismatch("mm_unknown", otherFrame));
        // The shader job refuses the changed options before it reaches the renderer.
        Bitmap frame = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        // The job checks the options before rendering, so it fails with a fallback reason and no
        // bitmap.
        RenderOutcome outcome = new ShaderRenderJob("mm_camera_135n", null, true, otherFrame,
                RuntimeEnvironment.getApplication(), frame, 0f, 1L, 0, 0, 1f, false).run();
        assertEquals("unsupported_camera_recipe_options", outcome.fallbackReason);
        assertNull(outcome.bitmap);
    }

    @Test
    public void theFilterCoreFramePacketHasTheCoresLayout() {
        // The core's struct aligns its doubles: 296 bytes, or 340 with the timestamp placement.
        com.mm.camera.filtercore.MMFilterCore.FrameContextV2 frame =
                new com.mm.camera.filtercore.MMFilterCore.FrameContextV2();
        // A known value lets the test find the timestamp's offset in the packed bytes.
        frame.timestampUnixSeconds = 1.5;
        java.nio.ByteBuffer packet = frame.packedV1();
        assertEquals(296, packet.remaining());
        // The packet's int at offset 4 holds its own length, 296.
        assertEquals(296, packet.getInt(4));
        assertEquals(1.5, packet.getDouble(96), 0.0);
        // Changing the timestamp position changes the layout: the packet grows to 340 bytes and
        // the position is written at offset 332.
        frame.timestampPosition = 2;
        packet = frame.packedV1();
        assertEquals(340, packet.remaining());
        assertEquals(3, packet.getInt(0));
        assertEquals(2, packet.getInt(332));
        // A PortraitLight context, even with no faces, goes to the core with the frame.
        frame.portraitLightContext = new com.mm.camera.filtercore.MMFilterCore.PortraitLightContext(
                java.util.Collections.emptyList(), false);
        com.mm.camera.filtercore.MMFilterCore.RecipeHandle recipe = com.mm.camera.filtercore.MMFilterCore.createRecipe(
                new com.mm.camera.filtercore.MMFilterCore.Recipe("portrait", java.util.Collections.emptyList()));
        Bitmap source = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        Bitmap output = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // The call returns 0 for this recipe even with an empty face list.
        assertEquals(0, com.mm.camera.filtercore.MMFilterCore.processRecipeBitmaps(recipe, null, source, output,
                java.util.Collections.emptyList(), frame));
    }

    @Test
    public void aRawNeutralOnTheLocusReadsAsItsTemperature() throws Exception {
        // The 325 mired (3077 K) isotemperature point of the Planckian locus in CIE 1960 uv, as
        // the camera's neutral under identity transforms.
        double u = 0.24792, v = 0.34655, d = 2 * u - 8 * v + 4;
        double x = 3 * u / d, y = 2 * v / d;
        double[] identity = {1, 0, 0, 0, 1, 0, 0, 0, 1};
        RawCalibrationProfile calibration = new RawCalibrationProfile(identity,
                new double[]{x / y, 1, (1 - x - y) / y}, 21, identity, identity, identity, null, null, null, null);
        RawRect area = new RawRect(0, 0, 4, 4, 1);
        RawImageData raw = new RawImageData(4, 4, 8, 2, 1L, new short[16], BayerPattern.RGGB, area, area, area,
                new float[]{0, 0, 0, 0}, 1023, new float[]{2, 1, 1, 2}, calibration, 100, 0.01, 1.8, false, 100, 0, 0, false);
        // 1,000,000 / 325 ≈ 3076.9 K, to within 0.5 K; the tint is zero because the point lies on
        // the locus.
        assertEquals(1_000_000.0 / 325, raw.neutralTemperature, 0.5);
        assertEquals(0.0, raw.neutralTint, 0.01);
    }

    @Test
    public void aPhotoKeptBeforeTheLaunchOpensTheProBenefitsGate() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PromptThrottle gate = ProBenefitsDialog.store;
        // Reset to false so that only the task's run can make the gate eligible.
        gate.eligible = false;
        // A one-element array lets the lambda count calls while the variable itself stays
        // effectively final.
        int[] checks = {0};
        Runnable check = () -> checks[0]++;

        // An empty library: nothing is stored and the prompt is not checked again.
        new ActionTask2(activity.getApplicationContext(), System.currentTimeMillis(), activity, check, 6).run();
        // Runs anything the task posted to the main looper before the checks below.
        ShadowLooper.idleMainLooper();
        assertFalse(gate.eligible);
        assertEquals(0, checks[0]);

        Bitmap photo = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        // One minute before the launch time that the task is given, so the photo counts as kept
        // before the launch.
        long takenAt = System.currentTimeMillis() - 60_000L;
        new FilmRollLibrary(activity).addPhoto(out.toByteArray(), null, null, "photo", "mm_camera_mclassic", RECIPE, takenAt);

        new ActionTask2(activity.getApplicationContext(), System.currentTimeMillis(), activity, check, 6).run();
        ShadowLooper.idleMainLooper();
        assertTrue(gate.eligible);
        // Eligibility is also saved in the mm-pro-benefits preferences.
        assertTrue(activity.getSharedPreferences("mm-pro-benefits", 0).getBoolean("hasSuccessfulPhotoExperience", false));
        // The check runs once, and only after a photo exists.
        assertEquals(1, checks[0]);
    }
}
