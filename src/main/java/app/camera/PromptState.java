/*
 * Pairs two untyped values whose meaning is set by the constructor used. Each method casts them
 * back to the types it expects, so a method only works on an instance built by the matching
 * constructor. The rating-prompt flow starts with the Context constructor, which keeps the
 * application context and a private preferences file and migrates that file under LOCK. loadState,
 * decideRequest and tryRecordRequest then read the counters, choose a request kind and record it.
 * Other shapes hold number maps for interpolate and lookupValue, parsed scene tags, label sources
 * for formatLabel, staged captures and two ordered sets filled by addEntry.
 */
package app.camera;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.media.Image;
import android.os.Build;
import android.view.KeyEvent;

import app.media.MediaSaveResult;
import util.CoordinateMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

// Holds two values whose meaning depends on the constructor that created the instance.
public final class PromptState {
    // Guards reads and writes of the review prompt preferences.
    public static final Object LOCK = new Object();
    /**
     * Set by every constructor and read by casting to the type the calling method needs.
     */
    public final Object primary;
    public final Object secondary;

    /**
     * The arguments are stored swapped: the value goes to primary and the callback to secondary.
     */
    public PromptState(KeyEvent.Callback callback, Object value) {
        this.secondary = callback;
        this.primary = value;
    }

    public PromptState(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    // Kind 20 holds two flags; any other kind holds two insertion-ordered sets.
    public PromptState(int kind) {
        // Any kind other than 20, including 0 and negative kinds, gives the two empty sets that
        // addEntry fills.
        switch (kind) {
            case 20:
                this.primary = new AtomicBoolean(false);
                this.secondary = new AtomicBoolean(false);
                return;
            default:
                this.primary = new LinkedHashSet<>();
                this.secondary = new LinkedHashSet<>();
                return;
        }
    }

    public PromptState(Context context) {
        // Keeps the application context when the given context returns one, and the argument
        // otherwise.
        Context applicationContext = context.getApplicationContext();
        if (applicationContext == null) {
            applicationContext = context;
        }
        this.primary = applicationContext;
        SharedPreferences preferences = applicationContext.getSharedPreferences("mm-review-prompt-state-v1", Context.MODE_PRIVATE);
        this.secondary = preferences;
        // Migration runs under the shared LOCK so it cannot interleave with tryRecordRequest
        // writing the same file.
        synchronized (LOCK) {
            migratePreferences(System.currentTimeMillis());
        }
    }

    public PromptState(CameraProfile profile, ArrayList list) {
        this.primary = profile;
        this.secondary = CoordinateMapper.copyOf(list);
    }

    /**
     * One staged M Half shot: the capture request and the JPEG it returned. A null data array
     * fails here with NullPointerException rather than the message below; payloads shorter than 4
     * bytes are rejected.
     */
    public PromptState(LocationRequest frame, byte[] data) {
        if (frame == null || data.length < 4) {
            throw new IllegalArgumentException("M Half staged capture is incomplete");
        }
        this.primary = frame;
        this.secondary = data;
    }

    /**
     * Camera order is kept, each tag list is copied into a new unmodifiable list and the outer map
     * is unmodifiable, so later changes to the caller's map or lists do not show through.
     */
    public PromptState(ArrayList list, LinkedHashMap map) {
        this.primary = CoordinateMapper.copyOf(list);
        Map copies = new LinkedHashMap<>();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            copies.put((String) entry.getKey(),
                    Collections.unmodifiableList(new ArrayList<>((Collection) entry.getValue())));
        }
        this.secondary = Collections.unmodifiableMap(copies);
    }

    /**
     * Stores the layers in primary and the renderer in secondary.
     */
    public PromptState(CameraController renderer, FilteredRecorder[] layers, Object config) {
        this.secondary = renderer;
        this.primary = layers;
    }

