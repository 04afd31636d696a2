package app.camera;

import android.graphics.Rect;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The camera controls' rule: a control's request is fitted to what the open camera can do (CameraCapabilities3). */
@RunWith(RobolectricTestRunner.class)
public class CameraControlRulesTest {
    private static CameraCapabilities3 camera(boolean focusAreas) {
        ArrayList<NamedItem> whiteBalance = new ArrayList<>(Arrays.asList(
                new NamedItem(CaptureRequest.CONTROL_AWB_MODE_AUTO, "auto"),
                new NamedItem(CaptureRequest.CONTROL_AWB_MODE_DAYLIGHT, "daylight")));
        return new CameraCapabilities3(new Range<>(-12, 12), 1f / 6f, 8f, new Rect(0, 0, 4032, 3024), focusAreas,
                focusAreas, 0f, whiteBalance, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                CaptureRequest.CONTROL_AF_MODE_AUTO, false);
    }

    @Test
    public void requestIsFittedToTheCamera() {
        int auto = CaptureRequest.CONTROL_AWB_MODE_AUTO;
        // Exposure and zoom are clamped into the camera's ranges, a focus point onto the frame.
        OverlayState fitted = camera(true).resolveRequest(new OverlayState(20, 12f, auto, 1.5f, 0.25f));
        assertEquals(12, fitted.index);
        assertEquals(8f, fitted.scale, 0f);
        assertEquals(1f, fitted.offsetX, 0f);
        assertEquals(0.25f, fitted.offsetY, 0f);

        // A focus point needs both coordinates, and a camera that meters areas.
        OverlayState half = camera(true).resolveRequest(new OverlayState(0, 1f, auto, 0.5f, null));
        assertNull(half.offsetX);
        assertNull(half.offsetY);
        assertNull(camera(false).resolveRequest(new OverlayState(0, 1f, auto, 0.5f, 0.5f)).offsetX);

        // A white balance the camera lacks (cloudy) falls back to auto; no state at all is the default.
        assertEquals(auto, camera(true).resolveRequest(
                new OverlayState(0, 1f, CaptureRequest.CONTROL_AWB_MODE_CLOUDY_DAYLIGHT, null, null)).level);
        OverlayState defaults = camera(true).resolveRequest(null);
        assertEquals(0, defaults.index);
        assertEquals(1f, defaults.scale, 0f);
        assertEquals(auto, defaults.level);
    }
}
