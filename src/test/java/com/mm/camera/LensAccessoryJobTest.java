package com.mm.camera;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.camera.ControlKind;
import app.camera.QuickControlsView;
import app.camera.device.InputDisplay;
import app.camera.device.InputFrameSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The lens accessory picked in the camera picker is drawn into the photo; Star's variants have their button. */
@RunWith(RobolectricTestRunner.class)
public class LensAccessoryJobTest {
    private File input;

    @After
    public void clearScene() {
        System.clearProperty(InputFrameSource.PROPERTY);
        input.delete();
    }

    @Test
    public void pickedAccessoriesShowInThePhoto() throws Exception {
        // The cameras see an even mid-grey.
        Bitmap grey = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        input = StartScreen.showOnCameras(grey);
        MainActivity main = CameraFlow.start();
        InputDisplay.compose(main.getWindow().getDecorView());
        CameraFlow.waitFor(() -> main.cameraController.requestBuilder != null);
        Bitmap plain = CameraFlow.takePhoto(main, 1);
        assertEquals(View.GONE, main.overlay.accessoryButton.getVisibility());

        // Star draws bright rays over the scene.
        Bitmap star = withLens(main, "star", 2);
        assertTrue(brighterPixels(plain, plain) == 0 && brighterPixels(star, plain) > star.getWidth());
        // Its seven variants: the variant button shows the chosen one and opens their panel.
        assertEquals(View.VISIBLE, main.overlay.accessoryButton.getVisibility());
        StartScreen.press(main, "camera.preview.accessory");
        QuickControlsView panel = main.overlayView.contextMenuView;
        assertEquals(ControlKind.ACCESSORY, panel.getMode());
        assertEquals(7, panel.optionLabels.size());
        // Each tile shows its own variant's art (the placeholder art of Star 1 to Star 7 is told apart by its colour).
        int[] art = {0xffe76df2, 0xff6df285, 0xff89f26d, 0xfff26dde, 0xfff2c16d, 0xfff2ed6d, 0xff6d94f2};
        for (int i = 0; i < art.length; i++) {
            TextView tile = (TextView) panel.optionButtons.get(i);
            Bitmap icon = ((BitmapDrawable) ((InsetDrawable) tile.getCompoundDrawables()[1]).getDrawable()).getBitmap();
            assertEquals("Star " + (i + 1), tile.getText().toString());
            assertEquals(tile.getText() + "", Integer.toHexString(art[i]), Integer.toHexString(icon.getPixel(4, icon.getHeight() / 2)));
        }
        StartScreen.press(main, (String) panel.optionLabels.get(2));
        assertEquals("2", main.findAccessory("mm_camera_mclassic").accessory.variant);
        assertEquals(panel.optionLabels.get(2), main.overlay.accessoryButton.getContentDescription().toString());

        // A fisheye darkens the corners outside its circle; ND darkens the whole photo.
        Bitmap fisheye = withLens(main, "fisheye_w", 3);
        assertTrue(CameraFlow.brightness(fisheye.getPixel(2, 2)) < 40 && CameraFlow.brightness(plain.getPixel(2, 2)) > 80);
        assertEquals(View.GONE, main.overlay.accessoryButton.getVisibility());
        Bitmap nd = withLens(main, "nd", 4);
        int centre = CameraFlow.brightness(plain.getPixel(plain.getWidth() / 2, plain.getHeight() / 2));
        assertTrue(CameraFlow.brightness(nd.getPixel(nd.getWidth() / 2, nd.getHeight() / 2)) < centre * 3 / 4);
    }

    private static Bitmap withLens(MainActivity main, String lens, int count) throws Exception {
        Activity picker = StartScreen.tap(main, "camera.cameraPickerButton");
        StartScreen.tap(picker, "camera.picker.lens." + lens);
        CameraFlow.close(picker, "camera.picker.dismissButton", main);
        return CameraFlow.takePhoto(main, count);
    }

    /** How many pixels (every 4th row and column) are much brighter than the plain photo's centre. */
    private static int brighterPixels(Bitmap photo, Bitmap plain) {
        int level = CameraFlow.brightness(plain.getPixel(plain.getWidth() / 2, plain.getHeight() / 2)) + 50;
        int count = 0;
        for (int y = 0; y < photo.getHeight(); y += 4) {
            for (int x = 0; x < photo.getWidth(); x += 4) {
                count += CameraFlow.brightness(photo.getPixel(x, y)) > level ? 1 : 0;
            }
        }
        return count;
    }
}