    /**
     * Builds "versionName:versionCode", with "unknown" for a missing name; API 28 and later read
     * the long version code, older releases the int field. Any failure of the package lookup
     * returns the fixed fallback string.
     */
    public static String getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            long versionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                    ? packageInfo.getLongVersionCode()
                    : packageInfo.versionCode;
            return (packageInfo.versionName == null ? "unknown" : packageInfo.versionName) + ":" + versionCode;
        } catch (Exception ignored) {
            return "1.5.2:1520";
        }
    }

    /**
     * Needs both fields to be double arrays. An empty key array is reported as a catalog error
     * before NumericMaps is called, and an IllegalArgumentException from it is rewrapped with the
     * invalid map message.
     */
    public double interpolate(double value) throws IOException {
        if (isEmpty()) {
            throw ReferenceCatalog.catalogError("empty numeric map has no interpolated value");
        }
        try {
            return NumericMaps.interpolate((double[]) primary, (double[]) secondary, value);
        } catch (IllegalArgumentException exception) {
            throw ReferenceCatalog.wrapCatalogError(exception, "invalid numeric map");
        }
    }

    public boolean isEmpty() {
        return ((double[]) primary).length == 0;
    }

    /**
     * The result holds the tag list in primary and the camera-to-tags map in secondary.
     */
    public static PromptState parseSceneTags(String json) {
        I1.t_2 root = w0.a_2.q(json).h();
        I1.p_2 tags = root.r("tags");
        // A missing tag array and any count other than 18 are rejected alike.
        if (tags == null || tags.a.size() != 18) {
            throw new IllegalArgumentException("camera_scene_tags.json must contain 18 tags");
        }
        ArrayList<String> tagList = new ArrayList<>();
        Set<String> seenTags = new LinkedHashSet<>();
        for (Object element : tags.a) {
            String tag = ((I1.q_2) element).k();
            // A tag that is blank after trimming fails, and so does a repeat, because seenTags.add
            // returns false on the second occurrence.
            if (tag.trim().isEmpty() || !seenTags.add(tag)) throw new IllegalArgumentException(
                    "Scene tags must be non-empty and unique");
            tagList.add(tag);
        }
        I1.t_2 cameras = root.s("cameras");
        if (cameras == null) {
            throw new IllegalArgumentException("camera_scene_tags.json must contain cameras");
        }
        LinkedHashMap<String, List<String>> camerasById = new LinkedHashMap<>();
        Iterator iterator = ((K1.m_2) cameras.a.entrySet()).iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = ((K1.l_2) iterator).b();
            String cameraId = (String) entry.getKey();
            I1.p_2 assigned = ((I1.q_2) entry.getValue()).g();
            List<String> assignedTags = new ArrayList<>();
            // Each assigned tag must be one of the declared tags; an empty list and repeats within
            // one camera's list are accepted.
            for (Object item : assigned.a) {
                String tag = ((I1.q_2) item).k();
                if (!seenTags.contains(tag)) {
                    throw new IllegalArgumentException("Camera references an unknown scene tag");
                }
                assignedTags.add(tag);
            }
            camerasById.put(cameraId, assignedTags);
        }
        return new PromptState(tagList, camerasById);
    }

    /**
     * Needs a CameraModel in primary and a CameraPickerScene in secondary. It builds the display
     * label of one option value for the given category, and unknown categories go to localize.
     */
    public String formatLabel(String category, String value) {
        String cameraId = ((CameraModel) primary).id;
        CameraPickerScene panel = (CameraPickerScene) secondary;
        int index;
        // Non-numeric or null values fall back to index 0, so numbered categories still produce a
        // label.
        try {index = Integer.parseInt(value);} catch (RuntimeException ignored) {index = 0;}
        switch (category) {
            case "mode":
                // For other cameras the index is clamped to 0..3 before picking a percentage, e.g.
                // "7" gives "25%" and "-1" gives "100%".
                return "mm_camera_mhalf".equals(cameraId) ? panel.getContext().getString(index==0 ? 2131690542 : 2131690544) : new String[]{"100%", "75%", "50%", "25%"}[Math.max(0, Math.min(3, index))];
            case "speed":
                if ("mm_video_slide_story".equals(cameraId))
                    return "S" + (index + 1);
                return panel.getContext().getString(index == 1 ? 2131690709 : index == 2 ? 2131690706 : 2131690708);
            case "speed_jitter":
                return "SJ" + (index + 1);
            case "frame_style":
            case "frame_mode":
                return panel.getContext().getString(2131690693, index + 1);
            case "scan_line":
                return panel.getContext().getString(2131690705, index + 1);
            case "d3d_zoom_effect":
                return panel.getContext().getString(index == 0 ? 2131690535 : 2131690507);
            case "frame_type":
                if ((cameraId.startsWith("mm_camera_instant_")||"mm_camera_mslide".equals(cameraId))&&index==0) return panel.getContext().getString(2131690703);
                // These two cameras shift the index by one, so value 0 is formatted with the
                // number 1.
                if ("mm_camera_m67".equals(cameraId) || "mm_camera_135n".equals(cameraId)) index++;
                return panel.getContext().getString(2131690693, index);
            case "timestamp_style":{
                String style;
                // A null value is switched on as an empty string, because switching on a null
                // String throws NullPointerException. It then reaches the default branch.
                switch(value==null?"":value){
                    case "ccd":style="CCD";break;
                    case "dcr":style="DVRetro";break;
                    case "lcd":style="LCD";break;
                    case "vcr":style="VCR";break;
                    case "cpm35":style="C35";break;
                    case "digital":style="Digital";break;
                    default:style=panel.localize(value);
                }
                return style;
            }
            case "pattern":
                return panel.getContext().getString(2131690711, index + 1);
        }
        return panel.localize(value);
    }

    /**
     * Each step is guarded by its own stored marker, so running it again after the first run
     * changes nothing more.
     */
    public void migratePreferences(long now) {
        SharedPreferences preferences = (SharedPreferences) secondary;
        SharedPreferences.Editor editor = preferences.edit();
        boolean hasFirstSeen = preferences.contains("firstSeenAt");
        Context context = (Context) primary;
        if (!hasFirstSeen) {
            long observedInstallTime;
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // A non-positive install time or a failed lookup falls back to now. The min keeps
                // firstSeenAt out of the future: an install time one hour after now stores now.
                observedInstallTime = info.firstInstallTime <= 0L ? now : info.firstInstallTime;
            } catch (Exception ignored) {
                observedInstallTime = now;
            }
            editor.putLong("firstSeenAt", Math.min(now, observedInstallTime));
        }
        if (!preferences.getBoolean("legacyRecommendationMigrated", false)) {
            SharedPreferences settings = context.getSharedPreferences("mm-ui-settings-v1", Context.MODE_PRIVATE);
            // Only an explicit false in the old settings disables automatic prompts; a missing key
            // or true leaves them on.
            if (settings.contains("recommendApp")
                    && !settings.getBoolean("recommendApp", true)) {
                editor.putBoolean("automaticPromptsDisabled", true);
            }
            // The old key is removed in either case, and the marker written below keeps this block
            // from running again.
            settings.edit().remove("recommendApp").apply();
            editor.putBoolean("legacyRecommendationMigrated", true);
        }
        editor.apply();
    }

    public void releaseImage() {
        Object automaticPrompts = secondary;
        // Closes primary as an Image only when both fields are non-null; otherwise nothing
        // happens.
        if (automaticPrompts != null && primary != null) ((Image) primary).close();
    }

    /**
     * Linear scan for an exact match in primary. It returns the secondary entry at the first
     * matching index, or 0 when no key equals the value (NaN never matches).
     */
    public double lookupValue(double value) {
        double[] keys = (double[]) primary;
        for (int index = 0; index < keys.length; index++) {
            if (keys[index] == value) return ((double[]) secondary)[index];
        }
        return 0;
    }

    /**
     * Synchronized on the instance so concurrent callers update both sets together.
     */
    public synchronized boolean addEntry(MediaSaveResult result) {
        // Null results, disabled results and blank owners add nothing and return false.
        if (result == null || !result.enabled) return false;
        String owner = (String) result.owner;
        if (owner == null || owner.trim().isEmpty()) return false;
        ((LinkedHashSet) secondary).add(result.path);
        // The path is recorded even when the owner is already present; the return value says
        // whether the owner is new.
        return ((LinkedHashSet) primary).add(owner);
    }

    /**
     * A missing firstSeenAt defaults to now, so decideRequest sees zero days of use and returns 0.
     */
    public ReviewPromptSnapshot loadState() {
        ReviewPromptSnapshot state = new ReviewPromptSnapshot();
        long now = System.currentTimeMillis();
        SharedPreferences preferences = (SharedPreferences) secondary;
        state.firstSeenAt = preferences.getLong("firstSeenAt", now);
        // Only the size of the stored day set is kept, as the number of active days.
        state.activeDayCount = preferences.getStringSet("activeDays", new HashSet<String>()).size();
        state.validSavedPhotoCount = preferences.getInt("validSavedPhotoCount", 0);
        state.freeCameraSavedPhotoCount = preferences.getInt("freeCameraSavedPhotoCount", 0);
        state.newProPurchaseAt = preferences.getLong("newProPurchaseAt", 0L);
        state.savedPhotosSinceNewProPurchase = preferences.getInt("savedPhotosSinceNewProPurchase", 0);
        state.positiveLibraryActionAt = preferences.getLong("positiveLibraryActionAt", 0L);
        state.lastAutomaticRequestAt = preferences.getLong("lastAutomaticRequestAt", 0L);
        state.lastAutomaticRequestVersion = preferences.getString("lastAutomaticRequestVersion", null);
        state.automaticRequestCount = preferences.getInt("automaticRequestCount", 0);
        state.lastManualRequestAt = preferences.getLong("lastManualRequestAt", 0L);
        state.automaticPromptsDisabled = preferences.getBoolean("automaticPromptsDisabled", false);
        return state;
    }

    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    private static final long DAY_MS = 86_400_000L;

    /**
     * Which automatic rating request may be shown now: 0 none, 1 after a new Pro purchase that has
     * since been used for a few saved photos, 2 for an engaged user, 3 right after a positive
     * library action. Nothing while automatic prompts are off, more than once per app version,
     * within 120 days of the last automatic request or 30 days of a manual one, after three
     * automatic requests, or before the app has been used on three days over at least three days.
     */
    public static int decideRequest(ReviewPromptSnapshot state, long now, String version) {
        if (state == null || state.automaticPromptsDisabled || state.automaticRequestCount >= 3) return 0;
        // A null version skips the once-per-version check instead of blocking.
        if (version != null && version.equals(state.lastAutomaticRequestVersion)) return 0;
        if (state.lastAutomaticRequestAt > 0L && now - state.lastAutomaticRequestAt < 120L * DAY_MS) return 0;
        if (state.lastManualRequestAt > 0L && now - state.lastManualRequestAt < 30L * DAY_MS) return 0;
        if (now - state.firstSeenAt < 3L * DAY_MS || state.activeDayCount < 3) return 0;
        // Once the gates pass, the purchase kind is tested first, so it wins when several kinds
        // apply. Example: used for 10 days, active on 4 of them, 12 valid photos, a library action
        // 2 hours ago and no purchase gives 3. Without the recent action it takes 20 photos to get
        // 2.
        if (state.newProPurchaseAt > 0L && state.savedPhotosSinceNewProPurchase >= 3) return 1;
        if (state.positiveLibraryActionAt > 0L && now - state.positiveLibraryActionAt < DAY_MS
                && state.validSavedPhotoCount >= 10) return 3;
        if (state.validSavedPhotoCount >= 20) return 2;
        return 0;
    }

    /**
     * Holds LOCK while deciding and writing, so two callers cannot both record a request from the
     * same stored state.
     */
    public boolean tryRecordRequest(int expected) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            String version = getAppVersion((Context) primary);
            int decision = decideRequest(loadState(), now, version);
            if (decision == 0) return false;
            // Returns false unless the caller asked for exactly the kind that is due now.
            if (decision != expected) return false;
            SharedPreferences preferences = (SharedPreferences) secondary;
            SharedPreferences.Editor editor = preferences.edit()
                    .putLong("lastAutomaticRequestAt", now)
                    .putString("lastAutomaticRequestVersion", version)
                    .putInt("automaticRequestCount", preferences.getInt("automaticRequestCount", 0) + 1);
            // Recording kind 1 clears the purchase time and its photo counter, and kind 3 clears
            // the library action time, so the same trigger cannot fire again. Kind 2 leaves the
            // counters as they are.
            if (decision == 1) {
                editor.remove("newProPurchaseAt").putInt("savedPhotosSinceNewProPurchase", 0);
            } else if (decision == 3) {
                editor.remove("positiveLibraryActionAt");
            }
            editor.apply();
            return true;
        }
    }
}
