/*
 * Holds a film roll project as an I1.t_2 document and runs validate on every construction, so each
 * FilmRollProject instance has passed those checks. newFilmRoll builds the first document, with a
 * frozen render request and an empty frames array. createFrame builds a frame from a render
 * template. appendFrame, replaceFrame, withState and advanceToDevelopState each change
 * project.copy() and return a new instance. A frame's index comes from the current frame count, so
 * a frame must be created on the same instance it is appended to.
 */
package app.camera;

import app.transfer.TransferCodec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Film roll project document, validated whenever an instance is created.
 */
public final class FilmRollProject {
    /**
     * Document read by every getter; the changing methods write only to a copy of it and never to
     * this field.
     */
    public final I1.t_2 project;

    /**
     * Validates a copy of source, so an invalid document throws IllegalArgumentException here and
     * no instance is made.
     */
    public FilmRollProject(I1.t_2 source) {
        project = source.copy();
        validate(project);
    }

    /**
     * Starts a roll in state active with no frames. The length check runs before anything is
     * built, and validate repeats it. A caller-supplied frozenRenderRequest is copied and must
     * already carry schemaVersion, output and recipeOptions, because only the identifiers and the
     * seed are overwritten before validateRenderRequest.
     */
    public static FilmRollProject newFilmRoll(String cameraId,
                                      String presetId,
                                      String aspectRatio,
                                      int length,
                                      boolean mysteryMode,
                                      long nowMillis,
                                      long seed,
                                      I1.t_2 frozenRenderRequest) {
        if (length != 12 && length != 24 && length != 36) {
            throw new IllegalArgumentException("Film roll length must be 12, 24 or 36");
        }
        String id = UUID.randomUUID().toString();
        String timestamp = TransferCodec.formatIso8601(nowMillis);
        I1.t_2 render = frozenRenderRequest == null
                ? buildDefaultDocument(cameraId, presetId, aspectRatio, timestamp, seed)
                : frozenRenderRequest.copy();
        render.putString("cameraIdentifier", valueOrDefault(cameraId,
                "mm_camera_native"));
        render.putString("presetIdentifier", valueOrDefault(presetId,
                "original"));
        // Masking keeps the low 32 bits, so the seed fits the 0 to 0xFFFFFFFF range that
        // validateRenderRequest demands; for example -1 becomes 4294967295 and 0x100000005 becomes
        // 5.
        render.putNumber("seed", seed & 0xFFFFFFFFL);
        // Removed from the roll's copy; createFrame sets it on each frame's request instead.
        render.remove("filmRollProjectIdentifier");
        validateRenderRequest(render);

        I1.t_2 output = new I1.t_2();
        output.putString("id", id);
        output.putNumber("schemaVersion", 1);
        output.putString("createdAt", timestamp);
        output.putString("updatedAt", timestamp);
        // developedAt starts as I1.s_2.a, which getStringOrNull reads as null; withState fills it
        // later.
        output.put(I1.s_2.a, "developedAt");
        output.putString("cameraIdentifier", valueOrDefault(cameraId,
                "mm_camera_native"));
        output.putString("presetIdentifier", valueOrDefault(presetId,
                "original"));
        // Prefers the render request's own aspect object, so a frozen request keeps its ratio; the
        // aspectRatio argument is parsed only when aspect is missing or is not an object.
        output.put(render.fields.containsKey("aspect") &&
                render.get("aspect") instanceof I1.t_2 ? render.getObject("aspect").copy() :
                parseAspectRatio(aspectRatio), "aspect");
        // Copied from the render request, defaulting to 1 when absent.
        output.putNumber("recipeVersion", render.fields.containsKey("recipeVersion") ?
                render.get("recipeVersion").asInt() : 1);
        output.putNumber("length", length);
        output.put(render, "frozenRenderRequest");
        output.putBoolean("isMysteryModeEnabled", mysteryMode);
        output.putString("state", "active");
        // validate requires "frames" to be a I1.p_2.
        output.put(new I1.p_2(), "frames");
        output.put(I1.s_2.a, "lastError");
        // Construction runs validate, so a new roll is checked the same way as any loaded one.
        return new FilmRollProject(output);
    }

