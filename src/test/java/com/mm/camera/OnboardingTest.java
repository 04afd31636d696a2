/*
 * Drives onboarding through the StartScreen helpers and tells which step is showing by finding its
 * page view's tag in the window. The first test begins at a launcher intent on a device set up by
 * StartScreen.installDevice, walks forward and back, enters the Pro screen, and passes that
 * screen's result back to onboarding by hand with receiveResult. The second test builds onboarding
 * directly, with no consent given, and checks that nothing was built or stored.
 */
package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/**
 * Onboarding, as the launcher reaches it after the privacy consent, walks its five steps (next
 * and back), opens the Pro step in its onboarding mode and, when that step returns, records the
 * completed version and hands the launcher RESULT_OK; without consent it finishes at once.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {
    @Test
    public void walksTheStepsFromTheStartAndCompletes() throws Exception {
        StartScreen.installDevice();
        Activity main = StartScreen.launch(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity onboarding = StartScreen.tap(main, "privacy.consent.accept");
        assertTrue(onboarding instanceof MMOnboardingActivity);
        // Each next on steps 0 to 3 returns the same activity, so those pages are views inside one
        // screen; after the fourth tap page 4 is showing.
        for (int step = 0; step < 4; step++) {
            assertTag(onboarding, "onboarding.page." + step);
            assertTrue(StartScreen.tap(onboarding, "onboarding.next") == onboarding);
        }
        assertTag(onboarding, "onboarding.page.4");
        StartScreen.tap(onboarding, "onboarding.back");
        assertTag(onboarding, "onboarding.page.3");
        StartScreen.tap(onboarding, "onboarding.next");
        assertTag(onboarding, "onboarding.page.4");

        // From the last page, next starts a new ProActivity instead of turning a page, and the
        // test checks that its intent carries the onboarding flag.
        Activity pro = StartScreen.tap(onboarding, "onboarding.next");
        assertTrue(pro instanceof ProActivity);
        assertTrue(pro.getIntent().getBooleanExtra("com.mm.camera.extra.ONBOARDING_PRO", false));
        StartScreen.find(pro.getWindow().getDecorView(), "onboarding.free").performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity proShadow = shadowOf(pro);
        assertTrue(pro.isFinishing());
        assertEquals(Activity.RESULT_OK, proShadow.getResultCode());
        // Feeds onboarding the Pro screen's result code and data as though that screen had
        // returned to it; completion and the stored version depend on this result arriving.
        shadowOf(onboarding).receiveResult(new Intent(onboarding, ProActivity.class), proShadow.getResultCode(), proShadow.getResultIntent());
        ShadowLooper.idleMainLooper();

        assertTrue(onboarding.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(onboarding).getResultCode());
        // The default of 0 means no version was recorded, so reading 1 proves completion wrote it.
        assertEquals(1, onboarding.getSharedPreferences("mm-onboarding", 0).getInt("completedVersion", 0));
    }

    @Test
    public void withoutConsentFinishesBeforeAnyView() {
        // Consent is never accepted here; a null rootFrame shows the screen finished before
        // building its view.
        MMOnboardingActivity onboarding = Robolectric.buildActivity(MMOnboardingActivity.class).setup().get();
        assertTrue(onboarding.isFinishing());
        assertNull(onboarding.rootFrame);
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("mm-onboarding", 0).getInt("completedVersion", 0));
    }

    /**
     * Also fails if the activity is finishing, so a page check cannot pass on a screen that has
     * already closed; the tag is the failure message.
     */
    private static void assertTag(Activity activity, String tag) {
        assertFalse(activity.isFinishing());
        assertTrue(tag, activity.getWindow().getDecorView().findViewWithTag(tag) != null);
    }
}
