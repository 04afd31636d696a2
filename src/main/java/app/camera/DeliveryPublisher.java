/*
 * Bundles several unrelated callbacks behind one class. Each instance captures up to three values
 * in first, second and third, and the method that gets called decides how they are cast; mode
 * picks a branch only inside run and analyzePortrait. The callbacks cover an OAID query that
 * releases a latch, camera picker option changes, skipping a failed film roll frame or saving an
 * editor project, and a per-row chroma median filter. They also cover a billing-identity result,
 * face and pose analysis, typed texture loading, and archiving a depth-parallax video with its
 * preview photo. Callers must pair each method with the argument types it casts to, or a
 * ClassCastException follows.
 */
package app.camera;

import q2.Diagnostics;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemClock;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.mm.camera.CameraPickerActivity;
import com.mm.camera.FilmRollActivity;
import com.mm.camera.editor.PhotoEditorActivity;
import com.mm.camera.vision.MMNativeVision;

import app.activation.BooleanCallback;
import app.editor.AnalysisResult;
import app.editor.EditProject;
import app.editor.EditorSource;
import app.editor.ImageStudioWorkspace;
import app.editor.FineFaceSet;
import app.editor.ModelPackManifest;
import app.editor.PersonMask;
import app.editor.PoseAdapter;
import app.editor.VisionEngine;
import app.editor.VisionException;
import app.portrait.FaceResult;
import app.portrait.PoseResult;
import app.portrait.PortraitAnalyzer;
import app.imaging.ChromaPlanes;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;

// The mode selects which task the three captured values belong to.
public final class DeliveryPublisher implements ResultCallback, BooleanCallback, IIdentifierListener, IoRunnable, IoConsumer {
    /**
     * Selects the branch taken in run and analyzePortrait; every other method ignores it. Mode 4
     * in run and modes 7 and 8 in analyzePortrait are the named cases, and any other value takes
     * the default branch.
     */
    public final int mode;
    /**
     * Captured values whose types depend on the method invoked, as cast at the top of each method.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public DeliveryPublisher(Object first, Object second, Object third, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Receives the OAID query result. The latch in third is counted down only after the flag and
     * the id are set, so a thread waiting on it sees both values.
     */
    @Override
    public void OnSupport(boolean success, IdSupplier idSupplier) {
        // The supplier is consulted only when the query succeeded and delivered a non-null
        // supplier. Otherwise the flag becomes false and the id reference is left untouched.
        boolean supported = success && idSupplier != null && idSupplier.isSupported();
        AtomicBoolean supportFlag = (AtomicBoolean) this.first;
        supportFlag.set(supported);
        if (supportFlag.get()) {
            String value = idSupplier.getOAID();
            // A blank id is stored as null, so waiters only need to test for null; for example "
            // " trims to "" and is stored as null.
            value = value == null ? null : value.trim();
            ((AtomicReference<String>) this.second).set(value == null || value.isEmpty() ? null : value);
        }
        ((CountDownLatch) this.third).countDown();
    }

    /**
     * Handles a picker option change. payload.id is the chosen value, second tells whether the
     * option is the frame-rate cell, and third supplies the offered sizes, the labels and the id
     * under which the choice is recorded.
     */
    @Override
    public void deliver(ActionEvent payload) {
        CameraPickerActivity activity = (CameraPickerActivity) this.first;
        boolean isFrameRate = "MMOptionFpsCellModel".equals(((SettingOptionModel) this.second).key);
        ExtendedRecipe effect = (ExtendedRecipe) this.third;
        String newValue = payload.id;

        if (isFrameRate) {
            try {
                UiContract helper = activity.refreshHelper;
                // A non-numeric value throws NumberFormatException, caught below, and the method
                // then returns without recording anything or rebuilding the picker.
                int fps = Integer.parseInt(newValue);
                // The requested rate is mapped onto the offered sizes. A non-positive result means
                // there is no usable rate, so nothing is recorded.
                int recorded = CameraMediaUtils.choosePreferredValue(effect.sizes, fps);
                if (recorded > 0) {
                    helper.recordValue(effect.id, "requestedFPS", Integer.toString(recorded));
                }
            } catch (RuntimeException e) {
                return;
            }
        } else {
            UiContract helper = activity.refreshHelper;
            String[] choices = effect.labels;
            // A null value never matches, so it goes straight to the fallback.
            boolean matched = false;
            if (newValue != null) {
                for (String choice : choices) {
                    if (newValue.equals(choice)) {
                        matched = true;
                        break;
                    }
                }
            }
            // Fall back to 1080, else the first offered resolution
            if (!matched) {
                newValue = null;
                for (String choice : choices) {
                    if ("1080".equals(choice)) {
                        newValue = "1080";
                        break;
                    }
                }
                // Example: labels {"720", "4K"} and value "1440" find no match and no "1080", so
                // "720" is recorded. With no labels at all, nothing is recorded.
                if (newValue == null && choices.length > 0) {
                    newValue = choices[0];
                }
            }
            if (newValue != null) {
                helper.recordValue(effect.id, "requestedResolution", newValue);
            }
        }

        // Reached on both branches unless the frame rate failed to parse, so the picker redraws
        // with the values just recorded.
        activity.pickerView.rebuildDynamicItems();
    }

