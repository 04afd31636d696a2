package app.camera;

/**
 * The name under which many screens call the static media helpers of ColorTools (live photo
 * pairs, publishing to MediaStore, index clamping, ...). It adds nothing: each
 * MediaPublisher.x(...) is ColorTools.x(...).
 */
public abstract class MediaPublisher extends ColorTools {
    private MediaPublisher() {
    }

    /**
     * The settings root's Pro summary (camera3): the plan's name while the entitlement is active,
     * else "disabled". store is where it was bought; the label does not depend on it.
     */
    public static int entitlementLabel(boolean active, BillingPeriod plan, String store) {
        if (!active) {
            return com.mm.camera.R.string.settings_disabled;
        }
        return plan == BillingPeriod.LIFETIME ? com.mm.camera.R.string.pro_plan_lifetime
                : plan == BillingPeriod.ANNUAL ? com.mm.camera.R.string.pro_plan_year : com.mm.camera.R.string.pro_plan_month;
    }
    /**
     * The crop a Reference trace asks of an input of the given size: the crop stage's camera
     * width/height ratio (cameraWHRatio) cut from the centre of the input, kept at its own size
     * and unrotated. The request id is the SHA-256 of the recipe and the crop geometry.
     */
    public static app.camera.request.ChromaPlanes resolveCrop(ResolvedTrace trace, int width, int height)
            throws java.io.IOException {
        ItemDescriptor stage = trace.findStage("crop");
        if (stage == null) {
            throw new java.io.IOException("Reference crop stage is missing");
        }
        Double ratio = Fingerprints.getDouble(stage.startValue, "cameraWHRatio");
        if (ratio == null || !(ratio > 0.0) || width <= 0 || height <= 0) {
            throw new java.io.IOException("Reference crop ratio is invalid");
        }
        int cropWidth = width;
        int cropHeight = height;
        if ((double) width / height > ratio) {
            cropWidth = Math.max(1, Math.min(width, (int) Math.round(height * ratio)));
        } else {
            cropHeight = Math.max(1, Math.min(height, (int) Math.round(width / ratio)));
        }
        CropGeometry geometry = new CropGeometry((width - cropWidth) / 2, (height - cropHeight) / 2,
                cropWidth, cropHeight, cropWidth, cropHeight);
        String operationId = Fingerprints.computeFingerprint("recipe132-crop-request-v1\n" + trace.recipeId
                + "\n" + geometry.geometryKey + "\n");
        return new app.camera.request.ChromaPlanes(operationId, cropWidth, cropHeight, geometry,
                new app.geometry.Orientation(0, false));
    }
}
