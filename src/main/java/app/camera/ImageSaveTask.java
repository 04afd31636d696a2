/*
 * Writes a camera Image as a staged raw DNG in the app cache directory on a worker, then hands the
 * result or error to the camera's handler thread. Cancellation is checked under this task's lock
 * after writing. A cancelled task, or one whose post is not accepted, deletes the staged DNG so
 * the file is not left behind. release closes the image through BaseCameraSession.closeImage.
 */
package app.camera;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CaptureResult;
import android.media.Image;
import android.os.Handler;

import java.io.IOException;
import java.util.concurrent.ExecutorService;

public final class ImageSaveTask extends CancellableTask
{
	public final CameraController camera;
	public final CameraCharacteristics characteristics;
	public final CaptureResult result;
	public final ExecutorService executor;
	public final long timestamp;

	public ImageSaveTask(
		CameraController camera,
		long timestamp,
		CameraCharacteristics characteristics,
		CaptureResult result,
		Image image,
		ExecutorService executor
	)
	{
		super(image);
		this.camera = camera;
		this.timestamp = timestamp;
		this.characteristics = characteristics;
		this.result = result;
		this.executor = executor;
	}

	@Override
	public void process(Object resource)
	{
		Image image = (Image)resource;
		NegativeResult result = null;
		Throwable error;
		try
		{
			result = ColorTools.writeRawDng(camera.context.getCacheDir(), characteristics, this.result, image);
			error = null;
		}
		catch(IOException | RuntimeException | OutOfMemoryError e)
		{
			error = e;
		}
		boolean cancel;
		// cancelled is read under this object's monitor, and cancellation is checked only after
		// the write, so the finished file must be cleaned up here.
		synchronized(this) { cancel = this.cancelled; }
		if(cancel)
		{
			if(result != null)
			{
				result.deleteStagedDng();
			}
		}
		else
		{
			Handler handler = camera.handler;
			boolean posted = false;
			// Handler.post returns false when its looper is exiting; then nobody will receive the
			// result, so the staged file is deleted.
			if(handler != null) posted = handler.post(new androidx.emoji2.text.j_2(this, result, error, 4));
			if(!posted && (result != null)) { result.deleteStagedDng(); }
		}
	}

	@Override
	public void release(Object originalSubject)
	{
		BaseCameraSession.closeImage((Image)originalSubject);
	}
}
