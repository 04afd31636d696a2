/*
 * Holds one photo collage project: its validated source images, the current editable layout state,
 * and capped undo and redo stacks, and converts it to and from JSON. The create and read methods
 * build a project and end with validate, which checks identity fields, timestamps and sources and
 * normalizes the state and every history entry in place. Most editing methods copy the current
 * State, change the copy and hand it to commit. commit normalizes the copy, skips edits that
 * change nothing, pushes the old state with source snapshots onto undo and clears redo.
 * replacePhoto also edits the source list, so history entries carry source snapshots that undo and
 * redo restore.
 */
package com.mm.camera.editor;

import app.editor.CollageTemplates;
import app.editor.LayoutTemplate;
import app.editor.NormalizedRect;
import app.editor.TemplateInfo;
import app.editor.TemplateRegistry;
import java.io.EOFException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicLong;

public final class ImageStudioCollageProject {
	/**
	 * Maximum entries kept on each of the undo and redo stacks; trim drops the oldest beyond it
	 * and normalizeHistory rejects a loaded stack longer than this.
	 */
	private static final int HISTORY_LIMIT = 50;
	/**
	 * read accepts stored schemas 1 through this value and rewrites them to it; validate then
	 * demands an exact match, so every saved project carries this number.
	 */
	public static final int SCHEMA_VERSION = 2;
	private static final I1.n_2 GSON;
	/**
	 * Shared seed for randomizeTemplate, started from the low 32 bits of the nano clock and
	 * advanced atomically with seedStep so concurrent callers each get a new value.
	 */
	private static final AtomicLong RANDOM_SEED = new AtomicLong(System.nanoTime() & 0xffff_ffffL);

	static {
		// Built once when the class loads; the resulting GSON field serves read, toJson,
		// toWorkspaceJson and the change check in commit.
		final I1.o_2 builder = new I1.o_2();
		builder.i = false;
		GSON = builder.a();
	}

	/**
	 * One input image. The public no-argument constructor leaves fields unchecked for
	 * deserialization; the four-argument constructor, which copy and validate use, rejects a blank
	 * or over 4096-character path, a hash that is not 64 lowercase hex digits, and a non-positive
	 * size.
	 */
	public static final class Source {
		public String path;
		public String sha256;
		public int width;
		public int height;

		public Source() {}

		public Source(String path, String sha256, int width, int height) {
			this.path = required(path, 4096, "source path");
			this.sha256 = required(sha256, 64, "source hash");
			if (!sha256.matches("[0-9a-f]{64}")) throw new IllegalArgumentException("source hash is invalid");
			if (width <= 0 || height <= 0) throw new IllegalArgumentException("source size is invalid");
			this.width = width;
			this.height = height;
		}

		public double aspectRatio() {
			// Width over height; the max(1, …) guard keeps a zero height read from JSON from
			// dividing by zero. A 4000x3000 image gives 1.333.
			return width / (double) Math.max(1, height);
		}

		public Source copy() {
			// Goes through the validating constructor, so copying a source with bad fields throws
			// instead of duplicating it.
			return new Source(path, sha256, width, height);
		}
	}

	/**
	 * Per-photo adjustment held by a layer; transformPhoto stores it and the rotate action in
	 * photoAction advances quarterTurns.
	 */
	public static final class PhotoTransform {
		public double scale = 1.0;
		public double rotationDegrees;
		public double offsetX;
		public double offsetY;
		public int quarterTurns;

		public PhotoTransform copy() {
			PhotoTransform value = new PhotoTransform();
			value.scale = scale;
			value.rotationDegrees = rotationDegrees;
			value.offsetX = offsetX;
			value.offsetY = offsetY;
			value.quarterTurns = quarterTurns;
			return value;
		}

		/**
		 * Replaces NaN or infinite values with defaults and bounds scale to 0.1..8 and offsets to
		 * -8..8. The remainder keeps its sign, so -370 degrees becomes -10; quarterTurns is folded
		 * to 0..3 even when negative, e.g. -1 gives ((-1 % 4) + 4) % 4 = 3.
		 */
		public void normalize() {
			scale = clamp(finite(scale, 1.0), 0.1, 8.0);
			rotationDegrees = finite(rotationDegrees, 0.0) % 360.0;
			offsetX = clamp(finite(offsetX, 0.0), -8.0, 8.0);
			offsetY = clamp(finite(offsetY, 0.0), -8.0, 8.0);
			quarterTurns = ((quarterTurns % 4) + 4) % 4;
		}
	}

	/**
	 * One photo slot: where it sits (x, y, width, height against a 0..1 span), which source it
	 * shows, and the crop, filter, mask and per-photo edits applied to that source.
	 */
	public static final class Layer {
		public int sourceIndex;
		public double x;
		public double y;
		public double width;
		public double height;
		public double cropScale;
		public double cropOffsetX;
		public double cropOffsetY;
		public double rotationDegrees;
		public String mask;
		public String filterIdentifier;
		public double filterIntensity;
		public I1.t_2 photoRecipe;
		public I1.p_2 enhancements;
		public PhotoTransform photoTransform;
		public boolean horizontallyFlipped;
		public boolean verticallyFlipped;

		public Layer() {}

		/**
		 * Builds a layer from a layout cell with no crop zoom; the mask comes from the template
		 * for this source position.
		 */
		public Layer(int sourceIndex, NormalizedRect rect, TemplateInfo info) {
			this.sourceIndex = sourceIndex;
			x = rect.left;
			y = rect.top;
			width = rect.width;
			height = rect.height;
			cropScale = 1.0;
			// Freeform layers start slightly tilted, alternating direction per source.
			if ("freeform".equals(info.kind)) {
				final int sign = sourceIndex % 2 == 0 ? 1 : -1;
				// The tilt is 2 to 6 degrees: variant 7 gives 2 + 7 % 5 = 4, so source 0 gets +4
				// and source 1 gets -4.
				rotationDegrees = sign * (2 + (info.variant % 5));
			}
			mask = CollageTemplates.shapeFor(info, sourceIndex);
		}

		/**
		 * Field-by-field copy so history snapshots do not share a PhotoTransform; photoRecipe and
		 * enhancements go through their own a() method when present.
		 */
		public Layer copy() {
			Layer value = new Layer();
			value.sourceIndex = sourceIndex;
			value.x = x;
			value.y = y;
			value.width = width;
			value.height = height;
			value.cropScale = cropScale;
			value.cropOffsetX = cropOffsetX;
			value.cropOffsetY = cropOffsetY;
			value.rotationDegrees = rotationDegrees;
			value.mask = mask;
			value.filterIdentifier = filterIdentifier;
			value.filterIntensity = filterIntensity;
			value.photoRecipe = photoRecipe == null ? null : photoRecipe.a();
			value.enhancements = enhancements == null ? null : enhancements.a();
			value.photoTransform = photoTransform == null ? null : photoTransform.copy();
			value.horizontallyFlipped = horizontallyFlipped;
			value.verticallyFlipped = verticallyFlipped;
			return value;
		}

