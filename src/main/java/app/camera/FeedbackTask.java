/*
 * Runs one of several feedback-screen actions against a FeedbackActivity, picked by an integer
 * code fixed at construction, so one Runnable class can be posted for every action. It keeps no
 * state of its own: each branch reads and writes the activity's fields, such as threadId, draft,
 * uploading and generation. Codes 2, 9 and any code not listed all clear the thread id and reopen
 * the composer. Code 6 launches an image picker for the draft, and code 7 validates the draft,
 * locks the form and hands it to FeedbackClient together with a submit task and a callback.
 */
package app.camera;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.view.View;

import com.mm.camera.FeedbackActivity;

import org.json.JSONArray;

public final class FeedbackTask implements Runnable {
   /**
    * Selects the branch of run(); codes 0 to 10 have cases and any other value takes the default
    * branch.
    */
   public final int action;
   public final FeedbackActivity activity;

   public FeedbackTask(FeedbackActivity activity, int action) {
      this.action = action;
      this.activity = activity;
   }

   @Override
   public final void run() {
      FeedbackActivity activity = this.activity;
      switch(this.action) {
      case 0:
         activity.loadReplies(false, false);
         break;
      case 1:
         activity.loadReplies(false, true);
         break;
      case 2:
         // Setting threadId to 0 before opening the composer is the only difference from case 3,
         // which opens it with the current thread id left in place.
         activity.threadId = 0L;
         activity.openComposer();
         break;
      case 3:
         activity.openComposer();
         break;
      case 4:
         activity.refreshVisibleItems();
         break;
      case 5:
         activity.onBackPressed();
         break;
      case 6:
         // at most 9 pictures per feedback
         if (!activity.uploading && activity.draft.optJSONArray("pictures").length() < 9) {
            // The draft is saved before the picker is launched, and the free slot count is then
            // read from its picture array; for example, 6 stored pictures leave 3.
            activity.saveDraft();
            int remaining = 9 - activity.draft.optJSONArray("pictures").length();
            Intent intent;
            // From API 33 the system photo picker is used, and its max-count extra is set only
            // when more than one slot is left; with one slot left the intent carries no count
            // extra.
            if (Build.VERSION.SDK_INT >= 33 && remaining > 1) {
               intent = (new Intent("android.provider.action.PICK_IMAGES")).setType("image/*");
               intent.putExtra("android.provider.extra.PICK_IMAGES_MAX", remaining);
            } else if (Build.VERSION.SDK_INT >= 33) {
               intent = (new Intent("android.provider.action.PICK_IMAGES")).setType("image/*");
            } else {
               // Older releases use the document opener with multi-select, and this intent sets no
               // count limit of its own.
               intent = (new Intent("android.intent.action.OPEN_DOCUMENT")).setType("image/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
            }

            try {
               // Request code 7340 tags the result for the activity. If no app handles the
               // photo-picker action, the catch retries with the document-opener intent.
               activity.startActivityForResult(intent, 7340);
            } catch (ActivityNotFoundException e) {
               activity.startActivityForResult((new Intent("android.intent.action.OPEN_DOCUMENT")).setType("image/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true), 7340);
            }
         }
         break;
      case 7:
         if (!activity.uploading) {
            activity.saveDraft();
            String content = activity.draft.optString("content").trim();
            JSONArray pictures = activity.draft.optJSONArray("pictures");
            // Empty text is accepted only when the draft belongs to an existing thread (threadId
            // non-zero) and has at least one picture; with threadId 0, text is always required.
            if (content.isEmpty() && (activity.threadId == 0L || pictures.length() == 0)) {
               activity.showError((Exception) null);
               break;
            }

            // Cases 6 and 7 both do nothing while this flag is true, so setting it before the
            // async call blocks repeat taps on send or attach.
            activity.uploading = true;
            activity.errorText.setVisibility(View.GONE);
            activity.statusText.setText(activity.localize("feedback.sending"));
            activity.statusText.setVisibility(View.VISIBLE);
            activity.descriptionInput.setEnabled(false);
            // The contact field and category spinner may be null, so each is disabled only when
            // present.
            if (activity.contactInput != null) {
               activity.contactInput.setEnabled(false);
            }

            if (activity.categorySpinner != null) {
               activity.categorySpinner.setEnabled(false);
            }

            // Generation and thread id are read here and passed into the callback, so it gets the
            // values from the moment of submission even if the activity's fields change later.
            long generation = activity.generation;
            long threadId = activity.threadId;
            FeedbackClient.submitAsync(new FeedbackTask2(activity, threadId, content, pictures), new FeedbackCallback2(activity, generation, pictures, threadId));
         }
         break;
      case 8:
         // 130 is View.FOCUS_DOWN, so this scrolls the view to its bottom.
         activity.scrollView.fullScroll(130);
         break;
      case 9:
         activity.threadId = 0L;
         activity.openComposer();
         break;
      case 10:
         activity.loadThreads(true);
         break;
      default:
         // Unlisted codes behave like 2 and 9.
         activity.threadId = 0L;
         activity.openComposer();
      }

   }
}
