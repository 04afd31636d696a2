package app.catalog;

import app.camera.CameraModel;
import app.camera.CameraStateUtils;
import app.camera.core.WorkflowHolder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * One small value class the code uses in four roles:
 * <ul>
 * <li>the camera picker's catalogue, stored as JSON under "preferences" in the
 * "mm-camera-catalog-v1" preferences: favourite, recently used and hidden camera identifiers, and
 * whether the picker keeps the fixed (default) order;</li>
 * <li>an option cell of the picker's settings: label, icon, spoken value and active state;</li>
 * <li>an entitlement state read from the server: active, expiry, product and store token;</li>
 * <li>the RAW-capture evidence of a shot (ColorTools.selectRawCaptureMode): the lens it was
 * chosen for, whether RAW is applied, its kind ("bayer_raw" or "raster_fallback") and the
 * reason for a fallback.</li>
 * </ul>
 */
public final class CameraCatalog {
    /** At most this many recently used cameras are kept. */
    public static final int MAX_RECENTS = 8;

    /** Serialises read-modify-write of the stored catalogue. */
    public static final Object lock = new Object();

    // Catalogue role.
    public final ArrayList<String> favorites;
    public final ArrayList<String> recents;
    public final LinkedHashSet<String> hiddenIds;
    public final LinkedHashSet<String> knownNames;
    public boolean keepDefaultOrder;

    // Option cell role: label, icon and spoken value.
    public final Object secondaryText;
    public final Object hintText;
    public final Object extra;

    // Entitlement role.
    public final Object expiresAt;
    public final Object productId;
    public final Object token;

    // RAW-capture evidence role: the lens (a WorkflowHolder whose prefs is the recipe id), the
    // capture kind and the fallback reason (null when RAW is applied).
    public final Object subject;
    public final String kind;
    public final String reason;

    /** Active cell, active entitlement, RAW applied (evidence). */
    public boolean active;

    public CameraCatalog(List<String> favorites, List<String> recents, Collection<String> hidden, boolean keepDefaultOrder) {
        this(favorites, recents, hidden, keepDefaultOrder, null, null, null, false, null, null, null, null, null, null);
    }

    /** An option cell. */
    public CameraCatalog(String label, String icon, String spokenValue, boolean active) {
        this(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false,
                label, icon, spokenValue, active, null, null, null, null, null, null);
    }

    /** An entitlement state; expiresAt is null for one that does not expire. */
    public CameraCatalog(boolean active, Long expiresAt, String productId, String token) {
        this(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false,
                null, null, null, active, expiresAt, productId, token, null, null, null);
    }

    /** RAW-capture evidence; active is whether RAW is applied. */
    public CameraCatalog(WorkflowHolder lens, boolean rawApplied, String kind, String fallbackReason) {
        this(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false,
                null, null, null, rawApplied, null, null, null, lens, kind, fallbackReason);
    }

    private CameraCatalog(Collection<String> favorites, Collection<String> recents, Collection<String> hidden,
            boolean keepDefaultOrder, Object secondaryText, Object hintText, Object extra, boolean active,
            Object expiresAt, Object productId, Object token, Object subject, String kind, String reason) {
        this.favorites = new ArrayList<>(favorites);
        this.recents = new ArrayList<>(recents);
        this.hiddenIds = new LinkedHashSet<>(hidden);
        this.knownNames = new LinkedHashSet<>();
        this.keepDefaultOrder = keepDefaultOrder;
        this.secondaryText = secondaryText;
        this.hintText = hintText;
        this.extra = extra;
        this.active = active;
        this.expiresAt = expiresAt;
        this.productId = productId;
        this.token = token;
        this.subject = subject;
        this.kind = kind;
        this.reason = reason;
    }

