package app.camera;

import com.mm.camera.FeedbackActivity;

import java.io.IOException;

/** Decodes the image for {@code request} with a size bound of 384 (mode 0) or 2560. */
public final class FeedbackTask3 implements JsonTask {
  public final int mode;
  public final FeedbackActivity activity;
  public final ImageRequest request;

  public FeedbackTask3(FeedbackActivity activity, ImageRequest request, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.request = request;
  }

  @Override
  public final Object runTask() throws IOException {
    ImageRequest source = this.request;
    FeedbackActivity owner = this.activity;
    // Any mode other than 0 uses the 2560 bound; load and decode failures reach the caller of
    // runTask().
    switch (mode) {
      case 0:
        {
          int code = FeedbackActivity.NONE_CODE;
          return FeedbackActivity.decodeScaled(owner.loadImageBytes(source), 384);
        }
      default:
        {
          int code = FeedbackActivity.NONE_CODE;
          return FeedbackActivity.decodeScaled(owner.loadImageBytes(source), 2560);
        }
    }
  }
}
