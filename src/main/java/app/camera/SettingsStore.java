/*
 * Thin wrapper over a SharedPreferences file, where the constructor overload picks the file:
 * entitlement, creator settings UI, applied manual camera settings or workflows. The Context
 * constructor also migrates old entitlement keys once into the version 2 layout. Entitlements are
 * written by saveEntitlement, directly or through checkEntitlement, which drops updates older than
 * the stored check and guesses a billing period from the product id. isEntitlementActive reads
 * them back, requiring a known source and a check time still inside its staleness window.
 * loadSettings and saveSettings round-trip camera assist settings, with fallbacks for older key
 * layouts.
 */
package app.camera;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import app.camera.mapping.ButtonIdMapper;
import Messages.ShapeFactory;

import com.mm.camera.OrderedStillsWorkflowActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class SettingsStore {

    /**
     * 259,200,000 ms is 72 hours, the span computeStaleTime adds to a check time.
     */
    private static final long STALE_ENTITLEMENT_MS = 259_200_000L;

    public final SharedPreferences prefs;

    public SettingsStore(final SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public SettingsStore(final Context ctx) {
        final Context app = ctx.getApplicationContext();
        // The application context is preferred; the given context is used only if that returns
        // null.
        this.prefs = (app != null ? app : ctx).getSharedPreferences("mm-pro-entitlement-v1", 0);
        final long now = System.currentTimeMillis();
        // Migration runs only while the stored version is below 2; once written, later
        // constructions skip it.
        if (prefs.getInt("entitlementVersion", 0) >= 2) {
            return;
        }
        final SharedPreferences.Editor migrated = prefs.edit().putInt("entitlementVersion", 2);
        final boolean legacyOwner = prefs.getBoolean("unlocked", false);
        // A stored server flag takes precedence over the older unlocked flag; with neither, only
        // the version is written and the old keys are removed.
        if (prefs.contains("serverUnlocked")) {
            final boolean active = prefs.getBoolean("serverUnlocked", false);
            migrated.putBoolean("entitlementActive", active)
                    .putString("entitlementSource", "server")
                    .putLong("entitlementCheckedAt", now)
                    .putLong("entitlementMaxStaleAt", computeStaleTime(now));
            // An expiry is copied only for active, non-permanent server entitlements, so a
            // permanent one has no expiresAt and never expires.
            if (active && !prefs.getBoolean("serverPermanent", false)) {
                migrated.putLong("entitlementExpiresAt", prefs.getLong("serverExpiresAt", 0L));
            }
        } else if (legacyOwner) {
            migrated.putBoolean("entitlementActive", true)
                    .putString("entitlementSource", "verified_purchase")
                    .putLong("entitlementCheckedAt", now)
                    .putLong("entitlementMaxStaleAt", computeStaleTime(now));
        }
        // Old keys are removed in every branch; apply writes asynchronously.
        migrated.remove("unlocked")
                .remove("serverUnlocked")
                .remove("serverExpiresAt")
                .remove("serverPermanent")
                .apply();
    }

    
    public SettingsStore(final Activity ctx) {
        final Context app = ctx.getApplicationContext();
        this.prefs = (app != null ? app : ctx).getSharedPreferences("mm-creator-settings-ui-v1", 0);
    }
    
    
    public SettingsStore(final CameraBaseActivity ctx) {
        final Context app = ctx.getApplicationContext();
        this.prefs = (app != null ? app : ctx).getSharedPreferences("mm-camera-manual-settings-applied-v1", 0);
    }

    
    public SettingsStore(final OrderedStillsWorkflowActivity ctx) {
        this.prefs = ctx.getSharedPreferences("mm-camera-workflows-v1", 0);
    }
    
    public boolean isNaturalNegativeRawSupported() {
        return prefs.getBoolean("naturalNegativeRawSensorSupported", false);
    }

    public boolean isEntitlementActive() {
        final long now = System.currentTimeMillis();
        final boolean active = prefs.getBoolean("entitlementActive", false);
        final String source = prefs.getString("entitlementSource", null);
        final long checkedAt = prefs.getLong("entitlementCheckedAt", 0L);
        final long maxStaleAt = prefs.getLong("entitlementMaxStaleAt", 0L);
        final long expiresAt = prefs.getLong("entitlementExpiresAt", 0L);

        if (!active) {
            return false;
        }

        // Only a stored source that matches one of the known purchase sources counts.
        int matchedSource = 0;
        for (final int candidate : ButtonIdMapper.values(2)) {
            if (ConstantLookups.getPurchaseSource(candidate).equals(source)) {
                matchedSource = candidate;
                break;
            }
        }

        // Besides the source, the check time must be set and not in the future, the clock must
        // still be before the staleness deadline, and a positive expiresAt, compared against the
        // current time in seconds, must lie ahead. E.g. checked at T ms with deadline T +
        // 259,200,000 and no expiry stays active until just before that deadline.
        return matchedSource != 0
                && checkedAt > 0L && now >= checkedAt
                && maxStaleAt > checkedAt && now < maxStaleAt
                && (expiresAt <= 0L || expiresAt > now / 1000L);
    }
    
    
    /**
     * Returns the stored plan only if it names a BillingPeriod constant; a missing or unknown name
     * gives null.
     */
    public BillingPeriod loadPlan() {

        final String itemType = prefs.getString("plan", null);
        isEntitlementActive();
        
        
        if (itemType != null) {
            try {
                return BillingPeriod.valueOf(itemType);
            }
            
            catch (final IllegalArgumentException ignored) {
            }
        }

        return null;
    }
    
    
    public CameraAssistSettings loadSettings() {

        final CameraAssistSettings settings = new CameraAssistSettings();
        settings.enabled = prefs.getBoolean("enabled", false);

        // 1. Load Enabled Overlays
        final Set<String> savedOverlays = prefs.getStringSet("enabledOverlays", null);
        
        // The legacy layout used one boolean per overlay, keyed by the option id itself.
        if (savedOverlays != null) {
            settings.setEnabledOverlays(savedOverlays);
        }
        
        // 2. Fallback for old boolean preferences
        else {
            final Set<String> derived = new LinkedHashSet<>();
            
            for (final String key : (List<String>) CameraAssistSettings.overlayOptions) {
                if (prefs.getBoolean(key, false)) {
                    derived.add(key);
                }
            }
            
            settings.setEnabledOverlays(derived);
        }

        // 3. Load Pro Controls
        final String savedPins = prefs.getString("pinnedControls", null);
        
        // An empty stored string yields an empty list, unlike a missing key, which falls back to
        // the legacy pin_* booleans below.
        if (savedPins != null) {
        
            final List<String> pins = new ArrayList<>();
            
            if (!savedPins.trim().isEmpty()) {
            
                // Entries are trimmed and blanks dropped, e.g. " iso, ,shutter" gives [iso,
                // shutter].
                for (final String id : savedPins.split(",")) {
                    final String clean = id.trim();
                    if (!clean.isEmpty()) {
                        pins.add(clean);
                    }
                }
            }
            
            settings.setSelectedProControls(new java.util.ArrayList<>(pins));
        } else {
        
            final List<String> derived = new ArrayList<>();
            
            for (final String id : (List<String>) CameraAssistSettings.proControlOptions) {
            
                String legacyKey = null;
                
                // Legacy pin keys use their own short names, so each control id is mapped
                // explicitly; ids without a mapping are never derived.
                if ("iso".equals(id)) {
                    legacyKey = "pin_iso";
                }
                
                else if ("shutter".equals(id)) {
                    legacyKey = "pin_shutter";
                }
                
                else if ("white_balance".equals(id)) {
                    legacyKey = "pin_wb";
                }
                
                else if ("manual_focus".equals(id)) {
                    legacyKey = "pin_focus";
                }
                
                else if ("shutter_angle".equals(id)) {
                    legacyKey = "pin_angle";
                }
                
                else if ("timecode".equals(id)) {
                    legacyKey = "pin_timecode";
                }
                
                else if ("audio_meter".equals(id)) {
                    legacyKey = "pin_audio";
                }
                
                if (legacyKey != null && prefs.getBoolean(legacyKey, false)) {
                    derived.add(id);
                }
            }
            
            settings.setSelectedProControls(new java.util.ArrayList<>(derived));
        }

        String style = prefs.getString("originalCaptureStyle", "standard");
        
        try {
            // If the setter rejects the stored style with IllegalArgumentException, the default
            // "standard" is used instead.
            settings.setOriginalCaptureStyle(style);
        }
        
        catch (IllegalArgumentException e) {
            settings.setOriginalCaptureStyle("standard");
        }
        
        // Restore the saved strength, falling back to 0 for non-finite values.
        if (prefs.contains("highlightDiffusionStrengthBits")) {
        
            // Decoding the raw bits written by saveSettings restores the exact double value.
            final double decodedStrength = Double.longBitsToDouble(prefs.getLong("highlightDiffusionStrengthBits", 0L));
            settings.setHighlightDiffusion(Double.isFinite(decodedStrength) ? decodedStrength : 0);
        }
        
        return settings;
    }

    public void saveSettings(final CameraAssistSettings settings) {

        // Copies the overlays into a new LinkedHashSet so the stored set is not the settings
        // object's own collection.
        final Set<String> activeOverlays = new LinkedHashSet<>(Collections.unmodifiableSet(
            new LinkedHashSet<>(settings.enabledOverlays
        )));

        final List<String> controls = settings.getSelectedProControls();
        final StringBuilder builder = new StringBuilder();
        
        // Ids are joined with commas and no escaping, so an id containing a comma or outer spaces
        // would not load back unchanged.
        for (final String id : controls) {
        
            if (builder.length() > 0) {
                builder.append(',');
            }
            
            builder.append(id);
        }

        prefs.edit()
                .putInt("schemaVersion", 1)
                .putBoolean("enabled", settings.enabled)
                .putStringSet("enabledOverlays", activeOverlays)
                .putString("pinnedControls", builder.toString())
                .putString("originalCaptureStyle", settings.originalCaptureStyle)
                
                // The strength is stored as the raw bits of the double.
                .putLong("highlightDiffusionStrengthBits", Double.doubleToRawLongBits(settings.highlightDiffusion))
                .apply();
    }
    
    
    public void saveEntitlement(final boolean active, final int sourceId, final long checkedAt,
            final Long expiresAt, final BillingPeriod period,
            final String productId, final String store) {

        // Clamped to at least 1 so the stored check time always passes the checkedAt > 0 test in
        // isEntitlementActive.
        final long safeCheckedAt = Math.max(1L, checkedAt);
        final String source = ConstantLookups.getPurchaseSource(sourceId);
        final SharedPreferences.Editor editor = prefs.edit()
                .putInt("entitlementVersion", 2)
                .putBoolean("entitlementActive", active)
                .putString("entitlementSource", source)
                .putLong("entitlementCheckedAt", safeCheckedAt)
                .putLong("entitlementMaxStaleAt", computeStaleTime(safeCheckedAt));
        // An expiry is kept only for an active entitlement; otherwise any old one is removed.
        if (active && expiresAt != null) editor.putLong("entitlementExpiresAt", expiresAt);
        else editor.remove("entitlementExpiresAt");
        // The plan is only ever written here, so an inactive save keeps the last plan, while the
        // product id and store are removed.
        if (active && period != null) editor.putString("plan", period.name());
        if (active && productId != null && !productId.trim().isEmpty()) editor.putString("entitlementProductId", productId.trim());
        else if (!active) editor.remove("entitlementProductId");
        if (active && store != null && !store.trim().isEmpty()) editor.putString("entitlementStore", store.trim());
        else if (!active) editor.remove("entitlementStore");
        editor.apply();
    }

    public void checkEntitlement(final boolean serverActive, final Long expiresAt,
            final String productId, final String store, final long checkedAt) {

        final long safeCheckedAt = Math.max(1L, checkedAt);
        // Results older than the stored check are ignored; an equal timestamp still overwrites.
        if (prefs.getLong("entitlementCheckedAt", 0L) > safeCheckedAt) return;
        BillingPeriod period = null;
        if (productId != null) {
            final String normalized = productId.trim().toLowerCase(Locale.US);
            // The period is guessed from the trimmed, lowercased id, tested in the order lifetime,
            // annual, monthly; e.g. "Pro.Annual" becomes ANNUAL, and an id matching none leaves
            // the period null, so no plan is written.
            if (normalized.endsWith(".lifetime") || normalized.contains("lifetime")) period = BillingPeriod.LIFETIME;
            else if (normalized.endsWith(".annual") || normalized.contains("annual") || normalized.contains("365")) period = BillingPeriod.ANNUAL;
            else if (normalized.endsWith(".monthly") || normalized.contains("monthly") || normalized.contains("30_days")) {
                period = BillingPeriod.MONTHLY;
            }
        }
        // Server results are saved with source id 2.
        saveEntitlement(serverActive, 2, safeCheckedAt, expiresAt, period, productId, store);
    }
    
    public static long computeStaleTime(final long checkedAt) {
    
        // Non-positive check times get deadline 0, which isEntitlementActive treats as stale.
        if (checkedAt <= 0L) {
            return 0L;
        }
        
        // Saturates instead of overflowing; otherwise the result is checkedAt plus 259,200,000,
        // e.g. 1,000 gives 259,201,000.
        if (checkedAt > Long.MAX_VALUE - STALE_ENTITLEMENT_MS) {
            return Long.MAX_VALUE;
        }
        
        return checkedAt + STALE_ENTITLEMENT_MS;
    }


    public static String sanitizeSource(final String stack) {
        // Null or blank input becomes "unknown"; other input is trimmed before replaceChars is
        // applied with ".".
        final String safe = stack != null && !stack.trim().isEmpty() ? stack.trim() : "unknown";
        final String replace = ".";
        return ShapeFactory.replaceChars(safe, replace);
    }
    
    
    public static String stringOrEmpty(final Object log) {
        return log == null ? "" : log.toString();
    }
}