    /**
     * Reads a stored catalogue. Empty, malformed or foreign text gives an empty catalogue; only
     * string identifiers are kept.
     */
    public static CameraCatalog parse(String json) {
        if (json == null || json.trim().isEmpty()) {
            return new CameraCatalog(Collections.emptyList(), Collections.emptyList(), Collections.emptyList(), false);
        }
        try {
            I1.q_2 parsed = w0.a_2.q(json);
            if (!(parsed instanceof I1.t_2)) {
                return parse(null);
            }
            I1.t_2 root = parsed.h();
            I1.q_2 order = root.q("keepDefaultOrder");
            ArrayList<String> recents = stringList(root.q("recentCameraIdentifiers"));
            if (recents.size() > MAX_RECENTS) {
                recents = new ArrayList<>(recents.subList(0, MAX_RECENTS));
            }
            return new CameraCatalog(stringList(root.q("favoriteCameraIdentifiers")), recents,
                    stringList(root.q("hiddenCameraIdentifiers")),
                    order instanceof I1.v_2 && order.i().a instanceof Boolean && order.c());
        } catch (RuntimeException malformed) {
            return parse(null);
        }
    }

    private static ArrayList<String> stringList(I1.q_2 value) {
        LinkedHashSet<String> out = new LinkedHashSet<>();
        if (value instanceof I1.p_2) {
            for (I1.q_2 item : value.g().a) {
                if (item instanceof I1.v_2 && item.i().a instanceof String) {
                    out.add(item.k());
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** The catalogue as the JSON text that parse reads. */
    public String serialize() {
        I1.t_2 root = new I1.t_2();
        root.n("schemaVersion", 1);
        root.l(stringArray(favorites), "favoriteCameraIdentifiers");
        root.l(stringArray(recents), "recentCameraIdentifiers");
        root.l(stringArray(hiddenIds), "hiddenCameraIdentifiers");
        root.m("keepDefaultOrder", keepDefaultOrder);
        return root.toString();
    }

    private static I1.p_2 stringArray(Collection<String> values) {
        I1.p_2 array = new I1.p_2();
        for (String value : values) {
            array.n(value);
        }
        return array;
    }

    /** The built-in names; they follow the preferred order in orderedIds. */
    public void addKnownNames(Collection<String> names) {
        knownNames.addAll(names);
    }

    /** Drops identifiers that are no longer cameras of the app. */
    public void syncWith(Collection<String> cameraIds) {
        favorites.retainAll(cameraIds);
        recents.retainAll(cameraIds);
        hiddenIds.retainAll(cameraIds);
    }

    /** Records a camera as the most recently used one. */
    public void saveSelection(String cameraId) {
        if (cameraId == null || cameraId.isEmpty()) {
            return;
        }
        recents.remove(cameraId);
        recents.add(0, cameraId);
        while (recents.size() > MAX_RECENTS) {
            recents.remove(recents.size() - 1);
        }
    }

    public List<String> getFavorites() {
        return Collections.unmodifiableList(favorites);
    }

    public ArrayList<String> favoriteIdentifiers() {
        return new ArrayList<>(favorites);
    }

    public ArrayList<String> recentIdentifiers() {
        return new ArrayList<>(recents);
    }

    /** The order the picker puts cameras in when it does not keep the fixed order: most recent first. */
    public List<String> preferredOrder() {
        return Collections.unmodifiableList(recents);
    }

    /** Recently used cameras first, then the other known ones. */
    public List<String> orderedIds() {
        LinkedHashSet<String> ids = new LinkedHashSet<>(recents);
        ids.addAll(knownNames);
        return Collections.unmodifiableList(new ArrayList<>(ids));
    }

    /** Every photo and video camera identifier of the app, in picker order. */
    public static List<String> cameraIds() {
        ArrayList<String> ids = new ArrayList<>();
        for (CameraModel model : CameraStateUtils.PHOTO_CAMERAS) {
            ids.add(model.id);
        }
        for (CameraModel model : CameraStateUtils.VIDEO_CAMERAS) {
            ids.add(model.id);
        }
        return Collections.unmodifiableList(ids);
    }

    public static boolean isFavoriteAllowed(String cameraId) {
        return cameraIds().contains(cameraId);
    }

    public static boolean isHideable(String cameraId) {
        return cameraIds().contains(cameraId);
    }
}