    public String getId() {
        return requireString(project, "id");
    }

    public String getCameraIdentifier() {
        return requireString(project, "cameraIdentifier");
    }

    public int getLength() {
        return project.get("length").asInt();
    }

    public int getFrameCount() {
        return project.getArray("frames").items.size();
    }

    /**
     * Clamped at zero so that a full roll reports 0 and never a negative count.
     */
    public int getRemainingFrames() {
        return Math.max(0, getLength() - getFrameCount());
    }

    public int getStateCode() {
        return StateCodes.ListUtil.parseState(requireString(project, "state"));
    }

    /**
     * A missing flag counts as false.
     */
    public boolean isMysteryModeEnabled() {
        return project.fields.containsKey("isMysteryModeEnabled") &&
                project.get("isMysteryModeEnabled").asBoolean();
    }

    /**
     * Defaults to true: the method returns false only when frozenRenderRequest has a delivery
     * object whose exportToPhotos is present and false.
     */
    public boolean shouldExportToPhotos() {
        I1.t_2 render = project.getObject("frozenRenderRequest");
        if (!render.fields.containsKey("delivery") ||
                !(render.get("delivery") instanceof I1.t_2)) {
            return true;
        }
        I1.t_2 delivery = render.getObject("delivery");
        return !delivery.fields.containsKey("exportToPhotos") ||
                delivery.get("exportToPhotos").asBoolean();
    }

    /**
     * Builds a frame but does not add it; pass the result to appendFrame on this same instance.
     * Its index is the current frame count, and validateFrame requires that to equal the frame's
     * position. If two frames are created before either is appended, both get the same index and
     * the second append fails validation.
     */
    public I1.t_2 createFrame(String id,
                                 long capturedAtMillis,
                                 long captureSeed,
                                 String sourceRelativePath,
                                 String renderedRelativePath,
                                 String originalRelativePath,
                                 I1.t_2 template) {
        I1.t_2 frame = new I1.t_2();
        frame.putString("id", id);
        frame.putNumber("schemaVersion", 1);
        frame.putNumber("index", getFrameCount());
        String iso = TransferCodec.formatIso8601(capturedAtMillis);
        frame.putString("capturedAt", iso);
        // The template is copied, then the camera, the preset and the roll id are forced to this
        // roll's values, and the seed is masked to 32 bits as in newFilmRoll.
        I1.t_2 render = template.copy();
        render.putString("cameraIdentifier", getCameraIdentifier());
        render.putString("presetIdentifier", requireString(project, "presetIdentifier"));
        render.putNumber("seed", captureSeed & 0xFFFFFFFFL);
        render.putString("filmRollProjectIdentifier", getId());
        // A time object already in the template is kept with its other fields, otherwise a new one
        // is made; either way captureDate is overwritten with this frame's capture time.
        I1.t_2 time = render.fields.containsKey("time") &&
                render.get("time") instanceof I1.t_2
                ? render.getObject("time") : new I1.t_2();
        time.putString("captureDate", iso);
        render.put(time, "time");
        // Checked before the frame is assembled, so a bad template throws here and not later in
        // appendFrame.
        validateRenderRequest(render);
        frame.put(render, "renderRequest");
        frame.putString("sourceRelativePath", sourceRelativePath);
        frame.putString("renderedRelativePath", renderedRelativePath);
        // When null, originalRelativePath is left out entirely and is not stored as I1.s_2.a.
        if (originalRelativePath != null) frame.putString("originalRelativePath",
                originalRelativePath);
        frame.put(I1.s_2.a, "negativeParameters");
        frame.put(I1.s_2.a, "libraryPhotoID");
        frame.putString("state", "captured");
        frame.put(I1.s_2.a, "lastError");
        return frame;
    }

