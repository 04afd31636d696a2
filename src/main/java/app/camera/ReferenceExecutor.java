package app.camera;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.util.LinkedHashMap;

/**
 * Loads the typed Reference textures (the date glyphs among them) through the preview builder.
 * textureCache holds the textures this executor keeps itself, by their asset identity; a texture
 * that loadTextureTimed returns belongs to the caller and is not cached here.
 */
public final class ReferenceExecutor {
    public final RecipePreviewBuilder builder;
    public final LinkedHashMap<AssetReference, GpuTexture> textureCache = new LinkedHashMap<>();

    public ReferenceExecutor(RecipePreviewBuilder builder) {
        this.builder = builder;
    }

    /** The identity of a date-glyph texture: its resource path and the glyph's logical name. */
    public static AssetReference dateResourceIdentity(CandidateResource asset) {
        return new AssetReference(asset.resourcePath, asset.logicalName, 0);
    }

    /** Builds the texture of asset, and logs a load that took longer than the options allow. */
    public GpuTexture loadTextureTimed(CandidateResource asset, TextureLoadOptions options) throws IOException {
        long start = SystemClock.elapsedRealtime();
        GpuTexture texture = RecipePreviewBuilder.buildTypedReferenceTexture(builder, asset);
        long elapsed = SystemClock.elapsedRealtime() - start;
        if (options != null && elapsed > options.budgetMillis) {
            Log.w("ReferenceExecutor", "Typed Reference texture " + asset.logicalName + " took " + elapsed + " ms");
        }
        return texture;
    }
}
