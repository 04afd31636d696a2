package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * J13: feedback, opened from the settings screen of the started app: an empty message is refused on
 * the screen (the retry text) before anything is sent. FeedbackServerTest sends one to the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    static FeedbackActivity openFeedback() throws Exception {
        SettingsActivity settings = SettingsTest.openSettings();
        return (FeedbackActivity) StartScreen.tap(settings, "settings.feedback");
    }

    /** Lets the main looper run while the feedback requests are in flight, until done holds. */
    static void settle(java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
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