		/**
		 * Repairs a layer in place instead of rejecting it: NaN or infinite numbers get defaults,
		 * values are clamped, and an unknown mask becomes rectangle. The source index is only
		 * clamped to 0..sourceCount-1, so State.normalize must still catch two layers landing on
		 * the same source.
		 */
		public void normalize(int sourceCount) {
			sourceIndex = clamp(sourceIndex, 0, Math.max(0, sourceCount - 1));
			width = clamp(finite(width, 0.02), 0.000001, 8.0);
			height = clamp(finite(height, 0.02), 0.000001, 8.0);
			// x keeps the layer inside the 0..1 span when it fits, or covering it when it is
			// wider: width 0.3 allows x in 0..0.7, width 1.5 allows x in -0.5..0.
			x = clamp(finite(x, 0.0), Math.min(0.0, 1.0 - width), Math.max(0.0, 1.0 - width));
			y = clamp(finite(y, 0.0), Math.min(0.0, 1.0 - height), Math.max(0.0, 1.0 - height));
			cropScale = clamp(finite(cropScale, 1.0), 1.0, 8.0);
			filterIntensity = clamp(finite(filterIntensity, 0.0), 0.0, 1.0);
			cropOffsetX = clamp(finite(cropOffsetX, 0.0), -1.0, 1.0);
			cropOffsetY = clamp(finite(cropOffsetY, 0.0), -1.0, 1.0);
			rotationDegrees = clamp(finite(rotationDegrees, 0.0), -180.0, 180.0);
			if (photoTransform != null) photoTransform.normalize();
			// Any mask name outside the five listed, including null, falls back to rectangle.
			if (!"rectangle".equals(mask) && !"roundedRectangle".equals(mask)
					&& !"circle".equals(mask) && !"polygon".equals(mask) && !"irregular".equals(mask)) {
				mask = "rectangle";
			}
		}
	}

	/**
	 * A text box on poster templates, positioned like a layer on a 0..1 span; color is a packed
	 * ARGB int such as the 0xff000000 used by defaultPosterTexts.
	 */
	public static final class PosterText {
		public String id;
		public String text;
		public String fontName;
		public double fontSize;
		public int color;
		public String alignment;
		public double lineSpacing;
		public double x;
		public double y;
		public double width;
		public double height;
		public double rotationDegrees;

		public PosterText() {}

		public PosterText(
			String id,
			String text,
			String fontName,
			double fontSize,
			int color,
			String alignment,
			double lineSpacing,
			double x,
			double y,
			double width,
			double height
		) {
			this.id = id;
			this.text = text;
			this.fontName = fontName;
			this.fontSize = fontSize;
			this.color = color;
			this.alignment = alignment;
			this.lineSpacing = lineSpacing;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		/**
		 * The constructor has no rotationDegrees parameter, so it is copied separately.
		 */
		public PosterText copy() {
			final PosterText value = new PosterText(
				id, text, fontName, fontSize, color, alignment, lineSpacing, x, y, width, height
			);
			value.rotationDegrees = rotationDegrees;
			return value;
		}

		/**
		 * A blank id or font name cannot be repaired and throws; text is cut to 2048 characters
		 * and null text becomes empty. x and y are clamped after width and height so the box stays
		 * inside the 0..1 span, e.g. width 0.88 leaves x at most 0.12.
		 */
		public void normalize() {
			id = required(id, 64, "poster text id");
			text = text == null ? "" : text.substring(0, Math.min(text.length(), 2048));
			fontName = required(fontName, 128, "poster font");
			fontSize = clamp(finite(fontSize, 0.04), 0.008, 0.25);
			if (!"left".equals(alignment) && !"center".equals(alignment) && !"right".equals(alignment)) {
				alignment = "center";
			}
			lineSpacing = clamp(finite(lineSpacing, 0.0), 0.0, 0.08);
			width = clamp(finite(width, 0.8), 0.04, 1.0);
			height = clamp(finite(height, 0.10), 0.02, 1.0);
			x = clamp(finite(x, 0.1), 0.0, 1.0 - width);
			y = clamp(finite(y, 0.1), 0.0, 1.0 - height);
			rotationDegrees = clamp(finite(rotationDegrees, 0.0), -180.0, 180.0);
		}
	}

	/**
	 * The editable layout snapshot that history stores. sourceSnapshots is filled only on entries
	 * pushed to undo or redo and is cleared by restoreSources when an entry becomes current.
	 */
	public static final class State {
		public String templateIdentifier;
		public double outerMargin;
		public double spacing;
		public boolean showsPageNumbers;
		public int canvasWidth;
		public int canvasHeight;
		public ArrayList<Layer> layers = new ArrayList<>();
		public int selectedLayer = -1;
		public ArrayList<PosterText> posterTexts = new ArrayList<>();
		public String selectedPosterTextId;
		public ArrayList<Source> sourceSnapshots;

