/*
 * Combines two JPEG shutter captures into one side-by-side JPEG, joined by a randomly chosen
 * middle frame texture and, when a border is requested, framed by side strips and top and bottom
 * strips cut from texture assets. compose makes every random choice first and packs them into a
 * ComposeSpec. It then reads each photo's size and EXIF orientation, scales both photos to a
 * shared height and works out the layout positions. Finally it draws photos, frame and borders
 * onto one ARGB canvas, encodes it and returns the bytes with placement data. Each helper that
 * returns a bitmap hands it to its caller, and every drawing step recycles what it decoded in a
 * finally block. Bad input, bad geometry and memory exhaustion all surface as IOException.
 */
package app.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Apart from the stored context, the methods hold no state between calls, and the preset lists are
 * fixed and unmodifiable, so one instance can compose repeatedly.
 */
public final class HalfCollageComposer {
    /**
     * Each middle preset gives offsetLeft and offsetRight, in the frame texture's natural pixels;
     * compose scales them by the frame's height ratio to get how far the frame overlaps each
     * photo.
     */
    public static final List<MiddlePreset> middlePresets = Collections.unmodifiableList(Arrays.asList(
            new MiddlePreset(26.0, 26.0, "Middle/M1_26_26.png"),
            new MiddlePreset(30.0, 30.0, "Middle/M1_30_30.png")
    ));
    /**
     * findSidePreset matches spec borders against each entry's label, and each entry's
     * nominalHeight sets the range of the random crop computed in compose; compose always picks
     * two different entries for the left and right sides.
     */
    public static final List<SidePreset> sidePresets = Collections.unmodifiableList(Arrays.asList(
            new SidePreset(25.0, "Outer/LR/A_LR_25_3.png"),
            new SidePreset(25.0, "Outer/LR/A_LR_25_4.png"),
            new SidePreset(28.0, "Outer/LR/A_LR_28_6.png"),
            new SidePreset(35.0, "Outer/LR/A_LR_35_5.png"),
            new SidePreset(36.0, "Outer/LR/A_LR_36_2.png"),
            new SidePreset(39.0, "Outer/LR/A_LR_39_1.png")
    ));
    /**
     * With a single entry, the random bottom index drawn in compose is always 0.
     */
    public static final List<BottomPreset> bottomPresets =
            Collections.singletonList(new BottomPreset());

    /**
     * Every texture path, including the preset labels and CLEANUP_RESOURCE, is resolved under this
     * root through ProtectedResources.
     */
    private static final String ASSET_ROOT = "CCDCamera/Resources/Textures/Recipe132/Borders/HalfCollage/";
    /**
     * Its natural height sets halfGap in compose, and drawVerticalBorders cuts the top and bottom
     * strips from it.
     */
    private static final String CLEANUP_RESOURCE = "Outer/TB/A_V_24_1.png";
    /**
     * Rows per region decode in drawVerticalTiles, so each tile holds at most this many rows of
     * the chosen column range.
     */
    private static final int DECODE_TILE_HEIGHT = 192;

    private final Context context;

    public HalfCollageComposer(Context context) {
        // Only the application context is kept, so the composer holds no reference to a
        // shorter-lived context passed in.
        this.context = context.getApplicationContext();
    }

