package app.camera;

import android.app.Activity;
import android.view.View;
import android.view.Window;

import java.util.Locale;

/**
 * Shared formatting and codec helpers. (minified wrote formatTimecode for the camera overlay;
 * other parts add the members their callers need.)
 */
public final class BitmapCodec {
    private BitmapCodec() {
    }

    /**
     * A running timecode HH:MM:SS:FF for elapsedMillis at framesPerSecond frames a second; e.g.
     * 3723500 ms at 24 fps gives 01:02:03:12. A rate below 1 counts as 1.
     */
    public static String formatTimecode(int framesPerSecond, long elapsedMillis) {
        int fps = Math.max(1, framesPerSecond);
        long millis = Math.max(0L, elapsedMillis);
        long totalSeconds = millis / 1000L;
        long frames = (millis % 1000L) * fps / 1000L;
        long hours = (totalSeconds / 3600L) % 24L;
        long minutes = (totalSeconds / 60L) % 60L;
        long seconds = totalSeconds % 60L;
        return String.format(Locale.US, "%02d:%02d:%02d:%02d", hours, minutes, seconds, frames);
    }

    /** Paints the status and navigation bars in one colour (editor screens use black). */
    public static void setSystemBarColors(Window window, int color) {
        window.setStatusBarColor(color);
        window.setNavigationBarColor(color);
    }

    /**
     * Makes view the activity's whole content. With edgeToEdge the content also runs behind the
     * system bars; otherwise the window keeps it inside them.
     */
    public static void setContentViewFullscreen(Activity activity, View view, boolean edgeToEdge) {
        activity.getWindow().setDecorFitsSystemWindows(!edgeToEdge);
        activity.setContentView(view);
    }
}
