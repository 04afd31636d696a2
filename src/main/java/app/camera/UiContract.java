/*
 * Plays one of several roles, fixed at construction by the object stored in delegate; each method
 * casts delegate to the type its role needs. The roles are: a parsed JSON UI design contract read
 * by colorFor and animationDuration; a JPEG thumbnail cache directory served by cacheFile,
 * writeThumbnail, loadThumbnail and evict; a FilmRollLibrary whose frame and library operations
 * hold both the library's monitor and FilmRollLibrary.LOCK; a SharedPreferences capture-settings
 * store; and callback targets for a camera controller or the ordered-stills screen. A method
 * called on an instance of another role fails its cast with ClassCastException, so each instance
 * must be used only for its own role. The contract is built once by getInstance and cached in
 * instance.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.camera2.TotalCaptureResult;
import android.location.Location;
import android.net.Uri;

import app.camera.mapping.ButtonIdMapper;
import util.CoordinateMapper;
import Messages.ShapeFactory;

import com.mm.camera.OrderedStillsWorkflowActivity;
import com.mm.camera.ProActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class UiContract implements PickerCallback, Marker, ControlListener {

    /**
     * Set to 0 by the design-contract constructor, to 5 by the Film Roll constructor, and to the
     * caller's value otherwise. Only remove reads it: 5 deletes a Film Roll frame, and any other
     * value deletes a cached thumbnail.
     */
    public final int kind;

    /**
     * The role's backing object: the contract's root, the thumbnail directory, a FilmRollLibrary,
     * a PrefsStore, a CameraController or the workflow activity. For the thumbnail role it is null
     * when the cache directory could not be made, and the cache methods then do nothing.
     */
    public final Object delegate;
    /**
     * Volatile so that the unlocked read in getInstance sees a contract that another thread has
     * fully built inside the lock.
     */
    public static volatile UiContract instance;
    /**
     * Lists each candidate's directory before opening the file, so an absent asset is skipped
     * instead of being treated as a read failure. The first file present is parsed and returned;
     * parse errors (IllegalArgumentException) are not caught here and reach the caller. When
     * neither file exists, the built-in defaults are returned.
     */
    public static UiContract load(PreferenceAssetSource source) {
        Context context = source.context;
        for (String file : new String[] {
                "CrossPlatform/Contracts/MMUIContractV1.json",
                "CrossPlatform/Contracts/mm_ui_contract_v1.json"
        }) {
            // For "CrossPlatform/Contracts/MMUIContractV1.json" this gives the directory
            // "CrossPlatform/Contracts" and the name "MMUIContractV1.json"; a path without a slash
            // lists the asset root.
            int slash = file.lastIndexOf('/');
            String directory = slash < 0 ? "" : file.substring(0, slash);
            String name = slash < 0 ? file : file.substring(slash + 1);
            boolean present = false;
            try {
                String[] entries = context.getAssets().list(directory);
                if (entries != null) {
                    for (String entry : entries) {
                        if (name.equals(entry)) {
                            present = true;
                            break;
                        }
                    }
                }
            } catch (IOException exception) {
                // A listing failure aborts the whole load rather than moving on to the next
                // candidate.
                throw new IllegalStateException("Unable to inspect UI contract assets", exception);
            }
            // Only listed assets are opened; a missing one falls through to the next candidate.
            if (!present) continue;
            // Both the reader and the stream are closed on every path, and the asset is decoded as
            // UTF-8.
            try (InputStream stream = context.getAssets().open(file);
                 InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                return parse(reader);
            } catch (IOException exception) {
                throw new IllegalStateException(
                        ConstantLookups.concatStrings("Unable to read UI contract asset ", file), exception);
            }
        }
        return defaults();
    }
    /**
     * Uses the same design size (393 × 852) and safe-area insets (59 top, 34 bottom) that parse
     * falls back to. A newly created root takes the place of a contract file, so colorFor and
     * animationDuration return the caller's fallbacks.
     */
    public static UiContract defaults() {
        return new UiContract(393f, 852f, 59f, 34f, new I1.t_2());
    }
    /**
     * Requires an object at the root and a version that rounds to 1. Every other value is taken
     * from the first alternative key path that holds a finite number, with the defaults() numbers
     * when none does. The root is kept as delegate for the later token lookups.
     */
    public static UiContract parse(InputStreamReader reader) {
        I1.q_2 parsed = w0.a_2.p(reader);
        if (!(parsed instanceof I1.t_2)) {
            throw new IllegalArgumentException("UIContract root must be an object");
        }
        I1.t_2 root = parsed.h();
        // The version is read from the first of three keys that holds a number, with 1 when none
        // does, and then rounded: a stored 1.4 becomes 1 and is accepted, and a stored 2 throws
        // below.
        int version = Math.round(readFloat(root, 1f,
                "contractVersion", "schema_version", "schemaVersion"));
        if (version != 1) {
            throw new IllegalArgumentException(ShapeFactory.formatIndexed(version, "Unsupported UIContract version: "));
        }
        float width = readFloat(root, 393f,
                "baselines.iphone15Pro.size.width", "design_coordinate_space.width",
                "coordinate_space.width", "design.width");
        float height = readFloat(root, 852f,
                "baselines.iphone15Pro.size.height", "design_coordinate_space.height",
                "coordinate_space.height", "design.height");
        float top = readFloat(root, 59f,
                "baselines.iphone15Pro.safeArea.top", "safe_area.top",
                "safeArea.top", "design.safe_area.top");
        float bottom = readFloat(root, 34f,
                "baselines.iphone15Pro.safeArea.bottom", "safe_area.bottom",
                "safeArea.bottom", "design.safe_area.bottom");
        return new UiContract(width, height, top, bottom, root);
    }
    /**
     * Tries the dotted paths in order. Only a node of class I1.v_2 whose wrapped value is a Number
     * is read. A conversion that throws or gives NaN or infinity moves on to the next path, and
     * the fallback is returned when no path succeeds.
     */
    public static float readFloat(I1.t_2 root,
                                  float fallback, String... paths) {
        for (String path : paths) {
            I1.q_2 value = findNode(root, path);
            if (value != null && value instanceof I1.v_2 && value.i().a instanceof Number) {
                try {
                    float result = value.e();
                    if (Float.isFinite(result)) return result;
                } catch (RuntimeException ignored) {
                }
            }
        }
        return fallback;
    }
    /**
     * Splits on a literal dot (the dot is escaped because split takes a regex), so "safe_area.top"
     * looks up "safe_area" and then "top" inside it. Returns null for a null root or path, a
     * missing segment, or a path that passes through a node that is not an I1.t_2. A key that
     * itself contains a dot cannot be reached.
     */
    public static I1.q_2 findNode(I1.t_2 root, String path) {
        I1.q_2 current = root;
        if (current == null || path == null) return null;
        for (String segment : path.split("\\.")) {
            if (!(current instanceof I1.t_2)) return null;
            current = current.h().q(segment);
            if (current == null) return null;
        }
        return current;
    }
    /**
     * With a null context a new defaults object is returned on each call and nothing is cached.
     * Otherwise double-checked locking makes sure that only one load runs. If load throws,
     * instance stays null and the next call tries again.
     */
    public static UiContract getInstance(Context context) {
        if (context == null) return defaults();
        UiContract local = instance;
        if (local != null) return local;
        synchronized (UiContract.class) {
            if (instance == null) {
                instance = load(new PreferenceAssetSource(context));
            }
            return instance;
        }
    }
    /**
     * The cache is trimmed only when the directory holds more than 1200 entries, and then down to
     * 900: with 1201 entries, the 301 oldest are deleted. Temporary files count toward the total.
     */
    private static final int MAX_FILES = 1_200;
    private static final int KEEP_FILES = 900;
    /**
     * Only for the thumbnail role. Returns null when there is no directory or the key is null or
     * empty. The name joins two independent 32-bit hashes of the key in hex, so two keys share a
     * file only if both hashes collide. Example form: "<hashCode hex>-<FNV hex>.jpg".
     */
    public File cacheFile(String key) {
        File directory = (File) delegate;
        if (directory == null || key == null || key.isEmpty()) return null;
        StringBuilder name = new StringBuilder();
        name.append(Integer.toHexString(key.hashCode())).append('-');
        // 32-bit FNV-1a over the key's characters
        int hash = 0x811C9DC5;
        for (int index = 0; index < key.length(); index++) {
            // Each whole 16-bit char is mixed in, not its UTF-8 bytes.
            hash ^= key.charAt(index);
            hash *= 0x01000193;
        }
        name.append(Integer.toHexString(hash)).append(".jpg");
        return new File(directory, name.toString());
    }

    /**
     * Builds the per-camera preference key: an id "back" with the suffix "appliedAudio" gives
     * "back.appliedAudio", the same form readSettings looks up with its recipe.id + "." prefix.
     */
    public static String keyFor(ExtendedRecipe recipe, String suffix) {
        return recipe.id + "." + suffix;
    }

    /**
     * Checks four locations in order: the mapped alias under tokens.colors, the raw name under
     * tokens.colors, under colors, and at the root. The first string-valued I1.v_2 node found is
     * used. A missing or malformed value falls back, and the fallback is parsed outside the try,
     * so it must itself be a valid color.
     */
    public int colorFor(String name, String fallback) {
        String value = null;
        for (String path : new String[] {
                "tokens.colors." + mapColorPath(name),
                "tokens.colors." + name,
                "colors." + name,
                name
        }) {
            I1.q_2 node = findNode((I1.t_2) delegate, path);
            if (node != null && node instanceof I1.v_2 && node.i().a instanceof String) {
                value = node.k();
                break;
            }
        }
        if (value == null) return parseColor(fallback);
        try {
            if (value.matches("#[0-9a-fA-F]{8}")) {
                // Contract colors are #RRGGBBAA; Android wants AARRGGBB
                String rgba = value.substring(1);
                // Moves the trailing alpha to the front: "#FF000080" becomes "80FF0000", a
                // half-transparent red. On its own, parseColor would read the same eight digits as
                // AARRGGBB.
                return (int) Long.parseLong(rgba.substring(6) + rgba.substring(0, 6), 16);
            }
            return parseColor(value);
        } catch (IllegalArgumentException ignored) {
            return parseColor(fallback);
        }
    }

    /**
     * Turns the snake_case names callers pass into the contract's camelCase token keys. Unknown
     * names pass through unchanged, so for them the first two lookups in colorFor are the same.
     */
    private static String mapColorPath(String name) {
        switch (name) {
            case "foreground_primary":
                return "white";
            case "foreground_disabled":
                return "disabledWhite";
            case "recording":
                return "record";
            case "accent_selected":
                return "enabled";
            case "control_background":
                return "panelControl";
            case "control_selected_background":
                return "panel";
            default:
                return name;
        }
    }

    /**
     * Maps the same kind of snake_case name to a camelCase key, looks up durationSeconds under
     * tokens.animations and then under animations, and converts the result back to milliseconds. A
     * fallback of 250 ms becomes 0.25 s for the lookup; a stored 0.35 gives 350 ms, and a negative
     * value is clamped to 0.
     */
    public long animationDuration(long fallbackMillis, String name) {
        String mapped;
        if ("quick_panel".equals(name)) mapped = "quickPanel";
        else if ("record_state".equals(name)) mapped = "recordState";
        else if ("control_rotation".equals(name)) mapped = "controlRotation";
        else if ("low_light".equals(name)) mapped = "lowLight";
        else if ("level_roll".equals(name)) mapped = "levelRoll";
        else mapped = name;
        float fallbackSeconds = fallbackMillis / 1_000f;
        float seconds = readFloat((I1.t_2) delegate,
                fallbackSeconds,
                ShapeFactory.join("tokens.animations.", mapped, ".durationSeconds"),
                ShapeFactory.join("animations.", mapped, ".durationSeconds"));
        return Math.max(0L, Math.round(seconds * 1_000f));
    }

    /**
     * Builds the design-contract form (kind 0). Only the root is kept; colorFor and
     * animationDuration read it later.
     */
    public UiContract(float designWidth, float designHeight,
                          float safeAreaTop, float safeAreaBottom,
                          I1.t_2 delegate) {
        this.kind = 0;
        Float.isFinite(designWidth);
        Float.isFinite(designHeight);
        Math.max(0f, safeAreaTop);
        Math.max(0f, safeAreaBottom);
        this.delegate = delegate;
    }

    /**
     * Lets the caller choose kind and delegate, for the roles that wrap an existing object, such
     * as the camera controller read by onCaptureResult or the workflow activity used by the two
     * action callbacks.
     */
    public UiContract(int kind, Object delegate) {
        this.kind = kind;
        this.delegate = delegate;
    }

    /**
     * Takes the frozen overlay state and pending stages and clears them on the controller before
     * anything else, so a later result cannot reuse them. If either the state or the capabilities
     * are missing, the capture is ended and reported as a failure and no result is posted.
     * Otherwise handlers.context must be the TotalCaptureResult.
     */
    public void onCaptureResult(WorkflowHolder handlers) {
        CameraController camera = (CameraController) delegate;
        OverlayState state = camera.overlayState;
        WorkflowHolder stages = camera.pendingStages;
        camera.overlayState = null;
        camera.pendingStages = null;
        if (state == null || camera.capabilities == null) {
            camera.finishCapture();
            camera.activity.reportFailure("d3d_synchronized_capture_state_missing",
                    new IllegalStateException("The synchronized M3D result has no frozen capture state"), false);
            return;
        }
        // The raw result is stored as lastResult before the metadata is built from it.
        camera.lastResult = (TotalCaptureResult) handlers.context;
        CaptureMetadata metadata = CameraPhotoUtils.buildFrameSnapshot(
                stages,
                camera.assetSource,
                (TotalCaptureResult) handlers.context,
                null,
                camera.capabilities,
                state,
                camera.cameraInfo,
                null);
        // The capture is finished on both paths before anything is posted to the UI thread; the
        // posted Runnable receives the activity, the handlers, the built metadata and 1.
        camera.finishCapture();
        Activity activity = camera.activity;
        activity.runOnUiThread(new androidx.emoji2.text.j_2(activity, handlers, metadata, 1));
    }


    /**
     * Scales both sides by the same factor so that the longer side is at most maxSize. For
     * example, 1200 × 800 with a maxSize of 300 uses a factor of 0.25 on each side through
     * CoordinateMapper.scaledSize. A maxSize of zero or less, or a bitmap already small enough, is
     * returned as it is.
     */
    public static Bitmap scaleBitmap(int maxSize, Bitmap bitmap) {
        Bitmap scaled = bitmap;
        int width = Math.max(scaled.getWidth(), scaled.getHeight());
        if (!(maxSize <= 0 || width <= maxSize)) {
            float scale = (float) maxSize / (float) width;
            int scaledWidth =
                    CoordinateMapper.scaledSize(scaled.getWidth(), scale, 1);
            int scaledHeight = CoordinateMapper.scaledSize(scaled.getHeight(), scale, 1);
            Bitmap original = scaled;
            scaled = Bitmap.createScaledBitmap(scaled, scaledWidth, scaledHeight, true);
            // The input is recycled only when a new bitmap was actually made, so callers must use
            // only the returned bitmap afterward.
            if (scaled != original) {
                original.recycle();
            }
        }
        return scaled;
    }
    /**
     * Writes the JPEG at quality 82 to a ".tmp" sibling and then renames it into place, so the
     * cache name never refers to a half-written file. A failed compression, an I/O error or
     * running out of memory deletes the temporary file and leaves no entry. A recycled bitmap or a
     * missing cache location writes nothing.
     */
    public void writeThumbnail(Bitmap image, String key) {
        File output = cacheFile(key);
        if (output == null || image.isRecycled()) return;
        File temporary = new File(output.getAbsolutePath() + ".tmp");
        try {
            try (FileOutputStream stream = new FileOutputStream(temporary)) {
                if (!image.compress(Bitmap.CompressFormat.JPEG, 82, stream)) {
                    temporary.delete();
                    return;
                }
            }
        } catch (Exception | OutOfMemoryError ignored) {
            temporary.delete();
            return;
        }
        // Eviction runs only after a write that succeeded.
        if (!temporary.renameTo(output)) temporary.delete();
        evict();
    }
    // Trims the cache to the most recently used files once it grows past the limit.
    private void evict() {
        File directory = (File) delegate;
        if (directory == null) return;
        File[] files = directory.listFiles();
        if (files == null || files.length <= MAX_FILES) return;
        try {
            // Sorts oldest first by modification time. Because loadThumbnail touches a file each
            // time it is read, the files deleted first are the least recently used. Any runtime
            // exception abandons the trim, and the next write tries again.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int index = 0; index < files.length - KEEP_FILES; index++) {
                files[index].delete();
            }
        } catch (RuntimeException ignored) {
        }
    }
    /**
     * Clears the activity's task reference before finishing.
     */
    @Override
    public void onPrimaryAction() {
        OrderedStillsWorkflowActivity activity = (OrderedStillsWorkflowActivity) delegate;
        activity.task = null;
        activity.finish();
    }

    /**
     * For kind 5, deletes the frame file while holding the library's monitor and then LOCK, the
     * same lock order every Film Roll method here uses, and ignores an IOException. For any other
     * kind, deletes the cached thumbnail if it is a regular file.
     */
    public void remove(String key) {
        switch (kind) {
            case 5:
                FilmRollLibrary library = (FilmRollLibrary) delegate;
                synchronized (library) {
                    FilmRollLibrary.LOCK.lock();
                    try {
                        FilmRollLibrary.deleteFile(library.frameFile(key));
                    } catch (IOException ignored) {
                    } finally {
                        FilmRollLibrary.LOCK.unlock();
                    }
                }
                break;
            default:
                File file = cacheFile(key);
                if (file != null && file.isFile()) file.delete();
                break;
        }
    }

    /**
     * The empty check sits inside the locked try, so it runs before anything is written and LOCK
     * is still released when it throws.
     */
    public void writeFrame(String key, byte[] bytes) throws IOException {
        FilmRollLibrary library = (FilmRollLibrary) delegate;
        synchronized (library) {
            FilmRollLibrary.LOCK.lock();
            try {
                if (bytes == null || bytes.length == 0) throw new IOException("Empty Film Roll frame");
                FilmRollLibrary.writeFile(library.frameFile(key), bytes, null);
            } finally {
                FilmRollLibrary.LOCK.unlock();
            }
        }
    }
    /**
     * Saves both keys in one saveStrings call. A null reason is stored as an empty string, so the
     * reason key is always written.
     */
    public void recordAudioState(ExtendedRecipe recipe, boolean applied, String reason) {
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put(keyFor(recipe, "appliedAudio"), Boolean.toString(applied));
        values.put(keyFor(recipe, "audioDegradationReason"), reason == null ? "" : reason);
        ((PrefsStore) delegate).saveStrings(values);
    }

    /**
     * The key is phase + "." + feature: the phase "back" with the feature "requestedFPS" writes
     * "back.requestedFPS", the key readSettings reads for a recipe whose id is "back".
     */
    public void recordValue(String phase, String feature, String value) {
        PrefsStore store = (PrefsStore) delegate;
        store.saveStrings(Collections.singletonMap(phase + "." + feature, value));
    }

    /**
     * Copies every string-valued preference except schemaVersion; values of other types are
     * skipped. It then derives the requested settings for this recipe, each falling back to a safe
     * choice when the stored value is missing or invalid, and returns only the requested values in
     * a VideoSettings.
     */
    public VideoSettings readSettings(ExtendedRecipe recipe) {
        if (recipe == null) throw new IllegalArgumentException("Video camera is required");
        PrefsStore store = (PrefsStore) delegate;
        Map<String, String> values = new LinkedHashMap<>();
        for (Map.Entry<String, ?> entry : store.prefs.getAll().entrySet()) {
            if (!"schemaVersion".equals(entry.getKey()) && entry.getValue() instanceof String) {
                values.put(entry.getKey(), (String) entry.getValue());
            }
        }
        String prefix = recipe.id + ".";
        String requestedResolution = values.get(prefix + "requestedResolution");
        boolean requestedResolutionSupported = false;
        if (requestedResolution != null) {
            for (String candidate : recipe.labels) {
                if (requestedResolution.equals(candidate)) {
                    requestedResolutionSupported = true;
                    break;
                }
            }
        }
        // The fallback order is the stored value if the recipe lists it, then "1080" if offered,
        // then the first label, then null. With labels {"720", "4K"} and a stored "8K", the result
        // is "720".
        if (!requestedResolutionSupported) {
            for (String candidate : recipe.labels) {
                if ("1080".equals(candidate)) {
                    requestedResolution = "1080";
                    requestedResolutionSupported = true;
                    break;
                }
            }
            if (!requestedResolutionSupported && recipe.labels.length != 0) {
                requestedResolution = recipe.labels[0];
            } else if (!requestedResolutionSupported) {
                requestedResolution = null;
            }
        }
        // A missing or non-numeric value becomes 0 before closestFrameRate matches it against the
        // recipe's sizes.
        int requestedFrameRate = 0;
        try {
            requestedFrameRate =
                    Integer.parseInt(values.get(prefix + "requestedFPS"));
        } catch (RuntimeException ignored) {
        }
        requestedFrameRate = CameraMediaUtils.closestFrameRate(recipe.sizes, requestedFrameRate);
        String requestedAudio = values.get(prefix + "requestedAudio");
        // Audio defaults to on when nothing is stored; any stored text other than "true" (in any
        // case) turns it off.
        boolean requestedAudioValue =
                requestedAudio == null || Boolean.parseBoolean(requestedAudio);
        String appliedResolution = values.get(prefix + "appliedResolution");
        String appliedFrameRate = values.get(prefix + "appliedFPS");
        try {
            Integer.parseInt(appliedFrameRate);
        } catch (RuntimeException ignored) {
        }
        String appliedAudio = values.get(prefix + "appliedAudio");
        if (appliedAudio != null && !appliedAudio.isEmpty()) {
            Boolean.parseBoolean(appliedAudio);
        }
        String videoDegradation = values.get(prefix + "videoDegradationReason");
        String audioDegradation = values.get(prefix + "audioDegradationReason");
        int requestedStabilizationLevel = 0;
        try {
            requestedStabilizationLevel = Integer.parseInt(
                    values.get(prefix + "requestedStabilizationLevel"));
        } catch (RuntimeException ignored) {
        }
        // Clamped to 0..3: a stored "7" gives 3, "-1" gives 0, and a missing value gives 0.
        requestedStabilizationLevel = Math.max(0, Math.min(3, requestedStabilizationLevel));
        int appliedStabilizationLevel = 0;
        try {
            appliedStabilizationLevel = Integer.parseInt(
                    values.get(prefix + "appliedStabilizationLevel"));
        } catch (RuntimeException ignored) {
        }
        appliedStabilizationLevel = Math.max(0, Math.min(3, appliedStabilizationLevel));
        String stabilizationDegradation = values.get(prefix + "stabilizationDegradationReason");
        String logEnabledValue = values.get(prefix + "requestedLogEnabled");
        boolean requestedLogEnabled = logEnabledValue != null && Boolean.parseBoolean(logEnabledValue);
        String appliedLogEnabledValue = values.get(prefix + "appliedLogEnabled");
        if (appliedLogEnabledValue != null) {
            Boolean.parseBoolean(appliedLogEnabledValue);
        }
        String logDegradation = values.get(prefix + "logDegradationReason");
        String requestedLongPressTypeWire = values.get(prefix + "requestedLongPressMode");
        int longPressType = 1;

        // Picks the first type among ButtonIdMapper.values(2) whose wire name equals the stored
        // string, and keeps 1 when none matches or nothing is stored.
        for (int type : ButtonIdMapper.values(2)) {
            if (ConstantLookups.getPhotoType(type).equals(requestedLongPressTypeWire)) {
                longPressType =
                        type;
                break;
            }
        }
        String appliedLongPressTypeWire = values.get(prefix + "appliedLongPressMode");
        int appliedLongPressType = 1;
        for (int type : ButtonIdMapper.values(2)) {
            if (ConstantLookups.getPhotoType(type).equals(appliedLongPressTypeWire)) {
                appliedLongPressType = type;
                break;
            }
        }
        String longPressDegradation =
                values.get(prefix + "longPressDegradationReason");
        return new VideoSettings(requestedResolution, requestedFrameRate, requestedAudioValue, requestedStabilizationLevel, requestedLogEnabled, longPressType);
    }

    /**
     * Six hex digits get full opacity: "#336699" becomes 0xFF336699. Eight digits are taken as
     * AARRGGBB. Anything else goes to Color.parseColor, which also accepts color names and throws
     * IllegalArgumentException for text it does not know.
     */
    public static int parseColor(String value) {
        if (value.matches("#[0-9a-fA-F]{6}")) {
            // The alpha is ORed in as a long and then cast, so the full 32-bit pattern survives
            // into the int.
            return (int) (0xFF000000L | Long.parseLong(value.substring(1), 16));
        }
        if (value.matches("#[0-9a-fA-F]{8}")) {
            return (int) Long.parseLong(value.substring(1), 16);
        }
        return Color.parseColor(value);
    }
    /**
     * Reads the frame while holding both locks, passing a size limit of 128 MiB to readLimited.
     */
    public byte[] readBytes(String key) throws IOException {
        FilmRollLibrary library = (FilmRollLibrary) delegate;
        synchronized (library) {
            FilmRollLibrary.LOCK.lock();
            try {
                File file = library.frameFile(key);
                return FilmRollLibrary.readLimited(file, 134_217_728);
            } finally {
                FilmRollLibrary.LOCK.unlock();
            }
        }
    }

    /**
     * Returns null for a missing file. An entry older than a positive versionMillis is deleted as
     * stale. Decoding takes two passes: bounds only, then at the computed sample size. A sample
     * size below 1 or a failed decode deletes the entry. A runtime error or running out of memory
     * returns null but keeps the file.
     */
    public Bitmap loadThumbnail(int maxSize, String key, long versionMillis) {
        File file = cacheFile(key);
        if (file == null || !file.isFile()) return null;
        if (versionMillis > 0L && file.lastModified() < versionMillis) {
            remove(key);
            return null;
        }
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
            int sampleSize = CameraMediaUtils.computeSampleSize(bounds.outWidth, bounds.outHeight, maxSize);
            if (sampleSize < 1) {
                remove(key);
                return null;
            }
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap decoded = BitmapFactory.decodeFile(file.getAbsolutePath(), decodeOptions);
            if (decoded == null) {
                remove(key);
                return null;
            }
            // Touching the file on a successful read is what makes evict keep recently viewed
            // thumbnails. scaleBitmap then brings the sampled bitmap down to exactly maxSize.
            file.setLastModified(System.currentTimeMillis());
            return scaleBitmap(maxSize, decoded);
        } catch (RuntimeException | OutOfMemoryError ignored) {
            return null;
        }
    }

    /**
     * Clears the task reference as onPrimaryAction does, and starts ProActivity before finishing
     * so that the new screen replaces this one.
     */
    @Override
    public void onSecondaryAction() {
        OrderedStillsWorkflowActivity activity = (OrderedStillsWorkflowActivity) delegate;
        activity.task = null;
        activity.startActivity(new Intent(activity, ProActivity.class));
        activity.finish();
    }

    /**
     * Finds the library entry that matches both the frame id and the project id, and saves to the
     * gallery only the copies it still lacks: the rendered copy when it has no systemURI, and the
     * original when one is given and it has no systemOriginalURI. When nothing is missing it
     * returns. Both locks are held for the whole export.
     */
    public void exportDevelopedFrame(String projectID, String frameID, byte[] rendered, byte[] original, String imageFileName, String imageName, I1.t_2 exportCapture) throws IOException {
        FilmRollLibrary library = (FilmRollLibrary) delegate;
        synchronized (library) {
            FilmRollLibrary.LOCK.lock();
            try {
                I1.t_2 existing = null;
                for (Object value : library.loadDocument(null).r("photos").a) {
                    I1.t_2 candidate = ((I1.q_2) value).h();
                    if (frameID.equals(FilmRollLibrary.getString(candidate, "filmRollFrameID"))
                            && projectID.equals(FilmRollLibrary.getString(candidate, "filmRollProjectID"))) {
                        existing = candidate;
                        break;
                    }
                }
                if (existing == null) throw new IOException("Developed Film Roll frame is not in the library");
                boolean needsRendered = FilmRollLibrary.getString(existing, "systemURI") == null;
                boolean needsOriginal = original != null && FilmRollLibrary.getString(existing, "systemOriginalURI") == null;
                if (!needsRendered && !needsOriginal) return;
                // Filled by the save callbacks so partially created entries can be removed on failure
                Uri[] renderedSlot = {null};
                Uri[] originalSlot = {null};
                Uri createdRendered = null;
                Uri createdOriginal = null;
                try {
                    Location location = FilmRollLibrary.locationFrom(exportCapture);
                    if (needsRendered) {
                        createdRendered = (Uri) CameraMediaUtils.saveImageToGallery(
                                library.context, rendered, imageFileName, imageFileName, imageName,
                                new UriSlot(renderedSlot, 10),
                                false, location).uri;
                    }
                    if (needsOriginal) {
                        createdOriginal = (Uri) CameraMediaUtils.saveImageToGallery(
                                library.context, original, imageFileName + "_Original", imageFileName, imageName + "_original",
                                new UriSlot(originalSlot, 11),
                                false, location).uri;
                    }
                    // The document is loaded again after the slow gallery saves, and the URIs are
                    // written into this fresh copy. If the entry is gone by then, the export
                    // fails.
                    I1.t_2 document = library.loadDocument(null);
                    I1.t_2 stored = null;
                    for (Object value : document.r("photos").a) {
                        I1.t_2 candidate = ((I1.q_2) value).h();
                        if (frameID.equals(FilmRollLibrary.getString(candidate, "filmRollFrameID"))
                                && projectID.equals(FilmRollLibrary.getString(candidate, "filmRollProjectID"))) {
                            stored = candidate;
                            break;
                        }
                    }
                    if (stored == null) throw new IOException("Developed Film Roll frame disappeared before export");
                    if (createdRendered != null) stored.o("systemURI", createdRendered.toString());
                    if (createdOriginal != null) stored.o("systemOriginalURI", createdOriginal.toString());
                    library.saveDocument(document, null);
                } catch (Exception failure) {
                    // A save that inserted an item and then threw returned no uri, so the slot
                    // filled by its callback supplies the item to delete. Errors raised while
                    // deleting are attached to the original failure, which is then rethrown
                    // wrapped.
                    if (createdRendered == null) createdRendered = renderedSlot[0];
                    if (createdOriginal == null) createdOriginal = originalSlot[0];
                    if (createdRendered != null) {
                        try {
                            library.context.getContentResolver().delete(createdRendered, null, null);
                        } catch (RuntimeException suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                    }
                    if (createdOriginal != null) {
                        try {
                            library.context.getContentResolver().delete(createdOriginal, null, null);
                        } catch (RuntimeException suppressed) {
                            failure.addSuppressed(suppressed);
                        }
                    }
                    throw FilmRollLibrary.wrapFailure("Unable to export developed Film Roll frame", failure);
                }
            } finally {
                FilmRollLibrary.LOCK.unlock();
            }
        }
    }

    /**
     * Repeating the call for a frame already in the library returns that entry's stored id and
     * changes nothing. The same frame id under a different project is a conflict. Otherwise the
     * rendered file is written unless it already exists, and a new entry is appended and saved.
     * For project "p1" and frame "f7" this gives library/rendered/f7.jpg and the editorIdentifier
     * "ccd.film-roll.p1.f7".
     */
    public String developFilmFrame(String projectID, String frameID, byte[] rendered, String name, String note, String tag, String timestamp) throws IOException {
        FilmRollLibrary library = (FilmRollLibrary) delegate;
        synchronized (library) {
            FilmRollLibrary.LOCK.lock();
            try {
                FilmRollLibrary.validateImage(rendered);
                library.ensureDirectories();
                I1.t_2 document = library.loadDocument(null);
                I1.t_2 existing = null;
                for (Object value : document.r("photos").a) {
                    I1.t_2 candidate = ((I1.q_2) value).h();
                    if (frameID.equals(FilmRollLibrary.getString(candidate, "filmRollFrameID"))) {
                        existing = candidate;
                        break;
                    }
                }
                if (existing != null) {
                    if (!projectID.equals(FilmRollLibrary.getString(existing, "filmRollProjectID"))) {
                        throw new IOException("Film Roll frame identifier conflicts with the library");
                    }
                    return existing.q("id").k();
                }
                File renderedFile = new File(library.rootDir, "library/rendered/" + frameID + ".jpg");
                boolean existed = renderedFile.exists();
                if (!existed) FilmRollLibrary.writeFile(renderedFile, rendered, null);
                try {
                    I1.t_2 entry = FilmRollLibrary.createPhotoEntry(
                            frameID, name, note, null, tag, null);
                    // createdAt is set only from a timestamp that is not blank; otherwise the
                    // entry keeps whatever createPhotoEntry gave it.
                    if (timestamp != null && !timestamp.trim().isEmpty()) {
                        entry.o("createdAt", timestamp);
                    }
                    entry.o("renderedFileName", renderedFile.getName());
                    entry.n("renderedFileSize", renderedFile.length());
                    entry.o("mediaType", "photo");
                    entry.o("filmRollProjectID", projectID);
                    entry.o("filmRollFrameID", frameID);
                    entry.o("editorIdentifier", "ccd.film-roll."
                            + projectID + "." + frameID);
                    document.r("photos").l(entry);
                    library.saveDocument(document, null);
                    return frameID;
                } catch (Exception failure) {
                    // The rendered file is deleted only if this call created it, so a file that
                    // was already there is left in place.
                    if (!existed) FilmRollLibrary.deleteFile(renderedFile);
                    throw FilmRollLibrary.wrapFailure("Unable to develop the Film Roll frame", failure);
                }
            } finally {
                FilmRollLibrary.LOCK.unlock();
            }
        }
    }

    /**
     * Builds the Film Roll form (kind 5), the kind that makes remove delete frame files.
     */
    public UiContract(Context context) {
        this.kind = 5;
        this.delegate = new FilmRollLibrary(context);
    }

    /**
     * Kind 8 makes the thumbnail cache in the application cache directory, creating the folder if
     * needed. When that fails, or the application context is null, delegate stays null and the
     * cache methods do nothing. Any other kind opens the private capture-settings preferences,
     * using the activity itself when getApplicationContext returns null.
     */
    public UiContract(Activity context, int finished) {
        Context t = context;
        this.kind = finished;
        switch (finished) {
            case 8:
                File directory = null;
                try {
                    Context application = t.getApplicationContext();
                    if (application != null) {
                        File candidate =
                                new File(application.getCacheDir(), "MMLibraryThumbnailsV1");
                        if (candidate.isDirectory() || candidate.mkdirs()) directory = candidate;
                    }
                } catch (RuntimeException ignored) {
                }
                this.delegate = directory;
                break;
            default:
                Context application = t.getApplicationContext();
                Context base = application != null ? application : t;
                SharedPreferences prefs = base.getSharedPreferences("mm-camera-capture-settings-v1", Context.MODE_PRIVATE);
                this.delegate = new PrefsStore(prefs);
        }
    }

}
