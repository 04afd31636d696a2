/*
 * Loads the media picked for the 2-in-1 studio in two steps of the same class. Mode 0 decodes
 * every URI and posts a mode 1 task to the UI thread. Mode 1 swaps the decoded items into the
 * activity and recomputes the composition kind. The request id travels with both steps, so a
 * result arriving after a newer selection is closed and dropped instead of shown.
 */
package app.camera;

import android.net.Uri;
import android.util.Log;

import com.mm.camera.TwoInOneStudioActivity;

import app.input.BitmapRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MediaLoadTask implements Runnable {
	public final int mode;
	public final TwoInOneStudioActivity activity;
	public final long requestId;
	public final ArrayList uris;

	public MediaLoadTask(TwoInOneStudioActivity activity, long requestId, ArrayList uris, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.requestId = requestId;
		this.uris = uris;
	}

	@Override
	public void run() {
		int defaultFlag = TwoInOneStudioActivity.defaultFlag;
		TwoInOneStudioActivity activity = this.activity;
		ArrayList stagedItems = this.uris;
		switch (mode) {
			case 0: {
				long requestId = this.requestId;
				
				ArrayList current = new ArrayList();
				Throwable failure;
				try {
					Iterator uriIterator = stagedItems.iterator();
					while (uriIterator.hasNext()) {
						Uri uri = (Uri) uriIterator.next();
						// Checking for interruption before each decode lets cancellation stop a
						// long list between items. The thrown IOException goes through the same
						// cleanup as a decode failure.
						if (Thread.currentThread().isInterrupted()) throw new IOException("Canceled");
						current.add(PixelUtils.decodeUri(activity, uri));
					}
					activity.runOnUiThread(new MediaLoadTask(activity, requestId, current, 1));
					return;
				} catch (Exception e) {
					failure = e;
				} catch (OutOfMemoryError e) {
					failure = e;
				}
				// Items decoded before the failure are closed here, since they never reach the
				// activity.
				TwoInOneStudioActivity.closeAll(current);
				Log.e("MMTwoInOne", "Unable to load selected 2-in-1 media", failure);
				activity.runOnUiThread(new CompositionUpdateTask(activity, requestId, 2131690894));
				return;
			}
			default: {
				if (!activity.isCurrentRequest(requestId)) {
					TwoInOneStudioActivity.closeAll(stagedItems);
					return;
				}
				ArrayList closeables = activity.closeables;
				// The previous items are closed before being replaced, so the list then holds only
				// the new decoded items.
				TwoInOneStudioActivity.closeAll(closeables);
				closeables.clear();
				closeables.addAll(stagedItems);
				ArrayList images = new ArrayList();
				for (int i = 0, size = closeables.size(); i < size; i++) {
					images.add(((StagedItem) closeables.get(i)).metadata);
				}
				BitmapRecord uiState = activity.uiState;
				int kind = uiState.kind;
				MediaType videoItem = MediaType.VIDEO;
				// Kind 9 keeps its state unchanged. Otherwise it comes from the classification:
				// none gives 1, any unsupported item gives 8 with an error key, and any video
				// gives 4. Anything else gives 3 for two items and 2 for other counts.
				if (kind != 9) {
					List<MediaType> analysis = PixelUtils.classify(images);
					if (analysis.isEmpty()) {
						kind = 1;
					} else if (analysis.contains(MediaType.UNSUPPORTED)) {
						kind = 8;
					} else if (analysis.contains(videoItem)) {
						kind = 4;
					} else {
						kind = (analysis.size() == 2) ? 3 : 2;
					}
					String errorKey = kind == 8 ? "unsupported_media" : null;
					uiState = new BitmapRecord(uiState.tag, kind, errorKey, analysis);
				}
				activity.uiState = uiState;
				activity.pushStateToView();
				// A video among the classified items also brings up an error dialog after the
				// state is shown.
				if (activity.uiState.items.contains(videoItem)) activity.showErrorDialog(2131690903);
				return;
			}
		}
	}
}
