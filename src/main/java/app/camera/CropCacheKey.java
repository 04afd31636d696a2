package app.camera;

import java.io.IOException;

import app.camera.state.CaptureProfile;

/** Cache key for crop parameters bound to a reference crop geometry. */
public final class CropCacheKey extends CacheKey
{
	public final String fingerprint;
	public final CropGeometry geometry;
	public final String geometryFingerprint;

	public CropCacheKey(
		CaptureProfile profile,
		Animations.SizeInfo source,
		Animations.SizeInfo target,
		String fingerprint,
		CropGeometry geometry
	) throws IOException
	{
		// Both inputs are checked before the superclass call, so a bad fingerprint or a null or
		// mismatched geometry throws IOException and never yields a key.
		String checkedFingerprint = Fingerprints.requireFingerprint(fingerprint, "crop parameter fingerprint");
		if(geometry == null) throw new IOException("Reference crop geometry is missing");
		geometry.validateImages(source, target);
		String geometryKey = geometry.geometryKey;
		// The key text contains both fingerprints, so changing either one gives a different key.
		super(2, profile, source, target, "crop-parameters:" + checkedFingerprint + "\ncrop-geometry:" + geometryKey);
		this.fingerprint = checkedFingerprint;
		this.geometry = geometry;
		this.geometryFingerprint = geometryKey;
	}
}