		/**
		 * Normalizes in place for the given source count and throws IllegalArgumentException when
		 * the state cannot be repaired: unknown template or unsupported count, wrong layer count,
		 * a null layer or text, a source shown twice, duplicate text ids, or a bad canvas size.
		 * Numeric fields are clamped rather than rejected.
		 */
		public void normalize(int sourceCount) {
			final TemplateInfo info = CollageTemplates.findTemplateById(templateIdentifier);
			if (info == null || !info.supportsCount(sourceCount)) {
				throw new IllegalArgumentException("template does not support the source count");
			}
			outerMargin = clamp(finite(outerMargin, 0.0), 0.0, 0.16);
			spacing = clamp(finite(spacing, 0.0), 0.0, 0.09);
			if (layers == null || layers.size() != sourceCount) {
				throw new IllegalArgumentException("collage layer count is invalid");
			}
			// Tracks which source indexes are taken, checked after each layer's own normalize so
			// clamped indexes count too: with two sources, indexes 1 and 7 both become 1 and
			// throw.
			final boolean[] used = new boolean[sourceCount];
			for (Layer layer : layers) {
				if (layer == null) throw new IllegalArgumentException("collage layer is missing");
				layer.normalize(sourceCount);
				if (used[layer.sourceIndex]) {
					throw new IllegalArgumentException("source is used more than once");
				}
				used[layer.sourceIndex] = true;
			}
			// -1 means nothing selected; with zero sources the upper bound is still 0.
			selectedLayer = clamp(selectedLayer, -1, Math.max(0, sourceCount - 1));
			if ("poster".equals(info.kind)) {
				// Poster states always end with text boxes: an empty or null list is refilled from
				// the template defaults.
				if (posterTexts == null || posterTexts.isEmpty()) {
					posterTexts = defaultPosterTexts(info);
				}
				final ArrayList<String> identifiers = new ArrayList<>();
				for (PosterText text : posterTexts) {
					if (text == null) throw new IllegalArgumentException("poster text is missing");
					text.normalize();
					if (identifiers.contains(text.id)) {
						throw new IllegalArgumentException("poster text id is duplicated");
					}
					identifiers.add(text.id);
				}
				// A selection pointing at a text that no longer exists is dropped rather than
				// rejected.
				if (selectedPosterTextId != null && !identifiers.contains(selectedPosterTextId)) {
					selectedPosterTextId = null;
				}
			} else {
				// Non-poster templates never keep texts or a text selection.
				if (posterTexts == null) posterTexts = new ArrayList<>();
				else posterTexts.clear();
				selectedPosterTextId = null;
			}
			// Page numbers are only allowed on longStitch layouts.
			if (!"longStitch".equals(info.kind)) showsPageNumbers = false;
			// longStitch canvases can be as thin as 1 pixel on a side; others need at least 256.
			// Every canvas is capped at 16384 per side and 72,000,000 pixels, so 8000x9000 passes
			// while 8000x9001 fails.
			final int minimumDimension = "longStitch".equals(info.kind) ? 1 : 256;
			if (canvasWidth < minimumDimension || canvasHeight < minimumDimension
					|| canvasWidth > 16_384 || canvasHeight > 16_384
					|| (long) canvasWidth * canvasHeight > 72_000_000L) {
				throw new IllegalArgumentException("collage canvas size is invalid");
			}
		}

		/**
		 * Copies layers, texts and source snapshots element by element so edits to the copy do not
		 * reach this state; any new State field must be added here or commit and history will lose
		 * it.
		 */
		public State copy() {
			final State copy = new State();
			copy.templateIdentifier = templateIdentifier;
			copy.outerMargin = outerMargin;
			copy.spacing = spacing;
			copy.showsPageNumbers = showsPageNumbers;
			copy.canvasWidth = canvasWidth;
			copy.canvasHeight = canvasHeight;
			copy.selectedLayer = selectedLayer;
			if (sourceSnapshots != null) {
				copy.sourceSnapshots = new ArrayList<>();
				for (Source source : sourceSnapshots) copy.sourceSnapshots.add(source.copy());
			}
			for (Layer layer : layers) copy.layers.add(layer.copy());
			copy.selectedPosterTextId = selectedPosterTextId;
			if (posterTexts != null) {
				for (PosterText text : posterTexts) copy.posterTexts.add(text.copy());
			}
			return copy;
		}
	}

	/**
	 * These fields form the saved project: read fills them from JSON and toJson renders them,
	 * history stacks included unless toWorkspaceJson clears them first.
	 */
	private String projectId;
	private int schemaVersion = 2;
	private int templateVersion = 2;
	private long createdAtMillis;
	private long updatedAtMillis;
	private String launchSource;
	private String quickAction;
	private ArrayList<Source> sources = new ArrayList<>();
	private State state;
	/**
	 * Oldest entry first; undo and redo pop from the end and trim removes from the front.
	 */
	private ArrayList<State> undo = new ArrayList<>();
	private ArrayList<State> redo = new ArrayList<>();

	/**
	 * Only create and read build instances, and both finish with validate.
	 */
	private ImageStudioCollageProject() {}

	/**
	 * Builds a new project from the selected images. The quick action picks the mode; the image
	 * count must be at least that mode's weight and at most 12, otherwise it throws. The first
	 * image's orientation (width >= height counts as landscape) steers the template choice, and
	 * longStitch projects then get a vertical canvas with a 2048 width limit instead of the
	 * template's size.
	 */
	public static ImageStudioCollageProject create(
		String projectId,
		String launchSource,
		String quickAction,
		List<Source> images,
		long createdAtMillis
	) {
		final ImageStudioCollageProject project = new ImageStudioCollageProject();
		project.projectId = required(projectId, 512, "projectId");
		project.launchSource = required(launchSource, 64, "launchSource");
		project.quickAction = required(quickAction, 64, "quickAction");
		project.createdAtMillis = createdAtMillis;
		project.updatedAtMillis = createdAtMillis;
		// Images are copied through the validating Source constructor, so a bad image throws here
		// and later changes by the caller do not reach the project.
		for (Source image : images) project.sources.add(image.copy());
		final String mode = CollageTemplates.modeFromQuickAction(quickAction);
		final int count = project.sources.size();
		if (count >= CollageTemplates.modeWeight(mode)) {
			CollageTemplates.requireMode(mode);
			if (count <= 12) {
				TemplateInfo info = CollageTemplates.pickTemplate(
					count, mode, images.get(0).width >= images.get(0).height
				);
				project.state = stateFor(info, project.sources);
				if ("longStitch".equals(mode)) {
					final int[] size = longCanvas(project.sources, false, 2048);
					project.state.canvasWidth = size[0];
					project.state.canvasHeight = size[1];
				}
				// Checks launchSource, the projectId format and timestamps, which create has not
				// checked yet; a createdAtMillis of 0 fails here.
				project.validate();
				return project;
			}
		}
		throw new IllegalArgumentException("selection count is outside the route limit");
	}

