/*
 * Builds a receipt key that joins a checked crop-parameter fingerprint with the key of a reference
 * crop geometry. The public constructor checks the fingerprint through
 * Fingerprints.requireFingerprint. It checks the geometry through checkedGeometry, which requires
 * a non-null geometry valid for both images. It then delegates to the private constructor, which
 * passes the combined "crop-parameters:" and "crop-geometry:" text to ExternalStageReceipt.
 */
package app.camera;

import app.input.BitmapRecord;

import java.io.IOException;

import app.camera.state.CaptureProfile;

/** Cache key for crop parameters bound to a reference crop geometry. */
public final class CropCacheKey extends ExternalStageReceipt
{
	public final String fingerprint;
	public final CropGeometry geometry;
	public final String geometryFingerprint;

	public CropCacheKey(
		CaptureProfile profile,
		BitmapRecord source,
		BitmapRecord target,
		String fingerprint,
		CropGeometry geometry
	) throws IOException
	{
		this(profile, source, target, Fingerprints.requireFingerprint(fingerprint, "crop parameter fingerprint"),
				checkedGeometry(geometry, source, target), true);
	}

	private static CropGeometry checkedGeometry(CropGeometry geometry, BitmapRecord source, BitmapRecord target) throws IOException
	{
		// A missing geometry is reported as IOException, like any failure from validateImages, so
		// callers handle one checked exception type.
		if(geometry == null) throw new IOException("Reference crop geometry is missing");
		geometry.validateImages(source, target);
		return geometry;
	}

	/**
	 * The boolean only tells this signature apart from the public one; its value is never read.
	 */
	private CropCacheKey(CaptureProfile profile, BitmapRecord source, BitmapRecord target, String checkedFingerprint,
			CropGeometry geometry, boolean checked) throws IOException
	{
		super(2, profile, source, target, "crop-parameters:" + checkedFingerprint + "\ncrop-geometry:" + geometry.geometryKey);
		this.fingerprint = checkedFingerprint;
		this.geometry = geometry;
		this.geometryFingerprint = geometry.geometryKey;
	}
}
