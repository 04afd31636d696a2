/*
 * Wraps one filter-core recipe that filters video frames at a fixed output size. The constructor
 * decorates the recipe JSON with the lens accessory, creates the native recipe and render state,
 * and fills a frame context from the seed, timestamp, presets and accessory. It then asks the core
 * for the output size, allocates one direct output buffer of that size and loads the recipe's
 * assets. renderFrame runs the recipe on each frame into that same buffer, adding a watermark pass
 * when the context asks for one. close releases the native handles.
 */
package app.camera;

import android.content.Context;

import com.mm.camera.filtercore.MMFilterCore;
import com.mm.camera.filtercore.MMFilterCoreAssetManifest;
import com.mm.camera.filtercore.MMFilterCoreTimestampProvider;

import imaging.ComponentState;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

public final class VideoFilterSession implements AutoCloseable {
	public final Context context;
	public final String recipeId;
	public final MMFilterCore.RecipeHandle recipe;
	public final MMFilterCore.RenderState renderState;
	public final MMFilterCore.FrameContextV2 frameContext;
	public final int width;
	public final int height;
	public final int optionMode;
	public final int frameSpacing;
	public final List assets;
	public final int outputWidth;
	public final int outputHeight;
	public final int outputStride;
	public final ByteBuffer outputBuffer;
	public boolean closed;

	public VideoFilterSession(Context context, ByteBuffer bytes, String recipeId, int width, int height, long recipeSeed, double timestampUnixSeconds, int timestampFormat, int originalCaptureStyle, float highlightDiffusionStrength, LensAccessory accessory, FilmFilterSettings settings) throws IOException {
		if (width <= 0 || height <= 0) throw new IOException("Video input size is invalid");
		this.width = width;
		this.height = height;
		this.context = context.getApplicationContext();
		this.recipeId = recipeId;
		ByteBuffer decoratedJson = AccessoryRecipes.decorateRecipe(context, bytes, recipeId, accessory);
		recipe = MMFilterCore.createRecipeJSON(decoratedJson, recipeId);
		renderState = new MMFilterCore.RenderState();
		frameContext = new MMFilterCore.FrameContextV2();
		frameContext.outputPurpose = 5;
		// Keeps only the low 32 bits, so a seed of -1 becomes 4294967295.
		frameContext.randomSeed = recipeSeed & 0xFFFF_FFFFL;
		frameContext.timestampUnixSeconds = timestampUnixSeconds;
		long timestampMillis = (long) (timestampUnixSeconds * 1000.0);
		// getOffset returns milliseconds, so an offset of 3,600,000 becomes 60 minutes. Passing
		// the capture time picks the offset, including any daylight saving, in effect at that
		// moment.
		frameContext.timestampTimeZoneOffsetMinutes = TimeZone.getDefault().getOffset(timestampMillis) / 60_000;
		frameContext.timestampEnabled = 0;
		int[] outputSize;
		try {
			PhotoPipeline.validateTimestampFormat(timestampFormat);
			frameContext.timestampFormat = timestampFormat;
			frameContext.recipeVersion = 1L;
			frameContext.originalCaptureStyle = originalCaptureStyle;
			frameContext.highlightDiffusionStrength = highlightDiffusionStrength;
			FilterPresets.applyPreset(recipeId, settings, frameContext);
			accessory.applyTo(frameContext);
			optionMode = frameContext.optionMode;
			frameSpacing = frameContext.frameSpacing;
			outputSize = MMFilterCore.outputSize(recipe, width, height, frameContext);
		} catch (Throwable error) {
			close();
			throw error;
		}
		// The core must report exactly a width and a height, each at least 2.
		if (outputSize == null || outputSize.length != 2 || outputSize[0] < 2 || outputSize[1] < 2) {
			close();
			throw new IOException("FilterCore returned an invalid video output size");
		}
		outputWidth = outputSize[0];
		outputHeight = outputSize[1];
		// multiplyExact throws ArithmeticException instead of wrapping. At 1920 by 1080 the stride
		// is 7680 bytes and the buffer 8,294,400 bytes.
		outputStride = Math.multiplyExact(outputWidth, 4);
		outputBuffer = ByteBuffer.allocateDirect(Math.multiplyExact(outputStride, outputHeight)).order(ByteOrder.nativeOrder());
		try {
			MMFilterCoreAssetManifest manifest = MMFilterCoreAssetManifest.load(ProtectedResources.getStore(context), "CCDCamera/Resources/Recipes/filter_core_assets.json");
			MMFilterCoreTimestampProvider.Request request = new MMFilterCoreTimestampProvider.Request(outputWidth, outputHeight, timestampUnixSeconds, frameContext.timestampTimeZoneOffsetMinutes, 1, false);
			MMFilterCoreTimestampProvider provider = new MMFilterCoreTimestampProvider(request);
			assets = AccessoryRecipes.loadAccessoryAssets(context, recipe, manifest, provider);
		} catch (IOException | RuntimeException | OutOfMemoryError error) {
			close();
			throw error;
		}
	}