	/**
	 * Builds a fresh State for a template: cells come from the images' aspect ratios, margin is 0
	 * for longStitch and smartGrid and 0.025 otherwise, and layer i shows source i in cell i. It
	 * ends with normalize, so an unsupported template or count throws.
	 */
	public static State stateFor(TemplateInfo info, List<Source> images) {
		final ArrayList<Double> ratios = new ArrayList<>();
		for (Source image : images) ratios.add(image.aspectRatio());
		final ArrayList<NormalizedRect> cells = CollageTemplates.layoutCells(info, images.size(), ratios);
		final State state = new State();
		state.templateIdentifier = info.identifier;
		state.outerMargin = "longStitch".equals(info.kind) || "smartGrid".equals(info.kind) ? 0.0 : 0.025;
		state.spacing = CollageTemplates.spacingFor(info);
		// Page numbers start on only for longStitch variants with variant % 5 == 3, such as
		// variant 8.
		state.showsPageNumbers = "longStitch".equals(info.kind) && info.variant % 5 == 3;
		int[] size = CollageTemplates.pageSizeFor(info);
		// Fallback when the template has no page size: registry grids get the 3:4 size, longStitch
		// sizes from the ratios with 1800 as the width limit (horizontal when variant % 5 == 4),
		// and anything else is 2400x1800 if the first clamped ratio is at least 1 and 1800x2400
		// otherwise.
		if (size == null) {
			if (TemplateRegistry.findTemplate(info.identifier) != null) {
				size = TemplateRegistry.ratioToSize("3:4");
			} else if ("longStitch".equals(info.kind)) {
				size = CollageTemplates.canvasSize(ratios, info.variant % 5 == 4, 1800, 0.0);
			} else {
				final List<Double> clamped = CollageTemplates.clampAll(ratios);
				// An empty image list falls back to ratio 1.0, giving the landscape size.
				final double first = clamped.isEmpty() ? 1.0 : clamped.get(0);
				size = first >= 1.0 ? new int[]{2400, 1800} : new int[]{1800, 2400};
			}
		}
		state.canvasWidth = size[0];
		state.canvasHeight = size[1];
		for (int index = 0; index < images.size(); index++) {
			state.layers.add(new Layer(index, cells.get(index), info));
		}
		// Set before normalize so the template's own defaults are in place.
		if ("poster".equals(info.kind)) state.posterTexts = defaultPosterTexts(info);
		state.normalize(images.size());
		return state;
	}

	/**
	 * Sizes a long canvas from the images' aspect ratios with no spacing; create and resetMode
	 * call it with vertical direction and a 2048 width limit.
	 */
	private static int[] longCanvas(java.util.List<Source> images, boolean horizontalDirection, int maximumWidth) {
		final java.util.ArrayList<Double> ratios = new java.util.ArrayList<>();
		for (Source image : images) ratios.add(image.aspectRatio());
		return CollageTemplates.canvasSize(ratios, horizontalDirection, maximumWidth, 0.0);
	}

	/**
	 * Picks a title and subtitle for a poster template. The style selects a copy set, variant / 7
	 * picks the pair (wrapping by set length), an even variant puts the title at the top, and
	 * variant % 3 == 0 left-aligns. A japanese template with variant 15 gets pair 2, SLOW MORNING,
	 * placed at the bottom (15 is odd) and left-aligned (15 % 3 == 0).
	 */
	public static ArrayList<PosterText> defaultPosterTexts(TemplateInfo info) {
		final String[][] copy;
		switch (info.style) {
			case "retroFilm":
				copy = new String[][]{
					{"FILM NOTES", "FRAME 01 / ARCHIVE"}, {"ANALOG MEMORY", "COLOR / GRAIN / MEMORY"}, {"FRAME BY FRAME", "TWENTY FOUR FRAMES"}, {"AFTERGLOW", "FROM THE CONTACT SHEET"},
				};
				break;
			case "travel":
				copy = new String[][]{
					{"JOURNEY", "PLACES WORTH REMEMBERING"}, {"CITY WALKS", "STREETS / SIGNS / STORIES"}, {"ROAD NOTES", "MILES FROM HOME"}, {"WANDER", "GO SOMEWHERE NEW"},
				};
				break;
			case "japanese":
				copy = new String[][]{
					{"DAILY NOTE", "LIGHT / AIR / MOMENT"}, {"TOKYO DAYS", "NOTES FROM THE CITY"}, {"SLOW MORNING", "A GENTLE START"}, {"LIGHT & AIR", "SUNLIGHT AND SILENCE"}, {"SMALL MOMENTS", "DETAILS WORTH KEEPING"},
				};
				break;
			case "magazine":
				copy = new String[][]{
					{"MM EDIT", "NEW VISUAL ISSUE"}, {"CURRENT ISSUE", "VOL. 01 / AUGUST"}, {"MODERN MUSE", "PEOPLE / STYLE / CULTURE"}, {"THE WEEKEND", "WEEKEND EDITION"},
				};
				break;
			case "food":
				copy = new String[][]{
					{"TASTE", "SEASONAL TABLE"}, {"TABLE NOTES", "MADE TO BE SHARED"}, {"FRESHLY MADE", "TODAY'S FRESH PICKS"}, {"GOOD EATS", "SIMPLE FOOD / GOOD COMPANY"},
				};
				break;
			case "festival":
				copy = new String[][]{
					{"CELEBRATE", "SHARE THE MOMENT"}, {"GOOD TIMES", "MUSIC / LIGHT / LAUGHTER"}, {"HOLIDAY MOOD", "A SEASON TO REMEMBER"}, {"TOGETHER", "BETTER WHEN TOGETHER"},
				};
				break;
			default:
				copy = new String[][]{
					{"STILL LIFE", "MOMENTS IN BETWEEN"}, {"QUIET HOURS", "A QUIET COLLECTION"}, {"SIMPLE THINGS", "EVERYDAY OBJECTS"}, {"SOFT FOCUS", "LIGHT / SPACE / FORM"}, {"LESS, BUT BETTER", "EDITED WITH INTENTION"},
				};
				break;
		}
		final int variant = info.variant / 7;
		final String[] chosen = copy[variant % copy.length].clone();
		final boolean topTitle = info.variant % 2 == 0;
		// Opaque white for retroFilm, magazine and festival, opaque black for every other style.
		final int defaultColor = "retroFilm".equals(info.style) || "magazine".equals(info.style) || "festival".equals(info.style)
				? 0xffffffff : 0xff000000;
		final String align = info.variant % 3 == 0 ? "left" : "center";
		// The title font follows the style; the subtitle always uses sans-serif.
		final String font = "retroFilm".equals(info.style)
				? "monospace"
				: ("magazine".equals(info.style) || "food".equals(info.style) ? "serif" : "sans-serif");
		final ArrayList<PosterText> texts = new ArrayList<>();
		// Both boxes share x 0.06 and width 0.88; the title sits at y 0.045 and the subtitle at
		// 0.110 on top, or 0.86 and 0.940 at the bottom.
		texts.add(new PosterText("poster.title", chosen[0], font, 0.043, defaultColor, align, 0.0,
				0.06, topTitle ? 0.045 : 0.86, 0.88, 0.075));
		texts.add(new PosterText("poster.subtitle", chosen[1], "sans-serif", 0.017, defaultColor, align, 0.0,
				0.06, topTitle ? 0.110 : 0.940, 0.88, 0.04));
		return texts;
	}

