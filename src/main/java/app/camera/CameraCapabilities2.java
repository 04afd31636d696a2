/*
 * Builds read-only, insertion-ordered maps keyed by camera identifier from readers. The maps hold
 * either per-camera lens, setting-control and source-name profiles, or exposure values, or zoom
 * factors. Each parse method walks a "cameras" array and skips entries it cannot use. It fills a
 * LinkedHashMap and hands it to the constructor, which stores a read-only copy. getInstance lazily
 * builds one shared profile instance from two bundled recipe files through parseProfiles, and
 * getProfile looks a camera up in it. readStringList is the shared helper that keeps only the
 * string elements of an array.
 */
package app.camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;


public final class CameraCapabilities2 {
   /**
    * Holds the shared profile instance. It is volatile so that the unsynchronized read in
    * getInstance sees a fully built object published by another thread.
    */
   public static volatile CameraCapabilities2 instance;
   /**
    * Read-only map from camera identifier to a TripleList, Double or Float, depending on which
    * parser built it. Iteration follows the order in which entries were inserted.
    */
   public final Map entries;

   // kind tells which parser built the map: 0 camera profiles, 1 EV values, 2 zoom factors
   public CameraCapabilities2(Map source, int kind) {
      // Every branch stores the same thing: a LinkedHashMap copy of source wrapped read-only.
      // Later changes to source therefore do not show through.
      switch (kind) {
         case 1:
            this.entries = Collections.unmodifiableMap(new LinkedHashMap(source));
            return;
         case 2:
            this.entries = Collections.unmodifiableMap(new LinkedHashMap(source));
            return;
         default:
            this.entries = Collections.unmodifiableMap(new LinkedHashMap(source));
            return;
      }
   }

   /**
    * Double-checked lazy initialization. The fast path returns the published instance without
    * locking. Otherwise the class lock is taken and instance is re-read, so only one thread loads
    * the files. If opening or parsing fails with an IOException or RuntimeException, an empty
    * instance is stored instead. The failure is thus cached, and later calls return the empty
    * instance without retrying.
    */
   public static CameraCapabilities2 getInstance(LocalizedActivity activity) {
      CameraCapabilities2 current = instance;
      if (current != null) {
         return current;
      }

      synchronized (CameraCapabilities2.class) {
         current = instance;
         if (current == null) {
            // Try-with-resources closes both streams and both readers whether parsing succeeds or
            // throws.
            try (InputStream capabilitiesStream = ProtectedResources.openResource(activity, "CCDCamera/Resources/Recipes/camera_capabilities.json");
                 InputStream samplesStream = ProtectedResources.openResource(activity, "CCDCamera/Resources/Recipes/camera_samples.json");
                 InputStreamReader capabilitiesReader = new InputStreamReader(capabilitiesStream, StandardCharsets.UTF_8);
                 InputStreamReader samplesReader = new InputStreamReader(samplesStream, StandardCharsets.UTF_8)) {
               current = parseProfiles(capabilitiesReader, samplesReader);
            } catch (IOException | RuntimeException e) {
               current = new CameraCapabilities2(Collections.EMPTY_MAP, 0);
            }

            instance = current;
         }
      }

      return current;
   }

   /**
    * Keeps each object entry whose identifier and ev keys are both present and are not I1.s_2
    * values, whose identifier is not blank, and whose ev is finite. Values are stored as boxed
    * Doubles. A repeated identifier overwrites the earlier value but keeps its original position.
    * Without a cameras array the result is empty.
    */
   public static CameraCapabilities2 parseExposureValues(InputStreamReader reader) {
      I1.t_2 root = w0.a_2.p(reader).asObject();
      Map values = new LinkedHashMap();
      I1.p_2 cameras = root.getArray("cameras");
      if (cameras != null) {
         ArrayList items = cameras.items;
         int size = items.size();
         for (int i = 0; i < size; i++) {
            I1.q_2 element = (I1.q_2) items.get(i);
            if (!(element instanceof I1.t_2)) {
               continue;
            }

            I1.t_2 camera = element.asObject();
            if (camera.members.containsKey("identifier") && camera.members.containsKey("ev")
                  && !(camera.get("identifier") instanceof I1.s_2)
                  && !(camera.get("ev") instanceof I1.s_2)) {
               String identifier = camera.get("identifier").asString();
               double ev = camera.get("ev").asDouble();
               if (identifier != null && !identifier.trim().isEmpty() && Double.isFinite(ev)) {
                  values.put(identifier, ev);
               }
            }
         }
      }

      return new CameraCapabilities2(values, 1);
   }

