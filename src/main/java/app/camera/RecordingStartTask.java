/*
 * Carries out one video-start request. It checks the request token and camera state, then confirms
 * that the frozen video mode is offered and its geometry is consistent. It chooses either the GPU
 * surface path or a CPU fallback with a reason, and refuses the fallback. It then freezes the crop
 * data, derives the capture-lock parameters, computes the output rotation and builds a
 * FilteredRecorder. On the GPU path, the recorder's input Surface goes to the renderer thread.
 * Otherwise, an ImageReader feeds frames to the recorder through the camera session.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.mm.camera.MainActivity;

import java.io.IOException;

import app.recipe.FilmRecipe;
import app.render.RenderPlan;
import keyexchange.RotationState;

/**
 * Validates the frozen request, picks the render path, builds the lock parameters and starts a
 * FilteredRecorder. Every refusal goes through failVideoStart and returns. Failures after the
 * recorder exists are undone in the catch block.
 */
public final class RecordingStartTask implements Runnable {
    public final CameraController camera;
    public final double cropFactor;
    public final FilmFilterSettings exposureSettings;
    /**
     * A value of -1 skips the token check; any other value must equal the controller's current
     * token.
     */
    public final long requestToken;
    /**
     * Its camera field holds the recipe id the GPU renderer was prepared with, which must equal
     * recipeId for the GPU path to be chosen.
     */
    public final FilmRecipe gpuRecipe;
    public final boolean preferGpu;
    public final double zoom;
    public final VideoMode mode;
    public final String recipeId;
    public final OverlayState controls;
    public final String outputName;
    public final int quality;
    public final Double whiteBalanceTemp;
    public final Double whiteBalanceTint;
    public final int frameRate;
    /**
     * Its editor must be a LensAccessory, which supplies the source and target kinds; the holder
     * itself is passed on as the action handlers.
     */
    public final WorkflowHolder recipeSource;
    public final long timestamp;
    /**
     * Passed on as the stream index, either to the texture listener or to startRecording.
     */
    public final int sourceId;
    /**
     * Logged with the path choice and frozen into FrozenVideo.
     */
    public final float outputCropFactor;

    /**
     * Stores every value as given; run reads only these values and the controller's state.
     */
    public RecordingStartTask(CameraController camera, VideoMode mode, String recipeId, boolean preferGpu, OverlayState controls, String outputName, int quality, Double whiteBalanceTemp, Double whiteBalanceTint, int frameRate, double zoom, WorkflowHolder recipeSource, FilmFilterSettings exposureSettings, long timestamp, double cropFactor, int sourceId, FilmRecipe gpuRecipe, float outputCropFactor, long requestToken) {
        this.camera = camera;
        this.mode = mode;
        this.recipeId = recipeId;
        this.preferGpu = preferGpu;
        this.controls = controls;
        this.outputName = outputName;
        this.quality = quality;
        this.whiteBalanceTemp = whiteBalanceTemp;
        this.whiteBalanceTint = whiteBalanceTint;
        this.frameRate = frameRate;
        this.zoom = zoom;
        this.recipeSource = recipeSource;
        this.exposureSettings = exposureSettings;
        this.timestamp = timestamp;
        this.cropFactor = cropFactor;
        this.sourceId = sourceId;
        this.gpuRecipe = gpuRecipe;
        this.outputCropFactor = outputCropFactor;
        this.requestToken = requestToken;
    }

