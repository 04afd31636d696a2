package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;

import com.mm.camera.ImageDetailActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.ArrayList;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.nio.charset.StandardCharsets;
import q2.Diagnostics;
import app.camera.core.WorkflowHolder;

/**
 * Small helpers that many screens share. (The library part wrote the members its screens call;
 * each other part adds the members its own callers need.)
 */
public final class Fingerprints {
    /** The library's camera identifier for two-in-one photos. */
    public static final String TWO_IN_ONE_CAMERA = "mm_camera_two_in_one";

    private Fingerprints() {
    }

    /** A pressed control is drawn at half its alpha. */
    public static int pressedAlpha(int alpha, boolean pressed) {
        return pressed ? Math.round(alpha * 0.5f) : alpha;
    }

    /**
     * Paints one creator scope over the preview bounds from an analysis result (CameraPhotoUtils.analyzeFrame:
     * luma in store and edge strength in state, 24 x 18 cells each): "false_color" tints clipped shadows blue,
     * mid tones green and clipped highlights red; "zebra" stripes cells at 0.95 luma or more; "focus_peaking"
     * marks cells whose edge strength is 0.35 or more.
     */
    public static void drawScopeOverlay(Canvas canvas, Paint paint, RectF bounds, float scale, LibraryMigration scopes,
                                        String kind) {
        double[] luma = (double[]) scopes.store;
        double[] edges = (double[]) scopes.state;
        float cellWidth = bounds.width() / 24.0f;
        float cellHeight = bounds.height() / 18.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(Math.max(1.0f, scale));
        for (int cell = 0; cell < 24 * 18; cell++) {
            float left = bounds.left + (cell % 24) * cellWidth;
            float top = bounds.top + (cell / 24) * cellHeight;
            RectF rect = new RectF(left, top, left + cellWidth, top + cellHeight);
            double value = luma[cell];
            if ("false_color".equals(kind)) {
                int color = value <= 0.03 ? Color.argb(120, 40, 80, 255) : value >= 0.97 ? Color.argb(120, 255, 40, 40)
                        : value >= 0.42 && value <= 0.58 ? Color.argb(96, 60, 220, 90) : 0;
                if (color != 0) {
                    paint.setColor(color);
                    canvas.drawRect(rect, paint);
                }
            } else if ("zebra".equals(kind) && value >= 0.95) {
                paint.setColor(Color.argb(150, 255, 255, 255));
                int save = canvas.save();
                canvas.clipRect(rect);
                for (float x = rect.left - rect.height(); x < rect.right; x += 6.0f * scale) {
                    canvas.drawLine(x, rect.bottom, x + rect.height(), rect.top, paint);
                }
                canvas.restoreToCount(save);
            } else if ("focus_peaking".equals(kind) && edges[cell] >= 0.35) {
                paint.setColor(Color.argb(Math.round(255 * (float) edges[cell] * 0.6f), 255, 60, 60));
                canvas.drawRect(rect, paint);
            }
        }
    }

    /** Before the detail screen hands off to another app: the open dialog closes and playback pauses. */
    public static void prepareExternalLaunch(ImageDetailActivity activity) {
        activity.dismissDialog();
        if (activity.pager != null) {
            MediaPreviewLayout page = activity.pager.pages[1];
            if (page != null && page.videoView != null && page.videoView.isPlaying()) page.videoView.pause();
        }
    }

    /** An item was newly saved to Photos: the gallery is told the library changed. */
    public static void notifySaved(ImageDetailActivity activity) {
        activity.libraryChanged = true;
        CameraEventBus.notifyListeners();
    }

