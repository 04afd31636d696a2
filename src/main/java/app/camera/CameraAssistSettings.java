/*
 * Holds the camera assist options: an on/off flag, the active overlays, up to three pro controls,
 * a capture style and a highlight diffusion strength. Single-value setters and updateOverlay throw
 * IllegalArgumentException on unknown names, while the two bulk setters silently drop unknown
 * entries. Every overlay change goes through updateOverlay, which keeps at most one of zebra,
 * waveform and false_color on and keeps enabledOverlays in overlayOptions order. The fields are
 * public, so writes that skip the setters are not checked.
 */
package app.camera;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class CameraAssistSettings {
    /**
     * Both the allow-list for overlay names and the display order that updateOverlay rebuilds
     * enabledOverlays into.
     */
    public static final List overlayOptions = Collections.unmodifiableList(Arrays.asList("histogram", "zebra", "waveform", "false_color", "focus_peaking"));
    public static final List proControlOptions = Collections.unmodifiableList(Arrays.asList("iso", "shutter", "white_balance", "manual_focus", "shutter_angle", "timecode", "audio_meter"));
    public final LinkedHashSet enabledOverlays = new LinkedHashSet();
    public final ArrayList selectedProControls = new ArrayList();
    public String originalCaptureStyle = "standard";
    public boolean enabled = false;
    public double highlightDiffusion;

    public CameraAssistSettings() {
    }

    /**
     * The overlays and controls are copied into this instance's own set and list, so later edits
     * to either object do not show in the other.
     */
    public CameraAssistSettings(CameraAssistSettings cameraAssistSettings) {
        this.enabled = cameraAssistSettings.enabled;
        this.enabledOverlays.addAll(cameraAssistSettings.enabledOverlays);
        this.selectedProControls.addAll(cameraAssistSettings.selectedProControls);
        this.originalCaptureStyle = cameraAssistSettings.originalCaptureStyle;
        this.highlightDiffusion = cameraAssistSettings.highlightDiffusion;
    }

    /**
     * A name outside overlayOptions throws rather than answering false.
     */
    public final boolean isOverlayEnabled(String str) {
        if (!overlayOptions.contains(str)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown Creator overlay ", str));
        }
        return this.enabledOverlays.contains(str);
    }

    public final List getSelectedProControls() {
        // A read-only snapshot: callers cannot change the selection through it and do not see
        // later changes.
        return Collections.unmodifiableList(new ArrayList(this.selectedProControls));
    }

    public final void setEnabledOverlays(Set set) {
        // Clearing first means an empty set turns every overlay off. Since each name goes through
        // updateOverlay, a set holding several of zebra, waveform and false_color keeps only the
        // one its iterator yields last.
        this.enabledOverlays.clear();
        Iterator it = set.iterator();
        while (it.hasNext()) {
            String str = (String) it.next();
            if (overlayOptions.contains(str)) {
                updateOverlay(str, true);
            }
        }
    }

    // Keeps known, distinct controls in the given order, at most three.
    public final void setSelectedProControls(ArrayList arrayList) {
        ArrayList arrayList2 = this.selectedProControls;
        arrayList2.clear();
        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            String str = (String) arrayList.get(i);
            // Example: [iso, iso, focus, shutter, timecode, audio_meter] gives [iso, shutter,
            // timecode]; the second iso is a duplicate, focus is unknown, and audio_meter comes
            // after the cap of three.
            if (proControlOptions.contains(str) && !arrayList2.contains(str) && arrayList2.size() < 3) {
                arrayList2.add(str);
            }
        }
    }

    public final void setHighlightDiffusion(double d) {
        if (!Double.isFinite(d)) {
            throw new IllegalArgumentException("Highlight diffusion strength must be finite");
        }
        // Rounds to the nearest 0.05 (Math.rint sends ties to the even step), then clamps to 0 to
        // 1. Example: 0.37 becomes 7.4, rounds to 7, gives 0.35; 1.3 clamps to 1.0 and -0.2 to
        // 0.0. NaN is rejected first because it would pass through min and max unchanged.
        this.highlightDiffusion = Math.max(0.0d, Math.min(1.0d, Math.rint(d * 20.0d) / 20.0d));
    }

    public final void setOriginalCaptureStyle(String str) {
        // null matches none of the three names and is rejected too.
        if (!"standard".equals(str) && !"natural_negative".equals(str) && !"street_snap".equals(str)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown original capture style ", str));
        }
        this.originalCaptureStyle = str;
    }

    public final void updateOverlay(String str, boolean z) {
        if (!overlayOptions.contains(str)) {
            throw new IllegalArgumentException(ConstantLookups.concatStrings("Unknown Creator overlay ", str));
        }
        AbstractCollection linkedHashSet = this.enabledOverlays;
        // zebra, waveform and false color are mutually exclusive
        if (z && ("zebra".equals(str) || "waveform".equals(str) || "false_color".equals(str))) {
            linkedHashSet.remove("zebra");
            linkedHashSet.remove("waveform");
            linkedHashSet.remove("false_color");
        }
        // Disabling removes only the named overlay; only enabling one of the exclusive group
        // clears the others.
        if (z) {
            linkedHashSet.add(str);
        } else {
            linkedHashSet.remove(str);
        }
        // restore the canonical overlay order
        AbstractCollection linkedHashSet2 = new LinkedHashSet();
        // Example: enabling focus_peaking and then histogram leaves the set as [histogram,
        // focus_peaking].
        for (String str2 : (List<String>) overlayOptions) {
            if (linkedHashSet.contains(str2)) {
                linkedHashSet2.add(str2);
            }
        }
        linkedHashSet.clear();
        linkedHashSet.addAll(linkedHashSet2);
    }
}
