/*
 * Deletes one MediaStore row by its URI as an undo step and throws IOException unless exactly one
 * row was removed. The mode only picks which of the two failure messages is used, since both
 * branches run the same delete.
 */
package app.camera;

import android.net.Uri;

import com.mm.camera.MainActivity;

import java.io.IOException;

public final class MediaStoreRollback implements IoRunnable2 {
	public final int mode;
	public final MainActivity activity;
	public final Uri uri;

	public MediaStoreRollback(MainActivity activity, Uri uri, int mode) {
		this.mode = mode;
		this.activity = activity;
		this.uri = uri;
	}

	@Override
	public final void run() throws IOException {
		switch (mode) {
			case 0: {
				// A count of zero and a count above one both fail, so callers learn of the failure
				// through the exception rather than a return value.
				if (activity.getContentResolver().delete(uri, null, null) != 1)
					throw new java.io.IOException("MediaStore photo rollback returned no row");
				break;
			}
			default: {
				if (activity.getContentResolver().delete(uri, null, null) != 1)
					throw new java.io.IOException("MediaStore imported-photo rollback returned no row");
				break;
			}
		}
	}
}
