/*
 * Runs one of two jobs chosen by its constructor. State 0 applies an IoConsumer to each index from
 * startIndex up to but not including endIndex. It stops once the shared cancel flag is set or the
 * owner or current thread is interrupted. On failure it stores the first error in a shared
 * AtomicReference and sets the cancel flag, so any other task holding that flag also stops. State
 * 1 renders a recipe for the image studio and discards the result. It skips the work when the
 * activity is destroyed, cancelled or on a newer render epoch.
 */
package app.camera;

import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.CompositeRenderer;

import app.editor.BitmapPair;
import app.editor.LoadTask;
import app.editor.StudioHistoryEntry;
import I1.t_2;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public final class StudioExportTask implements Runnable {
	@Override
	public final void run() {
		switch (state) {
			case 0: {
				AtomicBoolean cancelled = this.cancelled;
				Thread owner = (Thread) host;
				IoConsumer action = (IoConsumer) payload;
				int index = startIndex;
				while (index < endIndex) {
					try {
						if (!cancelled.get() && !owner.isInterrupted() && !Thread.currentThread().isInterrupted()) {
							action.accept(index);
							index++;
							continue;
						}
					} catch (Throwable e) {
						// Keep only the first failure and stop the remaining work.
						AtomicReference error;
						// compareAndSet keeps whichever failure was stored first; a later failure
						// leaves it unchanged.
						do {
							error = (AtomicReference) errorRef;
						} while (!error.compareAndSet(null, e) && error.get() == null);
						cancelled.set(true);
					}
					break;
				}
				return;
			}
			default: {
				ImageStudioActivity activity = (ImageStudioActivity) host;
				AtomicBoolean cancelled = this.cancelled;
				int token = startIndex;
				t_2 recipeJson = (t_2) payload;
				StudioHistoryEntry entry = (StudioHistoryEntry) errorRef;
				int seed = endIndex;
				if (activity.destroyed || cancelled.get() || activity.renderEpoch != token) {
					return;
				}
				String key = null;
				// The first of these sections present in the recipe decides what gets rendered,
				// and a recipe with none of them renders nothing.
				String[] candidates = {"OUTPUT", "DESIGN", "PRIVACY", "CUTOUT", "ENHANCEMENT", "PHOTO_EDITOR", "COLLAGE"};
				for (String candidate : candidates) {
					if (recipeJson.fields.containsKey(candidate)) {
						key = candidate;
						break;
					}
				}
				if (key == null) return;
				try {
					String recipeJsonStr = recipeJson.toString();
					ThreadLocal localString = CompositeRenderer.recipeOverride;
					// The override is a ThreadLocal, so it applies only to rendering on this
					// thread. The finally removes it so it does not stay on the thread afterwards.
					localString.set(com.google.gson.JsonParser.parseString(recipeJsonStr).getAsJsonObject());
					BitmapPair rendered;
					try {
						LoadTask loadTask = new LoadTask(activity, entry, key, recipeJson, seed);
						rendered = (BitmapPair) CompositeRenderer.runWithCancellation(cancelled, activity.bitmapCache, loadTask);
					} finally {
						localString.remove();
					}
					// The rendered pair is recycled at once and not returned, and IO or runtime
					// failures are ignored.
					rendered.recycle();
				} catch (IOException unused) {
				} catch (RuntimeException unused) {
				}
				return;
			}
		}
	}
	public final int state;
	/**
	 * In state 1, startIndex holds the render-epoch token and endIndex the seed. host, payload and
	 * errorRef likewise change type with the state.
	 */
	public final int startIndex;
	public final int endIndex;
	public final AtomicBoolean cancelled;
	public final Object host;
	public final Object payload;
	public final Object errorRef;
	public StudioExportTask(ImageStudioActivity activity, AtomicBoolean cancelled, int token, t_2 recipeJson, StudioHistoryEntry entry, int seed) {
		this.state = 1;
		this.host = activity;
		this.cancelled = cancelled;
		this.startIndex = token;
		this.payload = recipeJson;
		this.errorRef = entry;
		this.endIndex = seed;
	}

	public StudioExportTask(int value, int count, AtomicBoolean cancelled, Thread host, IoConsumer action, AtomicReference errorRef) {
		this.state = 0;
		this.startIndex = value;
		this.endIndex = count;
		this.cancelled = cancelled;
		this.host = host;
		this.payload = action;
		this.errorRef = errorRef;
	}
}
