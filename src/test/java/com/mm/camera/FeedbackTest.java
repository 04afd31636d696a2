package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.activation.Telemetry;
import app.camera.ImageRequest;

/**
 * Feedback, opened from the settings screen of the started app: a message with a picture is
 * sent to the feedback stand-in and shows in its thread with the picture, a reply is added to the
 * thread; an empty message is refused on the screen (the retry text) before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    @Before
    public void freshProcess() {
        // Clears the telemetry singleton so that a value set by an earlier test in the same
        // process cannot carry into this one.
        Telemetry.instance = null;
    }

    /**
     * Reaches feedback the way a user would, through the settings screen; the cast relies on the
     * tap returning the activity it started.
     */
    static FeedbackActivity openFeedback() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        return (FeedbackActivity) StartScreen.tap(settings, "settings.feedback");
    }

    @Test
    public void aMessageWithAPictureShowsInItsThreadAndAReplyIsAdded() throws Exception {
        StandIns.start();
        FeedbackActivity feedback = openFeedback();
        // The feedback buttons are matched by their localized text, so each tap looks up its label
        // with feedback.localize.
        StartScreen.tap(feedback, feedback.localize("feedback.new"));
        feedback.descriptionInput.setText("The grid hides the horizon");
        // The system's photo picker hands back the picked picture.
        StartScreen.find(feedback.getWindow().getDecorView(), feedback.localize("feedback.add_images")).performClick();
        StartScreen.pick(feedback, ComposedShotsInputsTest.photo("picked", Color.RED, Color.RED));
        // Waits up to 20 s for the draft to hold exactly one picture and for its upload to finish,
        // so that the send carries the attachment.
        StandIns.await(() -> feedback.draft.optJSONArray("pictures").length() == 1 && !feedback.uploading, 20000);

        StartScreen.tap(feedback, feedback.localize("feedback.send"));
        StandIns.await(() -> feedback.page.equals("detail") && !feedback.loading, 30000);
        assertEquals("The grid hides the horizon", feedback.threadDetail.optString("content"));
        String attachment = feedback.threadDetail.optJSONArray("attachments").optJSONObject(0).optString("id");
        assertTrue(new File("target/standin/data/" + attachment + ".jpg").length() > 0);
        assertNotNull(StartScreen.find(feedback.getWindow().getDecorView(), "The grid hides the horizon"));
        // The thread's picture is fetched back from the stand-in and shown.
        ImageRequest image = feedback.imageSlots.get(0);
        StandIns.await(() -> image.target.getDrawable() instanceof BitmapDrawable, 20000);
        Bitmap shown = ((BitmapDrawable) image.target.getDrawable()).getBitmap();
        int middle = shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
        // The picked photo is pure red, so red above 200 with green and blue below 60 shows the
        // fetched picture is that photo.
        assertTrue(Color.red(middle) > 200 && Color.green(middle) < 60 && Color.blue(middle) < 60);

        StartScreen.tap(feedback, feedback.localize("feedback.continue"));
        feedback.descriptionInput.setText("It happens in portrait too");
        StartScreen.tap(feedback, feedback.localize("feedback.send"));
        // A reply count of one while the page stays on detail means the second message was added
        // to the open thread rather than starting a new one.
        StandIns.await(() -> feedback.page.equals("detail") && feedback.replies.size() == 1, 30000);
        assertNotNull(StartScreen.find(feedback.getWindow().getDecorView(), "It happens in portrait too"));
        String requests = String.join("\n", StandIns.received());
        assertTrue(requests.contains("\"uri\":\"/api/v1/client/feedback/" + feedback.threadId + "/replies?install_id="));
    }

    @Test
    public void anEmptyMessageIsRefused() throws Exception {
        FeedbackActivity feedback = openFeedback();
        StartScreen.tap(feedback, feedback.localize("feedback.new"));
        assertEquals("compose", feedback.page);
        // StandIns.start() is never called in this test; it asserts only on screen state, with the
        // error shown, no upload and the page still compose.
        StartScreen.tap(feedback, feedback.localize("feedback.send"));
        assertEquals(View.VISIBLE, feedback.errorText.getVisibility());
        assertEquals(feedback.localize("feedback.retry_error"), feedback.errorText.getText().toString());
        assertFalse(feedback.uploading);
        assertEquals("compose", feedback.page);
    }
}