    /**
     * Throws IOException for an unsupported border string, malformed JPEG input, unknown side
     * resources or degenerate geometry; an OutOfMemoryError raised while drawing or encoding
     * becomes IOException, and the canvas is recycled on every path while the returned JPEG bytes
     * remain valid.
     */
    @NonNull
    public PromptState compose(
            @NonNull byte[] shutter0,
            @NonNull byte[] shutter1,
            @Nullable String border
    ) throws IOException {
        // normalizeBorder returns its own outputs unchanged, so resolvedBorder and outputBorder
        // both equal normalizedBorder; resolvedBorder is the value reported in ComposeInfo.
        final String normalizedBorder = normalizeBorder(border);
        // All layout choices come from this SecureRandom, so the same two photos normally give a
        // different collage on each call.
        final SecureRandom random = new SecureRandom();
        final String resolvedBorder = normalizeBorder(normalizedBorder);

        final int middleIndex = random.nextInt(middlePresets.size());
        checkIndex(middleIndex, middlePresets.size());

        final int selectedSide = random.nextInt(sidePresets.size());
        checkIndex(selectedSide, sidePresets.size());
        // The left pick is removed from a copy before the right one is drawn, so the two sides are
        // always different entries; rightIndex therefore counts within the five remaining entries,
        // not within sidePresets.
        final ArrayList<SidePreset> remaining = new ArrayList<>(sidePresets);
        final SidePreset left = remaining.remove(selectedSide);
        final int rightIndex = random.nextInt(remaining.size());
        checkIndex(rightIndex, remaining.size());
        final SidePreset right = remaining.get(rightIndex);

        final int bottomIndex = random.nextInt(bottomPresets.size());
        checkIndex(bottomIndex, bottomPresets.size());

        final boolean middleVertical = random.nextBoolean();
        final boolean leftVertical = random.nextBoolean();
        final boolean rightVertical = random.nextBoolean();
        // 53 random bits scaled into [0, 1]
        final double leftCrop = clamp01(
                (random.nextLong() >>> 11) / 9.007199254740991E15
        );
        final double rightCrop = clamp01(
                (random.nextLong() >>> 11) / 9.007199254740991E15
        );
        final double topCrop = clamp01(
                (random.nextLong() >>> 11) / 9.007199254740991E15
        );
        final double bottomCrop = clamp01(
                (random.nextLong() >>> 11) / 9.007199254740991E15
        );
        // Bundling every random choice into one spec lets the drawing methods and the returned
        // ComposeInfo all see the same selections.
        final ComposeSpec spec = new ComposeSpec(
                middleIndex,
                selectedSide,
                rightIndex,
                bottomIndex,
                middlePresets.get(middleIndex),
                left,
                right,
                bottomPresets.get(bottomIndex),
                middleVertical,
                leftVertical,
                rightVertical,
                leftCrop,
                rightCrop,
                topCrop,
                bottomCrop
        );

        // readPhoto checks the JPEG markers and reads only the size and orientation; drawPhoto
        // does the full pixel decode later.
        final Photo photo0 = readPhoto(shutter0, 0);
        final Photo photo1 = readPhoto(shutter1, 1);
        final String outputBorder = normalizeBorder(resolvedBorder);
        // Only "none" skips the border path; "ghalf_w" and "ghalf_b" both take it, and nothing
        // drawn in this method depends on which of the two was given.
        final boolean bordered = !"none".equals(outputBorder);

        final Layout layout;
        // The shorter photo keeps its height and the taller one is scaled down to match; e.g.
        // display heights 3000 and 2000 give 2000.
        final int sourceHeight = Math.min(
                photo0.displayHeight,
                photo1.displayHeight
        );
        // Each photo's width at the shared height; a 4000×3000 photo at height 2000 gives 2666.67,
        // and a 4000×2000 photo stays 4000.
        final double scaledW0 = scaleFactor(
                photo0.displayWidth,
                photo0.displayHeight,
                sourceHeight
        );
        final double scaledW1 = scaleFactor(
                photo1.displayWidth,
                photo1.displayHeight,
                sourceHeight
        );
        // Only the frame's dimensions are read here; drawFrameStrip decodes its pixels later.
        final BitmapFactory.Options middleBounds =
                readBounds(spec.frameResource);
        final MiddlePreset middlePreset = middlePresets.get(middleIndex);
        final double scaledMiddleW = scaleFactor(
                middleBounds.outWidth,
                middleBounds.outHeight,
                sourceHeight
        );
        // Converts frame texture pixels to output pixels; a 1000-row frame at height 2000 gives 2,
        // so an offset of 26 becomes 52 output pixels.
        final double middleRatio =
                (double) sourceHeight / (double) middleBounds.outHeight;
        // The frame overlaps the right edge of the first photo and the left edge of the second.
        final double frameX = scaledW0
                - middlePreset.offsetLeft * middleRatio;
        final double frameEndX = frameX + scaledMiddleW;
        // The second photo starts offsetRight scaled pixels before the frame's right end;
        // continuing the example with a 400-wide frame, frameX = 2614.67, frameEndX = 3014.67 and
        // photo1X = 2962.67.
        final double photo1X =
                frameEndX - middlePreset.offsetRight * middleRatio;
        // rawMinX is the leftmost drawn x and is never above 0; subtracting it in the local
        // positions below puts the leftmost element at x = 0.
        final double rawMinX = Math.min(0.0, Math.min(frameX, photo1X));
        final double rawPhoto1MaxX = photo1X + scaledW1;
        // The width runs from rawMinX to the furthest right edge; with a 4000-wide second photo
        // the example gives ceilPixels(6962.67) = 6963.
        final int canvasWidth = ceilPixels(
                Math.max(scaledW0, Math.max(frameEndX, rawPhoto1MaxX)) - rawMinX
        );
        final double localPhoto0X = -rawMinX;
        final double localPhoto1X = photo1X - rawMinX;
        final double localFrameX = frameX - rawMinX;

        // Without a border the canvas is exactly canvasWidth by sourceHeight, and every border
        // offset and crop is zero.
        if (!bordered) {
            layout = new Layout(
                    sourceHeight,
                    scaledW0,
                    scaledW1,
                    scaledMiddleW,
                    localPhoto0X,
                    localPhoto1X,
                    localFrameX,
                    canvasWidth,
                    sourceHeight,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0.0,
                    0,
                    0,
                    0.0,
                    canvasWidth,
                    0,
                    0
            );
        } else {
            // Throws unless the spec's side resources are labels in sidePresets, so the spec must
            // take its borders from that list.
            final SidePreset leftPreset = findSidePreset(spec.leftBorder);
            final SidePreset rightPreset = findSidePreset(spec.rightBorder);

            final BitmapFactory.Options leftBounds =
                    readBounds(spec.leftBorder);
            final BitmapFactory.Options rightBounds =
                    readBounds(spec.rightBorder);
            final int leftNaturalW = leftBounds.outWidth;
            final int leftNaturalH = leftBounds.outHeight;
            final int rightNaturalW = rightBounds.outWidth;
            final int rightNaturalH = rightBounds.outHeight;
            final double leftDisplayW = scaleFactor(
                    leftNaturalW,
                    leftNaturalH,
                    sourceHeight
            );
            final double rightDisplayW = scaleFactor(
                    rightNaturalW,
                    rightNaturalH,
                    sourceHeight
            );
            // nominalHeight times sourceHeight, divided by the texture's natural height, gives the
            // border ratio; nominal 25, height 2000 and a 1000-row texture give 50.
            final double leftNominalW =
                    leftPreset.nominalHeight * (double) sourceHeight;
            final double rightNominalW =
                    rightPreset.nominalHeight * (double) sourceHeight;
            final double leftBorderRatio =
                    leftNominalW / (double) leftNaturalH;
            final double rightBorderRatio =
                    rightNominalW / (double) rightNaturalH;

            // The rounded strip width, at least 1, serves only to cap the crop below.
            final int leftNaturalWidth =
                    Math.max(1, (int) Math.round(leftDisplayW));
            final int rightNaturalWidth =
                    Math.max(1, (int) Math.round(rightDisplayW));

            // The crop is ceil(phase × ratio), capped at width − 1 so at least one column of the
            // strip survives; phase 0.3 and ratio 50 give 15, and a 200-wide strip caps the crop
            // at 199.
            final int selectedLeftCrop = Math.min(
                    (int) Math.ceil(
                            clamp01(leftCrop)
                            * Math.max(leftBorderRatio, 0.0)
                    ),
                    leftNaturalWidth - 1
            );
            final int selectedRightCrop = Math.min(
                    (int) Math.ceil(
                            clamp01(rightCrop)
                            * Math.max(rightBorderRatio, 0.0)
                    ),
                    rightNaturalWidth - 1
            );

            // The inner widths are the scaled strip widths minus their crops, at least 1, and the
            // outer widths are the ratios minus the crops, at least 0; a 200-wide strip with ratio
            // 50 and crop 15 gives inner 185 and outer 35.
            final double leftInnerRawX = selectedLeftCrop;
            final double leftInnerRawW =
                    Math.max(1.0, leftDisplayW - leftInnerRawX);
            final double leftOuterRawW =
                    Math.max(leftBorderRatio - selectedLeftCrop, 0.0);
            final double rightInnerRawW =
                    Math.max(1.0, rightDisplayW - selectedRightCrop);
            final double rightOuterRawW =
                    Math.max(rightBorderRatio - selectedRightCrop, 0.0);
            // The right strip starts leftOuterRawW past the unbordered collage width, which shifts
            // everything right by the left strip's outer part.
            final double rightStripRawX =
                    canvasWidth + leftOuterRawW;
            // slotMaxX moves back from the right strip's start by its inner width less its outer
            // width; the raw right edge is whichever reaches further, the slot's right end or the
            // strip's start.
            final double slotMaxX =
                    rightStripRawX - (rightInnerRawW - rightOuterRawW);
            final double rawCanvasMaxX =
                    Math.max(slotMaxX + rightInnerRawW, rightStripRawX);

            // The untrimmed bordered width is never narrower than the left strip's inner width.
            final int paddedWidth = ceilPixels(
                    Math.max(leftInnerRawW, rawCanvasMaxX)
            );

            final BitmapFactory.Options cleanupBounds =
                    readBounds(CLEANUP_RESOURCE);
            final int cleanupNaturalH = cleanupBounds.outHeight;
            // halfGap is 24 natural rows of the cleanup texture at photo scale; height 2000 and a
            // 400-row texture give 120, and capHeight adds it above and below for 2240.
            final double halfGap =
                    24.0 * (double) sourceHeight / cleanupNaturalH;
            final int capHeight = ceilPixels(
                    2.0 * halfGap + (double) sourceHeight
            );

            int finalLeft;
            int finalTop;
            int finalRight;
            int finalBottom;
            // After the shared adjustment below, a landscape result keeps its full height and
            // loses 4 columns on the left and 6 on the right; otherwise it loses 2 columns on the
            // left, 4 on the right and 2 rows at the top and bottom.
            if (paddedWidth >= capHeight) {
                finalLeft = 2;
                finalTop = 0;
                finalRight = paddedWidth - 4;
                finalBottom = capHeight;
            } else {
                finalLeft = 0;
                finalTop = 2;
                finalRight = paddedWidth - 2;
                finalBottom = capHeight - 2;
            }
            // These two steps apply in both branches, which is how the per-branch insets reach
            // their totals of 4 and 6, or 2 and 4.
            finalLeft += 2;
            finalRight -= 2;
            // Very narrow or short padded sizes leave an empty rectangle, and stopping here avoids
            // allocating a zero-sized canvas.
            if (finalRight <= finalLeft || finalBottom <= finalTop) {
                throw new IOException(
                        "G-HALF cleanup geometry is invalid"
                );
            }

            final int cleanupLeft = finalLeft;
            final int cleanupTop = finalTop;
            // With paddedWidth 7100 and capHeight 2240, the landscape branch gives a 7090×2240
            // canvas.
            final int cropWidth = finalRight - finalLeft;
            final int cropHeight = finalBottom - finalTop;

            // The border positions passed here are shifted by −cleanupLeft and −cleanupTop, so
            // drawing uses the trimmed rectangle's coordinates and the trimmed margin falls
            // outside the canvas.
            layout = new Layout(
                    sourceHeight,
                    scaledW0,
                    scaledW1,
                    scaledMiddleW,
                    localPhoto0X,
                    localPhoto1X,
                    localFrameX,
                    cropWidth,
                    cropHeight,
                    leftOuterRawW - cleanupLeft,
                    halfGap - cleanupTop,
                    -cleanupLeft,
                    slotMaxX - cleanupLeft,
                    leftInnerRawW,
                    rightInnerRawW,
                    selectedLeftCrop,
                    selectedRightCrop,
                    halfGap,
                    paddedWidth,
                    cleanupLeft,
                    cleanupTop
            );
        }

        final int targetHeight = layout.targetHeight;
        final double canvasOriginX = layout.originX;
        Bitmap canvas = null;
        // canvas is declared outside the try so the finally block can recycle it even when
        // allocation succeeds and a later step throws.
        try {
            canvas = createCanvasBitmap(layout.canvasWidth, layout.canvasHeight);
            final Canvas draw = new Canvas(canvas);
            // Photos are drawn first, so the frame strip covers their overlap and the borders are
            // drawn over both.
            drawPhoto(
                    draw,
                    photo0,
                    canvasOriginX + layout.photo0X,
                    layout.photoY,
                    layout.photo0Width,
                    targetHeight
            );
            drawPhoto(
                    draw,
                    photo1,
                    canvasOriginX + layout.photo1X,
                    layout.photoY,
                    layout.photo1Width,
                    targetHeight
            );
            drawFrameStrip(draw, layout, spec);
            if (bordered) {
                drawSideBorders(draw, layout, spec);
                drawVerticalBorders(draw, layout, spec);
            }
            // The encode and the size reads happen before the finally block recycles the canvas.
            final byte[] jpeg = encodeJpeg(canvas);
            final int outputWidth = canvas.getWidth();
            final int outputHeight = canvas.getHeight();
            // Each placement records a photo with its drawn width and the shared height.
            final ComposeInfo placement = new ComposeInfo(
                    resolvedBorder,
                    bordered,
                    outputWidth,
                    outputHeight,
                    new PhotoPlacement[] {
                            new PhotoPlacement(
                                    photo0,
                                    layout.photo0Width,
                                    targetHeight
                            ),
                            new PhotoPlacement(
                                    photo1,
                                    layout.photo1Width,
                                    targetHeight
                            )
                    },
                    spec
            );
            return new PromptState(jpeg, placement);
        } catch (OutOfMemoryError error) {
            // This covers only work inside the try; the bounds reads and layout math above it run
            // outside it.
            throw new IOException("Not enough memory to compose G-HALF", error);
        } finally {
            recycleQuietly(canvas);
        }
    }

