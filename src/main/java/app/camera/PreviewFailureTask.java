/*
 * Forwards a GPU preview error to the preview's callback, with the message chosen by mode: 0 for a
 * failed preview start, and any other value for a failed adaptive-fallback install.
 */
package app.camera;

public final class PreviewFailureTask implements Runnable {
	public final int mode;
	public final GpuPreviewRenderer preview;
	public final Throwable error;

	public PreviewFailureTask(GpuPreviewRenderer preview, Throwable error, int mode) {
		this.mode = mode;
		this.preview = preview;
		this.error = error;
	}

	@Override
	public void run() {
		switch (mode) {
			case 0: {
				preview.callback.onError("Unable to start the GPU camera preview", error);
			}
			break;
			default: {
				preview.callback.onError("Unable to install adaptive preview fallback", error);
			}
			break;
		}
	}
}