    /**
     * Appends a copy of frame and stamps updatedAt. Once the count reaches the length, the state
     * becomes ready_to_develop whatever it was; on a 12-frame roll the 12th append flips it, and a
     * 13th append fails validate because there are too many frames.
     */
    public FilmRollProject appendFrame(I1.t_2 frame, long updatedAtMillis) {
        I1.t_2 output = project.copy();
        output.getArray("frames").add(frame.copy());
        output.putString("updatedAt", TransferCodec.formatIso8601(updatedAtMillis));
        if (output.getArray("frames").items.size() >= getLength()) {
            output.putString("state", "ready_to_develop");
        }
        return new FilmRollProject(output);
    }

    /**
     * The replacement must carry the same index as its slot, or validateFrame rejects the new
     * document. Unlike appendFrame, this leaves the state untouched.
     */
    public FilmRollProject replaceFrame(int index, I1.t_2 frame, long updatedAtMillis) {
        I1.t_2 output = project.copy();
        output.getArray("frames").items.set(index, frame.copy());
        output.putString("updatedAt", TransferCodec.formatIso8601(updatedAtMillis));
        return new FilmRollProject(output);
    }

    /**
     * newState is turned into a name by StateCodes.ListUtil.stateName, and code 5 also stamps
     * developedAt with the same time. A null error resets lastError to I1.s_2.a; any other string
     * replaces it.
     */
    public FilmRollProject withState(int newState, String error, long updatedAtMillis) {
        I1.t_2 output = project.copy();
        output.putString("state", StateCodes.ListUtil.stateName(newState));
        output.putString("updatedAt", TransferCodec.formatIso8601(updatedAtMillis));
        if (newState == 5) {
            output.putString("developedAt", TransferCodec.formatIso8601(updatedAtMillis));
        }
        if (error == null) {
            output.put(I1.s_2.a, "lastError");
        } else {
            output.putString("lastError", error);
        }
        return new FilmRollProject(output);
    }

    /**
     * Wraps each stored item as a RenderedItem in array order; the returned list cannot be
     * modified.
     */
    public List<RenderedItem> getFrames() {
        List<RenderedItem> result = new ArrayList<>();
        for (Object value : project.getArray("frames").items) {
            result.add(new RenderedItem(((I1.q_2) value).asObject()));
        }
        return Collections.unmodifiableList(result);
    }

    /**
     * Moves a roll forward: state code 4 goes back to ready_to_develop with its error cleared,
     * each frame in rendering returns to captured, and an active roll that is already full becomes
     * ready_to_develop. updatedAt changes only if one of these applied, so a roll that needs none
     * of them keeps its old timestamp.
     */
    public static FilmRollProject advanceToDevelopState(FilmRollProject project, long nowMillis) {
        I1.t_2 document = project.project.copy();
        boolean recovered = false;
        // Reads the state from the original project, while the active check below reads the edited
        // copy, so a roll just moved out of code 4 is not matched there again.
        if (project.getStateCode() == 4) {
            document.putString("state", "ready_to_develop");
            document.put(I1.s_2.a, "lastError");
            recovered = true;
        }
        I1.p_2 frames = document.getArray("frames");
        for (int index = 0; index < frames.items.size(); index++) {
            I1.t_2 frame = frames.get(index).asObject();
            if ("rendering".equals(getStringOrNull(frame, "state"))) {
                frame.putString("state", "captured");
                frame.put(I1.s_2.a, "lastError");
                recovered = true;
            }
        }
        if ("active".equals(getStringOrNull(document, "state")) &&
                frames.items.size() >= project.getLength()) {
            document.putString("state", "ready_to_develop");
            recovered = true;
        }
        if (recovered) {
            document.putString("updatedAt", TransferCodec.formatIso8601(nowMillis));
        }
        return new FilmRollProject(document);
    }

