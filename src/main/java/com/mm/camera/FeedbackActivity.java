/*
 * Runs a feedback screen with three pages (a thread list, a composer and a conversation detail),
 * tracked in `page` and rebuilt from scratch by buildHeader whenever a page opens. Background work
 * goes through FeedbackClient.submitAsync as a task plus a callback, and each caller passes the
 * current `generation` to the callback as a token, so a result can be matched against the page
 * that asked for it. Compose drafts live as one JSON file per thread under the app files directory
 * and are saved on back, pause and state save. sendReply uploads draft pictures as multipart
 * parts, then posts the message under an idempotency key tied to the exact request body. While the
 * detail page is resumed, refreshTask is rescheduled every 15 seconds, images load only when on
 * screen, and visible support messages are reported as read.
 */
package com.mm.camera;

import Messages.ShapeFactory;

import dialogs.DialogBuilder;

import app.camera.async.TaskRunnable;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.camera.FeedbackTask;
import app.camera.ScrollChangeHandler;
import app.camera.FeedbackCallback;
import app.camera.FeedbackLoadCallback;
import app.camera.MarkReadTask;
import app.camera.FeedbackTask3;
import app.camera.ImageLoadCallback;
import app.camera.FeedbackCallback3;
import app.camera.LayerRecipeTask;
import app.camera.FeedbackTask4;
import app.camera.FeedbackLoader;
import app.camera.DelayedUiTask;
import app.camera.ActivityTextWatcher;
import app.camera.MultiCallback;
import app.camera.ImageRequest;
import app.camera.ToolbarView;
import app.camera.LongKeyExtractor;
import app.camera.FeedbackClient;
import app.camera.ConstantLookups;
import app.camera.ClickActionListener;
import app.camera.ClickAction;
import app.camera.LocalizedActivity;
import app.camera.CameraPhotoUtils;
import app.camera.CameraTask;

public final class FeedbackActivity extends app.camera.LocalizedActivity {
  public static final int NONE_CODE = 0;

