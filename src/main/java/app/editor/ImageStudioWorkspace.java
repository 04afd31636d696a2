/*
 * Holds either a stored Image Studio project or a face-analysis result, depending on which
 * constructor built it, and works on each form. In the project form, loadProject reads a backend's
 * state from the UnifiedProject that stateStore builds, falls back to that backend's own
 * ProjectStore directory, and saves what it finds there. saveProject writes the state first, then
 * applies it through applyBackend, and restores the earlier state if applying fails. The WORKSPACE
 * backend covers all seven stages in STAGE_KEYS at once. In the analysis form, fromAnalysis builds
 * FaceBounds from landmarks, and packFaceGeometry turns them into normalized rectangles for each
 * face.
 */
package app.editor;

import com.mm.camera.editor.ImageStudioCollageProject;

import app.camera.ConstantLookups;
import app.camera.mapping.ButtonIdMapper;
import app.landmarks.FaceLandmark;
import util.CoordinateMapper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ImageStudioWorkspace {
    /**
     * STAGE_KEYS and STAGE_DEFAULTS are parallel arrays: index i pairs a stage with the quick
     * action used when a workspace document has no entry for it, as in applyStages and the
     * WORKSPACE loop of loadProject.
     */
    public static final String[] STAGE_KEYS = {"COLLAGE", "PHOTO_EDITOR", "ENHANCEMENT", "CUTOUT", "PRIVACY", "DESIGN", "OUTPUT"};
    public static final String[] STAGE_DEFAULTS = {"smartGrid", "photoColor", "lowLight", "personCutout", "mosaicMask", "textDesign",
            "resize"};

    // Each constructor gives these fields its own meaning: the workspace form holds the
    // library root, the store root, the project id and the source key; the analysis form
    // holds the face list, the face stats, the pose result and the mask bytes.
    public final Object rootOrFaces;
    public final Object storeOrStats;
    public final Object projectOrPoses;
    public final Serializable sourceKeyOrMask;
    /**
     * The workspace constructor forces width and height to at least 1; the other constructors
     * store them as given.
     */
    public final int width;
    public final int height;

    /**
     * Rejects a null root, a project id that is not 1 to 512 letters, digits, dots, underscores or
     * hyphens, and a source hash that is not exactly 64 lowercase hex characters.
     */
    public ImageStudioWorkspace(File root, File store, String projectId, String sourceHash, int width, int height) {
        if (root == null) {
            throw new NullPointerException();
        }
        if (projectId == null || !projectId.matches("[A-Za-z0-9._-]{1,512}")) {
            throw new IllegalArgumentException("Invalid workspace project identifier");
        }
        if (sourceHash == null || !sourceHash.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Invalid workspace source hash");
        }
        rootOrFaces = root;
        storeOrStats = store;
        projectOrPoses = projectId;
        // The stored source key is whatever ImageOps.readStringOrDefault yields for this store and
        // project id, with the validated hash passed in as well.
        sourceKeyOrMask = ImageOps.readStringOrDefault(store, projectId, sourceHash);
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    /**
     * Puts the Double into rootOrFaces and the string sRGB into storeOrStats, so methods that cast
     * those fields to File, such as stateStore and projectStore, cannot run on an instance built
     * here.
     */
    public ImageStudioWorkspace(String projectId, String sourceHash, int width, int height, Double value) {
        projectOrPoses = projectId;
        sourceKeyOrMask = sourceHash;
        this.width = width;
        this.height = height;
        rootOrFaces = value;
        storeOrStats = "sRGB";
    }

    /**
     * Builds an analysis-form instance with faces only: stats, poses and mask are null and the
     * size is zero, so hasStats and hasMask return false.
     */
    public ImageStudioWorkspace(List face_geometry) {
        this(face_geometry, null, null, null, 0, 0);
    }

    public ImageStudioWorkspace(List face_geometry, FineFaceSet face_stats,
                                PoseAdapter estimation_result, byte[] person_mask,
                                int width, int height) {
        rootOrFaces = CoordinateMapper.copyList(face_geometry);
        storeOrStats = face_stats;
        projectOrPoses = estimation_result;
        // The mask array is cloned, so later writes to the caller's array do not change this
        // instance; a null mask stays null.
        sourceKeyOrMask = person_mask == null ? null : (byte[]) person_mask.clone();
        this.width = width;
        this.height = height;
    }

    /**
     * Centres a w by h rect on the landmark and clips it through rect. For example, centre (0.5,
     * 0.4) with w 0.2 and h 0.1 gives about {0.4, 0.35, 0.2, 0.1}.
     */
    public static float[] rectAroundCenter(FaceLandmark center, float w, float h) {
        return rect(center.x - w * 0.5F, center.y - 0.5F * h, w, h);
    }

    /**
     * Copies the four values of rect into target from offset on; target needs room for offset + 4.
     */
    public static void copyRect(float[] target, float[] rect, int offset) {
        System.arraycopy(rect, 0, target, offset, 4);
    }

    /**
     * NaN and infinities throw instead of being clamped, so one bad landmark or size aborts the
     * whole caller; finite values are limited to 0..1.
     */
    public static float clamp(float value) {
        if (!Float.isFinite(value)) {
            throw new IllegalArgumentException("Non-finite face value");
        }
        return Math.max(0.0F, Math.min(1.0F, value));
    }

    // Returns {x, y, width, height} kept inside the unit square with a minimal positive size.
    public static float[] rect(float x, float y, float w, float h) {
        float left = clamp(x);
        float top = clamp(y);
        // The far edges are clamped after adding a size of at least 0.0001, and an edge that lands
        // on or before its start is moved 0.0001 past it, capped at 1. Example: x -0.1 and w 0.3
        // give left 0, right 0.2, width 0.2; x 0.5 and w -1 give width 0.0001.
        float right = clamp(Math.max(0.0001F, w) + x);
        float bottom = clamp(Math.max(0.0001F, h) + y);
        float fixedRight = right <= left ? Math.min(1.0F, left + 0.0001F) : right;
        float fixedBottom = bottom <= top ? Math.min(1.0F, 0.0001F + top) : bottom;
        float rectWidth = fixedRight - left;
        float rectHeight = fixedBottom - top;
        return new float[]{left, top, rectWidth, rectHeight};
    }

    /**
     * Nests the action and the value w0.a_2.q returns for base under a COLLAGE key; put takes the
     * value first and the key second.
     */
    public static String buildStateJson(String base, String action) {
        I1.t_2 o = new I1.t_2();
        o.putString("quickAction", action);
        o.put(w0.a_2.q(base), "state");
        I1.t_2 wrapper = new I1.t_2();
        wrapper.put(o, "COLLAGE");
        return wrapper.toString();
    }

    /**
     * Finds the first object entry in the landmarks array whose id matches and returns its point
     * at index, with x and y clamped into 0..1. A missing array, no matching id, a missing points
     * array or an index out of range all give null. Only the first entry with that id is examined,
     * even if a later one has the same id.
     */
    public static FaceLandmark landmark(I1.t_2 face, String id, int index) {
        I1.p_2 landmarks = face.getArray("landmarks");
        if (landmarks != null) {
            for (I1.q_2 value : landmarks.items) {
                if (!(value instanceof I1.t_2)) {
                    continue;
                }
                I1.t_2 entry = value.asObject();
                if (entry.members.containsKey("id") && CoordinateMapper.hasValue(entry, "id", id)) {
                    I1.p_2 points = entry.getArray("points");
                    if (points != null && index >= 0 && index < points.items.size()) {
                        I1.t_2 point = points.get(index).asObject();
                        float x = point.get("x").asFloat();
                        float y = point.get("y").asFloat();
                        FaceLandmark result = new FaceLandmark(0);
                        result.x = clamp(x);
                        result.y = clamp(y);
                        return result;
                    }
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Builds an analysis instance with no faces, so hasFaces returns false on it.
     */
    public static ImageStudioWorkspace empty() {
        return new ImageStudioWorkspace(Collections.emptyList());
    }

    /** The encoder, quality and metadata flag of an output state (the document buildQuickAction writes). */
    public static studio.OutputFormat parseOutput(String json) {
        ExportOptions options = parseExportSettings(json);
        return new studio.OutputFormat(options.format, options.quality, options.preserveMetadata);
    }

    /**
     * Reads all seven fields by key without checking that they are present, so the document is
     * expected to carry preset, width, height, format, quality, colorSpace and preserveMetadata.
     */
    public static ExportOptions parseExportSettings(String json) {
        I1.t_2 o = w0.a_2.q(json).h();
        return new ExportOptions(o.get("preset").asString(),
                o.get("width").asInt(), o.get("height").asInt(),
                o.get("format").asString(), o.get("quality").asDouble(),
                o.get("colorSpace").asString(), o.get("preserveMetadata").asBoolean());
    }

    public static ImageStudioWorkspace fromAnalysis(I1.t_2 json) {
        // The analysis is accepted only when compatibilityMapping exists and its
        // faceMappingCoverage is exactly partial-five-point-only; anything else throws before any
        // face is read.
        if(!json.members.containsKey("compatibilityMapping")) throw new IllegalArgumentException("Missing ML compatibility mapping");
        if(!"partial-five-point-only".equals(json.getObject("compatibilityMapping").get("faceMappingCoverage").asString())) throw new IllegalArgumentException("Unsupported portrait analysis coverage");
        I1.p_2 array=json.getArray("faces"); List<FaceBounds>out=new ArrayList<>();
        // A document with no faces array yields a workspace with an empty face list rather than an
        // error.
        if(array==null) return new ImageStudioWorkspace(out);
        // A face is kept only if it has a boundingBox and all five points: point 0 of rightEye,
        // leftEye and nose, plus points 0 and 1 of outerLips as the two mouth corners. Other faces
        // are skipped silently, so the result can hold fewer faces than the input. FaceBounds
        // receives the left eye before the right.
        for(I1.q_2 value:array.items){if(!(value instanceof I1.t_2))continue;I1.t_2 face=value.asObject();I1.t_2 b=face.getObject("boundingBox");FaceLandmark right=landmark(face,"rightEye",0),left=landmark(face,"leftEye",0),nose=landmark(face,"nose",0),ml=landmark(face,"outerLips",0),mr=landmark(face,"outerLips",1);if(b==null||right==null||left==null||nose==null||ml==null||mr==null)continue;out.add(new FaceBounds(b.get("x").asFloat(),b.get("y").asFloat(),b.get("width").asFloat(),b.get("height").asFloat(),face.get("confidence").asFloat(),left,right,nose,ml,mr));}
        return new ImageStudioWorkspace(out);
    }

    /**
     * Returns the state stored for backend. It prefers the copy in the UnifiedProject document;
     * otherwise it rebuilds the state from that backend's own ProjectStore directory and saves it
     * into the document, so the next call takes the first path. It returns null when neither
     * source has the project.
     */
    public String loadProject(String backend, String action) {
        try {
            if ("WORKSPACE".equals(backend)) {
                // For WORKSPACE, each stage is loaded with its default action first, so any stage
                // that still lives only in its own directory is copied into the document before
                // the whole document is returned. With no document at all, the result is {}.
                for (int i = 0; i < 7; i++) {
                    loadProject(STAGE_KEYS[i], STAGE_DEFAULTS[i]);
                }
                EditorEventAdapter envelope = stateStore().loadBackendState();
                if (envelope == null) {
                    return "{}";
                }
                return ((I1.t_2) envelope.target).toString();
            }
            UnifiedProject store = stateStore();
            EditorEventAdapter envelope = store.loadBackendState();
            String legacy = null;
            String canonical = envelope == null ? null : envelope.readState(backend);
            if (canonical != null) {
                return canonical;
            }
            int destination;
            try {
                // An unknown backend name and a rejected destination-to-index mapping both surface
                // as IOException. The index from ButtonIdMapper.ordinal selects the case below.
                destination = ConstantLookups.destinationFromName(backend);
            } catch (RuntimeException e) {
                throw new IOException(ConstantLookups.concatStrings("Unknown Image Studio backend ", backend), e);
            }
            int index;
            try {
                index = ButtonIdMapper.ordinal(destination);
            } catch (RuntimeException e) {
                throw new IOException("Image Studio backend snapshot was rejected", e);
            }
            // The cast holds only on the project form, where projectOrPoses is the project id.
            String projectId = (String) projectOrPoses;
            try {
                switch (index) {
                    case 0: {
                        // Index 0 is the only backend stored under the library root instead of the
                        // store root, and its existence check looks for the editor project file
                        // itself.
                        ProjectStore projects = new ProjectStore(new File((File) rootOrFaces, "MMCameraLibrary/Local/editor/projects"), 1);
                        if (projects.editorProjectFile(projectId).isFile()) {
                            legacy = projects.loadEditorProject(projectId).toJson();
                        }
                        break;
                    }
                    case 1: {
                        ProjectStore projects = new ProjectStore(new File((File) storeOrStats, "Projects/Collage"), 2);
                        if (projects.hasProject(projectId)) {
                            legacy = projects.loadCollageProject(projectId).toJson();
                        }
                        break;
                    }
                    case 2: {
                        ProjectStore projects = new ProjectStore(new File((File) storeOrStats, "Projects/Cutout"), 4);
                        if (projects.hasProject(projectId)) {
                            ImageStudioProject project;
                            synchronized (projects) {
                                project = projects.loadCutoutWithBackup(projectId);
                            }
                            legacy = project.document.toJson();
                        }
                        break;
                    }
                    case 3: {
                        ProjectStore projects = new ProjectStore(new File((File) storeOrStats, "Projects/Privacy"), 9);
                        if (projects.hasProject(projectId)) {
                            legacy = projects.loadPrivacyProject(projectId).document.toJson();
                        }
                        break;
                    }
                    case 4: {
                        ProjectStore projects = new ProjectStore(new File((File) storeOrStats, "Projects/Design"), 5);
                        if (projects.hasProject(projectId)) {
                            ImageStudioProject project;
                            synchronized (projects) {
                                project = projects.loadDesignWithBackup(projectId);
                            }
                            legacy = project.document.toJson();
                        }
                        break;
                    }
                    case 5: {
                        ProjectStore projects = new ProjectStore(new File((File) storeOrStats, "Projects/Enhancement"), 6);
                        if (projects.hasProject(projectId)) {
                            ImageStudioProject project;
                            synchronized (projects) {
                                project = projects.loadEnhancementWithBackup(projectId);
                            }
                            legacy = project.document.toJson();
                        }
                        break;
                    }
                    case 6:
                        if (projectStore().hasProject(projectId)) {
                            // Index 6 has no snapshot of its own; its state is rebuilt from the
                            // saved output settings through buildQuickAction with the given
                            // action.
                            legacy = buildQuickAction(action).toString();
                        }
                        break;
                    default:
                        throw new IOException("Unsupported Image Studio workspace backend");
                }
            } catch (RuntimeException e) {
                throw new IOException("Image Studio backend snapshot was rejected", e);
            }
            if (legacy != null) {
                // The rebuilt state is saved under the given action, so later loads return it
                // without touching the backend directory.
                store.saveBackendState(backend, action, legacy);
            }
            return legacy;
        } catch (Throwable thrown) {
            // Checked exceptions such as the IOExceptions above leave through rethrowUnchecked,
            // which always throws, so this statement never completes normally.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Valid only on the analysis form; on the project form rootOrFaces is a File, and the cast to
     * List fails.
     */
    public boolean hasFaces() { return !((List) rootOrFaces).isEmpty(); }

    public boolean hasStats() {
        FineFaceSet stats = (FineFaceSet) storeOrStats;
        return stats != null && stats.faceCount > 0;
    }

    public boolean hasMask() {
        PoseAdapter poses = (PoseAdapter) projectOrPoses;
        // A mask counts only when the pose result reports at least one person and mask bytes are
        // present.
        return poses != null && poses.personCount > 0 && (byte[]) sourceKeyOrMask != null;
    }

    // Packs 32 floats per face as eight normalized rectangles:
    // face, leftEye, rightEye, leftBrow, rightBrow, nose, noseBridge, mouth.
    public float[] packFaceGeometry() {
        List faces = (List) rootOrFaces;
        float[] data = new float[faces.size() * 32];
        for (int i = 0; i < faces.size(); i++) {
            FaceBounds f = (FaceBounds) faces.get(i);
            float faceW = f.width;
            // Part sizes are fixed fractions of the face box: eyes 20% by 10.5%, brows 24% by
            // 7.5%, nose 22% by 28%, and mouth height 15%.
            float eyeW = 0.2F * faceW;
            float faceH = f.height;
            float eyeH = 0.105F * faceH;
            float browW = 0.24F * faceW;
            float browH = 0.075F * faceH;
            FaceLandmark leftEyePoint = f.leftEye;
            float[] leftEye = rectAroundCenter(leftEyePoint, eyeW, eyeH);
            FaceLandmark rightEyePoint = f.rightEye;
            float[] rightEye = rectAroundCenter(rightEyePoint, eyeW, eyeH);
            // Each brow centre sits 11.5% of the face height above its eye. Example: face height
            // 0.4 and left eye y 0.3 put the brow centre at 0.254 and, with brow height 0.03, its
            // top at 0.239.
            float browY = faceH * 0.115F;
            float leftEyeY = leftEyePoint.y;
            float leftEyeX = leftEyePoint.x;
            float leftBrowX = clamp(leftEyeX);
            float leftBrowY = clamp(leftEyeY - browY);
            float halfBrowW = browW * 0.5F;
            float halfBrowH = browH * 0.5F;
            float[] leftBrow = rect(leftBrowX - halfBrowW, leftBrowY - halfBrowH, browW, browH);
            float rightEyeY = rightEyePoint.y;
            float rightEyeX = rightEyePoint.x;
            float[] rightBrow = rect(clamp(rightEyeX) - halfBrowW, clamp(rightEyeY - browY) - halfBrowH, browW, browH);
            FaceLandmark nosePoint = f.nose;
            float[] nose = rectAroundCenter(nosePoint, 0.22F * faceW, 0.28F * faceH);
            clamp((leftEyeX + rightEyeX) * 0.5F);
            float eyeMidY = clamp((leftEyeY + rightEyeY) * 0.5F);
            float noseY = nosePoint.y;
            float bridgeX = clamp(nosePoint.x);
            // The bridge is centred on the nose x, halfway between the eye line and the nose. Its
            // height is the larger of 16% of the face height and 1.25 times the eye-to-nose gap;
            // for example, face height 0.4 and gap 0.1 give max(0.064, 0.125) = 0.125.
            float bridgeY = clamp((eyeMidY + noseY) * 0.5F);
            float bridgeW = faceW * 0.115F;
            float bridgeH = Math.max(faceH * 0.16F, Math.abs(noseY - eyeMidY) * 1.25F);
            float[] noseBridge = rect(bridgeX - bridgeW * 0.5F, bridgeY - bridgeH * 0.5F, bridgeW, bridgeH);
            FaceLandmark mouthLeftPoint = f.leftMouth;
            float mouthLeftX = mouthLeftPoint.x;
            FaceLandmark mouthRightPoint = f.rightMouth;
            float mouthRightX = mouthRightPoint.x;
            float mouthY = (mouthLeftPoint.y + mouthRightPoint.y) * 0.5F;
            // Mouth width is 1.25 times the distance between the corners but never narrower than a
            // brow. Corners 0.1 apart on a face 0.5 wide give max(0.12, 0.125) = 0.125.
            float mouthW = Math.max(browW, Math.abs(mouthRightX - mouthLeftX) * 1.25F);
            float mouthCx = clamp((mouthLeftX + mouthRightX) * 0.5F);
            float mouthCy = clamp(mouthY);
            float mouthH = 0.15F * faceH;
            float[] mouth = rect(mouthCx - mouthW * 0.5F, mouthCy - 0.5F * mouthH, mouthW, mouthH);
            float[] face32 = new float[32];
            // Unlike the parts, which are centred on landmarks, the face rect uses the box's left
            // and top as its corner. Block i of the result starts at i * 32.
            copyRect(face32, rect(f.left, f.top, faceW, faceH), 0);
            copyRect(face32, leftEye, 4);
            copyRect(face32, rightEye, 8);
            copyRect(face32, leftBrow, 12);
            copyRect(face32, rightBrow, 16);
            copyRect(face32, nose, 20);
            copyRect(face32, noseBridge, 24);
            copyRect(face32, mouth, 28);
            System.arraycopy(face32, 0, data, i * 32, 32);
        }
        return data;
    }

    public I1.t_2 buildQuickAction(String action) throws IOException {
        // Any action other than formatConversion is recorded as resize.
        String requested = !"formatConversion".equals(action) ? "resize" : "formatConversion";
        ProjectStore projects = projectStore();
        String projectId = (String) projectOrPoses;
        String sourceKey = (String) sourceKeyOrMask;
        int sourceWidth = width;
        int sourceHeight = height;
        // The source size written below is this instance's own width and height. The remaining
        // fields come from the output settings stored for this project and source key.
        ExportOptions options = projects.loadOutputSettings(sourceWidth, sourceHeight, projectId, sourceKey);
        I1.t_2 o = new I1.t_2();
        o.putString("quickAction", requested);
        o.putNumber("sourceWidth", sourceWidth);
        o.putNumber("sourceHeight", sourceHeight);
        o.putString("preset", options.presetName);
        o.putNumber("width", options.width);
        o.putNumber("height", options.height);
        o.putString("format", options.format);
        o.putNumber("quality", options.quality);
        o.putString("colorSpace", options.colorSpace);
        o.putBoolean("preserveMetadata", options.preserveMetadata);
        return o;
    }

    /**
     * Builds a new ProjectStore over the Projects directory on each call; output settings live
     * there directly, while the other backends use subdirectories.
     */
    public ProjectStore projectStore() { return new ProjectStore(new File((File) storeOrStats, "Projects"), 8); }

    /**
     * Writes the state for backend, then applies it to that backend's own storage. If applying
     * throws IOException, the previous state and action are written back before the exception is
     * rethrown.
     */
    public void saveProject(String backend, String action, String state) {
        try {
            if ("WORKSPACE".equals(backend)) {
                // For WORKSPACE, the current whole document is captured first (loading also
                // migrates each stage), so a failure while replacing or applying can restore it; a
                // failure during that restore is attached to the original error as suppressed.
                String previous = loadProject("WORKSPACE", "smartGrid");
                try {
                    stateStore().replaceRenderedProject(state);
                    applyStages(state);
                    return;
                } catch (IOException | RuntimeException e) {
                    try {
                        stateStore().replaceRenderedProject(previous);
                        applyStages(previous);
                    } catch (Exception reset) {
                        e.addSuppressed(reset);
                    }
                    throw new IOException("Image Studio mode reset was rejected", e);
                }
            }
            UnifiedProject store = stateStore();
            EditorEventAdapter envelope = store.loadBackendState();
            String previousAction = null;
            String previous = envelope == null ? null : envelope.readState(backend);
            if (envelope != null) {
                // The backend name and the stored quickAction are checked only when a document
                // already exists.
                UnifiedProject.requireBackend(backend);
                I1.t_2 document = (I1.t_2) envelope.target;
                I1.t_2 binding;
                if (document.members.containsKey(backend)) {
                    binding = document.getObject(backend);
                } else {
                    binding = null;
                }
                if (binding != null) {
                    previousAction = UnifiedProject.requireString(binding, "quickAction");
                }
            }
            // The document is updated before the backend files, which is why a failed apply must
            // roll the document back.
            store.saveBackendState(backend, action, state);
            try {
                applyBackend(backend, action, state);
            } catch (IOException e) {
                // When no earlier action was recorded, the new action is kept alongside the
                // previous state, which may be null.
                store.saveBackendState(backend, previousAction != null ? previousAction : action, previous);
                throw e;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Maps backend to one of seven storage areas. A null state deletes that backend's project
     * files; any other state is parsed by the backend's own project type and saved. In the save
     * path, RuntimeExceptions from parsing or saving become IOException.
     */
    public void applyBackend(String backend, String action, String state) throws IOException {
        int destination;
        try {
            destination = ConstantLookups.destinationFromName(backend);
        } catch (RuntimeException e) {
            String message = ConstantLookups.concatStrings("Unknown Image Studio backend ", backend);
            throw new IOException(message, e);
        }
        String projectId = (String) projectOrPoses;
        if (state == null) {
            switch (ButtonIdMapper.ordinal(destination)) {
                case 0: {
                    File d = new File((File) rootOrFaces, "MMCameraLibrary/Local/editor/projects");
                    // Editor files are named from digestEditorProjectId of the project id, and the
                    // .json, .json.bak and .json.tmp files are each removed.
                    String n = ProjectStore.digestEditorProjectId(projectId) + ".json";
                    ProjectStore.deleteTempEditorFile(new File(d, n));
                    n = ProjectStore.digestEditorProjectId(projectId) + ".json.bak";
                    ProjectStore.deleteTempEditorFile(new File(d, n));
                    n = ProjectStore.digestEditorProjectId(projectId) + ".json.tmp";
                    ProjectStore.deleteTempEditorFile(new File(d, n));
                    return;
                }
                case 1:
                    new ProjectStore(new File((File) storeOrStats, "Projects/Collage"), 2).deleteProjectFiles(projectId);
                    return;
                case 2:
                    new ProjectStore(new File((File) storeOrStats, "Projects/Cutout"), 4).deleteProjectFiles(projectId);
                    return;
                case 3: {
                    File d = new File((File) storeOrStats, "Projects/Privacy");
                    ProjectStore s = new ProjectStore(d, 9);
                    synchronized (s) {
                        ProjectStore.deletePrivacyFile(s.primaryFile(projectId));
                        ProjectStore.deletePrivacyFile(s.legacyBackupFile(projectId));
                        ProjectStore.requirePrivacyProjectId(projectId);
                        ProjectStore.deletePrivacyFile(new File(d, projectId.concat(".json.tmp")));
                    }
                    return;
                }
                case 4: {
                    File d = new File((File) storeOrStats, "Projects/Design");
                    ProjectStore s = new ProjectStore(d, 5);
                    synchronized (s) {
                        ProjectStore.deleteDesignFile(s.primaryFile(projectId));
                        ProjectStore.deleteDesignFile(s.legacyBackupFile(projectId));
                        ProjectStore.requireDesignProjectId(projectId);
                        ProjectStore.deleteDesignFile(new File(d, projectId.concat(".json.tmp")));
                    }
                    return;
                }
                case 5: {
                    File d = new File((File) storeOrStats, "Projects/Enhancement");
                    ProjectStore s = new ProjectStore(d, 6);
                    synchronized (s) {
                        ProjectStore.deleteEnhancementFile(s.primaryFile(projectId));
                        ProjectStore.deleteEnhancementFile(s.legacyBackupFile(projectId));
                        ProjectStore.requireEnhancementProjectId(projectId);
                        ProjectStore.deleteEnhancementFile(new File(d, projectId.concat(".json.tmp")));
                    }
                    return;
                }
                case 6: {
                    // The id goes through requireProjectIdPattern before the three output file
                    // names are built from it.
                    ProjectStore s = projectStore();
                    synchronized (s) {
                        ProjectStore.requireProjectIdPattern(projectId);
                        ProjectStore.deleteOutputFile(new File(s.directory, projectId.concat(".json")));
                        ProjectStore.deleteOutputFile(new File(s.directory, projectId.concat(".json.tmp")));
                        ProjectStore.deleteOutputFile(new File(s.directory, projectId.concat(".json.bak")));
                    }
                    return;
                }
                default:
                    throw new IOException("Unsupported Image Studio workspace backend");
            }
        }
        // Only index 6 uses the action argument; the other backends save the parsed document
        // alone.
        try{switch(ButtonIdMapper.ordinal(destination)){case 0:new ProjectStore(new File((File) rootOrFaces,"MMCameraLibrary/Local/editor/projects"),1).saveEditorProject(projectId,EditProject.parse(state));return;case 1:new ProjectStore(new File((File) storeOrStats,"Projects/Collage"),2).saveCollageProject(ImageStudioCollageProject.read(state));return;case 2:new ProjectStore(new File((File) storeOrStats,"Projects/Cutout"),4).saveCutoutProject(ImageStudioProject.openProjectDocument(state));return;case 3:new ProjectStore(new File((File) storeOrStats,"Projects/Privacy"),9).savePrivacyProject(ImageStudioProject.openPrivacyWorkspace(state));return;case 4:new ProjectStore(new File((File) storeOrStats,"Projects/Design"),5).saveDesignProject(ImageStudioProject.openRecipeProject(state));return;case 5:new ProjectStore(new File((File) storeOrStats,"Projects/Enhancement"),6).saveEnhancementProject(ImageStudioProject.openEnhancementWorkspace(state));return;case 6:writeQuickAction(state,action);break;default:throw new IOException("Unsupported Image Studio workspace backend");}}catch(RuntimeException e){throw new IOException("Image Studio backend snapshot was rejected",e);}
    }

    /**
     * A quickAction recorded in the state wins over the action argument, and either way anything
     * but formatConversion is saved as resize. The export settings are read from the same
     * document, so it must also carry the fields parseExportSettings expects.
     */
    public void writeQuickAction(String state,String action)throws IOException{I1.t_2 o=w0.a_2.q(state).h();String recorded=o.members.containsKey("quickAction")?o.get("quickAction").asString():("formatConversion".equals(action)?"formatConversion":"resize");ProjectStore projects=projectStore();String normalized="formatConversion".equals(recorded)?"formatConversion":"resize";ExportOptions options=parseExportSettings(o.toString());projects.saveOutputSettings((String) projectOrPoses,(String) sourceKeyOrMask,normalized,options);}

    /**
     * Applies the seven stages in STAGE_KEYS order. A stage missing from the document is applied
     * with its default action and a null state, which deletes that stage's stored files; a present
     * stage supplies its own quickAction and state. The first failure stops the remaining stages.
     */
    public void applyStages(String state)throws IOException{I1.t_2 root=w0.a_2.q(state).h();for(int i=0;i<STAGE_KEYS.length;i++){String key=STAGE_KEYS[i];I1.t_2 stage=root.members.containsKey(key)?root.getObject(key):null;String action=stage==null?STAGE_DEFAULTS[i]:stage.get("quickAction").asString();String payload=stage==null?null:stage.get("state").toString();applyBackend(key,action,payload);}}

    public UnifiedProject stateStore() {
        // Builds a new UnifiedProject on each call from the store root, project id and source key,
        // so it works only on the project form.
        return new UnifiedProject((File) storeOrStats, (String) projectOrPoses, (String) sourceKeyOrMask);
    }

    // Lets checked exceptions pass through methods that do not declare them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // At call sites T is inferred as RuntimeException, so the cast goes unchecked and the
        // original throwable is thrown unchanged.
        throw (T) thrown;
    }
}