    /**
     * Mode 4 marks a failed film roll frame as skipped and persists the library. Any other mode
     * saves the editor project named by second and logs how long the save took.
     */
    @Override
    public void run() throws IOException {
        switch (mode) {
            case 4: {
                MediaExporter host = (MediaExporter) this.first;
                FilmRollProject roll = (FilmRollProject) this.second;
                RenderedItem frame = (RenderedItem) this.third;
                LibraryMigration store = ((FilmRollActivity) host.host).library;
                String rollId = roll.getId();
                String frameId = frame.getId();
                // Holding the library monitor keeps the lookup, the replacement and the save
                // together, so the indexes found here stay valid until the list is written.
                synchronized (store) {
                    // The roll is fetched again by id, so the checks below run on the stored copy
                    // rather than on the captured roll.
                    int rollIndex = store.indexOfProject(rollId);
                    FilmRollProject current = (FilmRollProject) ((ArrayList) store.store).get(rollIndex);
                    List frames = current.getFrames();
                    int frameIndex = 0;
                    // Linear search for the frame by id. frameIndex ends as -1 when no frame
                    // matches.
                    while (true) {
                        if (frameIndex >= frames.size()) {
                            frameIndex = -1;
                            break;
                        }
                        if (frameId.equals(((RenderedItem) frames.get(frameIndex)).getId())) {
                            break;
                        }
                        frameIndex++;
                    }
                    if (frameIndex < 0) {
                        throw new IllegalArgumentException("Film Roll frame not found");
                    }
                    RenderedItem target = (RenderedItem) frames.get(frameIndex);
                    // Only a frame in the "failed" state may be skipped, and any other state is
                    // rejected before anything changes.
                    if (!"failed".equals(target.getState())) {
                        throw new IllegalStateException("Only a failed Film Roll frame can be skipped");
                    }
                    // The frame record is copied before it is edited. The current roll therefore
                    // stays unchanged and can be put back if saving fails.
                    I1.t_2 record = target.json.copy();
                    record.putString("state", "skipped");
                    record.putRecord(I1.s_2.a, "lastError");
                    FilmRollProject updated = current.replaceFrame(frameIndex, record, System.currentTimeMillis())
                            .withState(3, null, System.currentTimeMillis());
                    ((ArrayList) store.store).set(rollIndex, updated);
                    try {
                        store.persist();
                        // This return, and the throws around it, keep mode 4 from falling through
                        // into the default branch, because the switch has no break.
                        return;
                    } catch (IOException e) {
                        // Restore the previous roll when it cannot be saved
                        ((ArrayList) store.store).set(rollIndex, current);
                        throw e;
                    }
                }
            }
            default: {
                PhotoEditorActivity activity = (PhotoEditorActivity) this.first;
                // Elapsed-realtime nanoseconds give a monotonic start time for the save timing.
                long startNanos = SystemClock.elapsedRealtimeNanos();
                activity.projectStore.saveEditorProject((String) this.second, (EditProject) this.third);
                PhotoPreviewRenderer.logPerf("saveMs=" + PhotoPreviewRenderer.elapsedMs(startNanos));
                return;
            }
        }
    }