   /**
    * Combines two documents. The samples document gives each camera's source names; the
    * capabilities document gives its lenses and setting controls. Each capabilities camera becomes
    * one TripleList. Unlike the other parsers, elements here are not type-checked, so any
    * RuntimeException raised while reading an entry ends the whole parse.
    */
   public static CameraCapabilities2 parseProfiles(InputStreamReader capabilitiesReader, InputStreamReader samplesReader) {
      I1.t_2 capabilities = w0.a_2.p(capabilitiesReader).asObject();
      I1.t_2 samples = w0.a_2.p(samplesReader).asObject();
      // The fallbackSources array takes precedence. The single fallbackSource value is used only
      // when that array is absent or holds no strings.
      List fallbackSources = readStringList(samples.getArray("fallbackSources"));
      if (fallbackSources.isEmpty() && samples.members.containsKey("fallbackSource")) {
         fallbackSources = Collections.singletonList(samples.get("fallbackSource").asString());
      }

      Map sourcesByCamera = new LinkedHashMap();
      I1.p_2 sampleCameras = samples.getArray("cameras");
      if (sampleCameras != null) {
         ArrayList items = sampleCameras.items;
         int size = items.size();
         for (int i = 0; i < size; i++) {
            I1.t_2 camera = ((I1.q_2) items.get(i)).asObject();
            String identifier = camera.get("identifier").asString();
            List sources = readStringList(camera.getArray("sourceNames"));
            // A camera with no usable sourceNames inherits the fallback list. Each stored list is
            // a fresh ArrayList copy, and a repeated identifier replaces the earlier one.
            if (sources.isEmpty()) {
               sources = fallbackSources;
            }

            sourcesByCamera.put(identifier, new ArrayList(sources));
         }
      }

      Map profiles = new LinkedHashMap();
      I1.p_2 cameras = capabilities.getArray("cameras");
      if (cameras != null) {
         ArrayList items = cameras.items;
         int size = items.size();
         for (int i = 0; i < size; i++) {
            I1.t_2 camera = ((I1.q_2) items.get(i)).asObject();
            String identifier = camera.get("identifier").asString();

            ArrayList lenses = new ArrayList();
            I1.p_2 lensArray = camera.getArray("lenses");
            if (lensArray != null) {
               ArrayList lensItems = lensArray.items;
               if (lensItems.size() > 0) {
                  // a non-empty lens list always starts with the "no lens" entry
                  lenses.add(new LensType("none", "\u5173\u95ed\u9644\u4ef6", "lens_none", false));
                  int lensCount = lensItems.size();
                  for (int j = 0; j < lensCount; j++) {
                     I1.t_2 lens = ((I1.q_2) lensItems.get(j)).asObject();
                     // A lens is flagged pro only when accessLevel exists and
                     // util.ListUtil.hasStringValue matches "pro". A missing key gives false.
                     lenses.add(new LensType(lens.get("id").asString(), lens.get("label").asString(), lens.get("iconName").asString(),
                           lens.members.containsKey("accessLevel") && util.ListUtil.hasStringValue(lens, "accessLevel", "pro")));
                  }
               }
            }

            ArrayList controls = new ArrayList();
            I1.p_2 controlArray = camera.getArray("settingControls");
            if (controlArray != null) {
               ArrayList controlItems = controlArray.items;
               int controlCount = controlItems.size();
               for (int j = 0; j < controlCount; j++) {
                  I1.t_2 control = ((I1.q_2) controlItems.get(j)).asObject();
                  // Each control keeps only the string elements of its features array, or an empty
                  // list when it has none.
                  controls.add(new SettingOptionModel(control.get("id").asString(), control.get("label").asString(), control.get("iconName").asString(),
                        readStringList(control.getArray("features"))));
               }
            }

            List sources;
            // Cameras found in the samples document use that stored list. All others get a new
            // copy of fallbackSources, because the empty default here is always replaced.
            if (sourcesByCamera.containsKey(identifier)) {
               sources = (List) sourcesByCamera.get(identifier);
            } else {
               List defaults = Collections.EMPTY_LIST;
               if (defaults.isEmpty()) {
                  defaults = fallbackSources;
               }

               sources = new ArrayList(defaults);
            }

            profiles.put(identifier, new TripleList(lenses, controls, sources));
         }
      }

      return new CameraCapabilities2(profiles, 0);
   }

