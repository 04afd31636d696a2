package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J13: feedback, opened from the settings screen of the started app: an empty message is refused on
 * the screen (the retry text) before anything is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    static FeedbackActivity openFeedback() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        return (FeedbackActivity) StartScreen.tap(settings, "settings.feedback");
    }

    @Test
    public void anEmptyMessageIsRefused() throws Exception {
        FeedbackActivity feedback = openFeedback();
        StartScreen.tap(feedback, feedback.localize("feedback.new"));
        assertEquals("compose", feedback.page);
        StartScreen.tap(feedback, feedback.localize("feedback.send"));
        assertEquals(View.VISIBLE, feedback.errorText.getVisibility());
        assertEquals(feedback.localize("feedback.retry_error"), feedback.errorText.getText().toString());
        assertFalse(feedback.uploading);
        assertEquals("compose", feedback.page);
    }
}