    /**
     * Filters one row of both chroma planes: each output pixel becomes the median of itself and
     * its four direct neighbours. Values are read from the input planes in first and written to
     * the separate arrays in second (cb) and third (cr), so rows can run in any order without
     * seeing each other's output. rowIndex must lie between 1 and height − 2, because the rows
     * above and below are read. The border rows and the first and last columns are not written
     * here.
     */
    @Override
    public void accept(int rowIndex) {
        // 5-point median on both planes for the inner pixels of one row
        for (int x = 1; x < ((ChromaPlanes) this.first).width - 1; x++) {
            // Example: width 4, rowIndex 1 and x 1 give offset 5. Its neighbours are 4 and 6 in
            // the same row and 1 and 9 in the rows above and below.
            int offset = x + rowIndex * ((ChromaPlanes) this.first).width;
            short[] plane = (short[]) ((ChromaPlanes) this.first).cb;
            short value0 = plane[offset];
            short value1 = plane[offset - 1];
            short value2 = plane[offset + 1];
            short value3 = plane[offset - ((ChromaPlanes) this.first).width];
            short value4 = plane[offset + ((ChromaPlanes) this.first).width];
            ((short[]) this.second)[offset] = (short) Diagnostics.median5(value0, value1, value2, value3, value4);

            short[] chromaPlane = (short[]) ((ChromaPlanes) this.first).cr;
            short chroma0 = chromaPlane[offset];
            short chroma1 = chromaPlane[offset - 1];
            short chroma2 = chromaPlane[offset + 1];
            short chroma3 = chromaPlane[offset - ((ChromaPlanes) this.first).width];
            short chroma4 = chromaPlane[offset + ((ChromaPlanes) this.first).width];
            ((short[]) this.third)[offset] = (short) Diagnostics.median5(chroma0, chroma1, chroma2, chroma3, chroma4);
        }
    }

    /**
     * Continues a billing flow once the billing identity is ready. Only an active controller with
     * a successful result runs the task in third on its scheduler; every other case reports a
     * reason string to the handler in second.
     */
    @Override
    public void onResult(boolean success) {
        BillingController controller = (BillingController) this.first;
        Consumer<String> errorHandler = (Consumer<String>) this.second;

        if (!controller.isActive()) {
            // For an inactive controller, the reason tells a closed activity apart from missing
            // privacy consent by checking whether consent was accepted.
            String reason = CameraMediaUtils.isConsentAccepted(controller.activity)
                    ? "billing_activity_closed"
                    : "privacy_consent_required";
            errorHandler.accept(reason);
        } else if (!success) {
            errorHandler.accept("billing_identity_not_initialized");
        } else {
            controller.scheduler.execute((Runnable) this.third);
        }
    }

