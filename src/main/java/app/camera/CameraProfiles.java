/*
 * Builds a read-only, insertion-ordered map from camera identifier to a lens category and looks
 * entries up by name. load walks the "cameras" list taken from the object returned by
 * w0.a_2.p(...).h(). It keeps only entries that have both an identifier and a deviceType and whose
 * type name contains one of the known lens substrings. Both constructors copy their argument into
 * a new LinkedHashMap before wrapping it, so later changes to the caller's map do not show
 * through.
 */
package app.camera;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractMap;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class CameraProfiles {
    public final Map profiles;

    public CameraProfiles(Map profiles) {
        LinkedHashMap copy = new LinkedHashMap(profiles);
        this.profiles = Collections.unmodifiableMap(copy);
    }

    public static CameraProfiles load(InputStreamReader resourceReader) {
        I1.q_2 parsed = w0.a_2.p(resourceReader);
        I1.t_2 object = parsed.h();
        // Declared as AbstractMap, so the final new CameraProfiles(map) call binds to the Map
        // constructor, not the LinkedHashMap one.
        AbstractMap map = new LinkedHashMap();
        I1.p_2 cameras = object.r("cameras");

        if (cameras != null) {
            Iterator iterator = cameras.a.iterator();
            while (iterator.hasNext()) {
                I1.q_2 entry = (I1.q_2) iterator.next();
                if (!(entry instanceof I1.t_2)) continue;
                I1.t_2 camera = entry.h();
                if (!camera.a.containsKey("identifier")
                        || !camera.a.containsKey("deviceType")) continue;
                I1.q_2 type = camera.q("deviceType");
                if (type instanceof I1.s_2) continue;

                String name = camera.q("deviceType").k();
                String mapped = null;
                // Checks run in order and the first match wins. A name containing both Telephoto
                // and Dual maps to telephoto, BuiltInDualWideCamera matches only Dual and maps to
                // wide, and names matching nothing are dropped.
                if (name != null) {
                    if (name.contains("UltraWide")) mapped = "ultra_wide";
                    else if (name.contains("Telephoto")) mapped = "telephoto";
                    else if (name.contains("WideAngle") || name.contains("Dual") || name.contains("Triple"))
                        mapped = "wide";
                    else if (name.contains("Front") || name.contains("TrueDepth"))
                        mapped = "front";
                }

                if (mapped != null) {
                    // A repeated identifier overwrites the earlier category but keeps its first
                    // position in the LinkedHashMap order.
                    map.put(camera.q("identifier").k(), mapped);
                }
            }
        }
        return new CameraProfiles(map);
    }

    /**
     * An unknown name, or one that load mapped to a lens category, raises a catalog error instead
     * of returning null.
     */
    public I1.p_2 getMetadataProfile(String name) throws IOException {
        if (!(profiles.get(name) instanceof CameraProfile entry)) {
            throw ReferenceCatalog.catalogError("typed Reference profile is unavailable: " + name);
        }
        return entry.operationTemplates;
    }

    /**
     * Uses the same lookup rule as getMetadataProfile, but returns the entry's identity instead of
     * its operation templates.
     */
    public I1.t_2 getTreeProfile(String name) throws IOException {
        if (!(profiles.get(name) instanceof CameraProfile entry)) {
            throw ReferenceCatalog.catalogError("typed Reference profile is unavailable: " + name);
        }
        return entry.identity;
    }

    public CameraProfiles(LinkedHashMap profiles) {
        this.profiles = Collections.unmodifiableMap(new LinkedHashMap(profiles));
    }
}
