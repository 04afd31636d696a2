package app.camera;

import android.app.ActivityManager;
import android.view.Window;
import android.view.WindowInsetsController;

import java.util.List;

public abstract class SystemApiShim {

  /** Returns up to eight recent process exit reasons for the package. */
  public static List historicalExitReasons(ActivityManager activityManager, String packageName) {
    // Process id 0 matches every process; at most 8 records are returned. Needs API 30.
    return activityManager.getHistoricalProcessExitReasons(packageName, 0, 8);
  }

  /** Lets the window content draw behind the system bars. */
  public static void disableFitsSystemWindows(Window window) {
    // Needs API 30.
    window.setDecorFitsSystemWindows(false);
  }

  /** Clears the light status-bar and navigation-bar appearance flags. */
  public static void clearBarAppearance(WindowInsetsController insetsController) {
    // Value 0 with a mask of both light flags clears those two; other appearance flags are left as
    // they are.
    insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
                    | WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
  }
}
