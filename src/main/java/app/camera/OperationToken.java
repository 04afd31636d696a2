/*
 * Holds the settings for one camera operation as a single value that can be passed around. Every
 * field is final except cachedSession, and each token gets its own random sessionId. The metadata
 * and layout arguments are each passed to a constructor that builds a new instance, while the
 * other references are stored as given.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import java.util.UUID;

public final class OperationToken {
	/**
	 * This is the only field that can change after construction. It is volatile, so a write on one
	 * thread is visible to readers on other threads without locking.
	 */
	public volatile CaptureMetadata cachedSession;
	public final ExtendedRecipe callbacks;
	public final CameraOption sink;
	public final VideoMode source;
	public final boolean enabled;
	public final OverlayState options;
	public final String label;
	public final long timeoutMillis;
	public final double scale;
	public final LibraryMigration metadata;
	public final CameraAssistSettings layout;
	public final int mode;
	public final LocationSnapshot listener;
	public final String tag;
	public final boolean flagOne;
	public final boolean flagTwo;
	public final WorkflowHolder pipeline;
	public final FilmFilterSettings sizing;
	public final boolean flagThree;
	public final EffectSet theme;
	public final float ratio;
	public final FocalMetadata extras;
	/**
	 * A fresh random UUID is made for each token, so two tokens built from equal arguments still
	 * have different ids.
	 */
	public final String sessionId = UUID.randomUUID().toString();

	public OperationToken(ExtendedRecipe callbacks, CameraOption sink, VideoMode source, boolean enabled, OverlayState options, String label, long timeoutMillis, double scale, LibraryMigration metadata, CameraAssistSettings layout, int mode, LocationSnapshot listener, String tag, boolean flagOne, boolean flagTwo, WorkflowHolder pipeline, FilmFilterSettings sizing, boolean flagThree, EffectSet theme, float ratio, FocalMetadata extras) {
		this.callbacks = callbacks;
		this.sink = sink;
		this.source = source;
		this.enabled = enabled;
		this.options = options;
		this.label = label;
		this.timeoutMillis = timeoutMillis;
		this.scale = scale;
		// A new LibraryMigration and a new CameraAssistSettings are constructed from the arguments
		// instead of keeping the callers' references, unlike the other reference fields.
		this.metadata = new LibraryMigration(metadata);
		this.layout = new CameraAssistSettings(layout);
		this.mode = mode;
		this.listener = listener;
		this.tag = tag;
		this.flagOne = flagOne;
		this.flagTwo = flagTwo;
		this.pipeline = pipeline;
		this.sizing = sizing;
		this.flagThree = flagThree;
		this.theme = theme;
		this.ratio = ratio;
		this.extras = extras;
	}
}