    /**
     * Default render request used when newFilmRoll gets none: schema 1, an output object for a
     * JPEG photo with negative, live photo and muted audio off, empty recipeOptions, and a time
     * object holding captureDate. It includes every field that validateRenderRequest checks.
     */
    public static I1.t_2 buildDefaultDocument(String cameraId,
                                                String presetId,
                                                String aspectRatio,
                                                String captureDate,
                                                long seed) {
        I1.t_2 root = new I1.t_2();
        root.putNumber("schemaVersion", 1);
        root.putString("cameraIdentifier", valueOrDefault(cameraId,
                "mm_camera_native"));
        root.putString("presetIdentifier", valueOrDefault(presetId,
                "original"));
        root.putNumber("seed", seed & 0xFFFFFFFFL);
        root.put(parseAspectRatio(aspectRatio), "aspect");
        I1.t_2 output = new I1.t_2();
        output.putString("purpose", "photo");
        output.putString("photoFormat", "jpeg");
        output.putBoolean("saveNegative", false);
        output.putBoolean("livePhotoEnabled", false);
        output.putBoolean("audioMuted", false);
        root.put(output, "output");
        root.put(new I1.t_2(), "recipeOptions");
        I1.t_2 time = new I1.t_2();
        time.putString("captureDate", captureDate);
        root.put(time, "time");
        return root;
    }

    /**
     * Parses a W:H label. Blank input means 4:3. Parsing stops at the first bad number: 16:9 gives
     * 16 by 9, abc keeps 4 by 3, 16:x gives 16 by 3 because width was already set, and 16:9:1
     * falls back to 4 by 3 while keeping its label.
     */
    public static I1.t_2 parseAspectRatio(String value) {
        String label = valueOrDefault(value, "4:3");
        double width = 4.0;
        double height = 3.0;
        String[] parts = label.split(":");
        try {
            if (parts.length == 2) {
                width = Double.parseDouble(parts[0]);
                height = Double.parseDouble(parts[1]);
            }
        } catch (NumberFormatException ignored) {
        }
        I1.t_2 aspect = new I1.t_2();
        aspect.putString("label", label);
        // Zero or negative sides are replaced one at a time, so 0:9 becomes 4 by 9.
        aspect.putNumber("width", width > 0 ? width : 4.0);
        aspect.putNumber("height", height > 0 ? height : 3.0);
        return aspect;
    }

    /**
     * Checks run in order and the first failure throws IllegalArgumentException: schema 1, a UUID
     * id, a frames array, a length of 12, 24 or 36, non-blank identifiers, state and updatedAt, a
     * valid frozen render request, no more frames than the length, then each frame against its
     * position.
     */
    private static void validate(I1.t_2 project) {
        if (!project.fields.containsKey("schemaVersion") ||
                project.get("schemaVersion").asInt() != 1) {
            throw new IllegalArgumentException("Invalid FilmRollProjectV1");
        }
        String id = requireString(project, "id");
        try {
            UUID.fromString(id);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid FilmRollProjectV1");
        }
        if (!project.fields.containsKey("frames") ||
                !(project.get("frames") instanceof I1.p_2)) {
            throw new IllegalArgumentException("Invalid FilmRollProjectV1");
        }
        int length = project.get("length").asInt();
        if (length != 12 && length != 24 && length != 36) {
            throw new IllegalArgumentException("Film roll length must be 12, 24 or 36");
        }
        requireString(project, "cameraIdentifier");
        requireString(project, "presetIdentifier");
        // parseState is called only for its check; its result is discarded.
        StateCodes.ListUtil.parseState(requireString(project, "state"));
        requireString(project, "updatedAt");
        if (!project.fields.containsKey("frozenRenderRequest") ||
                !(project.get("frozenRenderRequest") instanceof I1.t_2)) {
            throw new IllegalArgumentException("Film roll has no frozen render request");
        }
        validateRenderRequest(project.getObject("frozenRenderRequest"));
        I1.p_2 frames = project.getArray("frames");
        if (frames.items.size() > project.get("length").asInt()) {
            throw new IllegalArgumentException("Film roll contains more frames than its length");
        }
        for (int index = 0; index < frames.items.size(); index++) {
            validateFrame(frames.get(index).asObject(), index);
        }
    }