	/**
	 * Parses a saved project and accepts it only if the input holds exactly one document. A null
	 * or empty string ends with "collage project is empty"; parse errors and trailing content
	 * surface as I1.r_2. Schema 1 or 2 is accepted and rewritten to the current value before
	 * validate, which normalizes the state and history in place.
	 */
	public static ImageStudioCollageProject read(String json) {
		Object parsed = null;
		if (json != null) {
			final Q1.a_2 reader = new Q1.a_2(new StringReader(json));
			reader.z(2);
			// The reader's previous mode is saved so the finally block can put it back however
			// parsing ends.
			final int previousMode = reader.o_3;
			if (previousMode == 2) reader.o_3 = 1;
			// An end of input before the first token means an empty document.
			boolean empty = true;
			// empty is cleared right after the first reader call, so an EOFException from the
			// parse itself is rethrown as a truncated document.
			try {
				reader.w();
				empty = false;
				final P1.a_2<ImageStudioCollageProject> type = new P1.a_2<>(ImageStudioCollageProject.class);
				parsed = GSON.b(type).a(reader);
			} catch (EOFException e) {
				if (!empty) throw new I1.r_2(e);
			} catch (IllegalStateException e) {
				throw new I1.r_2(e);
			} catch (IOException e) {
				throw new I1.r_2(e);
			} catch (AssertionError e) {
				throw new AssertionError("AssertionError (GSON 2.11.0): " + e.getMessage(), e);
			} finally {
				reader.z(previousMode);
			}
			// Once a value is parsed the next reader call must return 10; any other result means
			// more input followed and the document is rejected.
			if (parsed != null) {
				try {
					if (reader.w() != 10) {
						throw new I1.r_2("JSON document was not fully consumed.");
					}
				} catch (Q1.c_2 e) {
					throw new I1.r_2(e);
				} catch (IOException e) {
					throw new I1.r_2(e);
				}
			}
		}
		// parsed is still null here when the input was null or empty.
		final ImageStudioCollageProject project = (ImageStudioCollageProject) parsed;
		if (project == null) throw new IllegalArgumentException("collage project is empty");
		if (project.schemaVersion < 1 || project.schemaVersion > SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported collage schema");
		}
		project.schemaVersion = SCHEMA_VERSION;
		project.validate();
		return project;
	}

	/**
	 * Validates before rendering, so it may throw and it normalizes this project in place as a
	 * side effect.
	 */
	public String toJson() {
		validate();
		return GSON.e(this);
	}

	/**
	 * Drops both history stacks on this object before saving, so the project can no longer undo or
	 * redo afterwards.
	 */
	public String toWorkspaceJson() {
		undo.clear();
		redo.clear();
		return toJson();
	}

	/**
	 * Shared check for create, read and toJson. String and source problems throw; the state and
	 * each history entry are normalized in place and throw only when they cannot be repaired.
	 * Sources are run through the Source constructor only to check them; the stored objects are
	 * not replaced.
	 */
	private void validate() {
		if (schemaVersion != SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported collage schema");
		}
		if (templateVersion > SCHEMA_VERSION) {
			throw new IllegalArgumentException("unsupported collage template version");
		}
		projectId = required(projectId, 512, "projectId");
		if (!projectId.matches("[A-Za-z0-9._-]{1,512}")) {
			throw new IllegalArgumentException("projectId is invalid");
		}
		launchSource = required(launchSource, 64, "launchSource");
		if (!"cameraToolbar".equals(launchSource) && !"mmLibrary".equals(launchSource)) {
			throw new IllegalArgumentException("launchSource is invalid");
		}
		quickAction = required(quickAction, 64, "quickAction");
		final String mode = CollageTemplates.modeFromQuickAction(quickAction);
		// createdAtMillis must be positive and updatedAtMillis never earlier; edits keep this by
		// taking max(createdAtMillis, now).
		if (createdAtMillis <= 0 || updatedAtMillis < createdAtMillis) {
			throw new IllegalArgumentException("project timestamp is invalid");
		}
		// Poster and freeform allow a single source while other modes need two; poster caps at 12
		// sources, the rest at 30.
		final int minimumSources = "poster".equals(mode) || "freeform".equals(mode) ? 1 : 2;
		final int maximumSources = "poster".equals(mode) ? 12 : 30;
		if (sources == null || sources.size() < minimumSources || sources.size() > maximumSources) {
			throw new IllegalArgumentException("project source count is invalid");
		}
		final ArrayList<String> sourceHashes = new ArrayList<>();
		for (Source source : sources) {
			final Source normalized = new Source(
				source.path, source.sha256, source.width, source.height
			);
			// Two sources with the same hash are rejected even if their paths differ.
			if (sourceHashes.contains(normalized.sha256)) {
				throw new IllegalArgumentException("duplicate source is invalid");
			}
			sourceHashes.add(normalized.sha256);
		}
		if (state == null) throw new IllegalArgumentException("collage state is missing");
		state.normalize(sources.size());
		normalizeHistory(undo);
		normalizeHistory(redo);
	}

	/**
	 * History entries are checked against the current source count, since each state must hold one
	 * layer per source.
	 */
	private void normalizeHistory(ArrayList<State> values) {
		if (values == null || values.size() > HISTORY_LIMIT) {
			throw new IllegalArgumentException("collage history is invalid");
		}
		for (State value : values) value.normalize(sources.size());
	}

	/**
	 * Returns copies in a read-only list, so callers cannot change the project's sources directly.
	 */
	public List<Source> sources() {
		final ArrayList<Source> copy = new ArrayList<>();
		for (Source source : sources) copy.add(source.copy());
		return Collections.unmodifiableList(copy);
	}

	/**
	 * Returns a copy; callers change it and pass it back through commit.
	 */
	public State state() {
		return state.copy();
	}

	public String projectId() {
		return projectId;
	}

	public String quickAction() {
		return quickAction;
	}

	public String launchSource() {
		return launchSource;
	}

	public long updatedAtMillis() {
		return updatedAtMillis;
	}

	public boolean canUndo() {
		return !undo.isEmpty();
	}

	public boolean canRedo() {
		return !redo.isEmpty();
	}

	/**
	 * Changes the selection without recording history or touching updatedAtMillis; indexes beyond
	 * either end clamp to -1 or the last layer.
	 */
	public void select(int index) {
		state.selectedLayer = clamp(index, -1, state.layers.size() - 1);
	}

	/**
	 * Central edit path. The candidate is copied so the caller's object is not changed, then
	 * normalized, which may throw and leaves the project untouched. If its GSON rendering equals
	 * the current one the edit changes nothing and returns false without history. Otherwise the
	 * current state plus source snapshots goes onto undo, redo is cleared, and the timestamp is
	 * never set below createdAtMillis.
	 */
	public boolean commit(State candidate, long nowMillis) {
		if (candidate == null) throw new NullPointerException("next");
		final State next = candidate.copy();
		next.normalize(sources.size());
		if (GSON.e(state).equals(GSON.e(next))) return false;
		final State snapshot = state.copy();
		snapshot.sourceSnapshots = new ArrayList<>();
		for (Source source : sources) snapshot.sourceSnapshots.add(source.copy());
		undo.add(snapshot);
		trim(undo);
		redo.clear();
		state = next;
		updatedAtMillis = Math.max(createdAtMillis, nowMillis);
		return true;
	}

