/*
 * On onFailure, takes the target as a Bitmap and shows it on the request's ImageView when the
 * result is still current. It always clears request.loaded first. The bitmap is shown only when
 * requestId equals the activity's generation, the bitmap is non-null, and the view is attached and
 * partly visible; request.cancelled is then set. One constructor pairs a FeedbackActivity with an
 * ImageRequest and the other an ImageStudioActivity with a StudioHistoryEntry; onFailure expects
 * the first pairing.
 */
package app.camera;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.ImageView;

import com.mm.camera.FeedbackActivity;
import com.mm.camera.editor.ImageStudioActivity;

import app.editor.StudioHistoryEntry;

public final class ImageLoadCallback implements ErrorCallback
{
	public final LocalizedActivity host;
	public final Object holder;
	public final long requestId;

	@Override
	public void onFailure(Object target, Exception exception)
	{
		Bitmap bitmap = (Bitmap)target;
		final int Code = FeedbackActivity.NONE_CODE;
		FeedbackActivity paramHost = (FeedbackActivity)this.host;
		ImageRequest request = (ImageRequest)this.holder;
		request.loaded = false;
		long generation = paramHost.generation;
		// A differing generation means a newer request has replaced this one, so its bitmap is
		// dropped.
		if(this.requestId == generation && bitmap != null)
		{
			ImageView view = request.target;
			// getGlobalVisibleRect returns false when no part of the view is on screen, so hidden
			// views are skipped.
			if(view.isAttachedToWindow() && view.getGlobalVisibleRect(new Rect()))
			{
				view.setImageBitmap(bitmap);
				request.cancelled = true;
			}
		}
	}

	public ImageLoadCallback(FeedbackActivity activity, ImageRequest encodeRequest, long requestId)
	{
		super();
		this.host = activity;
		this.holder = encodeRequest;
		this.requestId = requestId;
	}

	public ImageLoadCallback(ImageStudioActivity host, long requestId, StudioHistoryEntry holder)
	{
		super();
		this.host = host;
		this.requestId = requestId;
		this.holder = holder;
	}
}