  /**
   * One of "list", "compose" or "detail"; onCreate treats any other value as the list.
   */
  public String page = "list";
  /**
   * Zero means a new thread rather than a reply; the value also names the draft file, so each
   * thread keeps its own draft.
   */
  public long threadId;
  /**
   * Bumped by buildHeader and onDestroy, so a token captured before a page change no longer equals
   * it.
   */
  public long generation;
  /**
   * Allows one thread or reply load at a time; buildHeader clears it so a new page can load even
   * while an old request is still running.
   */
  public boolean loading;
  public boolean resumed;
  /**
   * True while picked images are being processed; it blocks back navigation and stops saveDraft
   * from writing.
   */
  public boolean uploading;
  /**
   * Highest support message id already reported as read; it only grows.
   */
  public long latestVisibleId;
  public File draftDir;
  /**
   * Keys used in this class: content, contact, category_index, pictures, key and fingerprint; null
   * outside the composer.
   */
  public JSONObject draft;
  public JSONObject threadDetail;
  /**
   * Read as oldest first: the first entry supplies before_reply_id and the last supplies
   * after_reply_id.
   */
  public final ArrayList<JSONObject> replies = new ArrayList<>();
  public final ArrayList<JSONObject> threads = new ArrayList<>();
  public String pendingKey;
  public LinearLayout rootLayout;
  public LinearLayout contentLayout;
  public ScrollView scrollView;
  public TextView errorText;
  public TextView statusText;
  public Spinner categorySpinner;
  public EditText contactInput;
  public EditText descriptionInput;
  public LinearLayout pictureLayout;
  /**
   * One request per attachment image in the current detail rendering; cleared whenever the views
   * are rebuilt.
   */
  public final ArrayList<ImageRequest> imageSlots = new ArrayList<>();
  public final DelayedUiTask refreshTask = new DelayedUiTask(this, 0);

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    draftDir = new File(getFilesDir(), "feedback-drafts");
    draftDir.mkdirs();
    // Only the page and the thread survive here; the draft text is read back from its file by
    // openComposer.
    if (savedInstanceState != null) {
      page = savedInstanceState.getString("page", "list");
      threadId = savedInstanceState.getLong("thread");
    }
    if (page.equals("compose")) openComposer();
    else if (page.equals("detail")) openDetail();
    else openList();
  }

  @Override public void onBackPressed() {
    // Back is ignored while an upload is running, so the draft cannot be left half written.
    if (uploading) return;
    saveDraft();
    // A reply composer returns to its conversation, a new-thread composer and the detail page
    // return to the list, and only the list closes the activity.
    if (page.equals("compose") && threadId > 0L) openDetail();
    else if (page.equals("list")) super.onBackPressed();
    else openList();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("page", page);
    outState.putLong("thread", threadId);
    // Saving here as well keeps typed text if the process is killed while in the background.
    saveDraft();
  }

  @Override public void onResume() {
    super.onResume();
    resumed = true;
    FeedbackClient.sendIfDue(this, true, null);
    if (page.equals("detail")) {
      loadReplies(true, false);
      // Removing before posting leaves at most one refresh pending.
      FeedbackClient.mainHandler.removeCallbacks(refreshTask);
      if (resumed && page.equals("detail")) FeedbackClient.mainHandler.postDelayed(refreshTask, 15000L);
    } else if (page.equals("list")) loadThreads(false);
  }

  /**
   * Polling stops while paused, and the draft is saved before the activity leaves the foreground.
   */
  @Override public void onPause() { resumed = false; FeedbackClient.mainHandler.removeCallbacks(refreshTask); saveDraft(); super.onPause(); }

  /**
   * The generation bump makes every outstanding token stale, so late results can be told apart
   * from current ones.
   */
  @Override public void onDestroy() { generation++; FeedbackClient.mainHandler.removeCallbacks(refreshTask); super.onDestroy(); }

  public void openList() {
    // Clearing the threads means the list always reloads from its first page.
    page = "list"; threadId = 0L; draft = null; threads.clear(); pendingKey = null;
    buildHeader("feedback.title");
    Button create = createButton("feedback.new", new FeedbackTask(this, 11));
    contentLayout.addView(create);
    loadThreads(false);
  }

  public void loadThreads(boolean more) {
    if (loading) return;
    loading = true;
    // Captured before the async call so the loader can compare it with `generation` when the
    // result arrives.
    long token = generation;
    statusText.setText(localize("feedback.loading"));
    statusText.setVisibility(View.VISIBLE);
    FeedbackClient.submitAsync(new FeedbackTask4(this, more), new FeedbackLoader(this, token, more));
  }

  public void openComposer() {
    page = "compose";
      buildHeader(threadId == 0L ? "feedback.new" : "feedback.continue");
    // Any failure, such as a missing file or invalid JSON, starts a fresh draft with an empty
    // picture list and a random key.
    try (FileInputStream stream = new FileInputStream(draftFile()); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read; while ((read = stream.read(buffer)) > 0) output.write(buffer, 0, read);
      draft = new JSONObject(output.toString("UTF-8"));
    } catch (Exception ignored) { draft = new JSONObject(); try { draft.put("pictures", new JSONArray()); draft.put("key", UUID.randomUUID().toString()); } catch (Exception ignored2) {} }
    // Category and contact are asked for only when starting a new thread.
    if (threadId == 0L) {
      categorySpinner = new Spinner(this);
      String[] categoryNames = new String[]{localize("feedback.category.problem"), localize("feedback.category.suggestion"), localize("feedback.category.payment"), localize("feedback.category.other")};
      ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, categoryNames);
      categorySpinner.setAdapter(adapter);
      // optInt gives 0 when the key is missing, so a fresh draft selects the first category.
      categorySpinner.setSelection(draft.optInt("category_index"));
      contentLayout.addView(categorySpinner);
      contactInput = createInput(255, "feedback.contact", false);
      contactInput.setText(draft.optString("contact"));
      contentLayout.addView(contactInput);
    }
    contentLayout.addView(createTextView(16, 0xffffffff, localize("feedback.description")));
    descriptionInput = createInput(4000, "feedback.description", true);
    descriptionInput.setText(draft.optString("content"));
    contentLayout.addView(descriptionInput);
    pictureLayout = new LinearLayout(this); pictureLayout.setOrientation(LinearLayout.VERTICAL); contentLayout.addView(pictureLayout);
    renderPictures();
    Button addImage = createButton("feedback.add_images", new FeedbackTask(this, 6));
    contentLayout.addView(addImage);
    Button submit = createButton("feedback.send", new FeedbackTask(this, 7)); contentLayout.addView(submit);
    // The watcher is attached after setText, so loading the draft text does not fire it.
    descriptionInput.addTextChangedListener(new ActivityTextWatcher(this, 0));
  }

  public void openDetail() {
    // With no draft, saveDraft does nothing on this page.
    page = "detail"; draft = null;
    buildHeader("feedback.conversation"); renderDetail(); loadReplies(false, false);
    FeedbackClient.mainHandler.removeCallbacks(refreshTask);
    if (resumed && page.equals("detail")) FeedbackClient.mainHandler.postDelayed(refreshTask, 15000L);
  }

  public void loadReplies(boolean newer, boolean older) {
    // Does nothing while another load is running or when no thread is open.
    if (loading || threadId == 0L) return;
    loading = true;
    // Example: for reply ids 5, 6 and 9, newId is 9 and oldId is 5.
    long token = generation; long newId = replies.isEmpty() ? 0L : ((JSONObject) ShapeFactory.itemFromEnd(1, replies)).optLong("id"); long oldId = replies.isEmpty() ? 0L : replies.get(0).optLong("id");
    // older wins over newer. For thread 42 the path is "/42?before_reply_id=5" for older,
    // "/42?after_reply_id=9" for newer, or "/42" with neither.
    String query = older ? "?before_reply_id=" + oldId : newer ? "?after_reply_id=" + newId : "";
    String path = "/" + threadId + query;
    FeedbackClient.submitAsync(new MultiCallback(3, this, path), new FeedbackLoadCallback(this, token, newer, older));
  }

  public void buildHeader(String title) {
    // The generation bump invalidates every token from the previous page before any of its views
    // are replaced.
    generation++; loading = false; imageSlots.clear();
    FeedbackClient.mainHandler.removeCallbacks(refreshTask);
    rootLayout = new LinearLayout(this); rootLayout.setOrientation(LinearLayout.VERTICAL); rootLayout.setBackgroundColor(0xff000000);
    // A key such as "feedback.title" is looked up as the string resource "feedback_title";
    // getIdentifier returns 0 when there is none.
    int titleId = getResources().getIdentifier(title.replace('.', '_'), "string", getPackageName());
    String action = page.equals("list") ? "feedback.close" : "feedback.back";
    ToolbarView toolbar = new ToolbarView(this, titleId, new FeedbackTask(this, 5), page.equals("list"), action);
    rootLayout.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(56)));
    errorText = createTextView(14, 0xffff8585, ""); errorText.setVisibility(View.GONE); rootLayout.addView(errorText);
    statusText = createTextView(14, 0xffcccccc, ""); statusText.setVisibility(View.GONE); rootLayout.addView(statusText);
    scrollView = new ScrollView(this); scrollView.setFillViewport(true);
    contentLayout = new LinearLayout(this); contentLayout.setOrientation(LinearLayout.VERTICAL);
    contentLayout.setPadding(dp(20), dp(12), dp(20), dp(20));
    // A height of 0 with weight 1 makes the scroll view take all the height left under the toolbar
    // and the two message lines.
    scrollView.addView(contentLayout); rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1f));
    // setContentView swaps the whole view tree, so the fields set above point at the only live
    // views.
    setContentView(rootLayout); CameraPhotoUtils.setupEdgeToEdge(getWindow(), new FeedbackCallback(this), true);
  }

  public void renderDetail() {
    // Slots are cleared because every bubble and image view is recreated below.
    imageSlots.clear(); contentLayout.removeAllViews();
    // With no thread data loaded there is nothing to show except a retry button.
    if (threadDetail == null) {
      Button retry = createButton("feedback.retry", new FeedbackTask(this, 0));
      contentLayout.addView(retry);
      return;
    }
    // The button for older replies appears only when the server reports more and some replies are
    // already shown to page back from.
    if (threadDetail.optBoolean("has_more") && !replies.isEmpty()) {
      Button more = createButton("feedback.more", new FeedbackTask(this, 1)); contentLayout.addView(more);
    }
    // The thread's opening message is drawn as the user's own, with id 0.
    addMessageBubble(0L, threadDetail.optString("content"), threadDetail.optJSONArray("attachments"), true);
    // Only actor_type "user" gets a user bubble; every other actor is drawn as support.
    for (JSONObject reply : replies) addMessageBubble(reply.optLong("id"), reply.optString("content"), reply.optJSONArray("attachments"), reply.optString("actor_type").equals("user"));
    if (threadDetail.optString("status").equals("closed")) {
      TextView message = createTextView(14, 0xffcccccc, localize("feedback.closed")); contentLayout.addView(message);
      Button newThread = createButton("feedback.new", new FeedbackTask(this, 2)); contentLayout.addView(newThread);
    } else { Button reply = createButton("feedback.continue", new FeedbackTask(this, 3)); contentLayout.addView(reply); }
    scrollView.setOnScrollChangeListener(new ScrollChangeHandler(0, this));
    // Posting runs the task after the new views have been laid out.
    scrollView.post(new FeedbackTask(this, 4));
  }

  public void addMessageBubble(long id, String text, JSONArray attachments, boolean user) {
    LinearLayout bubble = new LinearLayout(this); bubble.setOrientation(LinearLayout.VERTICAL);
    bubble.setPadding(dp(16), dp(12), dp(16), dp(12)); bubble.setBackground(roundedBackground(user ? 0xff1b1b1b : 0xff37311d));
    // Only support messages carry their id, so only they count as read when seen.
    bubble.setTag(user ? null : Long.valueOf(id));
    TextView label = createTextView(12, 0xffcccccc, localize(user ? "feedback.you" : "feedback.support"));
    bubble.addView(label);
    if (!text.isEmpty()) {
      TextView body = createTextView(16, 0xffffffff, text); body.setTextIsSelectable(true); bubble.addView(body);
    }
    // Attachments are laid out three per row.
    GridLayout images = new GridLayout(this); images.setColumnCount(3); bubble.addView(images);
    if (attachments != null) for (int index = 0; index < attachments.length(); index++) {
      // An entry may be an object with id and url, or a bare value whose text serves as the url
      // with an empty id.
      Object value = attachments.opt(index); JSONObject object = value instanceof JSONObject ? (JSONObject) value : null;
      String attachmentId = object == null ? "" : object.optString("id"); String url = object == null ? String.valueOf(value) : object.optString("url");
      ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
      image.setContentDescription(localize("feedback.add_images"));
      images.addView(image, new ViewGroup.LayoutParams(dp(88), dp(96)));
      ImageRequest request = new ImageRequest(image, attachmentId, url); imageSlots.add(request);
      image.setOnClickListener(new ClickActionListener(4, this, request));
    }
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, 0, 0, dp(16)); contentLayout.addView(bubble, params);
  }

  public void refreshVisibleItems() {
    // Skipped unless the detail page is showing, resumed and loaded.
    if (!resumed || !page.equals("detail") || threadDetail == null) return;
    long seen = latestVisibleId;
    // Load images that are on screen and release those that scrolled away.
    for (ImageRequest request : imageSlots) {
      // getGlobalVisibleRect returns false when the view has no part on screen.
      if (!request.target.getGlobalVisibleRect(new Rect())) {
        if (request.cancelled) { request.target.setImageDrawable(null); request.cancelled = false; }
        continue;
      }
      // loaded is set before submitting, so each request starts at most one fetch.
      if (!request.loaded && !request.cancelled) {
        request.loaded = true; long token = generation;
        FeedbackClient.submitAsync(new FeedbackTask3(this, request, 0), new ImageLoadCallback(this, request, token));
      }
    }
    for (int position = 0; position < contentLayout.getChildCount(); position++) {
      View child = contentLayout.getChildAt(position); Object tag = child.getTag();
      // A child counts as visible when its bottom is below the scroll top and its top is above the
      // scroll bottom. Example: with scrollY 100 and height 500, a child from 550 to 700 is
      // visible, since 700 > 100 and 550 < 600.
      if (tag instanceof Long && child.getBottom() > scrollView.getScrollY() && child.getTop() < scrollView.getScrollY() + scrollView.getHeight()) seen = Math.max(seen, ((Long) tag).longValue());
    }
    // The id is raised before the request completes, so the same id is never sent twice.
    if (seen > latestVisibleId) { latestVisibleId = seen; FeedbackClient.submitAsync(new MarkReadTask(this, threadId, seen), new FeedbackCallback(this)); }
  }

  /**
   * The first decode reads only the dimensions; the sample size then doubles until the longest
   * side divided by it fits the limit. Example: 4000 by 3000 with limit 1024 gives 4000, then
   * 2000, then 1000, so inSampleSize is 4.
   */
  public static Bitmap decodeScaled(byte[] data, int limit) {
    BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(data, 0, data.length, bounds); bounds.inJustDecodeBounds = false; bounds.inSampleSize = 1;
    while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > limit) bounds.inSampleSize *= 2;
    return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
  }

  public byte[] loadImageBytes(ImageRequest request) throws IOException {
    File directory = new File(getCacheDir(), "feedback-images"); directory.mkdirs();
    // Files are named after the url with non-alphanumerics removed, or after the hex hash of
    // cacheKey when the url is empty. Example: "a/b-c.png" becomes "abcpng.image".
    String name = request.url.isEmpty() ? Integer.toHexString(request.cacheKey.hashCode()) : request.url.replaceAll("[^a-zA-Z0-9]", "");
    File cached = new File(directory, ShapeFactory.concat(name, ".image"));
    // A cached file larger than 5 MB is not used and is fetched again.
    if (cached.isFile() && cached.length() <= 5L * 1024L * 1024L) {
      try (FileInputStream stream = new FileInputStream(cached); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192]; int read; while ((read = stream.read(buffer)) > 0) output.write(buffer, 0, read); return output.toByteArray();
      }
    }
    byte[] data;
    // A non-empty url is fetched through FeedbackClient under /attachments/. Otherwise cacheKey
    // must be an https address, downloaded directly with 15-second timeouts.
    if (!request.url.isEmpty()) data = FeedbackClient.requestBytes(this, "/attachments/" + request.url, "GET", null, null, null);
    else {
      if (!request.cacheKey.startsWith("https://")) throw new IOException("invalid_image_url");
      java.net.URLConnection connection = new java.net.URL(request.cacheKey).openConnection(); connection.setConnectTimeout(15000); connection.setReadTimeout(15000);
      try (java.io.InputStream input = connection.getInputStream(); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        // Reading stops with an error as soon as the total passes 5 MB.
        byte[] buffer = new byte[8192]; int count; while ((count = input.read(buffer)) > 0) { output.write(buffer, 0, count); if (output.size() > 5 * 1024 * 1024) throw new IOException("image_too_large"); }
        data = output.toByteArray();
      }
    }
    // Keep the image cache small: past 80 files, drop all but the last 60 in sort order.
    File[] cachedFiles = directory.listFiles();
    if (cachedFiles != null && cachedFiles.length > 80) {
      // Pruning happens before the new file is written, so the new file is never among those
      // deleted. Example: with 85 files, the first 25 in sort order are deleted.
      Arrays.sort(cachedFiles, Comparator.comparingLong(new LongKeyExtractor(0))); for (int index = 0; index < cachedFiles.length - 60; index++) cachedFiles[index].delete();
    }
    try (FileOutputStream output = new FileOutputStream(cached)) { output.write(data); }
    return data;
  }

  @Override public void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // Only results for request code 7340 are handled, and only when the pick succeeded and a draft
    // is open.
    if (request != 7340 || result != RESULT_OK || data == null || draft == null) return;
    ArrayList<Uri> selected = new ArrayList<>();
    // A multi-selection arrives as ClipData and a single pick as getData.
    if (data.getClipData() != null) for (int index = 0; index < data.getClipData().getItemCount(); index++) selected.add(data.getClipData().getItemAt(index).getUri());
    else if (data.getData() != null) selected.add(data.getData());
    // At most nine pictures per draft, so with three already attached, six more are allowed.
    long token = generation; int allowed = 9 - draft.optJSONArray("pictures").length();
    // uploading pauses back navigation and draft saving until the callback clears it.
    statusText.setText(localize("feedback.loading")); statusText.setVisibility(View.VISIBLE); uploading = true;
    FeedbackClient.submitAsync(new LayerRecipeTask(this, selected, allowed), new FeedbackCallback3(this, token, 1));
  }

  public void renderPictures() {
    // Previews are rebuilt from the draft each time; a draft without a picture list shows none.
    pictureLayout.removeAllViews(); JSONArray pictures = draft.optJSONArray("pictures"); if (pictures == null) return;
    for (int index = 0; index < pictures.length(); index++) {
      JSONObject picture = pictures.optJSONObject(index); File file = new File(draftDir, picture.optString("file"));
      // A sample size of 4 decodes at a quarter of the width and height to keep previews small.
      BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 4;
      android.graphics.Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
      ImageView image = new ImageView(this); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageBitmap(bitmap);
      image.setOnClickListener(new ClickActionListener(5, this, file));
      pictureLayout.addView(image, new LinearLayout.LayoutParams(-1, dp(100)));
      Button remove = createButton("feedback.remove", new CameraTask(this, pictures, index, file, 1));
      pictureLayout.addView(remove);
    }
  }

  /**
   * Example: a new thread uses "0.json" and thread 42 uses "42.json".
   */
  public File draftFile() { return new File(draftDir, threadId + ".json"); }

  public void saveDraft() {
    // Writes only in the composer with a draft loaded and no upload running.
    if (uploading || !page.equals("compose") || draft == null) return;
    if (descriptionInput == null) return;
    try {
      draft.put("content", descriptionInput.getText().toString());
      // Contact and category are stored only for a new thread, where those inputs exist.
      if (threadId == 0L && contactInput != null) { draft.put("contact", contactInput.getText().toString()); draft.put("category_index", categorySpinner.getSelectedItemPosition()); }
      File next = new File(draftDir, threadId + ".tmp");
      // Writing to a temporary file, syncing it, then renaming leaves the JSON file with either
      // its old or its new full contents.
      try (FileOutputStream output = new FileOutputStream(next)) { output.write(draft.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
      // A failed rename is reported through showError like any other write failure.
      if (!next.renameTo(draftFile())) throw new IOException("draft_write");
    } catch (Exception error) { showError(error); }
  }

  /**
   * Used during sending: it writes the draft as it stands, without reading the inputs, and throws
   * instead of showing an error.
   */
  public void writeDraft() throws IOException {
    File next = new File(draftDir, threadId + ".upload.tmp");
    try (FileOutputStream output = new FileOutputStream(next)) { output.write(draft.toString().getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
    if (!next.renameTo(draftFile())) throw new IOException("draft_write");
  }

  public JSONObject sendReply(long targetId, String content, JSONArray attachments, boolean retry) throws IOException, JSONException {
    JSONArray attachmentIds = new JSONArray();
    for (int index = 0; index < attachments.length(); index++) {
      JSONObject picture = attachments.getJSONObject(index);
      // Without a pending request, uploads older than 23 hours are sent again.
      if (draft.optString("fingerprint").isEmpty() && System.currentTimeMillis() - picture.optLong("uploaded_at") > 23L * 3600000L) picture.remove("attachment_id");
      // Each missing picture is uploaded as a single multipart file part. The returned id and the
      // upload time are saved at once, so a later attempt skips that picture.
      if (!picture.has("attachment_id")) {
        String boundary = UUID.randomUUID().toString(); ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(ShapeFactory.concat3("--", boundary, "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"screenshot.jpg\"\r\nContent-Type: image/jpeg\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        try (FileInputStream image = new FileInputStream(new File(draftDir, picture.getString("file")))) { byte[] buffer = new byte[8192]; int read; while ((read = image.read(buffer)) > 0) body.write(buffer, 0, read); }
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        JSONObject response = new JSONObject(new String(FeedbackClient.requestBytes(this, "/attachments", "POST", body.toByteArray(), ConstantLookups.concatStrings("multipart/form-data; boundary=", boundary), null), StandardCharsets.UTF_8));
        picture.put("attachment_id", response.getString("id")).put("uploaded_at", System.currentTimeMillis()); writeDraft();
      }
      attachmentIds.put(picture.getString("attachment_id"));
      // A TaskRunnable is posted to the main handler with the number of pictures done so far,
      // index + 1.
      FeedbackClient.mainHandler.post(new TaskRunnable(this, index + 1, attachments, 7));
    }
    JSONObject body = new JSONObject().put("content", content).put("attachment_ids", attachmentIds);
    if (targetId == 0L) {
      // The stored index is clamped to 0..3, so 7 becomes "other" and -1 becomes "problem".
      int categoryIndex = Math.max(0, Math.min(3, draft.optInt("category_index")));
      body.put("category", new String[]{"problem", "suggestion", "payment", "other"}[categoryIndex]).put("contact", draft.optString("contact"));
      // Reusing client_context from the saved fingerprint keeps a repeated send byte-identical, so
      // it keeps the same key.
      JSONObject saved = draft.optString("fingerprint").isEmpty() ? null : new JSONObject(draft.getString("fingerprint"));
      JSONObject context = saved == null ? null : saved.optJSONObject("client_context");
      body.put("client_context", context == null ? new JSONObject().put("app_version", "1.5.2").put("app_build", String.valueOf(1520)).put("model", Build.MODEL).put("brand", Build.MANUFACTURER).put("os_version", Build.VERSION.RELEASE).put("language", getResources().getConfiguration().getLocales().get(0).toLanguageTag()) : context);
    }
    // A changed request body gets a new idempotency key.
    String fingerprint = body.toString();
    // The new key and fingerprint are written to disk before the request, so a resend after a
    // crash reuses the same key.
    if (!fingerprint.equals(draft.optString("fingerprint"))) { draft.put("key", UUID.randomUUID().toString()).put("fingerprint", fingerprint); writeDraft(); }
    try {
      // A new thread is posted to the base path and a reply to "/<id>/replies".
      String path = targetId == 0L ? "" : "/" + targetId + "/replies";
      return FeedbackClient.requestJson(this, path, "POST", body, draft.getString("key"));
    } catch (Exception error) {
      // requestJson throws the server's IOException undeclared, hence Exception here.
      // On an expired-attachment error the first attempt clears every attachment id and the
      // fingerprint, forcing fresh uploads and a new key. The retry runs with retry false, so this
      // happens at most once.
      if (retry && "feedback_attachment_expired".equals(error.getMessage())) {
        for (int index = 0; index < attachments.length(); index++) attachments.getJSONObject(index).remove("attachment_id");
        draft.put("fingerprint", ""); writeDraft(); return sendReply(targetId, content, attachments, false);
      }
      throw error;
    }
  }

  public void showPreview(android.graphics.Bitmap bitmap) {
    // A null bitmap, such as a failed decode, opens no dialog.
    if (bitmap == null) return;
    ImageView image = new ImageView(this); image.setImageBitmap(bitmap); image.setAdjustViewBounds(true); image.setScaleType(ImageView.ScaleType.FIT_CENTER);
    DialogBuilder.newBuilder(this).setView(image).setPositiveButton(localize("feedback.cancel"), null).show();
  }

  public void showError(Exception error) {
    // An error whose message is "feedback_http_409" shows the closed-thread text; anything else
    // shows the generic retry text.
    if (isFinishing()) return; errorText.setText(localize(error != null && "feedback_http_409".equals(error.getMessage()) ? "feedback.closed" : "feedback.retry_error")); errorText.setVisibility(View.VISIBLE); statusText.setVisibility(View.GONE);
  }

  public String localize(String key) {
    int identifier = getResources().getIdentifier(key.replace('.', '_'), "string", getPackageName());
    // When no string resource exists, the key itself is shown.
    return identifier == 0 ? key : getString(identifier);
  }

  /**
   * Example: with density 2.75, 16 dp becomes 44 pixels.
   */
  public int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }

  public TextView createTextView(int size, int color, String value) {
    TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
    view.setPadding(dp(4), dp(8), dp(4), dp(8)); return view;
  }

  public EditText createInput(int max, String hint, boolean multiline) {
    EditText input = new EditText(this); input.setHint(localize(hint)); input.setTextColor(0xffffffff);
    // LengthFilter caps the input at `max` characters, such as 4000 for the description.
    input.setHintTextColor(0xff888888); input.setTextSize(16); input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
    input.setBackground(roundedBackground(0xff1b1b1b)); input.setPadding(dp(16), dp(12), dp(16), dp(12));
    input.setGravity(android.view.Gravity.TOP | android.view.Gravity.START); input.setInputType(multiline ? android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE : android.text.InputType.TYPE_CLASS_TEXT);
    if (multiline) input.setMinLines(6);
    return input;
  }

  public Button createButton(String labelKey, Runnable action) {
    Button button = new Button(this); button.setText(localize(labelKey)); button.setTextColor(0xffffffff); button.setAllCaps(false);
    button.setBackground(roundedBackground(0xff252525)); button.setMinHeight(dp(48)); button.setOnClickListener(new ClickAction(action, 1));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.setMargins(0, dp(8), 0, dp(8)); button.setLayoutParams(params);
    return button;
  }

  public GradientDrawable roundedBackground(int color) {
    GradientDrawable background = ShapeFactory.createFilled(color);
    background.setCornerRadius(dp(16)); return background;
  }

}