    @Override // java.lang.Runnable
    public final void run() {
        CameraController cameraController = this.camera;
        VideoMode videoMode = this.mode;
        String recipeId = this.recipeId;
        long requestToken = this.requestToken;
        if (requestToken != -1L) {
            // A stale request is dropped; a current one claims its token.
            synchronized (cameraController) {
                if (requestToken != cameraController.recordingRequestToken || cameraController.closing || !cameraController.previewActive || cameraController.cameraHandler == null || cameraController.renderer == null) {
                    return;
                }
                // For example, if two tasks both carry token 5, the first moves the controller to
                // 6, so the second fails the comparison and returns.
                cameraController.recordingRequestToken += 1L;
            }
        }
        // Checked again outside the lock. An existing recorder refuses a second start.
        if (cameraController.cameraDevice == null || cameraController.cameraHandler == null || videoMode == null || cameraController.recorder != null) {
            cameraController.failVideoStart("Camera is not ready for video recording", null);
            return;
        }
        OutputSurfaceSet videoModes = cameraController.videoModes;
        // The mode must be one of the offered modes, compared with contains.
        if (videoModes == null || !videoModes.surfaces.contains(videoMode)) {
            cameraController.failVideoStart("The selected resolution and FPS are unavailable", null);
            return;
        }
        // Only version 1 modes can feed the GPU Surface path.
        if (videoMode.version != 1) {
            cameraController.failVideoStart("The selected video mode is not compatible with the exact GPU Surface path", null);
            return;
        }
        CameraCapabilities3 capabilities = cameraController.capabilities;
        if (capabilities == null || this.controls == null) {
            cameraController.failVideoStart("Camera controls are unavailable", null);
            return;
        }
        // Controls are resolved against the capabilities, and the resolved set is what reaches the
        // session or texture listener.
        OverlayState resolvedControls = capabilities.resolveRequest(this.controls);
        Size size = videoMode.size;
        // The stored Size must match the mode's width and height exactly. For example, a Size of
        // 1920x1080 with a width of 1920 and a height of 1080 passes, while a swapped Size of
        // 1080x1920 fails.
        if (size == null || size.getWidth() != videoMode.width || size.getHeight() != videoMode.height) {
            cameraController.failVideoStart("The frozen Camera2 video mode geometry is invalid", null);
            return;
        }
        GpuPreviewRenderer renderer = cameraController.renderer;
        // These casts sit outside any catch, so an editor that is not a LensAccessory, or a recipe
        // camera that is not a String, throws out of run.
        LensAccessory filterProfile = (LensAccessory) this.recipeSource.editor;
        String gpuRecipeId = (String) this.gpuRecipe.camera;
        boolean hasRenderer = renderer != null;
        int sourceMode = filterProfile.kindId();
        int targetMode = filterProfile.variantId();
        VideoDecodeFallback renderPath;
        // An empty recipe id, an unsupported accessory pairing, a missing renderer, and a GPU
        // recipe id that is missing or different each give a CPU fallback with its own reason.
        // Only a matching non-empty GPU recipe id gives gpu_surface.
        if (recipeId.isEmpty()) {
            renderPath = VideoDecodeFallback.cpuFallback("recipe_identifier_unavailable");
        } else {
            String unsupportedReason = CameraMediaUtils.gpuAccessoryUnsupportedReason(sourceMode, targetMode);
            if (unsupportedReason == null) {
                unsupportedReason = null;
            }
            if (unsupportedReason != null) {
                renderPath = VideoDecodeFallback.cpuFallback(unsupportedReason);
            } else if (Double.isFinite(0.0)) {
                if (!hasRenderer) {
                    renderPath = VideoDecodeFallback.cpuFallback("gpu_renderer_unavailable");
                } else if (gpuRecipeId != null && !gpuRecipeId.isEmpty()) {
                    if (!recipeId.equals(gpuRecipeId)) {
                        renderPath = VideoDecodeFallback.cpuFallback("gpu_recipe_mismatch");
                    } else {
                        renderPath = new VideoDecodeFallback("gpu_surface", null, false);
                    }
                } else {
                    renderPath = VideoDecodeFallback.cpuFallback("gpu_recipe_unavailable");
                }
            } else {
                renderPath = VideoDecodeFallback.cpuFallback("original_science_requires_filtercore_context");
            }
        }
        // The requested and applied path and the fallback reason are logged before acting, so a
        // refused start still leaves a log line.
        Log.i("MMVideoBackend", Messages.ShapeFactory.newBuilder("recipe=", recipeId, " requested=gpu_surface applied=").append(renderPath.type).append(" fallback=").append(renderPath.reason).append(" prepared=true output_crop_factor=").append(this.outputCropFactor).toString());
        if (!"gpu_surface".equals(renderPath.type)) {
            // Every CPU fallback is refused here. The fallback reason, when present, becomes the
            // IOException cause.
            cameraController.failVideoStart("The prepared recipe cannot use the exact GPU video renderer", renderPath.reason == null ? null : new IOException(renderPath.reason));
            return;
        }
        FrozenVideo frozenVideo;
        try {
            // FrozenVideo rejects values it cannot render with IllegalArgumentException. The
            // rethrown message appends the fallback reason, or the path type when there is no
            // reason.
            frozenVideo = new FrozenVideo(this.timestamp, this.cropFactor, renderPath.type, renderPath.reason, this.outputCropFactor);
        } catch (IllegalArgumentException e) {
            String reason = renderPath.reason == null ? renderPath.type : renderPath.reason;
            cameraController.failVideoStart("The frozen wireframe video crop cannot be rendered exactly", new IllegalArgumentException(e.getMessage() + ": " + reason, e));
            return;
        }
        ParamsSnapshot lockParams;
        try {
            int lockMask;
            // With no exposure settings, no locks are requested.
            if (this.exposureSettings == null) {
                lockMask = 0;
            } else {
                lockMask = this.exposureSettings.cineMLockOptions;
            }
            boolean aeLockSupported = cameraController.aeLockSupported;
            boolean awbLockSupported = cameraController.awbLockSupported;
            // An IllegalArgumentException from this check ends the start through the catch below,
            // before any recorder exists.
            MediaExporter.validateLockMask(lockMask);
            // Locks apply to one recipe id only; every other recipe records unlocked.
            if (!"mm_video_cinem".equals(recipeId)) {
                lockParams = ParamsSnapshot.unlocked();
            } else {
                String awbFailure;
                int lockedMask;
                // Bit 1 pairs with awbLockSupported and bit 2 with aeLockSupported. A requested
                // bit is granted only if supported; otherwise a failure tag is recorded. For
                // example, mask 3 with only the AE lock supported gives lockedMask 2 and
                // awbFailure "awb_lock_unsupported".
                if (MediaExporter.hasFlag(lockMask, 1)) {
                    if (awbLockSupported) {
                        awbFailure = null;
                        lockedMask = 1;
                    } else {
                        awbFailure = "awb_lock_unsupported";
                        lockedMask = 0;
                    }
                } else {
                    awbFailure = null;
                    lockedMask = 0;
                }
                String aeFailure;
                if (MediaExporter.hasFlag(lockMask, 2)) {
                    if (!aeLockSupported) {
                        aeFailure = "ae_lock_unsupported";
                    } else {
                        lockedMask |= 2;
                        aeFailure = null;
                    }
                } else {
                    aeFailure = null;
                }
                // Holds the requested mask, the granted mask and both failure tags, which may be
                // null.
                lockParams = new ParamsSnapshot(lockMask, lockedMask, awbFailure, aeFailure);
            }
        } catch (IllegalArgumentException e) {
            cameraController.failVideoStart("The frozen CineM capture lock request is invalid", e);
            return;
        }
        boolean gpuSurface = "gpu_surface".equals(frozenVideo.backend);
        // Supplies the orientation and pending flag passed to the recorder; these come from sensor
        // orientation, lens facing and the preview mirror setting.
        RotationState rotationState = CameraController.resolveOutputRotation(cameraController.sensorOrientation, cameraController.lensFacing, cameraController.frontFacing, cameraController.activity.mirrorPreview);
        int sensorOrientation = cameraController.sensorOrientation;
        int rotation = cameraController.activity.getWindowManager().getDefaultDisplay().getRotation();
        boolean frontFacing = cameraController.frontFacing;
        // Display rotation codes 1, 2 and 3 map to 90, 180 and 270 degrees; any other code counts
        // as 0.
        int displayDegrees = rotation == 1 ? 90 : rotation == 2 ? 180 : rotation == 3 ? 270 : 0;
        int sensorDegrees = CameraMediaUtils.normalizeDegrees(sensorOrientation);
        int normalizedDisplay = CameraMediaUtils.normalizeDegrees(displayDegrees);
        // Front cameras add the display rotation to the sensor orientation, and back cameras
        // subtract it. For example, sensor 270 with display 90 gives 360 for front and 180 for
        // back, before normalizing.
        int outputRotation = frontFacing ? CameraMediaUtils.normalizeDegrees(sensorDegrees + normalizedDisplay) : CameraMediaUtils.normalizeDegrees(sensorDegrees - normalizedDisplay);
        // The one-element array lets the PromptState given to the constructor reach the recorder,
        // which is stored into it only after construction.
        FilteredRecorder[] recorderHolder = new FilteredRecorder[1];
        FilteredRecorder recorder = new FilteredRecorder(cameraController.activity, recipeId, size.getWidth(), size.getHeight(), rotationState.orientation, outputRotation, rotationState.pending, videoMode.fps, this.preferGpu, this.outputName, this.quality, this.whiteBalanceTemp, this.whiteBalanceTint, this.frameRate, this.zoom, filterProfile, this.exposureSettings, gpuSurface, frozenVideo, new PromptState(cameraController, recorderHolder, null));
        recorderHolder[0] = recorder;
        try {
            cameraController.setRecordingActive(false);
            CacheHolder lockState = cameraController.cacheHolder;
            synchronized (lockState) {
                // Published under the holder's own monitor, so readers that synchronize on it see
                // the new parameters before recording starts.
                lockState.host = lockParams;
            }
            recorder.start();
            // Stored only after start returns; if start throws, the catch below clears it anyway.
            cameraController.recorder = recorder;
            if (gpuSurface) {
                if (recorder.surfaceInput) {
                    Surface surface = recorder.inputSurface;
                    if (surface != null) {
                        int width = size.getWidth();
                        int height = size.getHeight();
                        int outputWidth = recorder.outputWidth;
                        int outputHeight = recorder.outputHeight;
                        boolean surfaceInput = recorder.surfaceInput;
                        int inputRotation = surfaceInput ? recorder.displayRotation : recorder.sensorRotation;
                        boolean pending = rotationState.pending;
                        long startTimestamp = frozenVideo.frameIndex;
                        double frozenCropFactor = frozenVideo.timestampSeconds;
                        float frozenOutputCropFactor = frozenVideo.outputCrop;
                        TextureListener textureListener = new TextureListener();
                        textureListener.controller = cameraController;
                        textureListener.recorder = recorder;
                        textureListener.renderer = renderer;
                        textureListener.videoMode = videoMode;
                        textureListener.controls = resolvedControls;
                        textureListener.actionHandlers = this.recipeSource;
                        textureListener.streamIndex = this.sourceId;
                        textureListener.lockParams = lockParams;
                        // The GL side starts on the renderer's thread; VideoRecordingStartTask then
                        // hands the encoder texture back for the camera session (ActionRunnable 10).
                        Handler renderHandler = renderer.renderHandler;
                        // A missing handler, or a false return from post, falls through to the
                        // IOException so that the catch tears the recorder down.
                        if (renderHandler != null && renderHandler.post(new VideoRecordingStartTask(renderer, textureListener, surface, width, height, outputWidth, outputHeight, inputRotation, pending, startTimestamp, frozenCropFactor, -1L, new RenderPlan("mm.video." + gpuRecipeId, gpuRecipeId), this.exposureSettings, frozenOutputCropFactor, surfaceInput))) {
                            return;
                        }
                        throw new IOException("GPU render thread is unavailable");
                    }
                }
                throw new IOException("GPU video input Surface is unavailable");
            }
            (cameraController.rawReader = ImageReader.newInstance(size.getWidth(), size.getHeight(), 35, 3)).setOnImageAvailableListener(new VideoFrameListener(cameraController, recorder, null), cameraController.cameraHandler);
            cameraController.startRecording(videoMode, recorder, resolvedControls, cameraController.rawReader.getSurface(), this.recipeSource, this.sourceId, lockParams, null);
        } catch (Exception e) {
            // Reached by any exception after the recorder was built, including both IOExceptions
            // above. The teardown stops and forgets the recorder, closes the recording session,
            // restarts the session, and only then reports and refreshes the controls.
            cameraController.setRecordingActive(false);
            recorder.stopRecording();
            cameraController.recorder = null;
            cameraController.closeRecordingSession();
            cameraController.restartSession();
            ((MainActivity) cameraController.callbacks).reportError("Unable to start filtered video recording", e, false);
            cameraController.updateControls();
        }
    }
}