    /**
     * A frame's index must equal its position in the array, so frames cannot be reordered or
     * removed without renumbering the frames after them.
     */
    private static void validateFrame(I1.t_2 frame, int expectedIndex) {
        if (!frame.fields.containsKey("schemaVersion") ||
                frame.get("schemaVersion").asInt() != 1) {
            throw new IllegalArgumentException("Invalid FilmRollFrameV1 identity");
        }
        String id = requireString(frame, "id");
        try {
            UUID.fromString(id);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Invalid FilmRollFrameV1 identity");
        }
        if (!frame.fields.containsKey("index") ||
                frame.get("index").asInt() != expectedIndex) {
            throw new IllegalArgumentException("Invalid FilmRollFrameV1 identity");
        }
        requireString(frame, "capturedAt");
        requireString(frame, "sourceRelativePath");
        // Frame states go through validateState, which is a separate check from the parseState
        // used for the project state.
        StateCodes.ListUtil.validateState(requireString(frame, "state"));
        if (!frame.fields.containsKey("renderRequest") ||
                !(frame.get("renderRequest") instanceof I1.t_2)) {
            throw new IllegalArgumentException("Film Roll frame has no render request");
        }
        validateRenderRequest(frame.getObject("renderRequest"));
    }

    /**
     * Accepts schema versions 1 through 10, non-blank camera and preset identifiers, a seed from 0
     * to 0xFFFFFFFF, and object-valued output and recipeOptions. A seed of -1 or 4294967296 is
     * rejected, which is why the builders mask the seed first.
     */
    public static void validateRenderRequest(I1.t_2 render) {
        if (render == null || !render.fields.containsKey("schemaVersion")) {
            throw new IllegalArgumentException("Film Roll render request has no schema");
        }
        int schema = render.get("schemaVersion").asInt();
        if (schema < 1 || schema > 10) {
            throw new IllegalArgumentException(
                    "Unsupported CameraRenderRequest schema " + schema);
        }
        requireString(render, "cameraIdentifier");
        requireString(render, "presetIdentifier");
        if (!render.fields.containsKey("seed") ||
                render.get("seed").asLong() < 0L ||
                render.get("seed").asLong() > 0xFFFFFFFFL ||
                !render.fields.containsKey("output") ||
                !(render.get("output") instanceof I1.t_2) ||
                !render.fields.containsKey("recipeOptions") ||
                !(render.get("recipeOptions") instanceof I1.t_2)) {
            throw new IllegalArgumentException("Invalid Film Roll render request");
        }
    }

    /**
     * Returns null for a null object, a missing key, an I1.s_2 value, or a value whose asString
     * throws, so callers test one result and need no catch.
     */
    public static String getStringOrNull(I1.t_2 object, String key) {
        if (object == null || !object.fields.containsKey(key) ||
                object.get(key) instanceof I1.s_2) {
            return null;
        }
        try {
            return object.get(key).asString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Also rejects values that are only whitespace, but returns the value untrimmed.
     */
    public static String requireString(I1.t_2 object, String key) {
        String value = getStringOrNull(object, key);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("Missing film roll field " + key);
        }
        return value;
    }

    /**
     * Returns the trimmed value, or fallback when value is null or only whitespace; for example "
     * kv80 " becomes kv80.
     */
    public static String valueOrDefault(String value, String fallback) {
        return value == null || value.trim().isEmpty() ? fallback : value.trim();
    }
}