   /**
    * Applies the same key, I1.s_2 and blank-identifier checks as parseExposureValues, and also
    * requires a finite, positive focal length. Example: 50 gives 50/24 ≈ 2.083 unchanged; 12 gives
    * 0.5; 300 gives 12.5, which is clamped to 10.
    */
   public static CameraCapabilities2 parseZoomFactors(InputStreamReader reader) {
      I1.t_2 root = w0.a_2.p(reader).asObject();
      Map factors = new LinkedHashMap();
      I1.p_2 cameras = root.getArray("cameras");
      if (cameras != null) {
         ArrayList items = cameras.items;
         int size = items.size();
         for (int i = 0; i < size; i++) {
            I1.q_2 element = (I1.q_2) items.get(i);
            if (!(element instanceof I1.t_2)) {
               continue;
            }

            I1.t_2 camera = element.asObject();
            if (camera.members.containsKey("identifier") && camera.members.containsKey("focusLength")
                  && !(camera.get("identifier") instanceof I1.s_2)
                  && !(camera.get("focusLength") instanceof I1.s_2)) {
               String identifier = camera.get("identifier").asString();
               float focalLength = camera.get("focusLength").asFloat();
               if (identifier != null && !identifier.trim().isEmpty() && Float.isFinite(focalLength) && !(focalLength <= 0.0F)) {
                  // zoom factor relative to a 24 mm base, clamped to 0.5x..10x
                  float factor = focalLength / 24.0F;
                  // Guards against a quotient that rounds to zero, such as one from a tiny
                  // positive length, by resetting it to 1.0.
                  if (!Float.isFinite(factor) || !(factor > 0.0F)) {
                     factor = 1.0F;
                  }

                  factors.put(identifier, Math.max(0.5F, Math.min(10.0F, factor)));
               }
            }
         }
      }

      return new CameraCapabilities2(factors, 2);
   }

   /**
    * For a null array, returns a shared immutable empty list. Otherwise it returns a new mutable
    * list holding, in order, only the elements that are I1.v_2 instances whose value is a String.
    * Other elements are dropped silently.
    */
   public static List readStringList(I1.p_2 array) {
      if (array == null) {
         return Collections.EMPTY_LIST;
      } else {
         ArrayList values = new ArrayList();
         ArrayList items = array.items;
         int size = items.size();
         for (int i = 0; i < size; i++) {
            I1.q_2 element = (I1.q_2) items.get(i);
            if (element instanceof I1.v_2 && element.asPrimitive().value instanceof String) {
               values.add(element.asString());
            }
         }

         return values;
      }
   }

   /**
    * Meant for the profile instance, since the cast expects TripleList values. An unknown
    * identifier yields a new TripleList of three empty lists rather than null, and that list is
    * not added to the map.
    */
   public TripleList getProfile(String identifier) {
      TripleList profile = (TripleList) this.entries.get(identifier);
      if (profile == null) {
         List empty = Collections.EMPTY_LIST;
         profile = new TripleList(empty, empty, empty);
      }

      return profile;
   }
}
