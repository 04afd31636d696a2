/*
 * Checks initial RAW decode values and builds an immutable settings record from them. Each
 * argument is checked before its field is assigned, using the Fingerprints helpers or an explicit
 * IllegalArgumentException. The decoder ID, decoder version and schema version come from the class
 * constants rather than from callers.
 */
package app.camera;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/** Validated initial RAW decode settings. */
public final class RawDecodeSettings {
  static final String DECODER_ID = "mm-camera2-bayer-raw";
  static final String DECODER_VERSION = "camera2-raw16-v6";
  static final int EDIT_SCHEMA_VERSION = 51;

  public final double initialTemperature;
  public final double initialTint;
  public final double baselineExposure;
  public final int nativeWidth;
  public final int nativeHeight;
  public final int orientation;
  public final boolean enabled;
  public final String decoderId;
  public final String decoderVersion;
  public final Set supportedDecoderVersions;
  public final int schemaVersion;
  public final String defaultFingerprint;
  public final String payloadFingerprint;

  public RawDecodeSettings(
      double initialTemperature, double initialTint, double baselineExposure,
      int nativeWidth, int nativeHeight, int orientation, boolean enabled,
      String defaultFingerprint, String payloadFingerprint) {
    Set versions = Collections.EMPTY_SET;
    // Temperature must lie between 2,000 and 50,000, and tint between -150 and 150.
    Fingerprints.requireRange(
        initialTemperature, 2_000d, 50_000d, "initial RAW temperature");
    this.initialTemperature = initialTemperature;
    Fingerprints.requireRange(
        initialTint, -150d, 150d, "initial RAW tint");
    this.initialTint = initialTint;
    Fingerprints.requireFinite(
        baselineExposure, "initial RAW baseline exposure");
    this.baselineExposure = baselineExposure;
    // Both dimensions must be at least 1, so a zero width is rejected.
    if (nativeWidth <= 0 || nativeHeight <= 0) {
      throw new IllegalArgumentException("RAW native dimensions must be positive");
    }
    // Only exact quarter turns pass, so -90 or 360 is rejected rather than normalized.
    boolean normalized = orientation == 0 || orientation == 90
        || orientation == 180 || orientation == 270;
    if (!normalized) {
      throw new IllegalArgumentException(
          "RAW orientation must be a normalized quarter turn");
    }
    this.nativeWidth = nativeWidth;
    this.nativeHeight = nativeHeight;
    this.orientation = orientation;
    this.enabled = enabled;
    Fingerprints.requireIdentifier(DECODER_ID, "RAW decoder ID");
    decoderId = DECODER_ID;
    Fingerprints.requireIdentifier(DECODER_VERSION, "RAW decoder version");
    decoderVersion = DECODER_VERSION;
    if (versions == null) {
      throw new IllegalArgumentException(
          "RAW supported decoder versions are required");
    }
    // Each version is checked, then the list is sorted and placed in a LinkedHashSet, so the
    // unmodifiable view iterates in sorted order.
    ArrayList copied = new ArrayList();
    Iterator iterator = versions.iterator();
    while (iterator.hasNext()) {
      String version = (String) iterator.next();
      Fingerprints.requireIdentifier(version, "supported RAW decoder version");
      copied.add(version);
    }
    Collections.sort(copied);
    supportedDecoderVersions = Collections.unmodifiableSet(
        new LinkedHashSet(copied));
    // Fixed at 51 for every instance, independent of the constructor arguments.
    schemaVersion = EDIT_SCHEMA_VERSION;
    // Each fingerprint field keeps the value returned by Fingerprints.requireText.
    this.defaultFingerprint = Fingerprints.requireText(
        defaultFingerprint, "RAW decoder-default fingerprint");
    this.payloadFingerprint = Fingerprints.requireText(
        payloadFingerprint, "RAW payload fingerprint");
  }
}
