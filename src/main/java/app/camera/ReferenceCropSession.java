/*
 * Guards a single reference crop of a RAW-developed frame. The constructor checks that the
 * borrowed holder's recipe, sealed frame and phase-B result all agree with the catalog profile and
 * its one rawDevelop stage, and throws on any mismatch. getBitmap re-validates the sealed frame on
 * every call. crop runs at most once per session: it seals the caller's input, resolves the crop
 * again on its own and checks it against the supplied planes, then runs the crop through the
 * preference store and verifies both input and output before returning a new holder. close gives
 * up one open count of the shared frame. getBitmap, crop and close are synchronized on the
 * session.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.graphics.Bitmap;

import app.camera.state.CaptureProfile;
import app.geometry.Orientation;
import app.camera.request.ChromaPlanes;
import app.input.BitmapRecord;
import app.migration.CropTiming;
import app.stage.CatalogResult;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Iterator;

public final class ReferenceCropSession implements AutoCloseable {
    /**
     * One policy is used for every seal, validation and cleanup check in this class.
     */
    public static final BitmapCropper CLEAR_POLICY = new BitmapCropper(6);

    public final CaptureProfile identity;
    public final Animations.WindowOps handle;
    public final WorkflowHolder pipeline;
    public final LibraryMigration prefs;
    public final CatalogResult profile;
    /**
     * Set before any check in crop, so a failed attempt still uses up the single allowed crop.
     */
    public boolean cropAttempted;
    /**
     * Once true, getBitmap and crop throw, and close returns at once.
     */
    public boolean closed;

    public ReferenceCropSession(CameraProfiles catalog, String profile, WorkflowHolder borrowed,
        LibraryMigration deferred, Animations.WindowOps phaseA) throws IOException {
        // An empty profile name is rejected before any holder contents are read.
        if (profile.isEmpty()) {
            throw new CameraException2("Reference external-stage session is incomplete");
        }

        // The borrowed holder's slots are read as plan, recipe, phase-B result and sealed frame. A
        // holder with other contents fails with ClassCastException.
        MediaExporter plan = (MediaExporter) borrowed.prefs;
        RawRecipeBuilder recipe = (RawRecipeBuilder) borrowed.editor;
        RawParametersRequest phaseBResult = (RawParametersRequest) borrowed.context;
        pipeline = borrowed;
        prefs = deferred;
        handle = phaseA;
        identity = CaptureProfile.fromCatalogIdentity(catalog, profile);
        RawRecipe source = recipe.source;
        // equals is called on the identity values, so a null identity part throws
        // NullPointerException, while a null source field counts as a mismatch.
        if (!((String) identity.primaryValue).equals(source.recipeIdentifier)
                || !((String) identity.secondaryValue).equals(source.projectCameraId)
                || !((String) identity.tertiaryValue).equals(source.backendCode)
                || !((String) identity.quaternaryValue).equals(source.pipelinePresetId)) {
            throw new CameraException2("Reference applied RAW plan belongs to another profile");
        }

        SealedBitmap frame = (SealedBitmap) borrowed.key;
        // The frame is validated before its record is taken as the expected output identity.
        verifyBorrowed(frame, "Reference borrowed RAW-developed Bitmap is unavailable");
        BitmapRecord frameIdentity = frame.record;
        String recipeFingerprint = Fingerprints.ofRecipe(recipe);

        // A null result means the stage is missing or breaks the contract. A duplicated stage has
        // already thrown IOException inside the check.
        I1.t_2 externalStage = validatedStageMetadata(catalog, profile);
        if (externalStage == null) {
            throw new IOException("Reference catalog external stage does not match its canonical contract");
        }

        CaptureProfile expectedIdentity = CaptureProfile.fromCatalogIdentity(catalog, profile);
        BitmapRecord phaseInput = (BitmapRecord) plan.host;
        if (phaseInput == null) {
            throw new IOException("Reference external-stage expectation is incomplete");
        }
        String expectedRecipeFingerprint = Fingerprints.requireFingerprint(recipeFingerprint,
                "RAW-develop parameter fingerprint");
        // Phase B must be of kind 1 and agree with the profile, the plan's input record, the
        // frame's record and the recipe fingerprint. Each mismatch throws with its own message.
        if (1 != phaseBResult.kind) {
            throw new CameraException2("Reference external-stage identity mismatch");
        }
        if (!expectedIdentity.sameIdentity(phaseBResult.profile)) {
            throw new CameraException2("Reference external profile mismatch");
        }
        if (!phaseInput.equals(phaseBResult.firstSize)) {
            throw new CameraException2("Reference external input mismatch");
        }
        if (!frameIdentity.equals(phaseBResult.secondSize)) {
            throw new CameraException2("Reference external output mismatch");
        }
        if (!expectedRecipeFingerprint.equals(phaseBResult.parameterFingerprint)) {
            throw new CameraException2("Reference RAW-develop parameter fingerprint mismatch");
        }

        // Assigned only after every check has passed.
        this.profile = new CatalogResult(phaseBResult);
    }

    /**
     * Finds the single rawDevelop stage of the catalog entry and checks it against the expected
     * contract; returns null when the stage is missing or doesn't match.
     */
    private static I1.t_2 validatedStageMetadata(CameraProfiles catalog, String catalogIdentity) throws IOException {
        int order;
        if (catalogIdentity.isEmpty()) {
            throw new IOException("Reference catalog external stage identity is missing");
        }

        I1.p_2 metadata = catalog.getMetadataProfile(catalogIdentity);
        I1.t_2 stageRecord = null;
        Iterator<I1.q_2> metadataItems = metadata.items.iterator();
        while (metadataItems.hasNext()) {
            I1.q_2 item = metadataItems.next();
            // Items of other types are skipped. An item counts only if its stage member holds a
            // String equal to rawDevelop.
            if (!(item instanceof I1.t_2)) {
                continue;
            }

            I1.t_2 descriptor = item.asRecord();
            I1.q_2 stageType = descriptor.get("stage");
            if (stageType == null || !(stageType instanceof I1.v_2)
                    || !(stageType.asPrimitive().value instanceof String)
                    || !"rawDevelop".equals(stageType.asString())) {
                continue;
            }

            // A second match throws instead of choosing one, so the stage must be unique.
            if (stageRecord != null) {
                throw new IOException("Reference catalog external stage is duplicated");
            }
            stageRecord = descriptor;
        }

        if (stageRecord == null) {
            return null;
        }

        I1.q_2 orderEntry = stageRecord.get("order");
        if (orderEntry == null || !(orderEntry instanceof I1.v_2)
                || !(orderEntry.asPrimitive().value instanceof Number)) {
            return null;
        }
        // The order must be the integer zero; fractional values are rejected.
        try {
            BigDecimal normalizedOrder = orderEntry.asBigDecimal();
            // Zero is mapped straight to scale 0 instead of going through stripTrailingZeros. For
            // example, 0.00 passes. 0.5 keeps scale 1 and fails. 1.0 strips to scale 0 but asInt
            // gives 1, so it fails too.
            normalizedOrder = normalizedOrder.signum() == 0
                    ? new BigDecimal(BigInteger.ZERO, 0)
                    : normalizedOrder.stripTrailingZeros();
            if (normalizedOrder.scale() > 0
                    || (order = orderEntry.asInt()) != 0) {
                return null;
            }
        } catch (NumberFormatException parseFailure) {
            return null;
        }
        // All three members must hold exactly these string values.
        if (!Fingerprints.hasValue(stageRecord, "disposition", "required")
                || !Fingerprints.hasValue(stageRecord, "operationType", "raw_develop")
                || !Fingerprints.hasValue(stageRecord, "executor", "rawDevelopmentRenderer")) {
            return null;
        }

        // parameters must exist as a key and hold an I1.t_2 value.
        if (!stageRecord.members.containsKey("parameters")) {
            return null;
        }
        I1.q_2 parameters = stageRecord.get("parameters");
        if (parameters == null || !(parameters instanceof I1.t_2)) {
            return null;
        }
        return stageRecord;
    }

    public final synchronized Bitmap getBitmap() throws CameraException2 {
        if (closed) {
            throw new CameraException2("Reference external-stage session is closed");
        }
        // Re-validated on each call, so a bitmap changed after construction is reported instead of
        // returned.
        verifyBorrowed((SealedBitmap) pipeline.key, "Reference borrowed RAW-developed Bitmap changed after verification");
        return ((SealedBitmap) pipeline.key).bitmap;
    }

    public final synchronized WorkflowHolder crop(ResolvedTrace crop, Bitmap referenceInput,
            ChromaPlanes displayPlanes) throws IOException {
        if (closed) {
            throw new CameraException2("Reference external-stage session is closed");
        }
        if (cropAttempted) {
            throw new CameraException2("Reference crop was already attempted for this image session");
        }
        cropAttempted = true;

        CaptureProfile candidate = CaptureProfile.fromResolvedIdentity(crop);
        // The crop must resolve to this session's own identity.
        if (!identity.sameIdentity(candidate)) {
            throw new CameraException2("Reference crop recipe does not belong to this image session");
        }

        SealedBitmap sealedInput;
        try {
            // Runtime and I/O failures from sealing are both wrapped in CameraException2 with the
            // cause kept.
            sealedInput = SealedBitmap.capture(referenceInput, CLEAR_POLICY);
        } catch (RuntimeException error) {
            throw new CameraException2("Reference borrowed phase-A Bitmap is unavailable", error);
        } catch (IOException error) {
            throw new CameraException2("Reference borrowed phase-A Bitmap is unavailable", error);
        }
        ChromaPlanes request;
        try {
            // The request is resolved from the crop and the sealed input's size, independently of
            // the caller's displayPlanes, which must then match it field by field.
            request = MediaPublisher.resolveCrop(crop, sealedInput.width, sealedInput.height);
        } catch (RuntimeException error) {
            throw new CameraException2("Reference crop request cannot be resolved independently", error);
        } catch (IOException error) {
            throw new CameraException2("Reference crop request cannot be resolved independently", error);
        }
        Orientation orientation;
        // The plan also needs an origin with rotation 0 and no mirroring. A null origin fails
        // rather than counting as no rotation.
        if (!((String) request.operationId).equals((String) displayPlanes.operationId)
                || request.width != displayPlanes.width
                || request.height != displayPlanes.height
                || !((CropGeometry) request.geometry).matches((CropGeometry) displayPlanes.geometry)
                || (orientation = (Orientation) displayPlanes.origin) == null
                || orientation.rotation != 0
                || orientation.mirrored) {
            throw new CameraException2("Reference crop request does not match the independently resolved plan");
        }

        ((CropGeometry) displayPlanes.geometry).validateImages(
                sealedInput.record,
                new BitmapRecord(
                        "0000000000000000000000000000000000000000000000000000000000000000",
                        displayPlanes.width,
                        displayPlanes.height,
                        (Orientation) displayPlanes.origin
                )
        );
        WorkflowHolder executed;
        try {
            executed = prefs.cropReference(sealedInput, displayPlanes);
        } catch (IOException executorFailure) {
            // The borrowed input is checked even when the executor fails, so a damaged or replaced
            // input is still reported. If that check passes, the executor failure is wrapped and
            // thrown.
            recoverBorrowedInput(referenceInput, sealedInput, executorFailure);
            throw new CameraException2("Reference crop executor failed", executorFailure);
        } catch (RuntimeException executorFailure) {
            recoverBorrowedInput(referenceInput, sealedInput, executorFailure);
            throw new CameraException2("Reference crop executor failed", executorFailure);
        }
        Bitmap output = (Bitmap) executed.key;
        try {
            // This runs inside the try, so its failure reaches the cleanup below and the output is
            // recycled.
            recoverBorrowedInput(referenceInput, sealedInput, null);
            // Aliasing either borrowed bitmap is rejected. The cleanup below skips those two, so
            // only a distinct output is ever recycled.
            if (output == referenceInput) {
                throw new CameraException2("Reference crop output aliases its borrowed input");
            }
            if (output == ((SealedBitmap) pipeline.key).bitmap) {
                throw new CameraException2("Reference crop output aliases the borrowed RAW-developed Bitmap");
            }
            SealedBitmap savedFrame = (SealedBitmap) executed.prefs;
            verifyBorrowed(savedFrame, "Reference transferred crop output Bitmap is unavailable");
            // The output size must equal the planned width and height.
            if (savedFrame.width != displayPlanes.width
                    || savedFrame.height != displayPlanes.height) {
                throw new CameraException2("Reference crop output extent does not match its request");
            }
            BitmapRecord cropCacheIdentity = new BitmapRecord(
                    (String) savedFrame.record.name,
                    displayPlanes.width,
                    displayPlanes.height,
                    (Orientation) displayPlanes.origin
            );
            // A key built from the values checked here is compared with the executor's own key in
            // CatalogResult.verified.
            CropCacheKey result = new CropCacheKey(identity, sealedInput.record, cropCacheIdentity,
                    (String) displayPlanes.operationId, (CropGeometry) displayPlanes.geometry);
            CatalogResult stageGraph = CatalogResult.verified(result, (CropCacheKey) executed.editor);
            CropTiming timings = new CropTiming(sealedInput.stats,
                    ((CropTiming) executed.context).elapsedNanos, savedFrame.stats);
            PromptState bestTiming = new PromptState(
                    ((SealedBitmap) pipeline.key).stats, timings);
            return new WorkflowHolder(savedFrame, stageGraph, bestTiming);
        } catch (RuntimeException error) {
            RuntimeException firstFailure = error;
            BitmapCropper cleanupPolicy = CLEAR_POLICY;
            // A failure while recycling is attached as suppressed, so the first error is the one
            // thrown.
            if (output != null
                    && output != referenceInput
                    && output != ((SealedBitmap) pipeline.key).bitmap) {
                try {
                    if (!cleanupPolicy.isEmptyBitmap(output) && !output.isRecycled()) {
                        output.recycle();
                    }
                } catch (RuntimeException additionalFailure) {
                    firstFailure.addSuppressed(additionalFailure);
                }
            }
            throw firstFailure;
        } catch (IOException error) {
            IOException firstFailure = error;
            BitmapCropper cleanupPolicy = CLEAR_POLICY;
            if (output != null
                    && output != referenceInput
                    && output != ((SealedBitmap) pipeline.key).bitmap) {
                try {
                    if (!cleanupPolicy.isEmptyBitmap(output) && !output.isRecycled()) {
                        output.recycle();
                    }
                } catch (RuntimeException additionalFailure) {
                    firstFailure.addSuppressed(additionalFailure);
                }
            }
            throw firstFailure;
        }
    }

    /**
     * Checks that the executor kept the same borrowed input and that it still validates. The
     * cause, when given, is added as suppressed to a validation failure.
     */
    public final void recoverBorrowedInput(Bitmap suppliedInput, SealedBitmap verifiedInput, Exception cause) throws CameraException2 {
        try {
            if (verifiedInput.bitmap != suppliedInput) {
                throw new CameraException2("Reference crop executor replaced its borrowed input");
            }
            verifiedInput.validate(CLEAR_POLICY);
        } catch (IOException finalCheckFailure) {
            CameraException2 wrapped = new CameraException2(
                    "Reference crop executor invalidated its borrowed input", finalCheckFailure);
            if (cause != null) {
                wrapped.addSuppressed(cause);
            }
            throw wrapped;
        }
    }

    @Override
    public final synchronized void close() {
        // Repeated calls return here, so each session lowers the frame's count at most once.
        if (closed) {
            return;
        }
        closed = true;
        DevelopedRawFrame frame = (DevelopedRawFrame) handle.target;
        synchronized (frame) {
            // The count never drops below zero. The bitmap is recycled only when the frame is
            // closed and no count remains.
            if (frame.openCount > 0) {
                frame.openCount--;
            }
            if (frame.closed && frame.openCount == 0) {
                Bitmap bitmap = frame.bitmap;
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
    }

    /**
     * Turns any failure from validate into a CameraException2 with the given message and the
     * original cause.
     */
    public final void verifyBorrowed(SealedBitmap frame, String message) throws CameraException2 {
        try {
            frame.validate(CLEAR_POLICY);
        } catch (RuntimeException error) {
            throw new CameraException2(message, error);
        } catch (Exception error) {
            // validate() throws its IOException undeclared (sneakyThrow), so it is caught as Exception.
            throw new CameraException2(message, error);
        }
    }
}
