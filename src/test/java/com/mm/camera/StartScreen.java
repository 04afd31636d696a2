package com.mm.camera;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import app.camera.device.InputCamera;
import standin.keystore.AndroidKeyStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: boots the app under Robolectric as Android does (the manifest's application,
 * CameraApplication, then the launcher intent), lets the main looper run, and writes a PNG of
 * the window (with the dialog on top, if one shows). Run by the README's start command:
 * mvn -q test -Dtest=StartScreen [-Dstart.activity=com.mm.camera.GalleryActivity]
 *     [-Dstart.extras=key=value,key2=value2] [-Dstart.taps=tagOrText,...] [-Dstart.png=target/screen.png]
 * start.taps are the user's taps, in order: each clicks the view whose tag or text is given, in
 * the showing dialog or the current screen; a screen that a tap opens becomes the current one, and
 * one that a tap finishes returns its result to the screen that started it. "pick:a.png+b.png"
 * answers the photo picker that the screen started with those files, "at:x/y" taps the screen at
 * x/y dp from its top left, and "wait:ms" lets the app's threads run that long.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    /**
     * The host's stand-ins for the phone: an arm64-v8a device (the only ABI that the vision
     * library ships for), its key store, its cameras (showing -Dmm.camera.input), its storage
     * (64 GB, 32 GB of it free) and its gravity sensor.
     */
    public static void installDevice() {
        org.robolectric.shadows.ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        AndroidKeyStoreProvider.install();
        InputCamera.install(RuntimeEnvironment.getApplication());
        // Its listed AVC and AAC encoders, and its microphone.
        app.camera.device.InputEncoderShadow.install();
        app.camera.device.InputMicrophone.install();
        // Its GPS has a fix (Robolectric's location manager, one per screen), which apps read where
        // the permission is granted.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new android.app.Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityPreCreated(Activity screen, android.os.Bundle state) {
                android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
                fix.setLatitude(48.8584);
                fix.setLongitude(2.2945);
                fix.setAccuracy(5f);
                fix.setTime(System.currentTimeMillis());
                org.robolectric.shadows.ShadowLocationManager gps = org.robolectric.Shadows.shadowOf(
                        screen.getSystemService(android.location.LocationManager.class));
                gps.setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
                gps.setLastKnownLocation(android.location.LocationManager.GPS_PROVIDER, fix);
            }
            @Override public void onActivityCreated(Activity screen, android.os.Bundle state) { }
            @Override public void onActivityStarted(Activity screen) { }
            @Override public void onActivityResumed(Activity screen) { }
            @Override public void onActivityPaused(Activity screen) { }
            @Override public void onActivityStopped(Activity screen) { }
            @Override public void onActivitySaveInstanceState(Activity screen, android.os.Bundle state) { }
            @Override public void onActivityDestroyed(Activity screen) { }
        });
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getFilesDir(), 16_000_000, 8_000_000, 8_000_000);
        // The phone's "remove animations" setting, which the screens read, and its effect on every
        // animator: the looper settles at once.
        android.provider.Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        org.robolectric.util.ReflectionHelpers.callStaticMethod(android.animation.ValueAnimator.class, "setDurationScale",
                org.robolectric.util.ReflectionHelpers.ClassParameter.from(float.class, 0f));
        // The graphics' native code sets up its class references on first use with the calling
        // thread's JNIEnv, which threads that decode at once (the library's thumbnails) race for:
        // the main thread makes that first call (a buffer copy).
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(java.nio.ByteBuffer.allocate(4));
        // Its gravity sensor, which reports gravity (held upright at first) four times a second
        // on the main thread while the app runs.
        gravity = new float[] {0f, SensorManager.GRAVITY_EARTH, 0f};
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY);
        shadowOf(sensors).addSensor(sensor);
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                        .setValues(gravity.clone()).setTimestamp(SystemClock.elapsedRealtimeNanos()).build(), sensor);
                main.postDelayed(this, 250);
            }
        });
    }

    /** The gravity the phone's sensor reports (m/s² on its x, y, z): a test turns the phone by setting it. */
    public static volatile float[] gravity;

    /** Writes frame as the image the phone's cameras show (-Dmm.camera.input) and returns its file. */
    public static File showOnCameras(Bitmap frame) throws Exception {
        File input = File.createTempFile("camera-input", ".png");
        try (FileOutputStream out = new FileOutputStream(input)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(app.camera.device.InputFrameSource.PROPERTY, input.getAbsolutePath());
        return input;
    }

    @Test
    public void start() throws Exception {
        installDevice();
        String name = System.getProperty("start.activity", "com.mm.camera.MainActivity");
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (name.equals("com.mm.camera.MainActivity")) {
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        String extras = System.getProperty("start.extras", "");
        for (String pair : extras.split(",")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                intent.putExtra(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = launch(type, intent);
        for (String tap : System.getProperty("start.taps", "").split(",")) {
            if (tap.startsWith("wait:")) {
                waitShown(activity, Long.parseLong(tap.substring(5)));
                // A screen that finished meanwhile (the QR scanner, once it read a code) hands its
                // result back.
                activity = follow(activity);
            } else if (tap.startsWith("at:")) {
                String[] xy = tap.substring(3).split("/");
                float density = activity.getResources().getDisplayMetrics().density;
                activity = touch(activity, Float.parseFloat(xy[0]) * density, Float.parseFloat(xy[1]) * density);
            } else if (tap.startsWith("pick:")) {
                activity = pick(activity, tap.substring(5).split("\\+"));
            } else if (!tap.isEmpty()) {
                activity = tap(activity, tap);
            }
        }
        // The phone's display gives each TextureView its surface (the camera preview starts), and the
        // screen settles (a splash's delayed removal, the first camera frames) before it is drawn.
        app.camera.device.InputDisplay.compose(activity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        System.out.println("started " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("screen: " + writeScreen(activity, png));
    }

    /**
     * The user waits that long: the app's threads (the camera's, a recording's) run meanwhile, and
     * the display shows the screen (a TextureView gets its surface, the scanner's preview starts).
     */
    public static void waitShown(Activity activity, long millis) throws InterruptedException {
        app.camera.device.InputDisplay.compose(activity.getWindow().getDecorView());
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
        }
    }

    public static Activity launch(Class<? extends Activity> type, Intent intent) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /**
     * Clicks the view with the given tag or text (the showing dialog first, then the screen), runs
     * the main looper, and returns the screen that is current afterwards: a started activity of
     * this app is launched with its intent, as Android would.
     */
    public static Activity tap(Activity activity, String tagOrText) throws Exception {
        // "hold:name" is a long press.
        boolean hold = tagOrText.startsWith("hold:");
        tagOrText = hold ? tagOrText.substring(5) : tagOrText;
        View view = null;
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            view = find(dialog.getWindow().getDecorView(), tagOrText);
        }
        if (view == null) {
            view = find(activity.getWindow().getDecorView(), tagOrText);
        }
        if (view == null) {
            throw new AssertionError("nothing to tap: " + tagOrText + " on " + activity.getClass().getName());
        }
        if (hold) {
            view.performLongClick();
        } else {
            view.performClick();
        }
        ShadowLooper.idleMainLooper();
        allowRequestedPermissions(activity);
        return follow(activity);
    }

    /**
     * A tap on the screen at x/y pixels from its top left (a place that no tag or text names, such
     * as a library cell); returns the screen that is current afterwards.
     */
    public static Activity touch(Activity activity, float x, float y) throws Exception {
        long now = android.os.SystemClock.uptimeMillis();
        View root = activity.getWindow().getDecorView();
        // The finger lands on what the display shows: the screen is drawn first (the collage's
        // canvas places its photos while drawing).
        draw(activity);
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 40, android.view.MotionEvent.ACTION_UP, x, y, 0));
        ShadowLooper.idleMainLooper();
        return follow(activity);
    }

    /**
     * A finger on the view with the given tag or text where the screen draws it: the view must be
     * shown, with a size, its middle inside the window; returns the screen that is current afterwards.
     */
    public static Activity press(Activity activity, String tagOrText) throws Exception {
        View root = activity.getWindow().getDecorView();
        draw(activity);
        View view = find(root, tagOrText);
        if (view == null || !view.isShown() || view.getWidth() == 0 || view.getHeight() == 0) {
            throw new AssertionError("not drawn where a finger can press it: " + tagOrText);
        }
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        if (x < 0 || y < 0 || x >= root.getWidth() || y >= root.getHeight()) {
            throw new AssertionError("off the screen: " + tagOrText + " at " + x + "/" + y);
        }
        return touch(activity, x, y);
    }

    /**
     * The system's permission prompt, answered "Allow": the permissions the screen asked for are
     * granted and the screen gets their result, as Android hands it back.
     */
    public static void allowRequestedPermissions(Activity activity) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || !answered.add(request)) {
            return;
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        ShadowLooper.idleMainLooper();
    }

    /**
     * The photo picker that the screen started last, answered with the given image files: one as
     * the result's data, several as its clip data.
     */
    public static Activity pick(Activity activity, String... paths) throws Exception {
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The screen that the picker covered comes back, gets the picked photos, then resumes.
        boolean back = covered.remove(activity);
        if (back) {
            controllers.get(activity).restart().start();
        }
        Intent result = new Intent();
        if (paths.length == 1) {
            result.setData(Uri.fromFile(new File(paths[0])));
        } else if (paths.length > 1) {
            ClipData clip = ClipData.newRawUri("photos", Uri.fromFile(new File(paths[0])));
            for (int i = 1; i < paths.length; i++) clip.addItem(new ClipData.Item(Uri.fromFile(new File(paths[i]))));
            result.setClipData(clip);
        }
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, result);
        if (back) {
            controllers.get(activity).resume();
        }
        ShadowLooper.idleMainLooper();
        return follow(activity);
    }

    private static final Set<ShadowActivity.PermissionsRequest> answered = new HashSet<>();
    /** Each launched screen's caller, which gets its result when it finishes. */
    private static final Map<Activity, Activity> callers = new HashMap<>();
    /** Each launched screen's controller, which plays its lifecycle. */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    /** The screens that another app's screen, started for a result (the photo picker), covers. */
    private static final Set<Activity> covered = new HashSet<>();

    /**
     * The screen that is current after the given one: the activity that it started, launched; the
     * caller that it returned to, with its result, when it finished; or the given one. As Android
     * does, a screen is paused and stopped while another covers it, and restarted and resumed (its
     * result delivered before it resumes) when it shows again; a finished one is destroyed.
     */
    public static Activity follow(Activity activity) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<? extends Activity> controller = controllers.get(activity);
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(app).getNextStartedActivity();
        }
        if (next == null || next.getComponent() == null
                || !next.getComponent().getPackageName().equals(app.getPackageName())) {
            Activity caller = callers.get(activity);
            if (activity.isFinishing() && caller != null) {
                callers.remove(activity);
                controllers.remove(activity);
                controller.pause();
                controllers.get(caller).restart().start();
                shadowOf(caller).receiveResult(activity.getIntent(), shadowOf(activity).getResultCode(),
                        shadowOf(activity).getResultIntent());
                controllers.get(caller).resume();
                controller.stop().destroy();
                ShadowLooper.idleMainLooper();
                return follow(caller);
            }
            // Another app's screen: one that answers a result (the photo picker) covers this one
            // until it answers; the user comes back at once from any other (the browser). The
            // permission prompt is answered by allowRequestedPermissions.
            if (next != null && !android.content.pm.PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                ShadowActivity.IntentForResult request = shadowOf(activity).peekNextStartedActivityForResult();
                controller.pause().stop();
                if (request != null && request.intent == next && request.requestCode >= 0) {
                    covered.add(activity);
                } else {
                    controller.restart().start().resume();
                }
                ShadowLooper.idleMainLooper();
            }
            return activity;
        }
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        controller.pause();
        Activity started = launch(type, next);
        controller.stop();
        // A screen that finished as it started the next one is gone: that one returns to its caller.
        if (activity.isFinishing()) {
            controller.destroy();
            callers.put(started, callers.get(activity));
        } else {
            callers.put(started, activity);
        }
        return started;
    }

    public static View find(View root, String tagOrText) {
        if (tagOrText.equals(root.getTag())
                || root instanceof TextView && tagOrText.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), tagOrText);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static File writeScreen(Activity activity, File png) throws Exception {
        Bitmap bitmap = draw(activity);
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /** What the screen shows: its window, with the dialogs of this screen drawn over it. */
    public static Bitmap draw(Activity activity) {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : dialogs) {
            // A dialog of a screen that has finished or lies below (the picker's sheet) is not on this one.
            android.content.Context owner = dialog.getContext();
            while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity)) {
                owner = ((android.content.ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && dialog.getWindow() != null && (!(owner instanceof Activity) || owner == activity)) {
                View top = dialog.getWindow().getDecorView();
                canvas.save();
                canvas.translate(Math.max(0, (width - top.getWidth()) / 2f), Math.max(0, (height - top.getHeight()) / 2f));
                top.draw(canvas);
                canvas.restore();
            }
        }
        return bitmap;
    }
}