    /**
     * Stretches the whole frame texture into the rectangle at originX + frameX, frameWidth wide
     * and targetHeight tall; with flipFrame the canvas is mirrored vertically about that
     * rectangle's centre, so the texture lands upside down in the same place, and the decoded
     * frame is recycled whether or not drawing succeeds.
     */
    public void drawFrameStrip(
            Canvas canvas,
            Layout layout,
            ComposeSpec spec
    ) throws IOException {
        final Bitmap frame = loadCollageBitmap(spec.frameResource);
        try {
            final RectF destination = new RectF(
                    (float) (layout.originX + layout.frameX),
                    (float) layout.photoY,
                    (float) (layout.originX + layout.frameX + layout.frameWidth),
                    (float) (layout.photoY + layout.targetHeight)
            );
            final boolean flipped = spec.flipFrame;
            // save and restore must pair up here, or the mirror would carry over to the side and
            // vertical borders drawn afterwards.
            if (flipped) {
                canvas.save();
                canvas.scale(
                        1.0f,
                        -1.0f,
                        0.0f,
                        destination.centerY()
                );
            }
            canvas.drawBitmap(
                frame,
                new Rect(0, 0, frame.getWidth(), frame.getHeight()),
                    destination,
                    SharedPaints.filteredPaint
            );
            if (flipped) {
                canvas.restore();
            }
        } finally {
            recycleQuietly(frame);
        }
    }