	/**
	 * Moves the current state, with a snapshot of sources, to redo and makes the newest undo entry
	 * current, restoring the sources it captured.
	 */
	public boolean undo(long nowMillis) {
		if (undo.isEmpty()) return false;
		final State current = state.copy();
		current.sourceSnapshots = new ArrayList<>();
		for (Source source : sources) current.sourceSnapshots.add(source.copy());
		redo.add(current);
		trim(redo);
		state = undo.remove(undo.size() - 1);
		restoreSources(state);
		updatedAtMillis = Math.max(createdAtMillis, nowMillis);
		return true;
	}

	/**
	 * Mirror of undo: the current state goes onto undo and the newest redo entry becomes current.
	 */
	public boolean redo(long nowMillis) {
		if (redo.isEmpty()) return false;
		final State current = state.copy();
		current.sourceSnapshots = new ArrayList<>();
		for (Source source : sources) current.sourceSnapshots.add(source.copy());
		undo.add(current);
		trim(undo);
		state = redo.remove(redo.size() - 1);
		restoreSources(state);
		updatedAtMillis = Math.max(createdAtMillis, nowMillis);
		return true;
	}

	/**
	 * Puts back the sources captured with a history entry, so undoing replacePhoto also restores
	 * the old image; a snapshot of a different length is ignored. The snapshot is then cleared so
	 * the current state never carries one.
	 */
	private void restoreSources(State value) {
		if (value.sourceSnapshots != null && value.sourceSnapshots.size() == sources.size()) {
			sources.clear();
			for (Source source : value.sourceSnapshots) sources.add(source.copy());
		}
		value.sourceSnapshots = null;
	}

	/**
	 * Removes from the front, the oldest entries, until at most HISTORY_LIMIT remain.
	 */
	private static void trim(ArrayList<State> values) {
		while (values.size() > HISTORY_LIMIT) values.remove(0);
	}

	/**
	 * Exchanges the photos of two layers while each layer keeps its place, size, mask and
	 * rotation. Returns false for equal or out-of-range indexes. longStitch layouts are reflowed
	 * because the new aspect ratios change the cell sizes.
	 */
	public boolean swapPhotos(int first, int second, long nowMillis) {
		if (first == second || first < 0 || second < 0
			|| first >= state.layers.size() || second >= state.layers.size()) return false;
		final State next = state.copy();
		// The first layer is copied before it is overwritten, so its photo can still be moved to
		// the second.
		final Layer temp = next.layers.get(first).copy();
		copyPhoto(next.layers.get(second), next.layers.get(first));
		copyPhoto(temp, next.layers.get(second));
		next.selectedLayer = second;
		reflowLong(next);
		return commit(next, nowMillis);
	}

	/**
	 * Puts a new image in place of the selected layer's source and clears that layer's edits. It
	 * does not go through commit: it records the old state with the old sources on undo itself and
	 * returns true even when nothing differs. The layer's own source may keep the same hash, but a
	 * hash held by any other source throws.
	 */
	public boolean replacePhoto(int selected, Source source, long nowMillis) {
		final State next = state.copy();
		final Layer layer = next.layers.get(selected);
		for (int index = 0; index < sources.size(); index++) {
			if (index != layer.sourceIndex && sources.get(index).sha256.equals(source.sha256)) {
				throw new IllegalArgumentException("duplicate source is invalid");
			}
		}
		// The previous state and sources are captured before sources changes, so undo can restore
		// the old image.
		final State previous = state.copy();
		previous.sourceSnapshots = new ArrayList<>();
		for (Source item : sources) previous.sourceSnapshots.add(item.copy());
		sources.set(layer.sourceIndex, source.copy());
		layer.photoRecipe = null;
		layer.enhancements = null;
		layer.photoTransform = null;
		layer.filterIdentifier = null;
		layer.filterIntensity = 0.0;
		layer.cropScale = 1.0;
		layer.cropOffsetX = 0.0;
		layer.cropOffsetY = 0.0;
		layer.horizontallyFlipped = false;
		layer.verticallyFlipped = false;
		// Reflow runs after the source is replaced, so the new image's aspect ratio shapes the
		// long layout.
		reflowLong(next);
		next.selectedLayer = selected;
		next.normalize(sources.size());
		undo.add(previous);
		trim(undo);
		redo.clear();
		state = next;
		updatedAtMillis = Math.max(createdAtMillis, nowMillis);
		return true;
	}

	/**
	 * Stores a copy of the transform on one layer and selects it; commit then bounds its values
	 * through Layer.normalize.
	 */
	public boolean transformPhoto(int index, PhotoTransform transform, long nowMillis) {
		final State next = state.copy();
		next.layers.get(index).photoTransform = transform.copy();
		next.selectedLayer = index;
		return commit(next, nowMillis);
	}

	/**
	 * Handles the rotate, flipH and flipV actions on one layer; any other action returns false.
	 * rotate adds a quarter turn (3 wraps to 0) and reflows a long layout, since an odd number of
	 * turns swaps the photo's proportions.
	 */
	public boolean photoAction(int index, String action, long nowMillis) {
		final State next = state.copy();
		final Layer layer = next.layers.get(index);
		if ("rotate".equals(action)) {
			if (layer.photoTransform == null) layer.photoTransform = new PhotoTransform();
			layer.photoTransform.quarterTurns = (layer.photoTransform.quarterTurns + 1) % 4;
			reflowLong(next);
		} else if ("flipH".equals(action)) layer.horizontallyFlipped = !layer.horizontallyFlipped;
		else if ("flipV".equals(action)) layer.verticallyFlipped = !layer.verticallyFlipped;
		else return false;
		next.selectedLayer = index;
		return commit(next, nowMillis);
	}