    /**
     * Composes two picked photos: side by side (mode 1, two 3:4 halves) or stacked (mode 2, two
     * 4:3 halves). Each photo is scaled to fill its half and centre-cropped.
     */
    public static Bitmap decodeTwoInOne(Context context, Uri left, Uri right, int mode) throws IOException {
        Bitmap first = PixelUtils.decodeSampled(context, left);
        Bitmap second = null;
        try {
            second = PixelUtils.decodeSampled(context, right);
            if (first == null || second == null) throw new IOException("A picked 2-in-1 photo can't be decoded");
            int slotWidth;
            int slotHeight;
            if (mode == 2) {
                slotWidth = Math.min(first.getWidth(), second.getWidth());
                slotHeight = slotWidth * 3 / 4;
            } else {
                slotHeight = Math.min(first.getHeight(), second.getHeight());
                slotWidth = slotHeight * 3 / 4;
            }
            int width = mode == 2 ? slotWidth : slotWidth * 2;
            int height = mode == 2 ? slotHeight * 2 : slotHeight;
            Bitmap output = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);
            Bitmap[] photos = {first, second};
            for (int slot = 0; slot < 2; slot++) {
                int[] region = TwoInOneLayout.layoutSlot(slot, mode, width, height);
                Rect target = new Rect(region[0], region[1], region[2], region[3]);
                canvas.drawBitmap(photos[slot], centerCrop(photos[slot], target.width(), target.height()), target,
                        SharedPaints.filteredPaint);
            }
            return output;
        } finally {
            if (first != null) first.recycle();
            if (second != null) second.recycle();
        }
    }

    /** The largest centred part of the bitmap with the target's aspect ratio. */
    public static Rect centerCrop(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if ((long) width * targetHeight > (long) height * targetWidth) {
            int cropWidth = (int) ((long) height * targetWidth / Math.max(1, targetHeight));
            int left = (width - cropWidth) / 2;
            return new Rect(left, 0, left + cropWidth, height);
        }
        int cropHeight = (int) ((long) width * targetHeight / Math.max(1, targetWidth));
        int top = (height - cropHeight) / 2;
        return new Rect(0, top, width, top + cropHeight);
    }

    /**
     * Stores a two-in-one in the library and, when "export to Photos" is on, in Photos too; then
     * the gallery is told.
     */
    public static void saveTwoInOne(Context context, Bitmap photo, int mode) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!photo.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
            throw new IOException("The 2-in-1 JPEG encoder failed");
        }
        FilmRollLibrary library = new FilmRollLibrary(context);
        MediaItem4 item = library.addPhoto(out.toByteArray(), null, null, "photo", TWO_IN_ONE_CAMERA,
                mode == 2 ? "stacked" : "sideBySide", System.currentTimeMillis());
        if (new PrefsStore(context).load().getFlag("exportToPhotos")) {
            ColorTools.saveLibraryItem(context, library, item);
        }
        CameraEventBus.notifyListeners();
    }

    // Added by minified for the camera overlay.

    /** A colour drawn pressed: its alpha halved as pressedAlpha does. */
    public static int applyPressedState(int color, boolean pressed) {
        int alpha = pressedAlpha(android.graphics.Color.alpha(color), pressed);
        return android.graphics.Color.argb(alpha, android.graphics.Color.red(color),
                android.graphics.Color.green(color), android.graphics.Color.blue(color));
    }

    /** The alpha of a pill background, shaded like a pressed control while highlighted. */
    public static int shadeAlpha(int alpha, boolean highlighted) {
        return pressedAlpha(alpha, highlighted);
    }

    /**
     * Whether a touch moved more than 10 px times scale from where it went down; a scale that is
     * not finite and positive counts as 1.
     */
    public static boolean exceedsTouchSlop(float downX, float downY, float x, float y, float scale) {
        float factor = Float.isFinite(scale) && scale > 0.0f ? scale : 1.0f;
        float slop = 10.0f * factor;
        float dx = x - downX;
        float dy = y - downY;
        return dx * dx + dy * dy > slop * slop;
    }

    // ---- RAW recipe and crop checks (camera2): values are validated where they are read, and
    // fingerprints are SHA-256 hex of a fixed text, numbers written as exact bit patterns.

    /** Operators the Camera2 RAW decoder applies itself (sharpness 1, detail 2, colour noise 16, moire 32). */
    public static final int RAW_APPLIED_OPERATORS = 1 | 2 | 16 | 32;

    public static String requireNonBlank(String value, String label) throws IOException {
        if (value == null || value.trim().isEmpty()) {
            throw new IOException(label + " is missing");
        }
        return value;
    }

    private static I1.v_2 primitive(I1.t_2 object, String key) throws IOException {
        if (object == null) {
            throw new IOException("Reference RAW settings object is missing for " + key);
        }
        I1.q_2 value = object.get(key);
        if (value == null || value.isJsonNull()) {
            return null;
        }
        if (!(value instanceof I1.v_2)) {
            throw new IOException("Reference RAW field " + key + " is not a value");
        }
        return (I1.v_2) value;
    }

    /** A required string field. */
    public static String getString(I1.t_2 object, String key) throws IOException {
        String value = getOptionalString(object, key);
        if (value == null) {
            throw new IOException("Reference RAW field " + key + " is missing");
        }
        return value;
    }

    /** A string field, or null when it is absent or JSON null. */
    public static String getOptionalString(I1.t_2 object, String key) throws IOException {
        I1.v_2 value = primitive(object, key);
        if (value == null) {
            return null;
        }
        if (!(value.value instanceof String)) {
            throw new IOException("Reference RAW field " + key + " is not text");
        }
        return (String) value.value;
    }

    /** A finite number field, or null when it is absent or JSON null. */
    public static Double getDouble(I1.t_2 object, String key) throws IOException {
        I1.v_2 value = primitive(object, key);
        if (value == null) {
            return null;
        }
        if (!(value.value instanceof Number)) {
            throw new IOException("Reference RAW field " + key + " is not a number");
        }
        double number = ((Number) value.value).doubleValue();
        if (!Double.isFinite(number)) {
            throw new IOException("Reference RAW field " + key + " is not finite");
        }
        return number;
    }

    /** A boolean field, or null when it is absent or JSON null. */
    public static Boolean getBoolean(I1.t_2 object, String key) throws IOException {
        I1.v_2 value = primitive(object, key);
        if (value == null) {
            return null;
        }
        if (!(value.value instanceof Boolean)) {
            throw new IOException("Reference RAW field " + key + " is not a boolean");
        }
        return (Boolean) value.value;
    }

    public static I1.t_2 requireObject(I1.t_2 object, String key, String label) throws IOException {
        I1.q_2 value = object == null ? null : object.get(key);
        if (!(value instanceof I1.t_2)) {
            throw new IOException(label + " are missing");
        }
        return (I1.t_2) value;
    }

    /** True when the object's string field key equals expected. */
    public static boolean hasValue(I1.t_2 object, String key, String expected) {
        I1.q_2 value = object == null ? null : object.get(key);
        return value instanceof I1.v_2 && expected.equals(((I1.v_2) value).value);
    }

    public static void checkRange(double value, double min, double max, String label) throws IOException {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IOException(label + " is outside " + min + ".." + max);
        }
    }

    /**
     * A "$dictionary" map of numbers ({key, value} records) as map points in ascending key order;
     * an absent map has no points.
     */
    public static ExternalAction parseExternalAction(I1.q_2 map) throws IOException {
        ArrayList<PointD> points = new ArrayList<>();
        for (I1.t_2 entry : dictionaryEntries(map)) {
            Double key = getDouble(entry, "key");
            Double value = getDouble(entry, "value");
            if (key == null || value == null) {
                throw new IOException("Reference RAW map entry is incomplete");
            }
            points.add(new PointD(key, value));
        }
        points.sort((first, second) -> Double.compare(first.horizontal, second.horizontal));
        for (int i = 1; i < points.size(); i++) {
            if (points.get(i).horizontal == points.get(i - 1).horizontal) {
                throw new IOException("Reference RAW map repeats an input");
            }
        }
        return new ExternalAction((List) points);
    }

    /** A "$dictionary" map from a number (scene EV) to a map, as surfaces in ascending key order. */
    public static OutputSurfaceSet parseOutputSurfaceSet(I1.q_2 map) throws IOException {
        ArrayList<Measurement2> surfaces = new ArrayList<>();
        for (I1.t_2 entry : dictionaryEntries(map)) {
            Double key = getDouble(entry, "key");
            if (key == null) {
                throw new IOException("Reference RAW surface entry has no key");
            }
            surfaces.add(new Measurement2(key, parseExternalAction(entry.get("value"))));
        }
        surfaces.sort((first, second) -> Double.compare(first.value, second.value));
        return new OutputSurfaceSet(surfaces, 1);
    }

    private static List<I1.t_2> dictionaryEntries(I1.q_2 map) throws IOException {
        ArrayList<I1.t_2> entries = new ArrayList<>();
        if (map == null || map.isJsonNull()) {
            return entries;
        }
        if (!(map instanceof I1.t_2) || !(((I1.t_2) map).get("$dictionary") instanceof I1.p_2)) {
            throw new IOException("Reference RAW map is not a $dictionary");
        }
        for (I1.q_2 item : ((I1.p_2) ((I1.t_2) map).get("$dictionary")).a) {
            if (!(item instanceof I1.t_2)) {
                throw new IOException("Reference RAW map entry is not a record");
            }
            entries.add((I1.t_2) item);
        }
        return entries;
    }

    /** A RAW setting that is applied when present and left to the decoder when absent. */
    public static WorkflowHolder numberEntry(Double value) {
        return value == null
                ? new WorkflowHolder(ProcessingMode.PRESERVE_DECODER_DEFAULT, null, null, null)
                : WorkflowHolder.ofRawNumber(value);
    }

    /** Like numberEntry, for an operator (bit) that only applies when the decoder applies it. */
    public static WorkflowHolder maskedNumberEntry(Double value, RawDecodeSettings defaults, int bit) {
        if (defaults == null) {
            throw new IllegalArgumentException("RAW decode defaults are missing");
        }
        if (value == null || (RAW_APPLIED_OPERATORS & bit) == 0) {
            return new WorkflowHolder(ProcessingMode.PRESERVE_DECODER_DEFAULT, null, null, null);
        }
        return WorkflowHolder.ofRawNumber(value);
    }

    /** The exact bit pattern of a number, so equal texts mean equal values. */
    public static String formatNumber(double value) {
        return Diagnostics.doubleToHex(value);
    }

    public static String formatNullable(Double value) {
        return value == null ? "none" : formatNumber(value);
    }

    public static boolean sameValue(double first, double second) {
        return Double.compare(first, second) == 0;
    }

    /** SHA-256 of the text, as 64 lowercase hex digits. */
    public static String computeFingerprint(String text) {
        try {
            return Diagnostics.hexEncode(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException error) {
            throw new IllegalStateException("SHA-256 is unavailable", error);
        }
    }

    /** The applied RAW plan's fingerprint. */
    public static String ofRecipe(RawRecipeBuilder recipe) {
        checkNotNull(recipe);
        return recipe.planHash;
    }

    /** The text a consumed RAW recipe is fingerprinted by. */
    public static String describe(RawRecipeBuilder recipe) {
        return "plan:" + ofRecipe(recipe);
    }

    public static <T> T checkNotNull(T value) {
        if (value == null) {
            throw new NullPointerException("Reference RAW recipe is missing");
        }
        return value;
    }

    public static String requireFingerprint(String value, String label) throws IOException {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IOException(label + " is not a SHA-256 fingerprint");
        }
        return value;
    }

    /** A setting name: letters, digits, '.', '_' or '-'. */
    public static String requireIdentifier(String value, String label) {
        if (value == null || !value.matches("[A-Za-z0-9._-]+")) {
            throw new IllegalArgumentException(label + " identifier is invalid");
        }
        return value;
    }

    public static String requireText(String value, String label) {
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException(label + " is missing");
        }
        return value;
    }

    public static double requireFinite(double value, String label) {
        if (!Double.isFinite(value)) {
            throw new IllegalArgumentException(label + " is not finite");
        }
        return value;
    }

    public static double requirePositive(double value, String label) {
        if (!(requireFinite(value, label) > 0.0)) {
            throw new IllegalArgumentException(label + " must be positive");
        }
        return value;
    }

    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    public static double requireRange(double value, double min, double max, String label) {
        if (requireFinite(value, label) < min || value > max) {
            throw new IllegalArgumentException(label + " is outside " + min + ".." + max);
        }
        return value;
    }

    /**
     * The storage page's panel tops in dp (camera3): the first 124dp below the page top, under the
     * usage header; each next one below the previous 64dp panel, its 8dp gap, its description lines
     * at 19dp each (at least one) and a 20dp gap.
     */
    public static int[] computeOffsets(int[] lineCounts) {
        int[] tops = new int[lineCounts.length];
        int top = 124;
        for (int i = 0; i < lineCounts.length; i++) {
            tops[i] = top;
            top += 72 + Math.max(1, lineCounts[i]) * 19 + 20;
        }
        return tops;
    }

    /**
     * A stored white-balance setting: a Camera2 AWB code ("1") becomes its settings name
     * ("automatic"); a known name is kept; anything else gives the fallback.
     */
    public static String normalizeWhiteBalance(String value, String fallback) {
        if (value != null && value.matches("[0-8]")) value = CameraMediaUtils.awbModeName(Integer.parseInt(value));
        return LibraryMigration.pickAllowed(value, fallback, "manual", "automatic", "incandescent", "fluorescent",
                "warmFluorescent", "sunlight", "cloudy", "twilight", "shade", "custom");
    }

    /**
     * The video toolbar configuration (CameraOverlayView.refreshPanelItems): the shortcuts that
     * modes names (ToolbarShortcut names; null is the photo toolbar of FLASH, IMAGE_STUDIO and
     * FLIP_CAMERA), each enabled by what the open camera can do; the stabilization levels it runs
     * (ModeMetrics) as the secondary items 0..3 when STABILIZATION is shown; height the current
     * stabilization level (an unsupported one reads off, 0); layerIndex the drive mode (2
     * continuous, else 1 single) of layerCount 2; enabled whether the log profile is on.
     */
    public static EffectSet buildEffectSet(String[] modes, CameraInfo camera, int stabilizationLevel,
                                           boolean logEnabled, int driveMode) {
        String[] names = modes != null ? modes : new String[] {"FLASH", "IMAGE_STUDIO", "FLIP_CAMERA"};
        ModeMetrics metrics = new ModeMetrics(camera);
        ArrayList<TargetBinding> items = new ArrayList<>();
        for (String name : names) {
            ToolbarShortcut kind;
            try {
                kind = ToolbarShortcut.valueOf(name);
            } catch (IllegalArgumentException | NullPointerException unknown) {
                continue;
            }
            boolean enabled;
            switch (kind) {
                case STABILIZATION:
                    enabled = metrics.supportedLevels.size() > 1;
                    break;
                case FLASH:
                    enabled = camera != null && (camera.flashAvailable || camera.torchAvailable);
                    break;
                case LOG:
                case LONG_PRESS_CAPTURE:
                    enabled = camera != null;
                    break;
                default:
                    enabled = true;
            }
            items.add(new TargetBinding(kind, enabled));
        }
        ArrayList<Integer> levels = new ArrayList<>();
        for (TargetBinding item : items) {
            if (item.target == ToolbarShortcut.STABILIZATION) {
                levels.addAll(metrics.supportedLevels);
                java.util.Collections.sort(levels);
                break;
            }
        }
        int level = metrics.supportedLevels.contains(stabilizationLevel) ? stabilizationLevel : 0;
        return new EffectSet(items, levels, items.size(), level, camera == null ? null : camera.cameraId, logEnabled,
                camera == null ? null : camera.lensFacing, 2, driveMode == 2 ? 2 : 1, modes == null ? "photo" : "video");
    }
}
