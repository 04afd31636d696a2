/*
 * Exports staged still images as an MP4 video, driven by a workflow state machine whose state is
 * saved to settings. The constructor removes old staging sessions and checks the frozen request
 * against the workflow descriptor. It then saves the initial job state and enters the picker with
 * "shutter_tapped". startExport builds an instant or slide plan and sends "export_tapped".
 * export() writes the delivery record to the staging journal, encodes the video and steps the
 * workflow through writer_finished, audio_mix_finished for SLIDE_P, and save_succeeded, publishing
 * unless this is a trial preview. cancel sets flags that export checks between steps, and every
 * event dispatch holds the state machine's lock.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import capture.CaptureSettings;
import android.app.Activity;
import android.content.Context;
import android.os.Build;

import androidx.emoji2.text.AnalyticsServiceImpl;

import app.catalog.CameraCatalog;
import com.mm.camera.OrderedStillsWorkflowActivity;
import app.launch.LaunchRequest;
import app.recipe.RecipeSnapshot;
import jsonmaps.PreviewMap;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class OrderedStillsExporter2 {
    public final OrderedStillsWorkflowActivity activity;
    public final MediaExporter publisher;
    public final StagingStore stagingStore;
    public final WorkflowDefinition workflowDefinition;
    public final StoryMode storyType;
    /**
     * Deep copy taken in the constructor, so later changes to the caller's object do not reach the
     * export. Each event payload and metadata entry copies it again.
     */
    public final I1.t_2 frozenRequest;
    public final WorkflowHolder stateMachine;
    public final OrderedStillsExporter encoder;
    /**
     * The constructor checks that this lies in 0..4294967295. It seeds both story plans and is
     * part of the export name.
     */
    public final long randomSeed;
    public final long frozenAtUnixMilliseconds;
    /**
     * startExport sets only one of the two plans, chosen by storyType. export passes both to the
     * recipe, so the other one stays null.
     */
    public SlideStoryPlan slideStoryPlan;
    public InstantStoryPlan instantStoryPlan;
    /**
     * Volatile, so a cancel made on another thread is seen by checkCancelled while export runs.
     */
    public volatile boolean cancelled;
    /**
     * Guarded by the synchronized startExport and finishExport. It blocks a second start until
     * finishExport clears it.
     */
    public boolean started;

    public OrderedStillsExporter2(
        OrderedStillsWorkflowActivity activity,
        StoryMode storyType,
        I1.t_2 frozenRequest,
        OrderedStillsWorkflowActivity delegate
    ) throws IOException {
        WorkflowContract contract = WorkflowContract.load(activity);
        SettingsStore preferences = new SettingsStore(activity);
        File cacheDirectory = activity.getCacheDir();
        File stagingBase = new File(cacheDirectory, "mm-ordered-stills-staging");

        long now = System.currentTimeMillis();
        // Remove marked staging sessions that are at least a day old
        if (stagingBase.exists()) {
            // A plain file at the base path is an error, not something to delete.
            if (!stagingBase.isDirectory()) {
                throw new IOException("Staging base is not a directory");
            }
            String canonicalBasePath = stagingBase.getCanonicalPath();
            // listFiles returns null on an I/O error, which is treated as fatal rather than
            // skipping the sweep.
            File[] sessions = stagingBase.listFiles();
            if (sessions == null) {
                throw new IOException("Unable to inspect staging base");
            }

            for (File session : sessions) {
                // All five tests must pass. The canonical-parent test skips an entry that resolves
                // outside the base, for example through a link. The 86400000 ms limit is 24 hours:
                // a marked 25-hour-old session is removed, a 23-hour-old one is kept.
                if (session.isDirectory()
                    && session.getName().startsWith("mm-ordered-stills-")
                    && now - session.lastModified() >= 86400000L
                    && session.getCanonicalFile().getParentFile().getCanonicalPath().equals(canonicalBasePath)
                    && new File(session, ".mm-ordered-stills-v1").isFile()) {
                    StagingStore.deleteRecursively(session);
                }
            }
        }

        this.stagingStore =
            new StagingStore(stagingBase, storyType.durationSeconds);
        this.encoder = new OrderedStillsExporter(activity);
        MediaExporter publisher = new MediaExporter();
        // The publisher holds the application context, not the activity.
        publisher.host = activity.getApplicationContext();
        this.publisher = publisher;
        this.storyType = storyType;
        this.frozenRequest = frozenRequest.deepCopy();
        // UI callbacks go to the delegate. The contract, settings and cache directory come from
        // the activity argument.
        this.activity = delegate;
        this.workflowDefinition = contract.findDescriptor(storyType.recipeName);
        // The request must name the descriptor's workflow and the story type's camera. Otherwise
        // the constructor throws before any state is written.
        if (storyType.videoName.equals(this.workflowDefinition.name)
            && storyType.assetName
                .equals(requireString(frozenRequest, "cameraIdentifier"))) {
            long derivedSeed = requireLong(frozenRequest, "randomSeed");
            // requireLong has already rejected negatives, so this caps the seed at 4294967295;
            // 4294967296 fails here.
            if (derivedSeed > 4294967295L) {
                throw new IllegalArgumentException("randomSeed exceeds UInt32");
            } else {
                this.randomSeed = derivedSeed;
                this.frozenAtUnixMilliseconds =
                    requireLong(frozenRequest, "frozenAtUnixMilliseconds");
                // This runs only after the match above, so an empty asset name reaches it only
                // when cameraIdentifier is also empty.
                if (storyType.assetName.isEmpty()) {
                    throw new IllegalArgumentException("Workflow inputs are required");
                } else {
                    // Initial job state with zero and null fields and an empty payload. Its toJson
                    // form is saved with the asset name as the key.
                    CameraJobState jobState = new CameraJobState(
                        storyType.assetName,
                        this.workflowDefinition.id,
                        this.workflowDefinition.name,
                        this.workflowDefinition.description,
                        0L,
                        null,
                        new I1.t_2(),
                        null
                    );
                    I1.q_2 disposables = jobState.toJson();
                    // commit writes synchronously and returns false on failure. A failure aborts
                    // construction, so the state machine never starts from unsaved state.
                    if (!preferences
                        .prefs
                        .edit()
                        .putString(storyType.assetName, disposables.toString())
                        .commit()) {
                        throw new IllegalStateException(
                            "Unable to persist camera workflow state"
                        );
                    } else {
                        this.stateMachine =
                            new WorkflowHolder(
                                this.workflowDefinition,
                                storyType.assetName,
                                preferences,
                                jobState
                            );
                        // The entry event carries its own copy of the frozen request under
                        // "frozenRequest". Any status other than applied throws from the
                        // constructor.
                        I1.t_2 event = new I1.t_2();
                        event.add(this.frozenRequest.deepCopy(), "frozenRequest");

                        checkResult(
                            dispatchEvent(event, "shutter_tapped"),
                            "Unable to enter ordered picker");
                    }
                }
            }
        } else {
            throw new IllegalArgumentException(
                "Frozen request does not match workflow descriptor");
        }
    }

    /**
     * Returns fallback when the key is absent or its value is not an I1.v_2. For example, a
     * missing "exportToPhotos" with fallback true gives true.
     */
    public static boolean optBoolean(I1.t_2 object, String key, boolean fallback) {
        return !object.members.containsKey(key)
                || !(object.get(key) instanceof I1.v_2)
            ? fallback
            : object.get(key).getAsBoolean();
    }

    /**
     * Returns -1 when "selectionCount" is absent. No type check is made before getAsInt.
     */
    public static int readSelectionCount(I1.t_2 disposables) {
        return disposables.members.containsKey("selectionCount")
            ? disposables.get("selectionCount").getAsInt()
            : -1;
    }

    /**
     * An absent key and a value not of type I1.v_2 both give the "missing" error. A negative value
     * gives its own error, so any value returned is at least 0.
     */
    public static long requireLong(I1.t_2 disposables, String keyName) {
        if (disposables.members.containsKey(keyName)
            && disposables.get(keyName) instanceof I1.v_2) {
            long value = disposables.get(keyName).getAsLong();
            if (value < 0L) {
                throw new IllegalArgumentException(keyName + " must be nonnegative");
            } else {
                return value;
            }
        } else {
            throw new IllegalArgumentException("Frozen request is missing " + keyName);
        }
    }

    /**
     * Only status 1 passes; any other status throws with its label appended. With the picker
     * message, status 4 gives "Unable to enter ordered picker [REJECTED_GUARD]", and an unlisted
     * status such as 7 gives "[null]".
     */
    public static void checkResult(LaunchRequest result, String message) {
        if (result.status != 1) {
            throw new IllegalStateException(
                message
                    + " ["
                    + (result.status == 1
                        ? "APPLIED"
                        : (result.status == 2
                            ? "REJECTED_TERMINAL"
                            : (result.status == 3
                                ? "REJECTED_EVENT"
                                : (result.status == 4 ? "REJECTED_GUARD" : (result.status == 5 ? "ACTION_FAILED" : "null")))))
                    + "]");
        }
    }

    /**
     * Same presence and type check as requireLong, with no range check.
     */
    public static String requireString(I1.t_2 object, String fieldName) {
        if (object.members.containsKey(fieldName)
            && object.get(fieldName) instanceof I1.v_2) {
            return object.get(fieldName).getAsString();
        } else {
            throw new IllegalArgumentException(
                "Frozen request is missing " + fieldName);
        }
    }

    /**
     * Returns false, changing nothing, if an export has already started. started is set only after
     * export_tapped is applied, so a rejected event throws and leaves it false.
     */
    public final synchronized boolean startExport(
        int speed,
        int speedJitter
    ) {
        if (started) {
            return false;
        } else {
            I1.t_2 event = new I1.t_2();
            // INST_SS builds the instant plan from speed alone. Every other mode builds a slide
            // plan that also takes speedJitter. Both are sized by the current staged item count.
            if (this.storyType == StoryMode.INST_SS) {
                this.instantStoryPlan =
                    new InstantStoryPlan(
                        this.stagingStore.snapshot().size(),
                        speed, // speed
                        this.randomSeed
                    );

                // The event carries the values the plan derived, not the raw arguments, so the
                // guards judge the plan's values.
                event.putNumber("speed", this.instantStoryPlan.mode);

                this.checkResult(
                    this.dispatchEvent(event, "export_tapped"),
                    "Unable to start Instant Story export");
            } else {
                SlideStoryPlan plan =
                    new SlideStoryPlan(
                        this.stagingStore.snapshot().size(),
                        speed,
                        speedJitter,
                        this.randomSeed
                    );
                this.slideStoryPlan = plan;

                event.putNumber("speed", plan.intensityIndex);
                event.putNumber("speedJitter", plan.spacingIndex);

                this.checkResult(
                    this.dispatchEvent(event, "export_tapped"),
                    "Unable to build Slide Story timeline");
            }

            this.started = true;
            return true;
        }
    }

    /**
     * Lets startExport run again. Nothing else is reset, so the last plan stays set until it is
     * replaced.
     */
    public final synchronized void finishExport() {
        this.started = false;
    }

    public final void reportFailure(String problem) {
        String state = this.getSessionId();
        // If the current state has an operation_failed transition, the workflow handles the
        // failure. Otherwise the staging store is cleaned directly and its I/O errors are dropped.
        // The dispatch status is not checked.
        if (this.workflowDefinition.findTransition(state, "operation_failed") != null) {
            this.dispatchEvent(new I1.t_2(), "operation_failed");
        } else {
            try {
                this.stagingStore.clean();
            } catch (IOException ignored) {
            }
        }

        Activity parent = this.activity;
        if (parent != null) {
            // String resources for each failure kind
            int messageId =
                !"staging_failed".equals(problem)
                    ? (!"reorder_failed".equals(problem)
                        ? (!"remove_failed".equals(problem)
                            ? (!"ordered_stills_export_already_active".equals(problem)
                                ? (!"timeline_or_encoder_failed".equals(problem) && (problem == null || !problem.startsWith("android_"))
                                    ? 2131690438
                                    : 2131690433)
                                : 2131690434)
                            : 2131690436)
                        : 2131690437)
                    : 2131690435;

            parent.runOnUiThread(new SwitchActions.PageSwitchRunnable(parent, messageId, 11));
        }

        this.notifyStateChanged();
    }

    public final void cancel() {
        // Both flags are set before the workflow is touched. The encoder and the next
        // checkCancelled see the cancel even if the dispatch below waits on the state machine
        // lock.
        this.cancelled = true;
        this.encoder.cancelled.set(true);

        String state = this.getSessionId();
        // Same fallback as reportFailure: dispatch cancel_requested if the current state allows
        // it, else clean the staging store.
        if (this.workflowDefinition.findTransition(state, "cancel_requested") != null) {
            this.dispatchEvent(new I1.t_2(), "cancel_requested");
        } else {
            try {
                this.stagingStore.clean();
            } catch (IOException ignored) {
            }
        }

        this.notifyStateChanged();
    }

    public final void export() throws Exception {
        // Fails fast with the preflight result, before any journal write or encoding.
        KeyValueFlag readiness = this.encoder.preflight(this.storyType);
        if (!readiness.enabled) {
            throw new CameraException(readiness);
        }

        String recipeIdentifier = requireString(this.frozenRequest, "recipeIdentifier");

        // The plan startExport did not set is passed as null. Both are null if export runs without
        // startExport.
        ProSlideConfig exportRecipe =
            new ProSlideConfig(
                this.storyType, // storyType
                this.stagingStore.snapshot(),
                this.instantStoryPlan,
                this.slideStoryPlan,
                this.randomSeed,
                this.frozenAtUnixMilliseconds,
                recipeIdentifier,
                new EventSink(this)
            );

        RecipeSnapshot snapshot = RecipeSnapshot.from(exportRecipe);

        I1.t_2 frameInfo = new I1.t_2();
        frameInfo.putNumber("fps", snapshot.frameRate);

        I1.t_2 dimensions = new I1.t_2();
        dimensions.putNumber("width", snapshot.width);
        dimensions.putNumber("height", snapshot.height);

        frameInfo.add(dimensions, "dimensions");
        // dimensions is reused here. It now holds a copy of frameInfo (fps plus the nested
        // dimensions) with the fixed pixel format, orientation, mirroring and color space added,
        // and is passed next to frameInfo below.
        dimensions = frameInfo.deepCopy();
        dimensions.putString("pixelFormat", "yuv420");
        dimensions.putString("orientation", "upright");
        dimensions.putBoolean("mirrored", Boolean.FALSE);
        dimensions.putString("colorSpace", "BT.709");

        I1.p_2 degradations = new I1.p_2();
        I1.t_2 degradation =
            PreviewMap.degradation("field", "container", "reason", "unsupported");
        degradation.putString("strategy", "nearestSupported");
        degradation.putString("detail", "Requested MOV; Android MediaMuxer applies MPEG-4/MP4 without relabeling");

        degradations.add(degradation);
        // MediaStore's IS_PENDING column exists from API 29. Older devices get this extra
        // publication degradation here, and a matching entry in appliedDetails below.
        if (Build.VERSION.SDK_INT < 29) {
            degradation =
                PreviewMap.degradation("field", "mediaStorePublication", "reason", "unsupported");
            degradation.putString("strategy", "nearestSupported");
            degradation.putString(
                "detail", "Android 7-9 has no IS_PENDING; a system-library visibility window remains");
            degradations.add(degradation);
        }

        CaptureSettings captureSettings =
            new CaptureSettings("offline-import", frameInfo, dimensions, degradations, null);

        I1.t_2 appliedDetails =
            PreviewMap
                .degradation(
                    "requestedContainer", // requestedContainer
                    "mov", // mov
                    "appliedContainer", // appliedContainer
                    "mp4"
                ); // mp4

        appliedDetails.putString("containerDegradationReason", "android_media_muxer_mp4_only");

        int totalFrames = snapshot.frameCount;
        appliedDetails.putNumber("timelineFrameCount", totalFrames);
        appliedDetails.putNumber("frameRate", snapshot.frameRate);
        // Only SLIDE_P has an audio track, matching its extra audio_mix_finished step during
        // export.
        appliedDetails.putString(
            "audioCodec", this.storyType == StoryMode.SLIDE_P ? "aac-lc" : "none");
        appliedDetails.putString("colorPrimaries", "bt709");
        appliedDetails.putString("colorTransfer", "bt709");
        appliedDetails.putString("colorMatrix", "bt709");
        appliedDetails.putString("colorRange", "limited");

        // The delivery record below and the export steps later read the same key, with the same
        // false default.
        boolean previewOnly = optBoolean(this.frozenRequest, "trialPreviewOnly", false);
        appliedDetails.putString("storagePolicy", previewOnly ? "trial_preview_only" : "regular");
        if (Build.VERSION.SDK_INT < 29) {
            appliedDetails.putString("publicationDegradation",
                "legacy_media_store_no_pending_visible_window");
        }

        I1.t_2 metadata = new I1.t_2();
        metadata.putNumber("schemaVersion", 1);
        metadata.putString("capturePlatform", "android_offline_import");
        metadata.putNumber("capturedAtUnixMilliseconds", this.frozenAtUnixMilliseconds);
        metadata.add(this.frozenRequest.deepCopy(), "frozenRenderRequest");

        // The seed is written as an unsigned decimal number
        String exportName =
            "ordered-"
                + Long.toUnsignedString(this.randomSeed)
                + "-"
                + this.frozenAtUnixMilliseconds;
        // The duration is the timestamp for frame index frameCount, divided by 1E06.
        CaptureMedia capturedMedia =
            new CaptureMedia(
                snapshot.width,
                snapshot.height,
                snapshot.timestampOf(totalFrames) / 1E06,
                "upright",
                false,
                "video/mp4",
                "BT.709",
                "avc1",
                appliedDetails
            );
        metadata.add(
            captureSettings.buildAppliedSettings(
                exportName,
                "video",
                this.storyType.assetName,
                recipeIdentifier,
                capturedMedia,
                null),
            "captureAppliedSettings");

        // The delivery record starts from appliedDetails and adds container fields.
        // exportToPhotosRequested is always false for a trial preview; otherwise it is the
        // request's exportToPhotos, defaulting to true.
        I1.t_2 containerSettings = appliedDetails.deepCopy();
        containerSettings.putString("mimeType", "video/mp4");
        containerSettings.putString("extension", ".MP4");
        containerSettings.putString("codec", "h264");
        containerSettings.putBoolean(
            "exportToPhotosRequested", !previewOnly && optBoolean(this.frozenRequest, "exportToPhotos", true));
        containerSettings.putBoolean("trialPreviewOnly", previewOnly);

        metadata.add(containerSettings, "delivery");
        // A copy read back from metadata, so the journal keeps a record separate from the metadata
        // passed to the publisher.
        I1.t_2 record = metadata.getObject("delivery").deepCopy();
        // Done under the store's lock and before encoding, so the journal names the delivery
        // before any output file exists.
        synchronized (this.stagingStore) {
            this.stagingStore.ensureActive();
            this.stagingStore.exportDelivery = record.deepCopy();
            this.stagingStore.writeJournal();
        }

        // Holds the encoded file that is deleted once the export ends
        File encoded = null;
        try {
            // From here on, any exception, including a cancellation, leaves encoded set, so the
            // finally block removes the file.
            File output = this.encoder.exportVideo(exportRecipe);
            encoded = output;
            if (!output.isFile()) {
                throw new IOException("Offline encoder returned no output");
            }

            // Cancellation is checked only after encoding and after publishing, not around each
            // dispatch.
            this.checkCancelled();

            // Each of these workflow steps throws if its event is not applied, which also removes
            // the encoded file.
            this.checkResult(
                this.dispatchEvent(new I1.t_2(), "writer_finished"),
                "Unable to finalize ordered-stills video");

            if (this.storyType == StoryMode.SLIDE_P) {
                this.checkResult(
                    this.dispatchEvent(new I1.t_2(), "audio_mix_finished"),
                    "Unable to finalize Slide Story audio");
            }

            boolean previewThisTime = optBoolean(this.frozenRequest, "trialPreviewOnly", false);
            PublishResult published;
            if (!previewThisTime) {
                // string resource for the export-to-library step
                this.reportProgress(2131690449, 0.94);
                // aspectRatio is passed only when present and of type I1.v_2, else null. A trial
                // preview skips publishing, leaving published null.
                published = this.publisher.publishToMediaStore(
                    output,
                    this.storyType,
                    recipeIdentifier,
                    this.frozenRequest.members.containsKey("aspectRatio")
                            && this.frozenRequest.get("aspectRatio") instanceof I1.v_2
                        ? this.frozenRequest.get("aspectRatio").getAsString()
                        : null,
                    metadata,
                    optBoolean(this.frozenRequest, "exportToPhotos", true),
                    new EventSink(this)
                );
            } else {
                published = null;
            }

            this.checkCancelled();
            this.checkResult(
                this.dispatchEvent(new I1.t_2(), "save_succeeded"),
                "Unable to complete ordered-stills export");

            Context context = this.activity;
            if (context != null) {
                String cameraId = this.storyType.assetName;
                Context applicationContext = context.getApplicationContext();
                // The catalog selection is saved only for camera ids the catalog lists, and only
                // for non-preview exports.
                if (CameraCatalog.cameraIds().contains(cameraId)) {
                    "mm_camera_g_half".equals(cameraId);
                    if (!previewThisTime) {
                        // The read, sync, save and write of the stored catalog all hold
                        // CameraCatalog.lock, so updates made under that lock cannot interleave.
                        // apply writes in the background.
                        synchronized (CameraCatalog.lock) {
                            CameraCatalog catalog = CameraCatalog.parse(
                                applicationContext.getSharedPreferences("mm-camera-catalog-v1", 0)
                                    .getString("preferences", ""));
                            catalog.syncWith(CameraCatalog.cameraIds());
                            catalog.saveSelection(cameraId);
                            applicationContext.getSharedPreferences("mm-camera-catalog-v1", 0).edit()
                                .putString("preferences", catalog.serialize()).apply();
                        }
                    }
                }
            }

            if (!previewThisTime) {
                // string resource for the clean-up step
                this.reportProgress(2131690451, 1.0);
            } else {
                // A trial preview reports completion with label 0 and hands the file to a UI
                // runnable. Clearing encoded keeps the finally block from deleting it.
                this.reportProgress(0, 1.0);
                // The trial preview keeps the encoded file
                encoded = null;
                Activity targetActivity = this.activity;
                if (targetActivity != null) {
                    targetActivity.runOnUiThread(
                        new AnalyticsServiceImpl(
                            targetActivity,
                            output,
                            this.storyType.label, // label
                            20
                        )
                    );
                }
            }

            this.notifyStateChanged();
            // published is null for a trial preview, so only published exports post the result
            // runnable.
            if (published != null) {
                Activity resultActivity = this.activity;
                if (resultActivity != null) {
                    resultActivity.runOnUiThread(
                        new ExportResultRunnable(1, resultActivity, published)
                    );
                }
            }
        } finally {
            // When delete fails, the file is scheduled for removal at JVM exit instead.
            if (encoded != null && encoded.exists() && !encoded.delete()) {
                encoded.deleteOnExit();
            }
        }
    }

    /**
     * The update is posted to the UI thread, and dropped when there is no activity.
     */
    public final void reportProgress(int labelRef, double fraction) {
        OrderedStillsWorkflowActivity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new OverlayHideRunnable(activity, fraction, labelRef));
        }
    }

    public final void notifyStateChanged() {
        OrderedStillsWorkflowActivity activity = this.activity;
        if (activity != null) {
            activity.runOnUiThread(new StillsWorkflowRunnable(activity, 0));
        }
    }

    /**
     * Thread interruption counts too, so interrupting the export thread stops it at the next
     * check, just like cancel.
     */
    public final void checkCancelled() throws IOException {
        if (this.cancelled || Thread.currentThread().isInterrupted()) {
            throw new IOException("Ordered-stills export cancelled");
        }
    }

    /**
     * Returns the workflow's current state name. Only the context reference is read under the
     * state machine lock.
     */
    public final String getSessionId() {
        CameraJobState jobState;
        synchronized (this.stateMachine) {
            jobState = (CameraJobState) this.stateMachine.context;
        }
        return jobState.state;
    }

    public final LaunchRequest dispatchEvent(
        I1.t_2 keyValueProvider,
        String eventName
    ) {
        WorkflowHolder stateMachine = this.stateMachine;
        EventSink guards = new EventSink(this);
        EventSink actions = new EventSink(this);
        // Everything from the state check to handleEvent holds the state machine lock, so events
        // from export, cancel and reportFailure cannot interleave.
        synchronized (stateMachine) {
            // An empty event name is a caller error and throws instead of returning a status.
            if (eventName.isEmpty()) {
                throw new IllegalArgumentException("Event is required");
            } else {
                // Guards and actions work on this copy, leaving the caller's payload untouched.
                I1.t_2 copy = keyValueProvider.deepCopy();
                WorkflowDefinition definition = (WorkflowDefinition) stateMachine.prefs;
                String state = ((CameraJobState) stateMachine.context).state;
                // States in definition.states accept no events: status 2, which checkResult labels
                // REJECTED_TERMINAL.
                if (definition.states.contains(state)) {
                    return new LaunchRequest(2, 5, (byte) 0);
                }
                ResultBundle transition =
                    ((WorkflowDefinition) stateMachine.prefs)
                        .findTransition(((CameraJobState) stateMachine.context).state, eventName);
                // No transition for this state and event gives status 3, REJECTED_EVENT.
                if (transition == null) {
                    return new LaunchRequest(3, 5, (byte) 0);
                } else {
                    List<String> conditions = transition.primaryItems;

                    // Guards run in order. The first one that fails returns status 4,
                    // REJECTED_GUARD, before any action runs.
                    for (String condition : conditions) {
                        if (!guards.evaluateCondition(copy, condition)) {
                            return new LaunchRequest(4, 5, (byte) 0);
                        }
                    }

                    // Only when all guards pass does handleEvent apply the transition, using the
                    // separate actions sink. Its status is returned unchanged.
                    return stateMachine.handleEvent(
                        transition, copy, actions, true);
                }
            }
        }
    }
}