	/**
	 * Lays out a longStitch state again from the layers' current sources, in layer order, and
	 * resizes its canvas using the state's spacing; other kinds are left alone. It reads this
	 * project's sources, so it must run after they change. A 4000x3000 source gives ratio 1.333,
	 * or 0.75 after one quarter turn.
	 */
	public void reflowLong(State value) {
		final TemplateInfo info = CollageTemplates.findTemplateById(value.templateIdentifier);
		if (info == null || !"longStitch".equals(info.kind)) return;
		final java.util.ArrayList<Double> ratios = new java.util.ArrayList<>();
		for (Layer layer : value.layers) {
			double ratio = sources.get(layer.sourceIndex).aspectRatio();
			// A quarter turn swaps the photo's width and height.
			if (layer.photoTransform != null && layer.photoTransform.quarterTurns % 2 != 0) ratio = 1.0 / ratio;
			ratios.add(ratio);
		}
		final java.util.ArrayList<NormalizedRect> cells = CollageTemplates.layoutCells(info, ratios.size(), ratios);
		// The direction is horizontal for variants with variant % 5 == 4, and 1800 is passed as
		// the width limit.
		final int[] size = CollageTemplates.canvasSize(ratios, info.variant % 5 == 4, 1800, value.spacing);
		value.canvasWidth = size[0];
		value.canvasHeight = size[1];
		for (int index = 0; index < cells.size(); index++) {
			final Layer layer = value.layers.get(index);
			final NormalizedRect cell = cells.get(index);
			layer.x = cell.left;
			layer.y = cell.top;
			layer.width = cell.width;
			layer.height = cell.height;
		}
	}

	/**
	 * Switches a longStitch project between vertical and horizontal by rebuilding on the fixed
	 * template id for that direction, keeping gaps, page numbers, selection and each layer's photo
	 * by position. Returns false when the project is not longStitch or already runs that way
	 * (horizontal means variant % 5 == 4).
	 */
	public boolean setLongDirection(boolean horizontal, long nowMillis) {
		final TemplateInfo current = CollageTemplates.findTemplateById(state.templateIdentifier);
		if (current == null || !"longStitch".equals(current.kind) || current.variant % 5 == 4 == horizontal) return false;
		final TemplateInfo transformed = CollageTemplates.findTemplateById(horizontal ? "mm.long.005" : "mm.long.001");
		final State next = stateFor(transformed, sources);
		next.outerMargin = state.outerMargin;
		next.spacing = state.spacing;
		next.showsPageNumbers = state.showsPageNumbers;
		next.selectedLayer = state.selectedLayer;
		for (int index = 0; index < next.layers.size(); index++) {
			copyPhoto(state.layers.get(index), next.layers.get(index));
		}
		reflowLong(next);
		return commit(next, nowMillis);
	}

	/**
	 * Moves to another template that supports the current source count, returning false otherwise.
	 * Each position keeps its source, and the layer showing that source keeps its crop, filter and
	 * photo edits while the new template supplies placement. A selection of -1 stays -1; others
	 * are capped at the last layer.
	 */
	public boolean applyTemplate(String identifier, long nowMillis) {
		final TemplateInfo info = CollageTemplates.findTemplateById(identifier);
		if (info == null || !info.supportsCount(sources.size())) return false;
		final State next = stateFor(info, sources);
		for (int index = 0; index < next.layers.size(); index++) {
			next.layers.get(index).sourceIndex = state.layers.get(index).sourceIndex;
		}
		for (Layer layer : next.layers) {
			for (Layer old : state.layers) {
				if (old.sourceIndex == layer.sourceIndex) {
					layer.cropScale = old.cropScale;
					layer.cropOffsetX = old.cropOffsetX;
					layer.cropOffsetY = old.cropOffsetY;
					layer.filterIdentifier = old.filterIdentifier;
					layer.filterIntensity = old.filterIntensity;
					copyPhoto(old, layer);
					break;
				}
			}
		}
		next.selectedLayer = Math.min(state.selectedLayer, Math.max(0, next.layers.size() - 1));
		return commit(next, nowMillis);
	}

	/**
	 * Places the layers into a registry grid's slots on the canvas size for the given ratio, with
	 * no gaps and no selection. An unknown grid or one with a different slot count throws; an
	 * unchanged grid returns false.
	 */
	public boolean applyGridStructure(String identifier, String ratio, long nowMillis) {
		final LayoutTemplate template = TemplateRegistry.findTemplate(identifier);
		if (template == null || template.count != state.layers.size()) {
			throw new IllegalArgumentException("Unavailable grid");
		}
		final int[] size = TemplateRegistry.ratioToSize(ratio);
		if (identifier.equals(state.templateIdentifier) && size[0] == state.canvasWidth
				&& size[1] == state.canvasHeight && state.outerMargin == 0.0 && state.spacing == 0.0) {
			return false;
		}
		final State next = state.copy();
		next.templateIdentifier = identifier;
		next.canvasWidth = size[0];
		next.canvasHeight = size[1];
		next.outerMargin = 0.0;
		next.spacing = 0.0;
		next.selectedLayer = -1;
		for (int index = 0; index < template.slots.size(); index++) {
			final NormalizedRect slot = (NormalizedRect) template.slots.get(index);
			final Layer layer = next.layers.get(index);
			layer.x = slot.left;
			layer.y = slot.top;
			layer.width = slot.width;
			layer.height = slot.height;
		}
		return commit(next, nowMillis);
	}

	/**
	 * Rebuilds the project from a picked template for another mode, under the same limits as
	 * create (at least the mode's weight, at most 12 sources). Returns false when the limits fail,
	 * the pick does not fit, or the current template is already of that kind; layer edits are not
	 * carried over.
	 */
	public boolean resetMode(String mode, long nowMillis) {
		if (sources.size() < CollageTemplates.modeWeight(mode)) return false;
		final int count = sources.size();
		CollageTemplates.requireMode(mode);
		if (count > 12) return false;
		final TemplateInfo info = CollageTemplates.pickTemplate(
			sources.size(), mode, sources.get(0).width >= sources.get(0).height
		);
		if (!info.supportsCount(sources.size())) return false;
		final TemplateInfo current = CollageTemplates.findTemplateById(state.templateIdentifier);
		if (current != null && mode.equals(current.kind)) return false;
		final State next = stateFor(info, sources);
		if ("longStitch".equals(mode)) {
			final int[] size = longCanvas(sources, false, 2048);
			next.canvasWidth = size[0];
			next.canvasHeight = size[1];
		}
		return commit(next, nowMillis);
	}

	/**
	 * Sets both gaps to zero on smartGrid layouts; returns false for other kinds or when both gaps
	 * are already zero.
	 */
	public boolean removeGridGaps(long nowMillis) {
		final TemplateInfo info = CollageTemplates.findTemplateById(state.templateIdentifier);
		if (info == null || !"smartGrid".equals(info.kind)
				|| (state.outerMargin == 0.0 && state.spacing == 0.0)) return false;
		final State next = state.copy();
		next.outerMargin = 0.0;
		next.spacing = 0.0;
		return commit(next, nowMillis);
	}

