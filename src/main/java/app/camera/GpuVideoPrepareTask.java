/*
 * Prepares the film-recipe pipeline for a GPU video recording, then passes the rest of the
 * start-up to the camera controller's handler. run first builds the recipe from the source path,
 * the filter settings and the session's lens accessory. Any failure there is reported against the
 * request id and ends the task. It then checks, under the controller's lock, that this request is
 * still the current recording request and that the controller is started and not closed. Only then
 * does it post a RecordingStartTask carrying every captured value plus the prepared recipe.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.os.Handler;

import app.recipe.FilmRecipe;

import java.io.IOException;

public final class GpuVideoPrepareTask implements Runnable {
	@Override
	public final void run() {
		CameraController renderer = this.renderer;
		WorkflowHolder session = this.session;
		String videoPath = this.sourcePath;
		FilmFilterSettings filter = this.source;
		double highlightDiffusion = this.scale;
		long prepareRequest = this.requestId;
		VideoMode video = this.callback;
		boolean back = this.frontFacing;
		OverlayState overlay = this.overlay;
		String fileName = this.outputName;
		int videoQuality = this.exportMode;
		Double requestedZoom = this.zoom;
		Double requestedExposure = this.exposure;
		int auxiliaryTracks = this.timestampStyle;
		long sourceDurationNanos = this.timestamp;
		double sourceFrameRate = this.cropFactor;
		int sourceWidth = this.sourceId;
		float chromaPreference = this.outputScale;

		FilmRecipe plan;
		Throwable failure;
		try {
			// The cast sits inside the try, so a session whose editor is not a LensAccessory ends
			// as a ClassCastException. That exception is caught below and reported like any other
			// preparation failure.
			LensAccessory accessory = (LensAccessory) session.editor;
			plan = renderer.sessionStore.createRecipePipeline(videoPath, filter, accessory.kindId(), accessory.variantId())
					.withColorCardIntensity(accessory.kindId(), accessory.flashStrength())
					.withHighlightDiffusion((float) highlightDiffusion);
		} catch (IOException error) {
			failure = error;
			renderer.reportFailure(prepareRequest, failure);
			return;
		} catch (RuntimeException error) {
			failure = error;
			renderer.reportFailure(prepareRequest, failure);
			return;
		} catch (OutOfMemoryError error) {
			failure = error;
			renderer.reportFailure(prepareRequest, failure);
			return;
		}

		Handler target;
		synchronized (renderer) {
			// A mismatched token or a closed or stopped controller means this preparation is no
			// longer wanted, so the result is dropped quietly without reporting a failure.
			if (prepareRequest != renderer.recordingRequestToken || renderer.closed || !renderer.started) return;
			target = renderer.handler;
		}
		// Handler.post returns false when its looper is quitting. Both a missing handler and a
		// refused post therefore end as the same IOException, reported for this request.
		if (target == null || !target.post(new RecordingStartTask(
				renderer, video, videoPath, back, overlay, fileName,
				videoQuality, requestedZoom, requestedExposure,
				auxiliaryTracks, highlightDiffusion, session, filter,
				sourceDurationNanos, sourceFrameRate, sourceWidth, plan,
				chromaPreference, prepareRequest))) {
			renderer.reportFailure(prepareRequest, new IOException("Camera thread is unavailable for GPU video preparation"));
		}
	}

	public final CameraController renderer;
	public final WorkflowHolder session;
	public final String sourcePath;
	public final FilmFilterSettings source;
	public final double scale;
	/**
	 * Token compared with the controller's recordingRequestToken to tell whether this preparation
	 * is still current.
	 */
	public final long requestId;
	public final VideoMode callback;
	public final boolean frontFacing;
	public final OverlayState overlay;
	public final String outputName;
	public final int exportMode;
	public final Double zoom;
	public final Double exposure;
	public final int timestampStyle;
	public final long timestamp;
	public final double cropFactor;
	public final int sourceId;
	public final float outputScale;

	public GpuVideoPrepareTask(CameraController renderer, WorkflowHolder session, String sourcePath, FilmFilterSettings source, double scale, long requestId, VideoMode callback, boolean frontFacing, OverlayState overlay, String outputName, int exportMode, Double zoom, Double exposure, int timestampStyle, long timestamp, double cropFactor, int sourceId, float outputScale) {
		this.renderer = renderer;
		this.session = session;
		this.sourcePath = sourcePath;
		this.source = source;
		this.scale = scale;
		this.requestId = requestId;
		this.callback = callback;
		this.frontFacing = frontFacing;
		this.overlay = overlay;
		this.outputName = outputName;
		this.exportMode = exportMode;
		this.zoom = zoom;
		this.exposure = exposure;
		this.timestampStyle = timestampStyle;
		this.timestamp = timestamp;
		this.cropFactor = cropFactor;
		this.sourceId = sourceId;
		this.outputScale = outputScale;
	}
}
