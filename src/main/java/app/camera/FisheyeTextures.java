/*
 * Holds a read-only list of four fisheye texture asset paths and a test for the two fisheye keys,
 * "fisheye_w" and "fisheye_f".
 */
package app.camera;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public abstract class FisheyeTextures {
    public static final List fisheyeTextures = Collections.unmodifiableList(Arrays.asList(
            "Textures/Accessories/Fisheye/Fisheye_effect_01.jpg",
            "Textures/Accessories/Fisheye/Fisheye_effect_02.jpg",
            "Textures/Accessories/Fisheye/Fisheye_effect_03.jpg",
            "Textures/Accessories/Fisheye/Fisheye_effect_04.jpg"));

    /**
     * The constant is on the left of equals, so a null key returns false instead of throwing.
     */
    public static boolean isFisheyeKey(String str) {
        return "fisheye_w".equals(str) || "fisheye_f".equals(str);
    }
}