	/**
	 * Picks a random template of the current kind and scatters the photos over it. The shared seed
	 * advances once per call and drives the layout jitter and the freeform tilt, while the
	 * template choice uses ThreadLocalRandom. Photo content and filters carry over by position;
	 * gaps and selection reset.
	 */
	public boolean randomizeTemplate(long nowMillis) {
		final TemplateInfo current = CollageTemplates.findTemplateById(state.templateIdentifier);
		final String kind = current.kind;
		final List<TemplateInfo> templates = CollageTemplates.availableTemplates(sources.size(), kind, null);
		long seed = RANDOM_SEED.updateAndGet(ImageStudioCollageProject::seedStep);
		final TemplateInfo nextInfo = templates.get(ThreadLocalRandom.current().nextInt(templates.size()));
		final State randomized = state.copy();
		final State next = stateFor(nextInfo, sources);
		final int count = sources.size();
		final boolean poster = "poster".equals(nextInfo.kind);
		final ArrayList<NormalizedRect> cells = new ArrayList<>();
		// Near-square grid: 5 photos give ceil(sqrt 5) = 3 columns and ceil(5 / 3) = 2 rows.
		final int columns = (int) Math.ceil(Math.sqrt(count));
		final int rows = (int) Math.ceil((double) count / columns);
		// Scatter the photos over a jittered grid driven by a linear congruential generator.
		long random = seed & 0xffff_ffffL;
		for (int index = 0; index < count; index++) {
			final double[] values = new double[4];
			for (int valueIndex = 0; valueIndex < values.length; valueIndex++) {
				// Each step keeps 32 bits, and dividing by 2^32 yields four values in 0..1 for
				// size and position jitter.
				random = (random * 1_664_525L + 1_013_904_223L) & 0xffff_ffffL;
				values[valueIndex] = random / 4_294_967_296.0;
			}
			final double cellWidth = (poster ? 0.88 : 0.88) / columns;
			final double cellHeight = (poster ? 0.68 : 0.88) / rows;
			// Each photo takes 76 to 100 percent of its cell, or 76 to 108 percent on posters, and
			// its center moves at most 6 percent of the cell from the cell center.
			final double width = cellWidth * (0.76 + values[0] * (poster ? 0.32 : 0.24));
			final double height = cellHeight * (0.76 + values[1] * (poster ? 0.32 : 0.24));
			// With 3 columns and 2 rows off poster, cells are 0.293 by 0.44, so index 4 (column 1,
			// row 1) centers near x = 0.06 + 1.5 * 0.293 = 0.5 and y = 0.06 + 1.5 * 0.44 = 0.72.
			final double centerX = 0.06 + (index % columns + 0.5) * cellWidth
					+ (values[2] - 0.5) * cellWidth * 0.12;
			final double centerY = (poster ? 0.22 : 0.06) + (index / columns + 0.5)
					* cellHeight + (values[3] - 0.5) * cellHeight * 0.12;
			// Off poster the box used for edge clamping grows by 15 percent of the other side; the
			// clamp keeps that box within 0.02..0.98, and poster photos never start above 0.20.
			final double margin = poster ? 0.0 : 0.15;
			final double expandedWidth = width + (poster ? 0.0 : height * margin);
			final double expandedHeight = height + (poster ? 0.0 : width * margin);
			final double safeCenterX = Math.min(0.98 - expandedWidth / 2, Math.max(0.02 + expandedWidth / 2, centerX));
			final double safeCenterY = Math.min(
				0.98 - expandedHeight / 2,
				Math.max((poster ? 0.20 : 0.02) + expandedHeight / 2, centerY)
			);
			cells.add(new NormalizedRect(
				safeCenterX - width / 2, safeCenterY - height / 2, width, height
			));
		}
		for (int index = 0; index < next.layers.size(); index++) {
			final Layer layer = next.layers.get(index);
			final Layer old = randomized.layers.get(index);
			layer.sourceIndex = old.sourceIndex;
			copyPhoto(old, layer);
			layer.filterIdentifier = old.filterIdentifier;
			layer.filterIntensity = old.filterIntensity;
			final NormalizedRect cell = cells.get(index);
			layer.x = cell.left;
			layer.y = cell.top;
			layer.width = cell.width;
			layer.height = cell.height;
			// Freeform tilt runs from -8.50 to 8.50 degrees: seed 1000 gives (1000 % 1701 - 850) /
			// 100 = 1.5 for index 0 and 2.47 for index 1.
			layer.rotationDegrees = "freeform".equals(nextInfo.kind)
				? ((seed + index * 97L) % 1701L - 850L) / 100.0
				: 0.0;
		}
		next.outerMargin = 0.0;
		next.spacing = 0.0;
		next.selectedLayer = -1;
		// Poster texts move to the top (title 0.030, subtitle 0.120), above the photo area, which
		// starts at 0.20.
		if ("poster".equals(nextInfo.kind)) {
			for (PosterText text : next.posterTexts) {
				text.y = text.id.contains("subtitle") ? 0.120 : 0.030;
			}
		}
		return commit(next, nowMillis);
	}

	/**
	 * Copies what a layer shows (source, crop, filter, recipe, enhancements, transform, flips) but
	 * not where it sits; the target keeps its x, y, size, mask and rotation.
	 */
	public static void copyPhoto(Layer from, Layer to) {
		to.sourceIndex = from.sourceIndex;
		to.cropScale = from.cropScale;
		to.cropOffsetX = from.cropOffsetX;
		to.cropOffsetY = from.cropOffsetY;
		to.filterIdentifier = from.filterIdentifier;
		to.filterIntensity = from.filterIntensity;
		to.photoRecipe = from.photoRecipe == null ? null : from.photoRecipe.a();
		to.enhancements = from.enhancements == null ? null : from.enhancements.a();
		to.photoTransform = from.photoTransform == null ? null : from.photoTransform.copy();
		to.horizontallyFlipped = from.horizontallyFlipped;
		to.verticallyFlipped = from.verticallyFlipped;
	}

	/**
	 * Rejects null, blank or over-long text and returns the value unchanged, not trimmed.
	 */
	private static String required(String value, int maximumLength, String field) {
		if (value == null || value.trim().isEmpty() || value.length() > maximumLength) {
			throw new IllegalArgumentException(field + " is invalid");
		}
		return value;
	}

	/**
	 * Turns NaN and infinities into the fallback so clamp never sees them.
	 */
	private static double finite(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	/**
	 * If minimum exceeds maximum the result is minimum.
	 */
	private static double clamp(double value, double minimum, double maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	private static int clamp(int value, int minimum, int maximum) {
		return Math.max(minimum, Math.min(maximum, value));
	}

	/**
	 * One step of a 32-bit linear congruential generator with the same constants as the scatter in
	 * randomizeTemplate; the result stays in 0..2^32-1, so it is never negative.
	 */
	public static long seedStep(long seed) {
		return (seed * 1_664_525L + 1_013_904_223L) & 0xffff_ffffL;
	}
}