    /**
     * Loads both side strips already scaled, mirrored and cropped, then stretches each into its
     * layout rectangle at photoY; the left strip passes fromRight true and the right strip false,
     * so only the right one is mirrored horizontally.
     */
    public void drawSideBorders(
            Canvas canvas,
            Layout layout,
            ComposeSpec spec
    ) throws IOException {
        Bitmap leftBorder = null;
        Bitmap rightBorder = null;
        try {
            leftBorder = loadSideStrip(
                    spec.leftBorder,
                    layout.targetHeight,
                    layout.leftCrop,
                    true,
                    spec.flipLeft
            );
            rightBorder = loadSideStrip(
                    spec.rightBorder,
                    layout.targetHeight,
                    layout.rightCrop,
                    false,
                    spec.flipRight
            );

            drawScaled(
                    canvas,
                    leftBorder,
                    layout.leftStripX,
                    layout.photoY,
                    layout.leftStripWidth,
                    layout.targetHeight
            );
            drawScaled(
                    canvas,
                    rightBorder,
                    layout.rightStripX,
                    layout.photoY,
                    layout.rightStripWidth,
                    layout.targetHeight
            );
        } finally {
            // Both strips are recycled even if loading the right one throws after the left one was
            // loaded.
            recycleQuietly(rightBorder);
            recycleQuietly(leftBorder);
        }
    }

    /**
     * Cuts one column range of the cleanup texture for the top strip and another for the bottom,
     * each placed by its own phase, and draws both through a region decoder in bands so the full
     * texture is never decoded at once.
     */
    public void drawVerticalBorders(
            Canvas canvas,
            Layout layout,
            ComposeSpec spec
    ) throws IOException {
        final BitmapFactory.Options bounds =
                readBounds(
                CLEANUP_RESOURCE
                );
        // The texture bounds and the target size decide how many texture columns one stripSpan
        // needs, and the phase places that range.
        final Rect topSource = verticalCropRect(
                bounds.outWidth,
                bounds.outHeight,
            layout.stripSpan,
            layout.targetHeight,
                spec.topCrop
        );
        final Rect bottomSource = verticalCropRect(
                bounds.outWidth,
                bounds.outHeight,
            layout.stripSpan,
            layout.targetHeight,
                spec.bottomCrop
        );
        // Both destinations are stripSpan wide and targetHeight tall and start stripLeft to the
        // left; the top one sits 2 × halfGap − stripTop down and the bottom one at −stripTop.
        final RectF topDestination = new RectF(
                -layout.stripLeft,
                (float) (
                        2.0 * (double) layout.halfGap
                        - (double) layout.stripTop
                ),
                (float) (layout.stripSpan - layout.stripLeft),
                (float) (
                        (double) layout.targetHeight
                        + 2.0 * (double) layout.halfGap
                        - (double) layout.stripTop
                )
        );
        final RectF bottomDestination = new RectF(
                -layout.stripLeft,
                (float) -layout.stripTop,
                (float) (layout.stripSpan - layout.stripLeft),
                (float) (layout.targetHeight - layout.stripTop)
        );
        // The whole encoded texture is read into memory because BitmapRegionDecoder.newInstance
        // here takes a byte array.
        final byte[] border = ProtectedResources.loadResource(
                134217728,
                context,
                ASSET_ROOT + CLEANUP_RESOURCE
        );
        BitmapRegionDecoder decoder = null;
        try {
            decoder = BitmapRegionDecoder.newInstance(
                    border,
                    0,
                    border.length,
                    false
            );
            // newInstance can return null for data it cannot decode, which is reported as an
            // IOException.
            if (decoder != null) {
                // The top strip is drawn mirrored vertically.
                canvas.save();
                canvas.scale(
                        1.0f,
                        -1.0f,
                        0.0f,
                        topDestination.centerY()
                );
                drawVerticalTiles(
                        canvas,
                        decoder,
                        topSource,
                        bounds.outHeight,
                        topDestination
                );
                // Restoring before the second pass leaves the bottom strip unmirrored.
                canvas.restore();
                drawVerticalTiles(
                        canvas,
                        decoder,
                        bottomSource,
                        bounds.outHeight,
                        bottomDestination
                );
            } else {
                throw new IOException(
                        "G-HALF vertical collage decoder is unavailable"
                );
            }
        } finally {
            // The decoder owns native memory, so it is released on every path, including when a
            // tile decode throws.
            if (decoder != null && !decoder.isRecycled()) {
                decoder.recycle();
            }
        }
    }

