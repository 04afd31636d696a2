/*
 * Checks an old-film recipe catalog for one shader and, if its frame operations have the expected
 * shape, returns a selector over the top frame's three assets. Shaders without the "ofm_" prefix
 * get null. parse reads the whole metadata buffer as UTF-8 text, finds the recipe under "recipes"
 * by shader name, and walks its operations, throwing an IOException from contractError on any
 * deviation. The require helpers and isBorderGated check that a member is present and has the
 * right type before reading it. pickAsset then hashes a salt onto one of the assets, or returns
 * null.
 */
package app.camera;

import util.ListUtil;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public final class OldFilmAssetSelector {
	/**
	 * A random argument equal to this value makes pickAsset return null when null results are
	 * allowed.
	 */
	static final int NULL_INDEX = 0;

	/**
	 * Asset names for pickAsset. parse fills this with exactly three distinct non-empty strings,
	 * so indices 0 to 2 exist.
	 */
	public final List assets;
	public final boolean allowNull;

	public OldFilmAssetSelector(ArrayList assets) {
		this.assets = ListUtil.copyList(assets);
		allowNull = true;
	}

	public String pickAsset(int random, long salt) {
		if (allowNull && random == NULL_INDEX) return null;
		// Four of the six hash buckets fall back to the first asset.
		int hashed = mix(mix(mix((int) salt)));
		// The hash is read as unsigned before the modulo, so a negative int still lands in 0..5.
		// For example, bucket 4 picks index 1 and bucket 5 picks index 2.
		int unsigned = (int) (Integer.toUnsignedLong(hashed) % 6L);
		int index = unsigned < 4 ? 0 : unsigned - 3;
		return (String) assets.get(index);
	}

	/**
	 * Three xorshift steps. A zero input is swapped for a fixed nonzero seed because zero would
	 * otherwise stay zero through every shift.
	 */
	public static int mix(int value) {
		int state = value == 0 ? 0x9E3779B9 : value;
		state ^= state << 13;
		state ^= state >>> 17;
		return state ^ (state << 5);
	}

	public static OldFilmAssetSelector parse(ByteBuffer recipeMetadata, String shader) throws IOException {
		if (!shader.startsWith("ofm_")) return null;
		// Reads from a duplicate rewound to position 0, so everything up to the limit is read
		// whatever the caller's position was, and the caller's own position is not moved.
		ByteBuffer source = recipeMetadata.duplicate();
		((Buffer) source).position(0);
		byte[] bytes = new byte[source.remaining()];
		source.get(bytes);
		I1.t_2 recipe;
		// A RuntimeException from parsing or lookup becomes a malformed-catalog IOException. A
		// missing "recipes" member or shader entry leaves recipe null, which fails the check
		// below.
		try {
			I1.t_2 root = w0.a_2.q(new String(bytes, StandardCharsets.UTF_8)).h();
			I1.t_2 recipes = root.s("recipes");
			recipe = recipes == null ? null : recipes.s(shader);
		} catch (RuntimeException error) {
			throw new IOException("OldFilm selective asset contract changed: malformed recipe catalog", error);
		}
		if (recipe == null || !recipe.a.containsKey("operations") || !(recipe.q("operations") instanceof I1.p_2))
			throw contractError("missing operations");
		I1.t_2 firstLayer = null;
		I1.t_2 secondLayer = null;
		// The first ofm_frame is the bottom layer, the second is the top layer, and a third is
		// rejected. Before the top frame only masked_blur and lut may appear; after it, any type
		// passes.
		for (Object value : recipe.r("operations").a) {
			I1.q_2 element = (I1.q_2) value;
			if (!(element instanceof I1.t_2)) throw contractError("non-object operation");
			I1.t_2 operation = element.h();
			String type = requireString(operation, "type");
			if ("ofm_frame".equals(type)) {
				if (firstLayer == null) {
					if (requireString(operation, "asset").isEmpty()) throw contractError("bottom frame asset is empty");
					I1.p_2 integers = requireArrayField(operation, "integers");
					// The bottom layer's integers array needs at least two entries, and its first
					// entry must be a number equal to zero.
					if (integers.a.size() < 2 || !(integers.p(0) instanceof I1.v_2) ||
						!(integers.p(0).i().a instanceof Number) || integers.p(0).f() != 0)
						throw contractError("bottom frame layer is missing or nonzero");
					if (!isBorderGated(operation)) throw contractError("bottom frame is not gated by border state");
					firstLayer = operation;
				} else if (secondLayer == null) {
					secondLayer = operation;
				} else {
					throw contractError("more than two ofm_frame operations");
				}
			} else if (secondLayer == null && !"masked_blur".equals(type) && !"lut".equals(type)) {
				throw contractError("unmodeled operation precedes top frame: " + type);
			}
		}
		if (firstLayer == null) throw contractError("missing bottom ofm_frame operation");
		if (secondLayer == null) throw contractError("missing top ofm_frame operation");
		I1.p_2 integers = requireArrayField(secondLayer, "integers");
		// Mirrors the bottom check, except that here the first integer must be numeric and
		// nonzero.
		if (integers.a.size() < 2 || !(integers.p(0) instanceof I1.v_2) ||
			!(integers.p(0).i().a instanceof Number) || integers.p(0).f() == 0)
			throw contractError("top frame layer is missing or zero");
		if (!isBorderGated(secondLayer)) throw contractError("top frame is not gated by border state");
		I1.p_2 sequence = requireArrayField(secondLayer, "asset_sequence");
		if (sequence.a.size() != 3)
			throw contractError("top frame asset count is " + sequence.a.size());
		ArrayList assets = new ArrayList(sequence.a.size());
		HashSet seen = new HashSet<>();
		for (Object value : sequence.a) {
			I1.q_2 element = (I1.q_2) value;
			if (!(element instanceof I1.v_2) || !(element.i().a instanceof String))
				throw contractError("top frame sequence contains a non-string asset");
			String asset = element.k();
			// HashSet.add returns false for a repeat, so an asset listed twice is rejected along
			// with empty names.
			if (asset.isEmpty() || !seen.add(asset)) throw contractError("invalid top frame asset: " + asset);
			assets.add(asset);
		}
		return new OldFilmAssetSelector(assets);
	}

	/**
	 * Throws when requires_border is absent or not a boolean. Otherwise it returns the value, and
	 * parse treats false as a contract error.
	 */
	public static boolean isBorderGated(I1.t_2 operation) throws IOException {
		if (!operation.a.containsKey("requires_border") ||
			!(operation.q("requires_border") instanceof I1.v_2) ||
			!(operation.q("requires_border").i().a instanceof Boolean))
			throw contractError("missing boolean requires_border");
		return operation.q("requires_border").c();
	}

	/**
	 * Returns the member's string value after checking that the member exists and holds a string;
	 * otherwise it throws an error naming the member.
	 */
	public static String requireString(I1.t_2 object, String member) throws IOException {
		if (!object.a.containsKey(member) || !(object.q(member) instanceof I1.v_2) ||
			!(object.q(member).i().a instanceof String))
			throw contractError("missing string " + member);
		return object.q(member).k();
	}

	public static I1.p_2 requireArrayField(I1.t_2 object, String member) throws IOException {
		if (!object.a.containsKey(member) || !(object.q(member) instanceof I1.p_2))
			throw contractError("missing " + member);
		return object.r(member);
	}

	/**
	 * Builds the IOException without throwing it. Callers throw the returned value, so every
	 * message starts with the same contract prefix.
	 */
	public static IOException contractError(String reason) {
		return new IOException("OldFilm selective asset contract changed: " + reason);
	}

	/**
	 * Stores the list as given and lets the caller decide whether a random value of 0 may yield
	 * null.
	 */
	public OldFilmAssetSelector(List assets, boolean allowNull) {
		this.assets = assets;
		this.allowNull = allowNull;
	}
}
