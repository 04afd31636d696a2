/*
 * Turns tone-curve stage parameters into lookup tables. The three stage kinds are the automatic
 * curve, the after-LUT curve and the user curve. resolveToneCurveStage dispatches on the stage
 * name. The automatic and after-LUT branches first derive black and white levels from parameter
 * maps and histogram statistics. The automatic and user curves then pass control points through
 * the point normalizers and into buildCurveLut, which samples a spline with computeSplineSamples.
 * The after-LUT branch builds its float table directly and may add output calibration matrix
 * stages. Every check reports failure by throwing the exception built by illegalArgument, and most
 * numeric inputs go through requireFinite first.
 */
package app.camera;

import app.camera.ResolvedStages.CatalogResult;
import app.editor.DrawableFactory.ShapeFactory;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class ToneCurveResolver
{
	/**
	 * Five points on the diagonal. buildCurveLut samples this spline once per colour channel,
	 * before it applies the custom curve.
	 */
	public static final List<ControlPoint> identityPoints = pointList(new ControlPoint(0.0, 0.0), new ControlPoint(0.25, 0.25), new ControlPoint(0.5, 0.5), new ControlPoint(0.75, 0.75), new ControlPoint(1.0, 1.0));

	/**
	 * Checks that a point list is complete before normalizing it.
	 */
	public static List<ControlPoint> prepareCurvePoints(List<ControlPoint> points)
	{
		// At least two points are required before normalizing, so that a single point is rejected
		// with a clearer message than the later collapse check gives.
		if (points == null || points.size() < 2)
		{
			throw illegalArgument("tone-curve point list is incomplete");
		}

		return normalizePoints(points);
	}

	/**
	 * Points in 0..1 (rescaled from 0..255 when any coordinate is outside [-1, 1]), sorted by input,
	 * near duplicates merged (the later wins) and extended flat to inputs 0 and 1.
	 */
	public static List<ControlPoint> normalizePoints(List<ControlPoint> points)
	{
		boolean scaled = false;
		// One coordinate beyond ±1 switches the whole list to 0..255 units. For example,
		// (0,0),(128,200),(255,255) becomes about (0,0),(0.502,0.784),(1,1).
		for (ControlPoint p : points) scaled |= Math.abs(p.input) > 1.0 || Math.abs(p.output) > 1.0;
		ArrayList<ControlPoint> sorted = new ArrayList<>(points.size() + 2);
		for (ControlPoint p : points)
		{
			double x = scaled ? p.input / 255.0 : p.input;
			double y = scaled ? p.output / 255.0 : p.output;
			// Clamping here keeps every stored point inside [0, 1], which validatePoints requires
			// later.
			sorted.add(new ControlPoint(Math.max(0.0, Math.min(1.0, x)), Math.max(0.0, Math.min(1.0, y))));
		}
		// ArrayList sorting is stable, so points with exactly equal inputs keep their input order,
		// and the merge below keeps the last of them.
		sorted.sort(Comparator.comparingDouble(p -> p.input));
		ArrayList<ControlPoint> unique = new ArrayList<>(sorted.size() + 2);
		for (ControlPoint p : sorted)
		{
			if (!unique.isEmpty() && Math.abs(unique.get(unique.size() - 1).input - p.input) < 1.0E-8) unique.set(unique.size() - 1, p);
			else unique.add(p);
		}
		if (unique.size() < 2) throw illegalArgument("tone-curve inputs collapse to fewer than two unique points");
		// Both ends are extended flat. If the first point is (0.2, 0.1), then (0, 0.1) is
		// prepended, so the spline covers every level from 0 to 255.
		if (unique.get(0).input > 0.0) unique.add(0, new ControlPoint(0.0, unique.get(0).output));
		if (unique.get(unique.size() - 1).input < 1.0) unique.add(new ControlPoint(1.0, unique.get(unique.size() - 1).output));
		// After sorting and merging, this check enforces strictly increasing inputs and
		// coordinates inside [0, 1], and it rejects non-finite values.
		validatePoints(unique);
		return Collections.unmodifiableList(unique);
	}

	/**
	 * Adds a bounded output color calibration matrix blended by the given strength.
	 */
	public static void addOutputCalibrationStage(ArrayList<MatrixValues> stages, I1.t_2 calibration, double strength)
	{
		K1.o_2 fields = calibration.fields;
		// Any of these five keys suppresses the matrix stage entirely, and no error is raised in
		// that case.
		if (!fields.containsKey("redNodesIn255") && !fields.containsKey("greenNodesIn255") && !fields.containsKey("blueNodesIn255") && !fields.containsKey("displayExposureEV") && !fields.containsKey("radialExposureCompensation"))
		{
			I1.q_2 matrix = calibration.get("displayColorMatrix3x3");
			I1.q_2 bias = calibration.get("displayBiasIn255");
			if (matrix != null || bias != null)
			{
				// The matrix and the bias are both required as soon as either one is present. Each
				// must be an I1.p_2 with three elements.
				if (matrix == null || !(matrix instanceof I1.p_2) || matrix.asArray().elements.size() != 3 || bias == null || !(bias instanceof I1.p_2) || bias.asArray().elements.size() != 3)
				{
					throw illegalArgument("output color calibration must contain three matrix rows and biases");
				}

				I1.q_2 opacityElement = calibration.get("opacity");
				// The opacity defaults to 1 when it is absent or an I1.s_2. It is multiplied by
				// strength and clamped, so 0.8 × 0.5 gives 0.4.
				double opacity = clamp((opacityElement != null && !(opacityElement instanceof I1.s_2) ? numericValue(opacityElement, "output calibration opacity") : 1.0) * strength, 0.0, 1.0);
				// The 3×4 row-major layout holds each row's three coefficients at row*4+0..2 and
				// that row's bias at row*4+3.
				float[] values = new float[12];

				for (int row = 0; row < 3; row++)
				{
					I1.q_2 rowElement = matrix.asArray().get(row);
					if (!(rowElement instanceof I1.p_2) || rowElement.asArray().elements.size() != 3)
					{
						throw illegalArgument("output color calibration matrix row must have three values");
					}

					for (int column = 0; column < 3; column++)
					{
						double coefficient = numericValue(rowElement.asArray().get(column), "output calibration coefficient");
						if (Math.abs(coefficient) > 2.0)
						{
							throw illegalArgument("output calibration coefficient exceeds iOS bounds");
						}

						double identity;
						if (row == column)
						{
							identity = 1.0;
						}
						else
						{
							identity = 0.0;
						}

						// Each coefficient is blended toward the identity matrix. A diagonal
						// coefficient of 1.2 at opacity 0.5 gives 1.1, and an off-diagonal 0.2
						// gives 0.1.
						values[row * 4 + column] = (float) ((coefficient - identity) * opacity + identity);
					}

					double offset = numericValue(bias.asArray().get(row), "output calibration bias");
					if (Math.abs(offset) > 255.0)
					{
						throw illegalArgument("output calibration bias exceeds iOS bounds");
					}

					// The bias is scaled by opacity and moved from 0..255 to 0..1. A bias of 51 at
					// opacity 0.5 gives 0.1.
					values[row * 4 + 3] = (float) (offset * opacity / 255.0);
				}

				// The whole input is validated before this single add. A throw therefore leaves
				// stages unchanged, and a near-zero opacity adds nothing.
				if (opacity > 1.0E-6)
				{
					stages.add(new MatrixValues(values));
				}
			}
		}
	}

	/**
	 * Clamps a finite value to a range.
	 */
	public static double clamp(double value, double lower, double upper)
	{
		// The bounds must also be finite and ordered. Callers that pass a computed lower bound,
		// such as blackLevel + 1, keep it at or below the upper bound.
		requireFinite(value, "clamp input");
		requireFinite(lower, "clamp lower bound");
		requireFinite(upper, "clamp upper bound");
		if (lower > upper)
		{
			throw illegalArgument("tone-curve clamp bounds are reversed");
		}

		return Math.max(lower, Math.min(upper, value));
	}

	/**
	 * Rounds half away from zero.
	 */
	public static double roundHalfAway(double value)
	{
		requireFinite(value, "tone-curve rounding input");
		// Ties move away from zero: 2.5 gives 3 and -2.5 gives -3.
		if (value >= 0.0)
		{
			return Math.floor(value + 0.5);
		}

		return Math.ceil(value - 0.5);
	}

	/**
	 * Builds a tone-curve lookup table from control points.
	 */
	public static ToneCurve buildCurveLut(List<ControlPoint> controlPoints, double opacity)
	{
		List<ControlPoint> identity = identityPoints;
		// Each channel level is first mapped through its own identity-spline offset and truncated.
		// The custom curve's offset at that resulting index is then added.
		double[] red = computeSplineSamples(identity);
		double[] green = computeSplineSamples(identity);
		double[] blue = computeSplineSamples(identity);
		double[] custom = computeSplineSamples(controlPoints);
		// The table holds four bytes per level for 256 levels, with red, green and blue in the
		// first three slots.
		byte[] bytes = new byte[1024];

		for (int i = 0; i < 256; i++)
		{
			double level = i;
			int red2 = toByteValue(red[i] + level);
			int green2 = toByteValue(green[i] + level);
			int blue2 = toByteValue(level + blue[i]);
			int base = i * 4;
			// The custom samples are offsets from identity, so red2 + custom[red2] is the curve's
			// output for that level, truncated to 0..255.
			bytes[base] = (byte) toByteValue(red2 + custom[red2]);
			bytes[base + 1] = (byte) toByteValue(green2 + custom[green2]);
			bytes[base + 2] = (byte) toByteValue(blue2 + custom[blue2]);
			// As a byte, -1 has all bits set, so the fourth slot is 255 for every level.
			bytes[base + 3] = -1;
		}

		return new ToneCurve(opacity, bytes);
	}

	/**
	 * Smoothly interpolates between zero and one.
	 */
	public static double smoothStep(double input)
	{
		// The ramp runs from input 0.005 to 0.045 with the smoothstep shape 3v²−2v³. At input
		// 0.025, v = 0.5 and the result is 0.5.
		double value = clamp((input - 0.005) / 0.04, 0.0, 1.0);
		return (3.0 - value * 2.0) * (value * value);
	}

	/**
	 * Resolves a user tone-curve stage and its additional stages.
	 */
	public static CatalogResult resolveUserToneCurve(ItemDescriptor params)
	{
		requireToneCurveStage(params);
		I1.t_2 parameters = params.startValue;
		// The key "mainNodesIn255" is read only when "controlPoints" is absent. A present
		// "controlPoints" that is an I1.s_2 therefore fails rather than falling back.
		I1.q_2 points = getEitherParam(parameters, "controlPoints", "mainNodesIn255");
		if (points == null || points instanceof I1.s_2)
		{
			throw illegalArgument("resolved tone-curve stage is missing control points");
		}

		ArrayList<ToneCurve> curves = new ArrayList<>();
		List<ControlPoint> mainPoints = parseControlPoints(points);
		K1.o_2 fields = parameters.fields;
		double opacity;
		// A present "opacity" key takes precedence even when its value is an I1.s_2, which yields
		// 1.0. In that case "intensity" is never consulted.
		if (fields.containsKey("opacity"))
		{
			I1.q_2 value = parameters.get("opacity");
			if (value != null && !(value instanceof I1.s_2))
			{
				opacity = numericValue(value, "opacity");
			}
			else
			{
				opacity = 1.0;
			}
		}
		else if (fields.containsKey("intensity"))
		{
			I1.q_2 value = parameters.get("intensity");
			if (value != null && !(value instanceof I1.s_2))
			{
				opacity = numericValue(value, "intensity");
			}
			else
			{
				opacity = 1.0;
			}
		}
		else
		{
			opacity = 1.0;
		}

		curves.add(buildCurveLut(mainPoints, opacity));
		I1.q_2 additional = parameters.get("additionalStages");
		// Unlike getEitherParam, this falls back to the snake-case key when the first value is
		// missing or an I1.s_2, not only when the key is absent.
		if (additional == null || additional instanceof I1.s_2)
		{
			additional = parameters.get("additional_stages");
		}

		if (additional != null && !(additional instanceof I1.s_2))
		{
			if (!(additional instanceof I1.p_2))
			{
				throw illegalArgument("resolved additional tone-curve stages must be an array");
			}

			for (Object item : additional.asArray().elements)
			{
				I1.q_2 stageElement = (I1.q_2) item;
				if (!(stageElement instanceof I1.t_2))
				{
					throw illegalArgument("resolved additional tone-curve stage must be an object");
				}

				I1.q_2 stagePoints = getEitherParam(stageElement.asObject(), "controlPoints", "control_points");
				if (stagePoints == null || stagePoints instanceof I1.s_2)
				{
					throw illegalArgument("resolved additional tone-curve stage is missing control points");
				}

				// Additional curves always use full opacity, whatever opacity the main curve has.
				curves.add(buildCurveLut(parseControlPoints(stagePoints), 1.0));
			}
		}

		// Each branch passes its own leading number to CatalogResult: 1 for user curves, 2 for
		// automatic curves and 3 for after-LUT curves.
		return new CatalogResult(1, curves);
	}

	/**
	 * Requires a finite histogram statistic.
	 */
	public static void requireHistogramValue(double value, String name)
	{
		requireFinite(value, "histogram ".concat(name));
	}

	/**
	 * Reads a parameter by its key, or by the fallback key when the key is absent.
	 */
	public static I1.q_2 getEitherParam(I1.t_2 record, String key, String fallbackKey)
	{
		// The key's presence decides, not its value. A key that is present returns its value as
		// read, and the fallback key is used only when the key is absent.
		if (record.fields.containsKey(key))
		{
			return record.get(key);
		}

		return record.get(fallbackKey);
	}

	/**
	 * Creates an immutable ordered point list.
	 */
	public static List<ControlPoint> pointList(ControlPoint... points)
	{
		ArrayList<ControlPoint> out = new ArrayList<>(points.length);
		Collections.addAll(out, points);
		return Collections.unmodifiableList(out);
	}

	/**
	 * Builds a consistently prefixed argument error.
	 */
	public static IllegalArgumentException illegalArgument(String message)
	{
		return new IllegalArgumentException(ConstantLookups.concatStrings("Reference ", message));
	}

	/**
	 * Linearly interpolates a key/value map parameter at the given input.
	 */
	public static double interpolateMapValue(I1.t_2 parameters, String name, double input, double fallback)
	{
		// The map must be an object with a "$dictionary" array of {key, value} records. Each key
		// and value must be numeric.
		requireFinite(input, name + " input");
		I1.q_2 map = parameters.get(name);
		if (map == null || !(map instanceof I1.t_2))
		{
			throw illegalArgument("resolved tone-curve parameters are missing map " + name);
		}

		I1.q_2 dictionary = map.asObject().get("$dictionary");
		if (dictionary == null || !(dictionary instanceof I1.p_2))
		{
			throw illegalArgument("resolved tone-curve map " + name + " is malformed");
		}

		ArrayList records = dictionary.asArray().elements;
		// An empty dictionary returns the fallback unchanged, so callers choose the neutral value:
		// 1.0 for factors and 0.0 for biases.
		if (records.size() == 0)
		{
			requireFinite(fallback, name + " empty value");
			return fallback;
		}

		ArrayList<MapEntry> entries = new ArrayList<>(records.size());
		for (Object item : records)
		{
			I1.q_2 element = (I1.q_2) item;
			if (!(element instanceof I1.t_2))
			{
				throw illegalArgument("resolved tone-curve map " + name + " has a malformed record");
			}

			I1.t_2 record = element.asObject();
			entries.add(new MapEntry(getNumberParam(record, "key"), getNumberParam(record, "value")));
		}

		entries.sort(Comparator.comparingDouble(new DoubleExtractor(12)));
		ArrayList<MapEntry> unique = new ArrayList<>(entries.size());
		for (MapEntry entry : entries)
		{
			// A later entry with the same key replaces the earlier one.
			if (!unique.isEmpty() && Math.abs(((MapEntry) ShapeFactory.fromEnd(1, unique)).key - entry.key) < 1.0E-12)
			{
				unique.set(unique.size() - 1, entry);
				continue;
			}

			unique.add(entry);
		}

		// Inputs outside the key range are clamped to the first or last value rather than
		// extrapolated.
		if (input <= unique.get(0).key)
		{
			return unique.get(0).value;
		}

		if (input >= ((MapEntry) ShapeFactory.fromEnd(1, unique)).key)
		{
			return ((MapEntry) ShapeFactory.fromEnd(1, unique)).value;
		}

		int index = 0;
		MapEntry lower;
		MapEntry upper;
		double upperKey;
		// The scan stops at the first pair whose upper key is at least the input. The input then
		// lies inside [lower.key, upper.key].
		while (true)
		{
			int next = index + 1;
			if (next >= unique.size())
			{
				throw illegalArgument("resolved tone-curve map " + name + " cannot be interpolated");
			}

			lower = unique.get(index);
			upper = unique.get(next);
			upperKey = upper.key;
			if (!(input > upperKey))
			{
				break;
			}

			index = next;
		}

		double lowerKey = lower.key;
		double span = upperKey - lowerKey;
		if (!(span > 0.0))
		{
			throw illegalArgument("resolved tone-curve map " + name + " has duplicate keys");
		}

		// With entries (0,10) and (10,30) and an input of 4, the fraction is 0.4 and the result is
		// 18.
		double fraction = clamp((input - lowerKey) / span, 0.0, 1.0);
		double x = (upper.value - lower.value) * fraction + lower.value;
		requireFinite(x, name + " interpolation");
		return x;
	}

	/**
	 * Normalizes tone-curve control points for spline construction.
	 */
	public static List<ControlPoint> parseControlPoints(I1.q_2 element)
	{
		// Two encodings are accepted, and the first element decides which one applies to the whole
		// array.
		if (!(element instanceof I1.p_2))
		{
			throw illegalArgument("tone-curve control points must be an array");
		}

		I1.p_2 array = element.asArray();
		ArrayList elements = array.elements;
		if (elements.size() == 0)
		{
			throw illegalArgument("tone-curve control points are empty");
		}

		ArrayList<ControlPoint> points = new ArrayList<>();
		I1.q_2 first = array.get(0);
		// Object points read "input" and "output", falling back to "x" and "y" only when those
		// keys are absent.
		if (first instanceof I1.t_2)
		{
			for (Object item : elements)
			{
				I1.q_2 pointElement = (I1.q_2) item;
				if (!(pointElement instanceof I1.t_2))
				{
					throw illegalArgument("tone-curve control-point encoding is mixed");
				}

				I1.t_2 pointObject = pointElement.asObject();
				double input = getControlCoordinate(pointObject, "input", "x");
				double output = getControlCoordinate(pointObject, "output", "y");
				points.add(new ControlPoint(input, output));
			}
		}
		else
		{
			// A flat array alternates input and output values. For example, [0,0,128,200,255,255]
			// gives three points, and an odd length is rejected.
			if ((elements.size() & 1) != 0)
			{
				throw illegalArgument("flat tone-curve control points must contain x/y pairs");
			}

			for (int i = 0; i < elements.size(); i += 2)
			{
				double input = numericValue(array.get(i), "control-point input");
				double output = numericValue(array.get(i + 1), "control-point output");
				points.add(new ControlPoint(input, output));
			}
		}

		// A flat array with a single pair, such as [0.5, 0.5], fails here.
		if (points.size() < 2)
		{
			throw illegalArgument("tone-curve requires at least two control points");
		}

		// Any coordinate outside [-1, 1] means the points are given in 0..255 units.
		boolean scaledTo255 = false;
		for (ControlPoint point : points)
		{
			if (Math.abs(point.input) > 1.0 || Math.abs(point.output) > 1.0)
			{
				scaledTo255 = true;
				break;
			}
		}

		// Scaling, sorting, merging and end extension follow normalizePoints. The difference is
		// that clamp here also rejects non-finite coordinates.
		ArrayList<ControlPoint> normalized = new ArrayList<>(points.size() + 2);
		for (ControlPoint point : points)
		{
			double input = point.input;
			if (scaledTo255)
			{
				input /= 255.0;
			}

			double output = point.output;
			if (scaledTo255)
			{
				output /= 255.0;
			}

			double clampedInput = clamp(input, 0.0, 1.0);
			double clampedOutput = clamp(output, 0.0, 1.0);
			normalized.add(new ControlPoint(clampedInput, clampedOutput));
		}

		normalized.sort(Comparator.comparingDouble(new DoubleExtractor(11)));
		ArrayList<ControlPoint> unique = new ArrayList<>(normalized.size() + 2);
		for (ControlPoint point : normalized)
		{
			if (!unique.isEmpty() && Math.abs(((ControlPoint) ShapeFactory.fromEnd(1, unique)).input - point.input) < 1.0E-8)
			{
				unique.set(unique.size() - 1, point);
				continue;
			}

			unique.add(point);
		}

		if (unique.size() < 2)
		{
			throw illegalArgument("tone-curve inputs collapse to fewer than two unique points");
		}

		// A curve starting at input 0.2 with output 0.1 gets (0, 0.1) prepended, and the top end
		// is extended the same way.
		if (unique.get(0).input > 0.0)
		{
			double output = unique.get(0).output;
			unique.add(0, new ControlPoint(0.0, output));
		}

		if (((ControlPoint) ShapeFactory.fromEnd(1, unique)).input < 1.0)
		{
			double output = ((ControlPoint) ShapeFactory.fromEnd(1, unique)).output;
			unique.add(new ControlPoint(1.0, output));
		}

		validatePoints(unique);
		return Collections.unmodifiableList(unique);
	}

	/**
	 * Resolves a tone-curve stage from its parameters and histograms.
	 */
	public static CatalogResult resolveToneCurveStage(ItemDescriptor params, HistogramMetrics histogram, HistogramMetrics postLutHistogram)
	{
		requireToneCurveStage(params);
		String operationId = params.name;
		// The stage name selects the branch. Names other than the automatic and after-LUT names
		// fall through to the user-curve check at the end.
		boolean isAutoToneCurve = "autoToneCurve".equals(operationId);
		I1.t_2 parameters = params.startValue;
		if (isAutoToneCurve)
		{
			requireToneCurveStage(params);
			if (!"autoToneCurve".equals(operationId))
			{
				throw illegalArgument("resolved tone-curve stage must be ".concat("autoToneCurve"));
			}

			requireHistogram(histogram, "source");
			double sceneEV = getNumberParam(parameters, "resolvedSceneEV");
			boolean flashFired = getBooleanParam(parameters, "resolvedFlashFired");
			boolean highlightV2 = getBooleanParam(parameters, "autoHighlightV2");
			boolean highlightBiasOnFlash = getBooleanParam(parameters, "autoHighlightBiasOnFlash");
			boolean shadowBiasOnFlash = getBooleanParam(parameters, "autoShadowBiasOnFlash");
			boolean shadowBiasV2 = getBooleanParam(parameters, "autoShadowBiasV2");
			int highValue = getIntParam(parameters, "highlightBiasVersion");
			if (highValue != 3 && highValue != 4)
			{
				throw illegalArgument("resolved highlight-bias version must be 3 or 4");
			}

			// These two scalars are read here only to fail early if they are missing or
			// non-numeric. They are read again where they are used.
			getNumberParam(parameters, "autoHighlightV2MaxClipIn255");
			getNumberParam(parameters, "autoHighlightV2SigReduceByHigh96To100");
			// Every map is validated up front, whichever branch is used below.
			String[] keys = new String[] { "autoToneCurveBlackPointFactorBySceneEVMap", "autoToneCurveWhitePointFactorBySceneEVMap", "autoHighlightV2SigScaleBySceneEV", "autoHighlightBiasMap", "autoHighlightBiasMapV2", "autoHighlightBiasSubMapV2", "autoShadowBiasMap" };
			for (int i = 0; i < 7; i++)
			{
				// Input 0 and fallback 0 only exercise the structure checks, so an empty map
				// passes validation here.
				interpolateMapValue(parameters, keys[i], 0.0, 0.0);
			}

			double blackFactor = interpolateMapValue(parameters, "autoToneCurveBlackPointFactorBySceneEVMap", sceneEV, 1.0);
			double whiteFactor = interpolateMapValue(parameters, "autoToneCurveWhitePointFactorBySceneEVMap", sceneEV, 1.0);
			double maxClip = clamp(getNumberParam(parameters, "autoHighlightV2MaxClipIn255"), 0.0, 255.0);
			double highlightInput;
			// Version 4 uses the largest channel maximum in 0..255 units, capped by maxClip. A
			// maximum of 0.9 with maxClip 250 gives 229.5.
			if (highValue == 4)
			{
				double[] channelMax = histogram.channelMax;
				double red99 = HistogramMetrics.channelValue(channelMax, 0);
				requireHistogramValue(red99, "red p995");
				double green99 = HistogramMetrics.channelValue(channelMax, 1);
				requireHistogramValue(green99, "green p995");
				double blue99 = HistogramMetrics.channelValue(channelMax, 2);
				requireHistogramValue(blue99, "blue p995");
				highlightInput = Math.min(maxClip, clamp(Math.max(red99, Math.max(green99, blue99)), 0.0, 1.0) * 255.0);
			}
			else
			{
				// Version 3 scales the headroom below the clip limit. With maxClip 250, highlight
				// 0.9, median 0.005, clipMass 0.1, sigReduce 2 and sigScale 1, the input is about
				// 0.0804 × 0.5 × 0.8 ≈ 0.032.
				double sigScale = interpolateMapValue(parameters, "autoHighlightV2SigScaleBySceneEV", sceneEV, 1.0);
				double sigReduce = getNumberParam(parameters, "autoHighlightV2SigReduceByHigh96To100");
				double median = histogram.medianLuma;
				requireHistogramValue(median, "p50");
				double highlight = histogram.highlightPoint;
				requireHistogramValue(highlight, "p995");
				double clipMass = histogram.clipFraction;
				requireHistogramValue(clipMass, "high96To100");
				double clipLimit = clamp(maxClip / 255.0, 0.0, 1.0);
				double medianWeight = clamp(median / 0.01, 0.3, 1.0);
				double clipWeight = clamp(1.0 - clipMass * sigReduce, 0.0, 1.0);
				double headroom = Math.max(0.0, clipLimit - highlight);
				highlightInput = Math.max(0.0, sigScale) * headroom * medianWeight * clipWeight;
			}

			double highlightBias;
			double highlightSubBias;
			// When the flash fired and the flash bias flag is off, both highlight biases are zero
			// and no highlight map is read.
			if (flashFired && !highlightBiasOnFlash)
			{
				highlightBias = 0.0;
				highlightSubBias = 0.0;
			}
			else if (highlightV2)
			{
				highlightBias = interpolateMapValue(parameters, "autoHighlightBiasMapV2", highlightInput, 0.0);
				highlightSubBias = interpolateMapValue(parameters, "autoHighlightBiasSubMapV2", highlightInput, 0.0);
			}
			else
			{
				double recovery = histogram.exposureScore;
				requireHistogramValue(recovery, "highlight recovery");
				highlightBias = interpolateMapValue(parameters, "autoHighlightBiasMap", recovery, 0.0);
				highlightSubBias = 0.0;
			}

			double whitePoint;
			// In version 4 the bias is a white level, so a factor of 1 with a bias of 240 gives
			// 240. In version 3 the bias scaled by the factor is a lift, later clamped to 0..63.
			if (highValue == 4)
			{
				whitePoint = 255.0 - Math.max(0.0, whiteFactor) * (255.0 - highlightBias);
			}
			else
			{
				whitePoint = highlightBias * Math.max(0.0, whiteFactor);
			}

			double subBias = Math.max(0.0, whiteFactor) * highlightSubBias;
			double shadowBias;
			shadow:
			{
				// The labelled block lets the low-midtone check below exit with a zero shadow bias
				// without reading the shadow map.
				if (!flashFired || shadowBiasOnFlash)
				{
					double shadowInput = histogram.shadowPoint;
					requireHistogramValue(shadowInput, "p005");
					if (shadowBiasV2)
					{
						double darkPoint = histogram.blackPoint;
						requireHistogramValue(darkPoint, "p002");
						double darkMass = histogram.darkBinFraction;
						requireHistogramValue(darkMass, "mass below 5/255");
						// The shadow input is blended from the black point toward the shadow point
						// by the dark mass. A dark mass of 0.014 gives weight 0.5, which lands
						// halfway between them.
						shadowInput = (shadowInput - darkPoint) * clamp((darkMass - 0.004) / 0.02, 0.0, 1.0) + darkPoint;
						double midMass = histogram.midBinFraction;
						requireHistogramValue(midMass, "mass below 30 percent");
						// A scene with under 5% of its mass in the lower range gets no shadow bias
						// at all.
						if (midMass < 0.05)
						{
							shadowBias = 0.0;
							break shadow;
						}
					}

					shadowBias = interpolateMapValue(parameters, "autoShadowBiasMap", shadowInput, 0.0);
					// Very dark inputs are damped by the deep-shadow mass. A mass of 0.9 gives
					// weight 0.5 and keeps 1 − 0.45 = 0.55 of the bias.
					if (shadowBiasV2 && shadowInput <= 0.004)
					{
						double deepMass = histogram.shadowBinFraction;
						requireHistogramValue(deepMass, "mass below 20 percent");
						shadowBias = (1.0 - clamp((deepMass - 0.75) / 0.3, 0.0, 1.0) * 0.9) * shadowBias;
					}

					requireFinite(shadowBias, "automatic shadow bias");
				}
				else
				{
					shadowBias = 0.0;
				}
			}

			// The black level is in 0..255. A factor of 1 with a shadow bias of 10 gives round(23)
			// = 23.
			double blackPoint = clamp(roundHalfAway(Math.max(0.0, blackFactor) * shadowBias * 2.3), 0.0, 255.0);
			List<ControlPoint> mainPoints;
			if (highValue == 4)
			{
				// The white level is kept at least one above the black level, capped at 255, and
				// the black level at most one below white. Even a black point of 255 then gives
				// inputs 254/255 and 1.
				double white = clamp(roundHalfAway(whitePoint), Math.min(blackPoint + 1.0, 255.0), 255.0);
				double black = Math.min(blackPoint, white - 1.0) / 255.0;
				mainPoints = pointList(new ControlPoint(black, 0.0), new ControlPoint(white / 255.0, 1.0));
			}
			else
			{
				// In version 3 the lift raises the output of the fixed middle point, and the other
				// two points stay pinned to outputs 0 and 1.
				double highlightLift = clamp(roundHalfAway(whitePoint), 0.0, 63.0);
				mainPoints = pointList(new ControlPoint(blackPoint / 255.0, 0.0), new ControlPoint(0.7529411764705882, (highlightLift + 192.0) / 255.0), new ControlPoint(1.0, 1.0));
			}

			double midtoneDrop = clamp(roundHalfAway(subBias), 0.0, 127.0);
			List<ControlPoint> secondaryPrepared = Collections.emptyList();
			List<ControlPoint> secondaryPoints;
			// The midtone-drop curve exists only in version 3. A sub-bias of 20 lowers its second
			// point's output to 107/255.
			if (highValue != 4 && midtoneDrop > 0.0)
			{
				secondaryPoints = pointList(new ControlPoint(0.0, 0.0), new ControlPoint(0.4980392156862745, (127.0 - midtoneDrop) / 255.0), new ControlPoint(0.7529411764705882, 0.7529411764705882), new ControlPoint(1.0, 1.0));
			}
			else
			{
				secondaryPoints = secondaryPrepared;
			}

			// The points here are already in 0..1 units, so preparation only sorts, merges,
			// extends and validates them.
			List<ControlPoint> mainPrepared = prepareCurvePoints(mainPoints);
			if (secondaryPoints != null && !secondaryPoints.isEmpty())
			{
				secondaryPrepared = prepareCurvePoints(secondaryPoints);
			}

			ArrayList<ToneCurve> curves = new ArrayList<>();
			curves.add(buildCurveLut(mainPrepared, 1.0));
			if (!secondaryPrepared.isEmpty())
			{
				curves.add(buildCurveLut(secondaryPrepared, 1.0));
			}

			return new CatalogResult(2, curves);
		}

		if ("afterLUTAutoToneCurve".equals(operationId))
		{
			requireToneCurveStage(params);
			if (!"afterLUTAutoToneCurve".equals(operationId))
			{
				throw illegalArgument("resolved tone-curve stage must be ".concat("afterLUTAutoToneCurve"));
			}

			// This branch needs only the post-LUT histogram. The source histogram is not
			// consulted.
			requireHistogram(postLutHistogram, "post-LUT");
			double sceneEV = getNumberParam(parameters, "resolvedSceneEV");
			double blackFactor = interpolateMapValue(parameters, "afterLutBlackPointFactorBySceneEVMap", sceneEV, 1.0);
			double whiteFactor = interpolateMapValue(parameters, "afterLutWhitePointFactorBySceneEVMap", sceneEV, 1.0);
			double[] channelMin = postLutHistogram.channelMin;
			double red005 = HistogramMetrics.channelValue(channelMin, 0);
			requireHistogramValue(red005, "red p005");
			double green005 = HistogramMetrics.channelValue(channelMin, 1);
			requireHistogramValue(green005, "green p005");
			double blue005 = HistogramMetrics.channelValue(channelMin, 2);
			requireHistogramValue(blue005, "blue p005");
			double minLow = Math.min(red005, Math.min(green005, blue005));
			double[] channelMax = postLutHistogram.channelMax;
			double red995 = HistogramMetrics.channelValue(channelMax, 0);
			requireHistogramValue(red995, "red p995");
			double green995 = HistogramMetrics.channelValue(channelMax, 1);
			requireHistogramValue(green995, "green p995");
			double blue995 = HistogramMetrics.channelValue(channelMax, 2);
			requireHistogramValue(blue995, "blue p995");
			double maxHigh = Math.max(red995, Math.max(green995, blue995));
			// Both percentiles are moved into 0..255 units, because the bias maps are keyed in
			// those units.
			double shadowLevel = minLow * 255.0;
			double shadowBias = interpolateMapValue(parameters, "afterLutP005BiasMap", shadowLevel, 0.0);
			double highlightLevel = maxHigh * 255.0;
			double highlightBias = interpolateMapValue(parameters, "afterLutP995BiasMap", highlightLevel, 255.0);
			double black = clamp(roundHalfAway(shadowBias), 0.0, 255.0);
			double white = clamp(roundHalfAway(highlightBias), 0.0, 255.0);
			double lowMass = postLutHistogram.lowMass;
			double shadowWeight = smoothStep(lowMass);
			double shadowMass = postLutHistogram.shadowMass;
			// A dark but well-populated shadow region forces the black weight to at least 0.8.
			if (shadowLevel <= 24.0 && shadowMass >= 0.015)
			{
				shadowWeight = Math.max(shadowWeight, 0.8);
			}

			double weightedBlack = clamp(roundHalfAway(black * shadowWeight), 0.0, 255.0);
			// The white pull uses full weight under the same dark-shadow condition, provided the
			// highlights also reach 240. Otherwise it uses the larger smoothstep of the low and
			// highlight masses. For example, white 235 at weight 0.5 gives 245.
			double weightedWhite = clamp(255.0 - roundHalfAway((255.0 - white) * (highlightLevel >= 240.0 && shadowLevel <= 24.0 && shadowMass >= 0.015 ? 1.0 : Math.max(smoothStep(lowMass), smoothStep(postLutHistogram.highlightMass)))), 0.0, 255.0);
			// Capping black at 254 keeps the white clamp's lower bound, blackLevel + 1, at most
			// 255.
			double blackLevel = clamp(roundHalfAway(Math.max(0.0, blackFactor) * weightedBlack), 0.0, 254.0);
			double whiteLevel = clamp(255.0 - roundHalfAway(Math.max(0.0, whiteFactor) * (255.0 - weightedWhite)), blackLevel + 1.0, 255.0);
			ArrayList<ControlPoint> points = new ArrayList<>();
			// The flat end segments are added only when they are non-empty, so the point list
			// stays strictly increasing.
			if (blackLevel > 1.0E-8)
			{
				points.add(new ControlPoint(0.0, 0.0));
			}

			points.add(new ControlPoint(blackLevel / 255.0, 0.0));
			points.add(new ControlPoint(whiteLevel / 255.0, 1.0));
			if (whiteLevel < 254.99999999)
			{
				points.add(new ControlPoint(1.0, 1.0));
			}

			// Only validates the points; the table below is a linear ramp between the levels.
			prepareCurvePoints(points);
			// The ramp maps black to 0 and white to 1. With black 16 and white 235, level 125
			// gives 109/219 ≈ 0.498.
			double start = clamp(blackLevel, 0.0, 254.0);
			double scale = 1.0 / (clamp(whiteLevel, start + 1.0, 255.0) - start);
			float[] table = new float[1024];
			for (int i = 0; i < 256; i++)
			{
				float level = (float) clamp((i - start) * scale, 0.0, 1.0);
				int base = i * 4;
				table[base] = level;
				table[base + 1] = level;
				table[base + 2] = level;
				table[base + 3] = 1.0F;
			}

			List<ToneCurve> curves = Collections.singletonList(new ToneCurve(table));
			// Calibration is optional. Any failure in it yields fewer matrix stages and leaves the
			// curve result intact.
			I1.q_2 calibrationElement = parameters.get("mmCameraOutputCalibration");
			List<MatrixValues> calibrationStages;
			outputCalibration:
			{
				if (calibrationElement != null && calibrationElement instanceof I1.t_2)
				{
					I1.t_2 calibration = calibrationElement.asObject();
					ArrayList<MatrixValues> stages = new ArrayList<>();
					calibrationStages = stages;
					try
					{
						// A schema version other than 1 leaves the stage list empty without
						// raising an error.
						if (getIntParam(calibration, "schemaVersion") != 1)
						{
							break outputCalibration;
						}

						addOutputCalibrationStage(stages, calibration, 1.0);
					}
					catch (IllegalArgumentException e)
					{
						calibrationStages = Collections.emptyList();
						break outputCalibration;
					}

					// The residual applies an extra matrix whose strength fades as the scene EV
					// rises.
					I1.q_2 residualElement = calibration.get("lowSceneEVResidual");
					if (residualElement != null && residualElement instanceof I1.t_2)
					{
						try
						{
							I1.t_2 residual = residualElement.asObject();
							double currentEV = getNumberParam(parameters, "resolvedSceneEV");
							double fullStrengthEV = numericValue(getEitherParam(residual, "fullStrengthAtOrBelowSceneEV", "full_strength_at_or_below_scene_ev"), "full-strength scene EV");
							double zeroStrengthEV = numericValue(getEitherParam(residual, "zeroStrengthAtOrAboveSceneEV", "zero_strength_at_or_above_scene_ev"), "zero-strength scene EV");
							// A reversed or empty EV range keeps the base stage and skips the
							// residual.
							if (zeroStrengthEV <= fullStrengthEV)
							{
								break outputCalibration;
							}

							// With full strength at EV −2 and zero strength at EV 2, a current EV
							// of 0 gives fraction 0.5 and smoothstep strength 0.5. An EV of −2 or
							// lower gives 1.
							double fraction = clamp((zeroStrengthEV - currentEV) / (zeroStrengthEV - fullStrengthEV), 0.0, 1.0);
							double strength = (3.0 - fraction * 2.0) * (fraction * fraction);
							if (strength > 1.0E-6)
							{
								addOutputCalibrationStage(stages, residual, strength);
							}
						}
						catch (IllegalArgumentException e)
						{
							break outputCalibration;
						}
					}

					calibrationStages = Collections.unmodifiableList(calibrationStages);
				}
				else
				{
					calibrationStages = Collections.emptyList();
				}
			}

			return new CatalogResult(3, curves, calibrationStages);
		}

		// An unknown stage name fails here. The user-curve resolver then repeats the stage-label
		// check.
		if (!"userToneCurve".equals(operationId))
		{
			throw illegalArgument("unsupported resolved tone-curve stage ".concat(operationId));
		}

		return resolveUserToneCurve(params);
	}

	/**
	 * Samples a natural cubic spline through the points as per-level offsets from identity.
	 */
	public static double[] computeSplineSamples(List<ControlPoint> points)
	{
		// The points are sorted and validated here, so callers may pass them in any order.
		// Repeated inputs are rejected rather than merged.
		if (points == null || points.size() < 2)
		{
			throw illegalArgument("tone-curve spline requires at least two points");
		}

		ArrayList<ControlPoint> sorted = new ArrayList<>(points);
		sorted.sort(Comparator.comparingDouble(new DoubleExtractor(10)));
		validatePoints(sorted);
		int pointCount = sorted.size();
		// Each row stores the sub-diagonal, diagonal and super-diagonal of a tridiagonal system
		// for the second derivatives, in 0..255 units.
		double[][] matrix = new double[pointCount][3];
		double[] rhs = new double[pointCount];
		// The first and last rows have diagonal 1 and right-hand side 0, which fixes the end
		// second derivatives at zero.
		matrix[0][1] = 1.0;

		for (int i = 1; i + 1 < pointCount; i++)
		{
			ControlPoint previous = sorted.get(i - 1);
			ControlPoint current = sorted.get(i);
			ControlPoint next = sorted.get(i + 1);
			double x0 = previous.input * 255.0;
			double x1 = current.input * 255.0;
			double x2 = next.input * 255.0;
			double y0 = previous.output * 255.0;
			double y1 = current.output * 255.0;
			double y2 = next.output * 255.0;
			double[] row = matrix[i];
			double leftSpan = x1 - x0;
			row[0] = leftSpan / 6.0;
			row[1] = (x2 - x0) / 3.0;
			double rightSpan = x2 - x1;
			row[2] = rightSpan / 6.0;
			// Each interior right-hand side is the slope change at that point. For
			// (0,0),(127.5,191.25),(255,255) it is 0.5 − 1.5 = −1.
			rhs[i] = (y2 - y1) / rightSpan - (y1 - y0) / leftSpan;
		}

		int lastIndex = pointCount - 1;
		matrix[lastIndex][1] = 1.0;

		// Forward elimination of the sub-diagonal.
		for (int i = 1; i < pointCount; i++)
		{
			double[] row = matrix[i];
			double[] previousRow = matrix[i - 1];
			double factor = row[0] / previousRow[1];
			row[1] -= previousRow[2] * factor;
			row[0] = 0.0;
			rhs[i] -= factor * rhs[i - 1];
		}

		// Backward elimination of the super-diagonal.
		for (int i = pointCount - 2; i >= 0; i--)
		{
			double[] row = matrix[i];
			double[] nextRow = matrix[i + 1];
			double multiplier = row[2] / nextRow[1];
			row[1] -= nextRow[0] * multiplier;
			row[2] = 0.0;
			rhs[i] -= multiplier * rhs[i + 1];
		}

		// After both eliminations only the diagonal remains, so this division leaves each point's
		// second derivative in rhs.
		for (int i = 0; i < pointCount; i++)
		{
			requireFinite(rhs[i] /= matrix[i][1], "tone-curve spline coefficient");
		}

		ArrayList<Double> samples = new ArrayList<>(256);
		for (int i = 0; i + 1 < pointCount; i++)
		{
			ControlPoint start = sorted.get(i);
			ControlPoint end = sorted.get(i + 1);
			double x0 = start.input * 255.0;
			double x1 = end.input * 255.0;
			double y0 = start.output * 255.0;
			double y1 = end.output * 255.0;
			// Each segment covers the integer levels from its truncated start up to, but not
			// including, its truncated end. Segments therefore join without gaps, and inputs from
			// 0 to 1 yield levels 0..254.
			for (int samplePosition = (int) x0; samplePosition < (int) x1; samplePosition++)
			{
				double x = samplePosition;
				double h = x1 - x0;
				double t = (x - x0) / h;
				double tInv = 1.0 - t;
				double startTerm = (tInv * tInv * tInv - tInv) * rhs[i];
				// This is the cubic-spline formula in t over the segment, clamped to 0..255. The
				// level x is then subtracted so that the stored sample is an offset from identity.
				samples.add(Double.valueOf(clamp(((t * t * t - t) * rhs[i + 1] + startTerm) * (h * h / 6.0) + (t * y1 + tInv * y0), 0.0, 255.0) - x));
			}
		}

		ControlPoint last = sorted.get(lastIndex);
		double lastX = last.input * 255.0;
		// The final point supplies the sample for its own level, which is level 255 when the last
		// input is 1.
		samples.add(Double.valueOf(clamp(last.output * 255.0, 0.0, 255.0) - lastX));
		if (samples.isEmpty())
		{
			throw illegalArgument("tone-curve spline produced no samples");
		}

		// Shorter sample runs are padded by repeating the final offset until there are 256
		// entries.
		while (samples.size() < 256)
		{
			samples.add((Double) ShapeFactory.fromEnd(1, samples));
		}

		double[] out = new double[256];
		for (int i = 0; i < 256; i++)
		{
			double value = samples.get(i);
			requireFinite(value, "tone-curve sample");
			out[i] = value;
		}

		return out;
	}

	/**
	 * Rejects non-finite values.
	 */
	public static void requireFinite(double value, String name)
	{
		if (!Double.isFinite(value))
		{
			throw illegalArgument("non-finite resolved tone-curve " + name);
		}
	}

	/**
	 * Requires a valid histogram with a positive total mass.
	 */
	public static void requireHistogram(HistogramMetrics metrics, String name)
	{
		// A histogram must carry its valid flag and a finite, strictly positive total weight.
		if (metrics == null || !metrics.valid)
		{
			throw illegalArgument("valid " + name + " histogram is required for tone-curve resolution");
		}

		String massName = name.concat(" histogram mass");
		double mass = metrics.totalWeight;
		requireFinite(mass, massName);
		if (!(mass > 0.0))
		{
			throw illegalArgument(name.concat(" histogram mass must be positive"));
		}
	}

	/**
	 * Requires a resolved tone-curve stage with parameters.
	 */
	public static void requireToneCurveStage(ItemDescriptor params)
	{
		// The stage label must be exactly "tone_curve". The stage name is checked separately by
		// the resolvers.
		if (params == null || params.startValue == null || !"tone_curve".equals(params.label))
		{
			throw illegalArgument("resolved stage is not a tone-curve operation");
		}
	}

	/**
	 * Reads a required Boolean parameter.
	 */
	public static boolean getBooleanParam(I1.t_2 record, String key)
	{
		I1.q_2 value = record.get(key);
		// Only an I1.v_2 that wraps a Boolean is accepted, so numbers and strings are rejected.
		if (value == null || !(value instanceof I1.v_2) || !(value.asPrimitive().value instanceof Boolean))
		{
			throw illegalArgument("resolved tone-curve parameter " + key + " must be boolean");
		}

		return value.getAsBoolean();
	}

	/**
	 * Reads a required numeric parameter.
	 */
	public static double getNumberParam(I1.t_2 record, String key)
	{
		// A missing key fails here with its own message. A present key with a non-numeric value
		// fails in numericValue.
		I1.q_2 value = record.get(key);
		if (value == null)
		{
			throw illegalArgument("resolved tone-curve parameter " + key + " is missing");
		}

		return numericValue(value, "parameter ".concat(key));
	}

	/**
	 * Reads a finite number from a primitive element.
	 */
	public static double numericValue(I1.q_2 param, String description)
	{
		// Only an I1.v_2 that wraps a Number is accepted, and its value must also be finite.
		if (param == null || !(param instanceof I1.v_2))
		{
			throw illegalArgument("resolved tone-curve " + description + " must be numeric");
		}

		I1.v_2 primitive = param.asPrimitive();
		if (!(primitive.value instanceof Number))
		{
			throw illegalArgument("resolved tone-curve " + description + " must be numeric");
		}

		double value = primitive.doubleValue();
		requireFinite(value, description);
		return value;
	}

	/**
	 * Reads a required integer parameter.
	 */
	public static int getIntParam(I1.t_2 record, String key)
	{
		double value = getNumberParam(record, key);
		// The value must be whole and within int range, so 3.0 passes and 3.5 or 1e10 is rejected.
		if (value != Math.rint(value) || value < -2.147483648E9 || value > 2.147483647E9)
		{
			throw illegalArgument("resolved tone-curve parameter " + key + " must be an integer");
		}

		return (int) value;
	}

	/**
	 * Returns one finite control-point coordinate.
	 */
	public static double getControlCoordinate(I1.t_2 point, String key, String fallbackKey)
	{
		I1.q_2 value;
		// The fallback key is used only when the primary key is absent, and the error message
		// names the primary key.
		if (point.fields.containsKey(key))
		{
			value = point.get(key);
		}
		else
		{
			value = point.get(fallbackKey);
		}

		if (value == null)
		{
			throw illegalArgument("resolved tone-curve control point is missing ".concat(key));
		}

		return numericValue(value, "control-point ".concat(key));
	}

	/**
	 * Converts a curve level to a byte value in [0, 255].
	 */
	public static int toByteValue(double value)
	{
		// The cast truncates after clamping, so 12.9 gives 12 and -3 gives 0.
		requireFinite(value, "tone-curve byte");
		return (int) clamp(value, 0.0, 255.0);
	}

	/**
	 * Requires strictly increasing normalized control inputs.
	 */
	public static void validatePoints(ArrayList<ControlPoint> points)
	{
		// The starting value of -1 is never compared, because the order check skips the first
		// point.
		double previousInput = -1.0;
		int index = 0;

		while (index < points.size())
		{
			ControlPoint point = points.get(index);
			requireFinite(point.input, "control-point input");
			double output = point.output;
			requireFinite(output, "control-point output");
			double input = point.input;
			if (input < 0.0 || input > 1.0 || output < 0.0 || output > 1.0)
			{
				throw illegalArgument("prepared tone-curve points must stay inside [0, 1]");
			}

			if (index > 0 && !(input > previousInput))
			{
				throw illegalArgument("prepared tone-curve inputs must strictly increase");
			}

			index++;
			previousInput = input;
		}
	}
}