    /**
     * Returns a new bitmap owned by the caller: scaled to targetHeight with its aspect kept,
     * mirrored horizontally when fromRight is false, mirrored vertically when flip is set, then
     * cropWidth columns are removed, from the left edge when fromRight is set and from the right
     * edge otherwise; throws if targetHeight is not positive or the crop would leave no columns.
     */
    @NonNull
    public Bitmap loadSideStrip(
            String resource,
            int targetHeight,
            int cropWidth,
            boolean fromRight,
            boolean flip
    ) throws IOException {
        Bitmap bitmap = loadCollageBitmap(resource);
        if (!bitmap.isRecycled() && targetHeight > 0) {
            if (bitmap.getHeight() != targetHeight) {
                // The width keeps the aspect ratio, so a 100×1000 texture at height 2000 becomes
                // 200 wide, never less than 1.
                final int scaledWidth = Math.max(
                        1,
                        (int) Math.round(
                                (double) (bitmap.getWidth() * targetHeight)
                                / bitmap.getHeight()
                        )
                );
                final Bitmap scaled = Bitmap.createScaledBitmap(
                        bitmap,
                        scaledWidth,
                        targetHeight,
                        true
                );
                // createScaledBitmap can return the same instance; recycling it then would destroy
                // the result, so only a different instance replaces the original.
                if (scaled != bitmap) {
                    bitmap.recycle();
                    bitmap = scaled;
                }
            }
            // flipBitmap recycles its input when it returns a new bitmap, so bitmap is reassigned
            // right away and the old reference is never used again.
            if (!fromRight) {
                bitmap = flipBitmap(bitmap, true, false);
            }
            if (flip) {
                bitmap = flipBitmap(bitmap, false, true);
            }

            // For a 200-wide strip with crop 15, fromRight keeps columns 15 to 199 and otherwise
            // keeps columns 0 to 184, both 185 wide.
            if (cropWidth > 0) {
                final int left = fromRight ? cropWidth : 0;
                final int width = bitmap.getWidth() - cropWidth;
                final int top = 0;
                final int bottom = bitmap.getHeight();
                if (!bitmap.isRecycled()
                        && left >= 0
                        && width > 0
                        && bottom > top
                        && left + width <= bitmap.getWidth()
                        && bottom <= bitmap.getHeight()) {
                    Bitmap cropped;
                    if (left == 0
                            && width == bitmap.getWidth()
                            && bottom == bitmap.getHeight()) {
                        cropped = bitmap;
                    } else {
                        // The copy is made by drawing the source shifted left by left pixels onto
                        // a bitmap of the kept width, so the removed columns fall outside it.
                        cropped = createCanvasBitmap(width, bottom - top);
                        new Canvas(cropped).drawBitmap(
                                bitmap,
                                -left,
                                -top,
                                SharedPaints.filteredPaint
                        );
                    }
                    if (cropped != bitmap) {
                        bitmap.recycle();
                        bitmap = cropped;
                    }
                } else {
                    throw new IOException(
                            "G-HALF crop geometry is invalid"
                    );
                }
            }
            return bitmap;
        }
        throw new IOException(
                "G-HALF scale geometry is invalid"
        );
    }