    /**
     * Runs one vision task chosen by mode and returns its result as an Object. Mode 7 detects
     * faces with a new engine session, mode 8 computes dense face landmarks, and any other mode
     * estimates pose inside a person mask. Every throwable is rethrown unchanged through
     * rethrowUnchecked.
     */
    public Object analyzePortrait() {
        try {
            switch (mode) {
                case 7: {
                    EditorSource source = (EditorSource) this.second;
                    String digest = source.hash;
                    Bitmap sourceBitmap = (Bitmap) this.third;
                    // The session exists for this call only and is closed by try-with-resources,
                    // even when detection throws.
                    try (VisionEngine session = new VisionEngine((Context) this.first, 1)) {
                        ImageInput request = new ImageInput(source.name, digest,
                                sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        // The label uses the first 16 characters of the source hash, so a hash
                        // shorter than that throws StringIndexOutOfBoundsException.
                        String label = "editor-face-" + digest.substring(0, 16);
                        // A new formatter is built on every call and fixed to UTC and the US
                        // locale, so the timestamp does not depend on device settings.
                        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                        format.setTimeZone(TimeZone.getTimeZone("UTC"));
                        Pair<I1.t_2, float[]> result = session.detectFaces5Point(sourceBitmap, request, label, format.format(new Date()));
                        return new AnalysisResult(
                                ImageStudioWorkspace.fromAnalysis(result.first),
                                result.second);
                    }
                }
                case 8: {
                    float[] rows = ((AnalysisResult) this.third).rows;
                    VisionEngine engine = (VisionEngine) this.first;
                    Bitmap sourceBitmap = (Bitmap) this.second;
                    if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                        throw new IllegalArgumentException("Dense portrait analysis input is unavailable");
                    }
                    // A null rows asks for full face analysis, and a non-empty array rebuilds
                    // faces from those rows. An empty array skips all native work and returns an
                    // empty face set.
                    if (rows == null || rows.length != 0) {
                        if (!MMNativeVision.supportsCurrentAbi()) {
                            throw new VisionException("VISION_ABI_NOT_ADMITTED",
                                    "Dense portrait models support arm64-v8a only");
                        }
                        // Reuse the pixel bytes while the same bitmap is analysed again
                        byte[] bytes;
                        // The cache is keyed by bitmap identity, not by content. A different
                        // bitmap, or a missing byte cache, converts to RGBA again and replaces
                        // both cached fields.
                        if (engine.cachedBitmap != sourceBitmap || (bytes = engine.cachedBytes) == null) {
                            engine.cachedBitmap = sourceBitmap;
                            bytes = VisionEngine.toRgbaBytes(sourceBitmap);
                            engine.cachedBytes = bytes;
                        }
                        try {
                            // The landmark model must be admitted and device memory checked before
                            // the detector is fetched and used.
                            engine.gate.requireAdmitted("faceLandmarks");
                            engine.checkDeviceMemory();
                            PortraitAnalyzer detector = engine.getDetector();
                            FaceResult faces;
                            if (rows == null) {
                                faces = detector.analyzeFaces(bytes, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                            } else {
                                faces = detector.buildFaceResult(bytes, sourceBitmap.getWidth(), sourceBitmap.getHeight(), rows);
                            }
                            return FineFaceSet.fromGeometry(faces.count, faces.bounds, faces.landmarks,
                                    faces.regionOffsets, faces.regionPoints, sourceBitmap.getWidth(), sourceBitmap.getHeight());
                        } catch (RuntimeException | LinkageError e) {
                            // A runtime failure or linkage error from any step above releases the
                            // detector before the error is rethrown.
                            engine.releaseDetector();
                            throw e;
                        }
                    }
                    // Reached only when rows is an empty array.
                    return new FineFaceSet(0, new float[0], java.util.Collections.emptyList());
                }
                default: {
                    VisionEngine engine = (VisionEngine) this.first;
                    ModelPackManifest gate = engine.gate;
                    Bitmap sourceBitmap = (Bitmap) this.second;
                    if (sourceBitmap == null || sourceBitmap.isRecycled()) {
                        throw new IllegalArgumentException("Dense portrait analysis input is unavailable");
                    }
                    PersonMask seedMask = (PersonMask) this.third;
                    PoseAdapter result;
                    // Pose analysis needs a seed mask that found a subject. Without one, an empty
                    // pose result is returned and no native work runs.
                    if (seedMask != null && seedMask.hasSubject) {
                        if (!MMNativeVision.supportsCurrentAbi()) {
                            throw new VisionException("VISION_ABI_NOT_ADMITTED",
                                    "Dense portrait models support arm64-v8a only");
                        }
                        byte[] bytes;
                        if (engine.cachedBitmap != sourceBitmap || (bytes = engine.cachedBytes) == null) {
                            engine.cachedBitmap = sourceBitmap;
                            bytes = VisionEngine.toRgbaBytes(sourceBitmap);
                            engine.cachedBytes = bytes;
                        }
                        try {
                            // Both the human-landmark and the person-mask models must be admitted,
                            // since the pose call takes the seed mask as input.
                            gate.requireAdmitted("humanLandmarks");
                            gate.requireAdmitted("personMask");
                            engine.checkDeviceMemory();
                            PoseResult poseResult = engine.getDetector().analyzePose(
                                    bytes,
                                    sourceBitmap.getWidth(),
                                    sourceBitmap.getHeight(),
                                    seedMask.mask,
                                    seedMask.width,
                                    seedMask.height
                            );
                            int count = poseResult.count;
                            result = PoseAdapter.fromDetections(poseResult.bounds, poseResult.keypoints, count);
                        } catch (RuntimeException | LinkageError e) {
                            engine.releaseDetector();
                            throw e;
                        }
                    } else {
                        result = new PoseAdapter(new float[0], 0);
                    }
                    return result;
                }
            }
        } catch (Throwable e) {
            // Passes the original throwable on unchanged, checked or not, without wrapping it.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Loads or reuses the texture for one asset and records it in the target map in second, under
     * the asset's identity. An identity already in the target is rejected before any loading. A
     * texture found in the loader cache is reused, and only a texture loaded here with the options
     * in third is marked as owned in its binding.
     */
    public GpuTexture loadTypedTexture(CandidateResource asset) throws IOException {
        ReferenceExecutor loader = (ReferenceExecutor) this.first;
        AssetReference descriptor = ReferenceExecutor.dateResourceIdentity(asset);
        LinkedHashMap<AssetReference, CaptureBinding> targetCache = (LinkedHashMap<AssetReference, CaptureBinding>) this.second;

        if (targetCache.containsKey(descriptor)) {
            throw new IOException("Duplicate typed Reference date texture identity");
        }

        GpuTexture texture = (GpuTexture) loader.textureCache.get(descriptor);
        boolean ownsTexture = texture == null;
        if (ownsTexture) {
            texture = loader.loadTextureTimed(asset, (TextureLoadOptions) this.third);
        }

        // A load that yields null becomes an IOException, so the target map never holds a null
        // texture.
        if (texture == null) {
            throw new IOException("Typed Reference date texture load returned null");
        }

        targetCache.put(descriptor, new CaptureBinding(asset, texture, ownsTexture));
        return texture;
    }

    /**
     * Archives a depth-parallax video and its preview photo into the library. It validates the
     * inputs, copies the video, writes the JPEG, and appends a delivery record to a library
     * document before saving it. The new archive id is returned, and the file pair is also handed
     * back through the one-element array in first.
     */
    public String archiveM3dVideo(File videoSnapshot, File photoSnapshot, I1.t_2 payload) throws IOException {
        CaptureInfo[] result = (CaptureInfo[]) this.first;
        FilmRollLibrary library = (FilmRollLibrary) this.second;
        LocationRequest request = (LocationRequest) this.third;
        String version;
        CaptureInfo info;

        // The staged photo is read before any lock is taken, so this file read does not add to the
        // time the locks are held.
        byte[] photoData = CameraPhotoUtils.readStagedFile(photoSnapshot);
        String assetId = request.options.id;
        String category = request.callbacks.id;
        String description = request.label;

        // Locks are taken in a fixed order: the library monitor first, then the shared static
        // archiveLock. archiveLock is released on both the error path and the normal path.
        synchronized (library) {
            ReentrantLock archiveLock = FilmRollLibrary.archiveLock;
            archiveLock.lock();
            try {
                if (videoSnapshot == null || !videoSnapshot.isFile() || videoSnapshot.length() <= 0L) {
                    throw new IOException("Cannot archive an invalid M3D video");
                }

                FilmRollLibrary.validateM3dBytes(photoData);

                // The payload must carry a workflowDescriptor equal to "d3d_depth_parallax_v1".
                // Anything else is rejected before any file is written.
                if (!payload.fields.containsKey("workflowDescriptor") || !"d3d_depth_parallax_v1".equals(payload.get("workflowDescriptor").asString())) {
                    throw new IOException("M3D delivery metadata is incomplete");
                }

                library.flush();
                double durationSeconds = FilmRollLibrary.readDuration(videoSnapshot);
                version = FilmRollLibrary.newArchiveId();
                // Both files take the new archive id as their base name, for example id X gives
                // library/rendered/X.jpg and library/videos/X.MP4.
                File photoFile = new File(library.rootDir, "library/rendered/" + version + ".jpg");
                File videoFile = new File(library.rootDir, "library/videos/" + version + ".MP4");
                FilmRollLibrary.copyFile(videoSnapshot, videoFile);

                try {
                    FilmRollLibrary.writeRenderedJpeg(photoFile, photoData, null);
                    I1.t_2 settings = FilmRollLibrary.buildDeliveryRecord(version, assetId, category, payload, description, null);
                    settings.putString("renderedFileName", photoFile.getName());
                    // The sizes are read after the files are written, so the record holds their
                    // lengths on disk.
                    settings.putNumber("renderedFileSize", photoFile.length());
                    settings.putString("mediaType", "video");
                    settings.putString("mediaFileName", videoFile.getName());
                    settings.putNumber("mediaFileSize", videoFile.length());
                    settings.putNumber("duration", durationSeconds);
                    settings.putRecord(payload.copy(), "d3dDelivery");

                    I1.t_2 document = library.createDocument(null);
                    document.getArray("photos").append(settings);
                    library.saveDocument(document, null);

                    info = new CaptureInfo(photoFile, videoFile, version);
                } catch (Exception e) {
                    // If writing the JPEG or saving the record fails, both the JPEG and the copied
                    // video are deleted, and the error is wrapped with a message.
                    FilmRollLibrary.deleteQuietly(photoFile);
                    FilmRollLibrary.deleteQuietly(videoFile);
                    throw FilmRollLibrary.wrapError("Unable to record the private MM Cam M3D video", e);
                }
            } catch (Throwable e) {
                FilmRollLibrary.archiveLock.unlock();
                throw e;
            }
            archiveLock.unlock();
        }

        // The file pair is published only after the record is saved and both locks are released.
        result[0] = info;
        return version;
    }

    /**
     * Throws the given throwable unchanged. T is inferred as RuntimeException at the call site and
     * the cast is erased, so checked exceptions pass without a throws clause. The return type only
     * lets callers write throw rethrowUnchecked(e); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }
}
