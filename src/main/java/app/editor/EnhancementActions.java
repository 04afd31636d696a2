/*
 * Holds the fixed enhancement action names and turns a chosen action plus a slider intensity into
 * an integer index and four float shader parameters. Intensity is checked and clamped to 0..1
 * first. actionIndex and shaderParams then walk the same chain of name tests in the same order, so
 * an action's index and its parameters come from matching branches. Names in modelActions make
 * both throw IllegalStateException, and any other unknown name makes them throw
 * IllegalArgumentException.
 */
package app.editor;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.camera.ConstantLookups;

public abstract class EnhancementActions {
    /**
     * The only names normalizeAction accepts; "clarity", for instance, is not here and is
     * rejected.
     */
    public static final List basicActions;
    /**
     * Together with modelActions this decides isSupported; the supported list below plays no part
     * there.
     */
    public static final List documentActions;
    /**
     * Names here reach actionIndex and shaderParams only to be refused with IllegalStateException
     * rather than IllegalArgumentException.
     */
    public static final List modelActions;
    /** Every kind the enhancement panel lists and can open; the model kinds show as unavailable. */
    public static final List supported;

    static {
        basicActions = Collections.unmodifiableList(Arrays.asList("dehaze", "lowLight", "backlight", "hdr", "perspective", "shadowCleanup"));
        modelActions = Collections.unmodifiableList(Arrays.asList("superResolution", "aiDenoise", "deblur", "oldPhotoRestore", "colorize", "inpaint", "reflectionReduction"));
        supported = Collections.unmodifiableList(Arrays.asList(new String[]{"dehaze", "clarity", "backlight", "lowLight", "hdr", "colorCorrection", "denoise", "moireReduction", "superResolution", "aiDenoise", "deblur", "oldPhotoRestore", "reflectionReduction"}));
        documentActions = Collections.unmodifiableList(Arrays.asList(new String[]{"dehaze", "clarity", "backlight", "lowLight", "hdr", "colorCorrection", "denoise", "moireReduction", "documentCleanup", "textSharpen", "perspective"}));
        Collections.unmodifiableList(Arrays.asList(new String[]{"shadowCleanup", "textSharpen", "perspective", "colorCorrection", "moireReduction"}));
    }

    /**
     * NaN and both infinities throw, and finite values are pinned, so -0.2 becomes 0 and 1.7
     * becomes 1.
     */
    public static double clampIntensity(double intensity) {
        if(!Double.isFinite(intensity)) {
            throw new IllegalArgumentException("intensity must be finite");
        }

        return Math.max(0, Math.min(1, intensity));
    }

    /** Intensities move in whole percent, so 0.004 snaps to 0 and turns the step off. */
    public static double snapIntensity(double intensity) {
        // 0.456 times 100 is 45.6, Math.round gives 46, and dividing by 100 yields 0.46;
        // non-finite input throws through clampIntensity.
        return Math.round(clampIntensity(intensity) * 100.0) / 100.0;
    }

    /**
     * Returns basicActions entries unchanged, except "shadowCleanup", which becomes
     * "documentCleanup" so it lands on index 4 and the document-cleanup shader branch; null or any
     * other name throws.
     */
    public static String normalizeAction(String action) {
        if(!EnhancementActions.basicActions.contains(action)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported Image Studio enhancement action: ", action));
        }

        return "shadowCleanup".equals(action) ? "documentCleanup" : action;
    }

