package app.camera;

/**
 * The RAW tone boost pairs (boostAmount, boostShadowAmount) the reference RAW develop supports:
 * no boost, and the decoder's default boost (1.0 with the 0.9f shadow lift).
 */
public final class AccessoryKinds {
    private static final double[][] SUPPORTED_BOOSTS = {{0.0, 0.0}, {1.0, 0.8999999761581421}};

    private AccessoryKinds() {
    }

    public static boolean isSupportedBoost(double boostAmount, double boostShadowAmount) {
        for (double[] pair : SUPPORTED_BOOSTS) {
            if (Double.compare(pair[0], boostAmount) == 0 && Double.compare(pair[1], boostShadowAmount) == 0) {
                return true;
            }
        }
        return false;
    }
}