    /**
     * Decodes the full JPEG and draws it once through a single matrix that applies the EXIF
     * orientation, turns portrait results to landscape, scales the display size to the destination
     * size and translates to (x, y); the decoded bitmap is recycled afterwards.
     */
    public static void drawPhoto(
            Canvas canvas,
            Photo photo,
            double x,
            double y,
            double destinationWidth,
            int destinationHeight
    ) throws IOException {
        Bitmap decoded = null;
        try {
                final BitmapFactory.Options options =
                        new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inScaled = false;
                decoded = BitmapFactory.decodeByteArray(
                        photo.bytes,
                        0,
                        photo.bytes.length,
                options
                );
                // The orientation matrices are built from photo.width and photo.height, so a
                // decode of any other size is rejected rather than drawn misplaced.
                if (decoded == null
                    || decoded.getWidth() != photo.width
                    || decoded.getHeight() != photo.height) {
                    throw new IOException(
                            "G-HALF source dimensions changed during decode"
                    );
                }
                final float[] normalized;
                // Each case gives the linear part of one EXIF orientation, and orientationMatrix
                // adds the translation that brings the result back to the origin; any other value
                // falls to the identity.
                switch (photo.orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            -1.0f,
                            0.0f,
                            0.0f,
                            1.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            -1.0f,
                            0.0f,
                            0.0f,
                            -1.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            1.0f,
                            0.0f,
                            0.0f,
                            -1.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_TRANSPOSE:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            0.0f,
                            1.0f,
                            1.0f,
                            0.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            0.0f,
                            -1.0f,
                            1.0f,
                            0.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_TRANSVERSE:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            0.0f,
                            -1.0f,
                            -1.0f,
                            0.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            0.0f,
                            1.0f,
                            -1.0f,
                            0.0f
                    );
                    break;
                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    normalized = orientationMatrix(
                            photo.width,
                            photo.height,
                            1.0f,
                            0.0f,
                            0.0f,
                            1.0f
                    );
                    break;
                }
                // The ExifInterface constants 5 to 8, TRANSPOSE through ROTATE_270, swap the axes,
                // so a stored 4000×3000 image with ROTATE_90 is 3000×4000 once oriented.
                final boolean swapped =
                        photo.orientation >= ExifInterface.ORIENTATION_TRANSPOSE
                        && photo.orientation
                        <= ExifInterface.ORIENTATION_ROTATE_270;
                final int normalizedWidth =
                        swapped ? photo.height : photo.width;
                final int normalizedHeight =
                    swapped ? photo.width : photo.height;
                // Portrait results are rotated to landscape.
                final float[] oriented =
                    normalizedWidth < normalizedHeight
                        ? multiplyMatrices(
                            orientationMatrix(
                                normalizedWidth,
                                normalizedHeight,
                                0.0f,
                                1.0f,
                                -1.0f,
                                0.0f
                            ),
                                normalized
                        )
                            : normalized;
                // This scale maps the display size onto the destination, so displayWidth and
                // displayHeight must describe the oriented image; 4000×3000 into 2666.67×2000
                // scales both axes by about 0.667.
                final float[] source = multiplyMatrices(
                        new float[] {
                                (float) (destinationWidth
                                        / (double) photo.displayWidth),
                                0.0f,
                                0.0f,
                                0.0f,
                                (float) destinationHeight
                                        / photo.displayHeight,
                                0.0f,
                                0.0f,
                                0.0f,
                                1.0f
                        },
                        oriented
                );
                // The translation is the left factor, so it applies after orientation and scaling;
                // setValues reads the nine values in the same row-major order.
                final float[] values = multiplyMatrices(
                        new float[] {
                                1.0f,
                                0.0f,
                                (float) x,
                                0.0f,
                                1.0f,
                                (float) y,
                                0.0f,
                                0.0f,
                                1.0f
                        },
                        source
                );
                final Matrix matrix = new Matrix();
                matrix.setValues(values);
                canvas.drawBitmap(decoded, matrix, SharedPaints.filteredPaint);
        } finally {
            recycleQuietly(decoded);
        }
    }

    /**
     * Compresses at quality 95 and throws if the encoder refuses or if the output lacks the JPEG
     * start and end markers.
     */
    @NonNull
    public static byte[] encodeJpeg(Bitmap bitmap) throws IOException {
        if (bitmap == null || bitmap.isRecycled()) {
            throw new IOException(
                    "G-HALF output bitmap is unavailable"
            );
        }
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(
                Bitmap.CompressFormat.JPEG,
                95,
                output
        )) {
            throw new IOException(
                    "G-HALF JPEG encoder rejected the output"
            );
        }
        final byte[] jpeg = output.toByteArray();
        // The marker check catches output whose trailing end-of-image marker is missing.
        if (!isJpeg(jpeg)) {
            throw new IOException(
                    "G-HALF JPEG is incomplete"
            );
        }
        return jpeg;
    }

    // Decodes the source region in bands of DECODE_TILE_HEIGHT rows.
    public static void drawVerticalTiles(
            Canvas canvas,
            BitmapRegionDecoder decoder,
            Rect source,
            int heightLimit,
            RectF destination
    ) throws IOException {
        // Each band's rows map linearly into the destination; with heightLimit 500 and a 2000-tall
        // destination, bands 0–192, 192–384 and 384–500 land at 0–768, 768–1536 and 1536–2000.
        for (int y = 0; y < heightLimit; y += DECODE_TILE_HEIGHT) {
            final int bottom = Math.min(
                    heightLimit,
                    y + DECODE_TILE_HEIGHT
            );
            // Columns come from source but rows come from the band, so source is expected to span
            // the full texture height, as verticalCropRect's rectangles do.
            final Rect tileRect = new Rect(
                    source.left,
                    y,
                    source.right,
                    bottom
            );
            Bitmap tile = null;
            try {
                final BitmapFactory.Options options =
                        new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inScaled = false;
                tile = decoder.decodeRegion(tileRect, options);
                if (tile == null
                        || tile.getWidth() <= 0
                        || tile.getHeight() <= 0) {
                    throw new IOException(
                            "G-HALF vertical collage tile is invalid"
                    );
                }
                canvas.drawBitmap(
                        tile,
                        new Rect(0, 0, tile.getWidth(), tile.getHeight()),
                        new RectF(
                                destination.left,
                                destination.height() * y
                                        / (float) heightLimit
                                        + destination.top,
                                destination.right,
                                destination.height() * bottom
                                        / (float) heightLimit
                                        + destination.top
                        ),
                        SharedPaints.filteredPaint
                );
            } finally {
                // Each tile is recycled right after it is drawn, so only one band's pixels exist
                // at a time.
                recycleQuietly(tile);
            }
        }
    }

    /**
     * Returns a full-height column range of the texture that covers stripWidth at targetHeight
     * scale; e.g. a 1000×500 texture at height 2000 scales to 4000 wide, and margin 40, strip 1000
     * and phase 0.5 give displayLeft 1500, scale 0.25 and Rect(375, 0, 625, 500).
     */
    public static Rect verticalCropRect(
            int bitmapWidth,
            int bitmapHeight,
            int stripWidth,
            int targetHeight,
            double phase
    ) throws IOException {
        final double scaledWidth =
                bitmapWidth
                * targetHeight
                / (double) bitmapHeight;
        final double margin = 0.01 * scaledWidth;
        final double travel =
                scaledWidth - (double) stripWidth - 2.0 * margin;
        // When the strip plus both margins does not fit inside the scaled width, the range starts
        // at the texture's left edge and the phase is ignored.
        final double displayLeft =
                (double) stripWidth + 2.0 * margin < scaledWidth
                        ? travel * clamp01(phase) + margin
                        : 0.0;
        final double scale =
                (double) bitmapHeight / (double) targetHeight;
        int left = Math.max(
                0,
                (int) Math.floor(displayLeft * scale)
        );
        final int width = Math.max(
                1,
                (int) Math.ceil((double) stripWidth * scale)
        );
        // A range that runs past the right edge slides left to end at the edge, and right is
        // clipped again for textures narrower than the range.
        if (left + width > bitmapWidth) {
            left = Math.max(0, bitmapWidth - width);
        }
        final int right = left + Math.min(width, bitmapWidth - left);
        if (right > left) {
            return new Rect(left, 0, right, bitmapHeight);
        }
        throw new IOException(
                "G-HALF vertical crop is invalid"
        );
    }

    /**
     * Returns a decoded texture owned by the caller; density scaling is off so its pixel size
     * matches what readBounds reports for the same resource.
     */
    @NonNull
    public Bitmap loadCollageBitmap(String resource) throws IOException {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inScaled = false;
        Bitmap bitmap = null;
        try (InputStream stream = ProtectedResources.openResource(
                context,
                ASSET_ROOT.concat(resource)
        )) {
            bitmap = BitmapFactory.decodeStream(stream, null, options);
            if (bitmap == null
                    || bitmap.getWidth() <= 0
                    || bitmap.getHeight() <= 0) {
                // A decoded bitmap with zero size is released before throwing, since the caller
                // never receives it.
                recycleQuietly(bitmap);
                throw new IOException(
                        "G-HALF collage resource is invalid: " + resource
                );
            }
        }
        return bitmap;
    }

    /**
     * Decodes only the header, so callers get outWidth and outHeight without allocating pixels;
     * unreadable resources give non-positive sizes and are rejected.
     */
    @NonNull
    public BitmapFactory.Options readBounds(String resource)
            throws IOException {
        final BitmapFactory.Options options =
                new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream stream = ProtectedResources.openResource(
                context,
                ASSET_ROOT.concat(resource)
        )) {
            BitmapFactory.decodeStream(stream, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            throw new IOException(
                    "G-HALF collage resource bounds are invalid: " + resource
            );
        }
        return options;
    }

    /**
     * Only IllegalArgumentException is converted here; an OutOfMemoryError propagates to compose,
     * which converts it there.
     */
    @NonNull
    public static Bitmap createCanvasBitmap(int width, int height)
            throws IOException {
        if (width <= 0 || height <= 0) {
            throw new IOException(
                    "G-HALF canvas is invalid"
            );
        }
        try {
            return Bitmap.createBitmap(
                    width,
                    height,
                    Bitmap.Config.ARGB_8888
            );
        } catch (IllegalArgumentException error) {
            throw new IOException(
                    "Unable to allocate G-HALF canvas",
                    error
            );
        }
    }

    /**
     * Stretches the whole bitmap into the rectangle without keeping its aspect ratio.
     */
    public static void drawScaled(
            Canvas canvas,
            Bitmap bitmap,
            double x,
            double y,
            double width,
            double height
    ) {
        canvas.drawBitmap(
                bitmap,
                new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                new RectF(
                        (float) x,
                        (float) y,
                        (float) (x + width),
                        (float) (y + height)
                ),
                SharedPaints.filteredPaint
        );
    }

    /**
     * Returns input itself when neither flag is set; otherwise ownership passes to the result and
     * input is recycled, so callers must stop using input after the call.
     */
    @NonNull
    public static Bitmap flipBitmap(
            @NonNull Bitmap input,
            boolean horizontal,
            boolean vertical
    ) throws IOException {
        if (!horizontal && !vertical) {
            return input;
        }
        final Matrix matrix = new Matrix();
        matrix.setScale(
                horizontal ? -1.0f : 1.0f,
                vertical ? -1.0f : 1.0f
        );
        Bitmap flipped = null;
        try {
            flipped = Bitmap.createBitmap(
                    input,
                    0,
                    0,
                    input.getWidth(),
                    input.getHeight(),
                    matrix,
                    true
            );
        } catch (IllegalArgumentException error) {
            throw new IOException(
                    "Unable to flip G-HALF collage resource",
                    error
            );
        }
        // Bitmap.createBitmap can return the source instance itself, and recycling it then would
        // destroy the result.
        if (flipped != input) {
            input.recycle();
        }
        return flipped;
    }

    public static void recycleQuietly(@Nullable Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * Trims and lower-cases with Locale.ROOT, so " W " becomes "ghalf_w"; null and blank mean
     * "none", and any other value throws with the original string in the message.
     */
    @NonNull
    public static String normalizeBorder(@Nullable String border)
            throws IOException {
        final String trimmed = border == null
            ? "none"
            : border.trim().toLowerCase(Locale.ROOT);
        if (trimmed.isEmpty() || "none".equals(trimmed)) {
            return "none";
        }
        if ("w".equals(trimmed) || "ghalf_w".equals(trimmed)) {
            return "ghalf_w";
        }
        if ("b".equals(trimmed) || "ghalf_b".equals(trimmed)) {
            return "ghalf_b";
        }
        throw new IOException(
                "G-HALF border is unsupported: "
                        + border
        );
    }

    /**
     * Keeps the stored pixel size and the EXIF orientation with the bytes; no pixels are decoded,
     * and drawPhoto later checks that its decode matches these dimensions.
     */
    @NonNull
    public static Photo readPhoto(@NonNull byte[] jpeg, int index)
            throws IOException {
        if (!isJpeg(jpeg)) {
            throw new IOException(
                    "G-HALF post-Profile JPEG " + index + " is incomplete"
            );
        }
        final int rawOrientation;
        try (ByteArrayInputStream input =
                     new ByteArrayInputStream(jpeg)) {
            rawOrientation =
                    new ExifInterface(input).getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL
                    );
        }
        // Values outside ORIENTATION_NORMAL (1) to ORIENTATION_ROTATE_270 (8), including
        // ORIENTATION_UNDEFINED, are treated as normal.
        final int orientation = rawOrientation >= ExifInterface.ORIENTATION_NORMAL
                && rawOrientation
                <= ExifInterface.ORIENTATION_ROTATE_270
                ? rawOrientation
                : ExifInterface.ORIENTATION_NORMAL;
        final BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException(
                    "Unable to read G-HALF shutter " + index + " bounds"
            );
        }
        return new Photo(
                jpeg,
                bounds.outWidth,
                bounds.outHeight,
                orientation
        );
    }

    /**
     * Converts an out-of-range random index into the same IOException used for other geometry
     * failures.
     */
    public static void checkIndex(int index, int size) throws IOException {
        if (index < 0 || index >= size) {
            throw new IOException(
                    "G-HALF random selection is invalid"
            );
        }
    }

    // Checks the JPEG start-of-image and end-of-image markers.
    public static boolean isJpeg(@Nullable byte[] bytes) {
        // Requiring 5 bytes keeps the three leading and two trailing checked bytes from
        // overlapping.
        return bytes != null
                && bytes.length >= 5
                && (bytes[0] & 0xff) == 255
                && (bytes[1] & 0xff) == 216
                && (bytes[2] & 0xff) == 255
                && (bytes[bytes.length - 2] & 0xff) == 255
                && (bytes[bytes.length - 1] & 0xff) == 217;
    }

    /**
     * A linear search where the first label equal to resource wins; an unknown path throws.
     */
    public static SidePreset findSidePreset(String resource)
            throws IOException {
        for (SidePreset preset : sidePresets) {
            if (preset.label.equals(resource)) {
                return preset;
            }
        }
        throw new IOException(
                "G-HALF side resource is not in the recovered preset"
        );
    }

    /**
     * Returns numerator × scale / denominator, a width scaled to a target height; width 4000,
     * height 3000 and scale 2000 give 2666.67, and any non-finite or non-positive input throws.
     */
    public static double scaleFactor(
            double numerator,
            double denominator,
            double scale
    ) throws IOException {
        if (!Double.isFinite(numerator)
                || !Double.isFinite(denominator)
                || !Double.isFinite(scale)
                || numerator <= 0.0
                || denominator <= 0.0
                || scale <= 0.0) {
            throw new IOException(
                    "G-HALF scale geometry is invalid"
            );
        }
        return numerator * scale / denominator;
    }

    // Rounds up, ignoring a tiny relative excess over a whole pixel.
    public static int ceilPixels(double value) throws IOException {
        if (!Double.isFinite(value) || value <= 0.0) {
            throw new IOException(
                    "G-HALF geometry is invalid"
            );
        }
        // The tolerance is one millionth of the value, but at least 1e-6; 100.00005 becomes 100
        // while 100.5 becomes 101, and results below 1 become 1.
        final double epsilon =
                Math.max(Math.abs(value), 1.0) * 1e-06;
        return Math.max(1, (int) Math.ceil(value - epsilon));
    }

    /**
     * NaN and both infinities map to 0, so positive infinity gives 0 rather than 1.
     */
    public static double clamp01(double value) {
        return Double.isFinite(value)
                ? Math.min(1.0, Math.max(0.0, value))
                : 0.0;
    }

    /**
     * Builds a row-major 3×3 affine matrix whose linear part maps (x, y) to (xx·x + xy·y, yx·x +
     * yy·y), with a translation that moves the transformed image's minimum corner to the origin;
     * for ROTATE_180 on 4000×3000 the corners reach −4000 and −3000, so the translation is (4000,
     * 3000).
     */
    @NonNull
    public static float[] orientationMatrix(
            int width,
            int height,
            float xx,
            float xy,
            float yx,
            float yy
    ) {
        final float[] xValues = new float[] {
                0.0f,
                width,
                0.0f,
                width
        };
        final float[] yValues = new float[] {
                0.0f,
                0.0f,
                height,
                height
        };
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        for (int index = 0; index < 4; index++) {
            minX = Math.min(
                    minX,
                    xValues[index] * xx + yValues[index] * xy
            );
            minY = Math.min(
                    minY,
                    xValues[index] * yx + yValues[index] * yy
            );
        }
        // The row-major order matches what Matrix.setValues expects: scale and skew in x,
        // translate x, then the same for y, then the perspective row.
        return new float[] {
                xx,
                xy,
                -minX,
                yx,
                yy,
                -minY,
                0.0f,
                0.0f,
                1.0f
        };
    }

    /**
     * Returns a new row-major product left × right, leaving both inputs unchanged; applied to a
     * point, right acts first and then left.
     */
    @NonNull
    public static float[] multiplyMatrices(
            @NonNull float[] left,
            @NonNull float[] right
    ) {
        final float[] result = new float[9];
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                for (int index = 0; index < 3; index++) {
                    result[row * 3 + column] +=
                            left[row * 3 + index]
                            * right[index * 3 + column];
                }
            }
        }
        return result;
    }

}
