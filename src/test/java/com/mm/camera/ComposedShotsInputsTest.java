package com.mm.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;


/**
 * The composed shots' bad inputs, from the start (consent): empty picks and launches without their values end as
 * each screen's own code says. Also the picked photos for the composed-shots tests.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposedShotsInputsTest {
    /** A photo to pick (StartScreen.pick): a PNG of one colour with a centred square of another; its path. */
    static String photo(String name, int background, int subject) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(background);
        for (int y = 14; y < 34; y++) {
            for (int x = 22; x < 42; x++) {
                bitmap.setPixel(x, y, subject);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    static OrderedStillsWorkflowActivity launchStills(Activity main, String frozenRequest) throws Exception {
        Intent intent = new Intent(main, OrderedStillsWorkflowActivity.class).putExtra("mm.workflow.kind", "ordered_stills_hold_video");
        if (frozenRequest != null) {
            intent.putExtra("mm.workflow.frozen-request", frozenRequest);
        }
        return (OrderedStillsWorkflowActivity) StartScreen.launch(OrderedStillsWorkflowActivity.class, intent);
    }

    /** Empty picks and launches without their values end as each screen's own code says. */
    @Test
    public void emptyPicksAndMissingValues() throws Exception {
        // Two-in-one: a pick that returns nothing shows the two-in-one error.
        Activity main = StandIns.startConsented();
        TwoInOneStudioActivity studio = (TwoInOneStudioActivity) StartScreen.launch(TwoInOneStudioActivity.class,
                new Intent(main, TwoInOneStudioActivity.class));
        StartScreen.tap(studio, "twoInOne.choose");
        Intent request = shadowOf(studio).getNextStartedActivityForResult().intent;
        shadowOf(studio).receiveResult(request, Activity.RESULT_OK, new Intent());
        AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(studio.getString(R.string.two_in_one_error), shadowOf(error).getMessage().toString());

        // Collage: an empty people pick starts no job, so Create stays off.
        CameraCollageActivity collage = (CameraCollageActivity) StartScreen.launch(CameraCollageActivity.class,
                new Intent(main, CameraCollageActivity.class).putExtra("camera.collage.frozenRequest",
                        "{\"cameraIdentifier\":\"mm_camera_mosaic\",\"recipeIdentifier\":\"collage\"}"));
        StartScreen.tap(collage, "camera.collage.peoplePicker");
        request = shadowOf(collage).getNextStartedActivityForResult().intent;
        shadowOf(collage).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertFalse(collage.busy);
        assertFalse(collage.createButton.isEnabled());
        // ... and a launch whose frozen request is not the collage camera's finishes at once.
        assertTrue(StartScreen.launch(CameraCollageActivity.class, new Intent(main, CameraCollageActivity.class)
                .putExtra("camera.collage.frozenRequest", "{\"cameraIdentifier\":\"mm_camera_native\"}")).isFinishing());

        // Ordered stills: without its frozen request the workflow fails; an empty pick cancels it.
        assertEquals(main.getString(R.string.workflow_failed), launchStills(main, null).errorMessage);
        OrderedStillsWorkflowActivity stills = launchStills(main,
                "{\"cameraIdentifier\":\"mm_video_instant_story\",\"recipeIdentifier\":\"instss_ordered_stills_v1\",\"randomSeed\":7,\"frozenAtUnixMilliseconds\":1000}");
        request = shadowOf(stills).getNextStartedActivityForResult().intent;
        shadowOf(stills).receiveResult(request, Activity.RESULT_OK, new Intent());
        assertEquals("cancelled", stills.workflow.getSessionId());
        assertTrue(stills.isFinishing());
    }
}
