package com.mm.camera.editor;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.editor.BoundsMath;
import app.editor.EditSession;
import app.editor.EditorSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The editing rules that the photo editor rests on: value ranges, unknown tools and filters, history, and EXIF orientation. */
@RunWith(RobolectricTestRunner.class)
public class PhotoEditorRulesTest {
    @Test
    public void valuesAreClampedAndUnknownToolsAndFiltersAreRefused() throws Exception {
        // The session is made as the editor makes it for a photo.
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "rules.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        EditorSource source = EditorSource.createPhoto(RuntimeEnvironment.getApplication(), photo.getAbsolutePath(), null, "rules");
        EditSession session = EditSession.forPhoto("rules", source.toDescriptor());
        assertFalse(session.undo());
        session.setContinuousValue("contrast", -3, true);
        assertEquals(0, session.getContrast(), 0);
        session.setContinuousValue("temperature", 20000, true);
        assertEquals(10000, session.getTemperature(), 0);
        IllegalArgumentException noValue = assertThrows(IllegalArgumentException.class,
                () -> session.setContinuousValue("crop", 1, true));
        assertEquals("Tool has no continuous value crop", noValue.getMessage());
        assertThrows(IllegalArgumentException.class, () -> session.setFilter("nosuchfilter"));
        assertThrows(IllegalArgumentException.class, () -> session.adjustTool(1, "nosuchtool"));
        // Two recorded edits: undo steps back to the first, redo forward to the second.
        assertTrue(session.undo());
        assertEquals(5000, session.getTemperature(), 0);
        assertTrue(session.redo());
        assertEquals(10000, session.getTemperature(), 0);
    }

    @Test
    public void exifOrientationTurnsThePhotoUpright() {
        // Orientation 1 leaves a 4x2 photo as it is; 6 turns it a quarter clockwise into 2x4,
        // taking its top left corner to the top right.
        float[] normal = BoundsMath.orientationValues(4, 2, 1);
        assertArrayEquals(new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, normal, 1e-6f);
        assertArrayEquals(new int[]{2, 4}, BoundsMath.orientedSize(4, 2, 6));
        Matrix matrix = new Matrix();
        matrix.setValues(BoundsMath.orientationValues(4, 2, 6));
        float[] corner = {0, 0};
        matrix.mapPoints(corner);
        assertArrayEquals(new float[]{2, 0}, corner, 1e-6f);
    }
}