    /**
     * Maps names to the eight slots 0 to 7. Paired names share a slot: dehaze and clarity give 0,
     * documentCleanup and shadowCleanup give 4, and denoise and moireReduction give 6.
     */
    public static int actionIndex(String action) {
        if(!"dehaze".equals(action) && !"clarity".equals(action)) {
            if("lowLight".equals(action)) {
                return 1;
            }

            if("backlight".equals(action)) {
                return 2;
            }

            if("hdr".equals(action)) {
                return 3;
            }

            if(!"documentCleanup".equals(action) && !"shadowCleanup".equals(action)) {
                if("colorCorrection".equals(action)) {
                    return 5;
                }

                if(!"denoise".equals(action) && !"moireReduction".equals(action)) {
                    if("textSharpen".equals(action)) {
                        return 7;
                    }

                    // Reached only after every known name has failed, so the model-or-unknown
                    // split decides just which exception is thrown.
                    if(EnhancementActions.modelActions.contains(action)) {
                        throw new IllegalStateException(ConstantLookups.concatStrings("Enhancement requires an unavailable model: ", action));
                    }

                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported Image Studio enhancement: ", action));
                }

                return 6;
            }

            return 4;
        }

        return 0;
    }

    /**
     * Intensity is clamped before the name is looked at, so a non-finite value throws even for an
     * unsupported action. Each branch returns a new four-element array with its unused slots at 0.
     */
    public static float[] shaderParams(double intensity, String action) {
        double clamped = EnhancementActions.clampIntensity(intensity);
        if(!"dehaze".equals(action) && !"clarity".equals(action)) {
            if("lowLight".equals(action)) {
                // At intensity 1 this yields {1.15, 0.03, 0.35, 0}.
                return new float[]{((float)(1.15 * clamped)), ((float)(clamped * 0.03)), 0.35f, 0f};
            }

            if("backlight".equals(action)) {
                // At 0.5 this yields {0.45, 0.79, 0, 0}, since 1 - 0.5 * 0.42 is 0.79.
                return new float[]{((float)(0.9 * clamped)), ((float)(1 - clamped * 0.42)), 0f, 0f};
            }

            if("hdr".equals(action)) {
                return new float[]{((float)(0.75 * clamped)), ((float)(1 - 0.55 * clamped)), ((float)(0.22 * clamped)), 0f};
            }

            if(!"documentCleanup".equals(action) && !"shadowCleanup".equals(action)) {
                if("colorCorrection".equals(action)) {
                    return new float[]{((float)(1 + 0.08 * clamped)), ((float)(1 + 0.06 * clamped)), 0f, 0f};
                }

                if(!"denoise".equals(action) && !"moireReduction".equals(action)) {
                    if("textSharpen".equals(action)) {
                        return new float[]{((float)(clamped * 1.2)), 0f, 0f, 0f};
                    }

                    if(EnhancementActions.modelActions.contains(action)) {
                        throw new IllegalStateException(ConstantLookups.concatStrings("Enhancement requires an unavailable model: ", action));
                    }

                    throw new IllegalArgumentException(ConstantLookups.concatStrings("Unsupported Image Studio enhancement: ", action));
                }

                // At intensity 1 the second value is max(0.12, 0.25), which is 0.25.
                return new float[]{((float)(clamped * 0.05)), ((float)Math.max(0.12, 0.45 - clamped * 0.2)), 0f, 0f};
            }

            // Document cleanup at 0.5 yields {1.325, 0.6, 0.04, 0}.
            return new float[]{((float)(1 + clamped * 0.65)), ((float)Math.max(0, 1 - clamped * 0.8)), ((float)(0.08 * clamped)), 0f};
        }

        // Dehaze or clarity at 0.5 yields {1.12, 1.04, 2.5, 0.325}; at 0 it yields {1, 1, 1.5, 0}.
        return new float[]{((float)(1 + clamped * 0.24)), ((float)(1 + clamped * 0.08)), ((float)(1.5 + clamped * 2)), ((float)(clamped * 0.65))};
    }

    /**
     * Reads documentActions and modelActions, not the supported list, so "colorize" counts as
     * supported while "shadowCleanup" does not.
     */
    public static boolean isSupported(String action) {
        return EnhancementActions.documentActions.contains(action) || EnhancementActions.modelActions.contains(action);
    }
	
	/**
	 * Builds a new fixed-size list on each call; set works on it, but add and remove throw.
	 */
	public static List defaultActions() {
        return Arrays.asList("dehaze", "clarity", "backlight", "lowLight", "hdr", "colorCorrection", "denoise");
    }
}
