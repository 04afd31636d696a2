package app.camera;

import com.mm.camera.FeedbackActivity;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;

public final class FeedbackTask2 implements JsonTask {
  public final long timestamp;
  public final String message;

  public final JSONArray attachments;

  public final FeedbackActivity activity;

  public FeedbackTask2(
      FeedbackActivity activity,
      long timestamp,
      String message,
      JSONArray attachments
  ) {
    this.activity = activity;
    this.timestamp = timestamp;
    this.message = message;
    this.attachments = attachments;
  }

  /**
   * The final true argument is always passed. An IOException or JSONException propagates to the
   * caller of runTask.
   */
  @Override
  public Object runTask() throws IOException, JSONException {
    return activity.sendReply(
        timestamp, message, attachments, true);
  }
}
