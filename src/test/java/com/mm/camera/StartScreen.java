package com.mm.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: boots the app under Robolectric as Android does (the manifest's application,
 * CameraApplication, then the launcher intent), lets the main looper run, and writes a PNG of
 * the window. Run by the README's start command:
 * mvn -q test -Dtest=StartScreen [-Dstart.activity=com.mm.camera.GalleryActivity]
 *     [-Dstart.extras=key=value,key2=value2] [-Dstart.png=target/screen.png]
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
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
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        File png = new File(System.getProperty("start.png", "target/screen.png")).getAbsoluteFile();
        System.out.println("started " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("screen: " + writeScreen(activity, png));
    }

    static File writeScreen(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth() > 0 ? root.getWidth() : 1080;
        int height = root.getHeight() > 0 ? root.getHeight() : 1920;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }
}
