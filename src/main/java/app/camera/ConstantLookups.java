/*
 * Holds static lookup tables that turn small integer codes into permission lists, rotation angles
 * and fixed names, plus a parse from editor destination names to codes and a few arithmetic
 * helpers. The switch tables are 1-based, and their unmapped codes throw a NullPointerException
 * through throw null. getPermissionsFor is the exception: it maps through a 0-based index and
 * returns an empty array instead. None of the methods keep state.
 */
package app.camera;

import app.camera.mapping.ButtonIdMapper;
import app.editor.CompactParameter;
import app.editor.CompactPanel;
import app.editor.PanelDefinitions;

import java.util.LinkedHashMap;
import java.util.List;

public abstract class ConstantLookups {

    public static final String[] getPermissionsFor(int value) {
        // The value is first mapped by ButtonIdMapper.toIndex. Index 3 asks for both fine and
        // coarse location, and any index outside 0–3 yields an empty array rather than an
        // exception.
        switch (ButtonIdMapper.toIndex(value)) {
            case 0:
                return new String[]{"android.permission.CAMERA"};
            case 1:
                return new String[]{"android.permission.RECORD_AUDIO"};
            case 2:
                return new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
            case 3:
                return new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION"};
            default:
                return new String[0];
        }
    }

    /**
     * Maps orientation enum values (1-4) to rotation angles in degrees.
     */
    public static int getRotationDegrees(int value) {
        // Codes outside 1–4 reach throw null, which raises a NullPointerException. Code 3 pairs
        // with LANDSCAPE_LEFT in getOrientationName and gives 90.
        switch (value) {
            case 1: return 0;
            case 2: return 180;
            case 3: return 90;
            case 4: return -90;
            default: throw null;
        }
    }

    public static String getFeatureName(int value) {
        switch (value) {
            case 1: return "camera";
            case 2: return "microphone";
            case 3: return "photos";
            case 4: return "location";
            default: throw null;
        }
    }

    public static String getPurchaseSource(int value) {
        switch (value) {
            case 1: return "verified_purchase";
            case 2: return "server";
            default: throw null;
        }
    }

    public static String getPhotoType(int value) {
        switch (value) {
            case 1: return "photo";
            case 2: return "live_photo";
            default: throw null;
        }
    }

    public static String getAdjustmentName(int value) {
        switch (value) {
            case 1: return "brightness";
            case 2: return "exposure";
            case 3: return "contrast";
            case 4: return "highlights";
            case 5: return "shadows";
            case 6: return "saturation";
            case 7: return "temperature";
            case 8: return "hue";
            default: throw null;
        }
    }

    public static String getUploadStage(int value) {
        // Stage names follow codes 1 through 6 in order, so 0 or 7 throws.
        switch (value) {
            case 1: return "hello";
            case 2: return "manifest";
            case 3: return "resume";
            case 4: return "chunk";
            case 5: return "complete";
            case 6: return "result";
            default: throw null;
        }
    }

    public static double interpolateDouble(double a, double b, double t, double base) {
        return a * b / t + base;
    }

    public static float interpolateFloat(float a, float b, float t, float base) {
        // Returns (a − b)·t + base, so passing base = b gives a linear blend from b at t = 0 to a
        // at t = 1, as drawToggleSwitch does.
        return (a - b) * t + base;
    }

    public static Object getFromEnd(List list, int indexFromEnd) {
        // indexFromEnd 1 returns the last element. 0, or a value above the size, is out of range
        // and List.get throws.
        return list.get(list.size() - indexFromEnd);
    }

    public static String concatStrings(String a, String b) {
        // A null a throws from the StringBuilder constructor, while a null b appends the text
        // null.
        return new StringBuilder(a).append(b).toString();
    }

    public static void addEntry(String panelName, int entryCount, CompactParameter[] entries, LinkedHashMap map) {
        // Wraps the name, count and entries in a CompactPanel and hands it, with the target map,
        // to PanelDefinitions.addCompactPanel.
        PanelDefinitions.addCompactPanel(map, new CompactPanel(panelName, entryCount, entries));
    }

    public static float scaleOffsetFloat(float a, float b, float c, float base) {
        return a * b * c + base;
    }

    public static String getOrientationName(int value) {
        switch (value) {
            case 1: return "PORTRAIT";
            case 2: return "PORTRAIT_UPSIDE_DOWN";
            case 3: return "LANDSCAPE_LEFT";
            case 4: return "LANDSCAPE_RIGHT";
            default: throw null;
        }
    }

    public static int destinationFromName(String name) {
        // Matching is exact and case-sensitive, and names map to 1 through 7 in the order checked.
        // Null throws NullPointerException and any other name throws IllegalArgumentException.
        if (name == null) throw new NullPointerException("Name is null");
        if (name.equals("PHOTO_EDITOR")) return 1;
        if (name.equals("COLLAGE")) return 2;
        if (name.equals("CUTOUT")) return 3;
        if (name.equals("PRIVACY")) return 4;
        if (name.equals("DESIGN")) return 5;
        if (name.equals("ENHANCEMENT")) return 6;
        if (!name.equals("OUTPUT")) throw new IllegalArgumentException("No enum constant com.mm.camera.editor.EditorNavigationLaunchContract.Destination.".concat(name));
        return 7;
    }
}