	/**
	 * Filters one frame of 4 bytes per pixel with rows inputWidth * 4 bytes long. The returned
	 * state points at the session's single output buffer, so the next call overwrites what the
	 * previous call returned.
	 */
	public ComponentState renderFrame(ByteBuffer input, int inputWidth, int inputHeight, long frameIndex, double timeSeconds, int optionMode, int frameSpacing, long[] reserved) throws IOException {
		if (closed) throw new IOException("Video FilterCore session is closed");
		// The capacity product is computed in long, so a large width times height cannot overflow
		// int. The input must also be direct and positioned at 0.
		if (input == null || !input.isDirect() || input.position() != 0 || inputWidth <= 0 || inputHeight <= 0 || input.capacity() < (long) inputWidth * (long) inputHeight * 4L) throw new IOException("Video FilterCore input buffer is invalid");
		frameContext.frameIndex = frameIndex;
		frameContext.timeSeconds = timeSeconds;
		frameContext.optionMode = optionMode;
		frameContext.frameSpacing = frameSpacing;
		// Reserved values are zeroed each frame so none carry over from the previous frame, and a
		// non-null array must match the context's length exactly.
		Arrays.fill(frameContext.reserved, 0L);
		if (reserved != null) {
			if (reserved.length != frameContext.reserved.length) throw new IOException("FilterCore reserved context must contain eight values");
			System.arraycopy(reserved, 0, frameContext.reserved, 0, reserved.length);
		}
		int[] size = MMFilterCore.outputSize(recipe, inputWidth, inputHeight, frameContext);
		// The output buffer was sized once at construction, so a frame for which the core reports
		// a different size is refused.
		if (size == null || size.length != 2 || size[0] != outputWidth || size[1] != outputHeight) throw new IOException("FilterCore changed ordered-stills output geometry");
		((Buffer) outputBuffer).clear();
		MMFilterCore.Image sourceImage = new MMFilterCore.Image(input, inputWidth, inputHeight, inputWidth * 4, 0);
		MMFilterCore.Image targetImage = new MMFilterCore.Image(outputBuffer, outputWidth, outputHeight, outputStride, 0);
		// Timestamps stay off during the main pass. The finally restores the previous flag even if
		// processing throws, so the watermark step below sees the original setting.
		int disabledPlanned = frameContext.timestampEnabled;
		frameContext.timestampEnabled = 0;
		int booleanResult;
		try {
			booleanResult = MMFilterCore.processRecipe(recipe, renderState, sourceImage, targetImage, assets, frameContext);
		} finally {
			frameContext.timestampEnabled = disabledPlanned;
		}
		// A nonzero status becomes an IOException carrying the core's message.
		if (booleanResult != 0) {
			String message = MMFilterCore.statusMessage(booleanResult);
			throw new IOException("FilterCore: " + message);
		}
		((Buffer) outputBuffer).position(0);
		Context ctx = context;
		String id = recipeId;
		MMFilterCore.FrameContextV2 ctxArg = frameContext;
		// The watermark renderer is a lazily created shared instance, so creating and using it
		// happen under a lock on its class. The pass runs in place on the output image, only when
		// timestamps are enabled with a nonzero style. Recipe ids containing "vhs" select the
		// other watermark recipe.
		synchronized(WatermarkRenderer.class) {
			int textureIndex;
			if (ctxArg.timestampEnabled != 0) {
				textureIndex = ctxArg.timestampStyle;
				if (textureIndex != 0) {
					if (WatermarkRenderer.instance == null) {
						Context appCtx = ctx.getApplicationContext();
						WatermarkRenderer.instance = new WatermarkRenderer(appCtx);
					}
					MMFilterCore.RecipeHandle watermarkRecipe = WatermarkRenderer.instance.getRecipe(id != null && id.contains("vhs"));
					List assetsList = WatermarkRenderer.instance.loadAssets(ctxArg.timestampStyle);
					int result = MMFilterCore.processRecipe(watermarkRecipe, null, targetImage, targetImage, assetsList, ctxArg);
					WatermarkRenderer.checkStatus(result);
				}
			}
		}
		ComponentState state = new ComponentState(0);
		state.buffer = outputBuffer;
		state.width = outputWidth;
		state.height = outputHeight;
		state.rowStride = outputStride;
		return state;
	}

	@Override
	public void close() {
		// A second call does nothing, and renderFrame refuses work once closed is set.
		if (closed) return;
		closed = true;
		renderState.close();
		recipe.close();
	}
}
