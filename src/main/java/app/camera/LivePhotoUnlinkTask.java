/*
 * Removes the pairing between a photo URI and a video URI from the Live Photo preferences, where
 * each URI's string form is a key. It throws IOException when the commit reports failure.
 */
package app.camera;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

public final class LivePhotoUnlinkTask implements IoRunnable2 {
	public final int kind;
	public final Context context;
	public final Uri photoUri;
	public final Uri videoUri;

	public LivePhotoUnlinkTask(Context context, Uri photoUri, Uri videoUri, int kind) {
		this.kind = kind;
		this.context = context;
		this.photoUri = photoUri;
		this.videoUri = videoUri;
	}

	@Override
	public final void run() throws IOException {
		// Both link endpoints are removed in one commit.
		switch (kind) {
			case 0:
				// commit() writes synchronously and returns false when the write fails, which
				// becomes the IOException. Both URIs must be non-null for toString().
				if (!MediaPublisher.livePhotoPrefs(context).edit()
					.remove(photoUri.toString())
					.remove(videoUri.toString())
					.commit()) throw new IOException("Unable to remove the Live Photo relationship");
				return;
			default:
				if (!MediaPublisher.livePhotoPrefs(context).edit()
					.remove(photoUri.toString())
					.remove(videoUri.toString())
					.commit()) throw new IOException("Unable to remove the Live Photo relationship");
				return;
		}
	}
}
