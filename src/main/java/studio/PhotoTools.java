package studio;

/** The toolbox quick action a photo tool (background or cutout secondary) belongs to. */
public final class PhotoTools {
    private PhotoTools() {
    }

    public static String quickAction(String secondary) {
        if (secondary == null) return "personCutout";
        switch (secondary) {
            case "petProductCutout":
            case "blurredBackground":
                return secondary;
            case "backgroundColor":
            case "backgroundGradient":
            case "backgroundTexture":
                return "backgroundColor";
            default:
                // personCutout and transparentBackground start from the person cutout.
                return "personCutout";
        }
    }
}
