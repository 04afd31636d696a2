package app.camera;

import android.content.Context;
import android.graphics.Bitmap;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreTimestampProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/**
 * The date-stamp watermark pass. The main render runs with the stamp off; this pass then draws the
 * stamp over the finished frame with a one-operation FilterCore recipe (the C35 stamp, or the
 * Tape 90 stamp for VHS looks). The shared instance and its recipes are guarded by the class lock.
 */
public final class WatermarkRenderer {
    static WatermarkRenderer instance;

    private final Context context;
    private MMFilterCore.RecipeHandle originalRecipe;
    private MMFilterCore.RecipeHandle vhsRecipe;

    public WatermarkRenderer(Context context) {
        this.context = context;
    }

    /** The stamp recipe, created once per look. */
    public MMFilterCore.RecipeHandle getRecipe(boolean vhs) {
        if (vhs) {
            if (vhsRecipe == null) {
                vhsRecipe = createRecipe("vhs_watermark", EffectType.TAPE90_TIMESTAMP,
                        MMFilterCoreTimestampProvider.TAPE90_ASSET);
            }
            return vhsRecipe;
        }
        if (originalRecipe == null) {
            originalRecipe = createRecipe("original_watermark", EffectType.C35_TIMESTAMP,
                    MMFilterCoreTimestampProvider.C35_ASSET);
        }
        return originalRecipe;
    }

    private static MMFilterCore.RecipeHandle createRecipe(String name, EffectType stage, String asset) {
        MMFilterCore.RecipeOperation operation = new MMFilterCore.RecipeOperation(stage.ordinal(), asset,
                0, 1f, new float[0], new int[0], 0, 0f, 0f, Collections.<String>emptyList());
        return MMFilterCore.createRecipe(new MMFilterCore.Recipe(name, Collections.singletonList(operation)));
    }

    /**
     * The static assets of a stamp style. The stamp image itself is dynamic (it depends on the
     * frame's time and size), so a style without a stamp, or the core's own glyphs, need none.
     */
    public List loadAssets(int timestampStyle) {
        return new ArrayList<MMFilterCore.Asset>();
    }

    /** Adds the rendered stamp image of the frame's time at the given output size. */
    private List loadAssets(int timestampStyle, boolean vhs, int width, int height,
                            MMFilterCore.FrameContextV2 frame) throws IOException {
        List assets = loadAssets(timestampStyle);
        MMFilterCoreTimestampProvider provider = new MMFilterCoreTimestampProvider(
                new MMFilterCoreTimestampProvider.Request(width, height, frame.timestampUnixSeconds,
                        frame.timestampTimeZoneOffsetMinutes,
                        Math.max(1, Math.min(4, frame.timestampOrientation + 1)), true));
        if (vhs) {
            assets.add(provider.load(MMFilterCoreTimestampProvider.TAPE90_PROVIDER,
                    MMFilterCoreTimestampProvider.TAPE90_ASSET));
        } else {
            assets.add(provider.load(MMFilterCoreTimestampProvider.C35_PROVIDER,
                    MMFilterCoreTimestampProvider.C35_ASSET));
        }
        return assets;
    }

    public static void checkStatus(int status) throws IOException {
        if (status != 0) {
            throw new IOException("FilterCore watermark: " + MMFilterCore.statusMessage(status));
        }
    }

    /** A frame context for a stamp at the given time, with the settings' film and stamp options. */
    public static MMFilterCore.FrameContextV2 buildFrameContext(FilmFilterSettings settings,
                                                                double unixSeconds, double seed) {
        MMFilterCore.FrameContextV2 frame = new MMFilterCore.FrameContextV2();
        frame.randomSeed = ((long) seed) & 0xFFFFFFFFL;
        frame.timestampUnixSeconds = unixSeconds;
        frame.timestampTimeZoneOffsetMinutes = TimeZone.getDefault()
                .getOffset((long) (unixSeconds * 1_000.0)) / 60_000;
        frame.recipeVersion = 1L;
        if (settings != null) {
            settings.applyTo(frame);
        }
        return frame;
    }

    /** Draws the frame's stamp in place on a rendered bitmap; does nothing when the stamp is off. */
    public static void applyWatermark(Context context, Bitmap output, String recipeId,
                                      MMFilterCore.FrameContextV2 frame) throws IOException {
        if (frame == null || frame.timestampEnabled == 0 || frame.timestampStyle == 0) {
            return;
        }
        if (!Double.isFinite(frame.timestampUnixSeconds) || frame.timestampUnixSeconds < 0) {
            return;
        }
        boolean vhs = recipeId != null && recipeId.contains("vhs");
        synchronized (WatermarkRenderer.class) {
            if (instance == null) {
                instance = new WatermarkRenderer(context.getApplicationContext());
            }
            MMFilterCore.RecipeHandle recipe = instance.getRecipe(vhs);
            List assets = instance.loadAssets(frame.timestampStyle, vhs,
                    output.getWidth(), output.getHeight(), frame);
            // The core takes distinct source and destination bitmaps, so the frame is copied first.
            Bitmap source = output.copy(Bitmap.Config.ARGB_8888, false);
            if (source == null) {
                throw new IOException("Unable to copy the frame for the watermark");
            }
            try {
                checkStatus(MMFilterCore.processRecipeBitmaps(recipe, null, source, output, assets, frame));
            } finally {
                source.recycle();
            }
        }
    }
}
