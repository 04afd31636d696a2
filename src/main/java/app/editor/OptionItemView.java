/*
 * Builds one tappable entry of a bottom menu: a ripple frame holding a vertical row of an icon box
 * with a small badge, a one-line title, and a white indicator bar along its bottom edge. The
 * host's mode decides the look. PRIMARY shows text only, with the bar under the selected entry.
 * SECONDARY shows an icon, a rounded selection background, and the badge when the item is checked.
 * updateAppearance chooses the icon from a preview bitmap, a color swatch, a loaded icon bitmap or
 * a drawn symbol, caching trimmed previews and drawn symbols in shared maps on BottomMenu.
 * onMeasure sizes everything in dp from the label width, then reapplies the appearance.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.camera.ClipOutlineProvider;
import Messages.ShapeFactory;
import app.strings.StringResources;

public final class OptionItemView extends FrameLayout {
    public final String label;
    public final LinearLayout row;
    public final FrameLayout iconHolder;
    public final ImageView icon;
    public final TextView title;
    public final View divider;
    public final View badge;
    public final BottomMenu host;
    public final EditorMenuItem item;
    /**
     * Describes what the icon currently shows. updateAppearance skips all icon work when the newly
     * computed key equals this one. PRIMARY mode resets it to null so that the next SECONDARY pass
     * always rebinds.
     */
    public String boundKey;

    public OptionItemView(BottomMenu host, Context context, EditorMenuItem item) {
        super(context);
        this.host = host;
        this.item = item;
        // Resolved once here and used both as the title text and for width measurement in
        // onMeasure, so a later change to item.title does not show.
        label = StringResources.resolve(context, item.title);
        setClickable(true);
        setFocusable(true);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Only the mask's shape matters, limiting the ripple to a 6dp rounded rectangle; the tint
        // is white at alpha 34 of 255, about 13%.
        GradientDrawable rippleMask = ShapeFactory.filled(Color.WHITE);
        rippleMask.setCornerRadius(BottomMenu.dpToPixels(host.getContext(), 6f));
        setForeground(new RippleDrawable(
                ColorStateList.valueOf(Color.argb(34, 255, 255, 255)),
                null,
                rippleMask
        ));

        row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER);
        addView(row);

        icon = new ImageView(context);
        icon.setScaleType(ImageView.ScaleType.CENTER);
        iconHolder = new FrameLayout(context);
        // Clipping is off so the badge's elevation shadow can draw past the holder's corner
        // without being cut.
        iconHolder.setClipChildren(false);
        iconHolder.setClipToPadding(false);
        iconHolder.addView(icon, new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        ));
        // An 8dp green dot with a 1dp white ring, pinned to the holder's top-right corner with
        // zero margins.
        badge = new View(context);
        GradientDrawable badgeBackground = ShapeFactory.filled(
                Color.rgb(69, 219, 117)
        );
        badgeBackground.setCornerRadius(BottomMenu.dpToPixels(host.getContext(), 8f));
        badgeBackground.setStroke(host.dpToPx(1f), Color.WHITE);
        badge.setBackground(badgeBackground);
        badge.setElevation(host.dpToPx(2f));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
                host.dpToPx(8f),
                host.dpToPx(8f),
                Gravity.TOP | Gravity.RIGHT
        );
        badgeParams.topMargin = 0;
        badgeParams.rightMargin = 0;
        iconHolder.addView(badge, badgeParams);
        row.addView(iconHolder);

        title = new TextView(context);
        title.setText(label);
        title.setGravity(Gravity.CENTER);
        title.setIncludeFontPadding(false);
        title.setLetterSpacing(0f);
        title.setMaxLines(1);
        row.addView(title);

        // A plain white bar whose size and position are set in onMeasure.
        divider = new View(context);
        divider.setBackgroundColor(Color.WHITE);
        addView(divider);

        // Colors read isSelected and isEnabled only when updateAppearance runs: here, at the end
        // of each onMeasure, or when called directly.
        updateAppearance();
    }

    public final void updateAppearance() {
        boolean selected = isSelected();
        boolean primary = host.mode == ColorSlot.PRIMARY;
        // Text alpha for PRIMARY is 1 when selected and 0.48 otherwise; for SECONDARY it is 1 and
        // 0.52. Disabled entries override this with 0.28 in PRIMARY or when unselected, and 0.38
        // when a SECONDARY entry is selected.
        int textColor = primary
                ? BottomMenu.whiteWithAlpha(host, selected ? 1f : 0.48f)
                : BottomMenu.whiteWithAlpha(host, selected ? 1f : 0.52f);
        if (!isEnabled()) {
            textColor = BottomMenu.whiteWithAlpha(host,
                    primary || !selected ? 0.28f : 0.38f
            );
        }

        // PRIMARY entries have no fill. In SECONDARY, the fill is 11% white when selected, fully
        // transparent when unselected and enabled, and 4% white when unselected and disabled.
        int background = primary
                ? Color.TRANSPARENT
                : selected
                ? BottomMenu.whiteWithAlpha(host, 0.11f)
                : BottomMenu.whiteWithAlpha(host, isEnabled() ? 0f : 0.04f);
        // The corner radius matches the 6dp ripple mask in SECONDARY, so the fill and the touch
        // feedback share one shape.
        float corner = primary ? 0f : 6f;
        GradientDrawable backgroundDrawable = ShapeFactory.filled(background);
        backgroundDrawable.setCornerRadius(BottomMenu.dpToPixels(host.getContext(), corner));
        setBackground(backgroundDrawable);
        // Keeps the ripple set in the constructor; any other foreground is removed.
        if (!(getForeground() instanceof RippleDrawable)) setForeground(null);

        title.setTextColor(textColor);
        title.setTypeface(Typeface.create(
                "sans-serif-medium",
                Typeface.NORMAL
        ));

        divider.setVisibility(primary && selected
                ? VISIBLE
                : INVISIBLE);
        // Shown only when item.checked is exactly Boolean.TRUE; null or false hides the badge
        // entirely with GONE.
        badge.setVisibility(
                !primary && Boolean.TRUE.equals(item.checked)
                        ? VISIBLE
                        : GONE
        );
        // PRIMARY entries show no icon. Clearing boundKey makes sure a later switch to SECONDARY
        // is not skipped as already bound.
        if (host.mode == ColorSlot.PRIMARY) {
            boundKey = null;
            icon.setImageDrawable(null);
            icon.setBackground(null);
            icon.setClipToOutline(false);
            return;
        }
        Bitmap preview = item.preview;
        Integer swatch = item.swatch;
        String iconIdentifier = item.identifier;
        // A tool icon is loaded only for the three geometry identifiers, and only when the item
        // has neither preview nor swatch.
        Bitmap toolIcon = preview == null && swatch == null
                && ("geometryAspect".equals(iconIdentifier)
                || "geometryTransform".equals(iconIdentifier)
                || "geometryCorrection".equals(iconIdentifier))
                ? ToolIconLoader.loadIcon(getContext(), iconIdentifier)
                : null;
        // The stroke icon is tried first by item.identifier, then, if that yields nothing, by
        // item.iconIdentifier.
        Bitmap strokeIcon = preview == null && swatch == null
                ? StudioIconPaths.loadIcon(getContext(),
                iconIdentifier)
                : null;
        String assetIcon = item.iconIdentifier;
        if (strokeIcon == null && preview == null && swatch == null) {
            strokeIcon = StudioIconPaths.loadIcon(getContext(), assetIcon);
        }
        Bitmap displayIcon = toolIcon != null ? toolIcon : strokeIcon;
        // Previews are keyed by object identity, and swatches by color, e.g. "swatch@-65536" for
        // opaque red. Icon keys include textColor because the tint or drawn color follows the
        // selected and enabled state.
        String key = preview != null
                ? "preview@" + System.identityHashCode(preview)
                : swatch != null
                ? "swatch@" + swatch
                : displayIcon != null
                ? "asset@" + iconIdentifier + "@" + textColor
                : "icon@" + assetIcon + "@" + textColor;
        // onMeasure calls this method on every pass, so an unchanged key avoids re-trimming,
        // redrawing or re-setting the image each time.
        if (key.equals(boundKey)) {
            return;
        }
        boundKey = key;
        // Each branch below sets its own padding, filter and background, so leftovers from a
        // previous binding are cleared first.
        icon.setBackground(null);
        icon.clearColorFilter();
        icon.setPadding(0, 0, 0, 0);
        // A recycled preview cannot be drawn. It falls into the else branch, where, with no
        // swatch, it ends up as the drawn symbol for item.iconIdentifier or as no image.
        if (preview != null && !preview.isRecycled()) {
            boolean previewSticker = isPreviewSticker();
            // Stickers are shown whole; other previews fill the box and are cropped to it.
            icon.setScaleType(previewSticker
                    ? ImageView.ScaleType.FIT_CENTER
                    : ImageView.ScaleType.CENTER_CROP);
            Bitmap previewSource = preview;
            if (previewSticker) {
                // The key includes the generation id and size, so edits to the same bitmap object
                // produce a fresh trim instead of a stale cached one.
                String trimKey = System.identityHashCode(preview) + "@"
                        + preview.getGenerationId() + "@"
                        + preview.getWidth() + "x"
                        + preview.getHeight();
                // BottomMenu.BACK_ACTION is used as a shared cache of trimmed sticker bitmaps; a
                // missing or recycled entry is recomputed.
                Bitmap cachedTrim = (Bitmap) BottomMenu.BACK_ACTION.get(trimKey);
                if (cachedTrim == null || cachedTrim.isRecycled()) {
                    // Crop the sticker preview to its non-transparent bounds
                    int width = preview.getWidth();
                    int height = preview.getHeight();
                    int[] pixels = new int[width * height];
                    preview.getPixels(pixels, 0, width, 0, 0, width, height);
                    // Bounds start inverted, with the minimums at the size and the maximums at -1,
                    // so the first pixel with nonzero alpha sets all four. A fully transparent
                    // bitmap leaves max below min.
                    int minX = width;
                    int minY = height;
                    int maxX = -1;
                    int maxY = -1;
                    for (int y = 0; y < height; y++) {
                        int row = y * width;
                        for (int x = 0; x < width; x++) {
                            if ((pixels[row + x] >>> 24) == 0) {
                                continue;
                            }
                            if (x < minX) {
                                minX = x;
                            }
                            if (y < minY) {
                                minY = y;
                            }
                            if (x > maxX) {
                                maxX = x;
                            }
                            if (y > maxY) {
                                maxY = y;
                            }
                        }
                    }
                    // Crops only when some pixel is visible and the bounds are smaller than the
                    // bitmap. For example, in a 100x80 image with visible x 10..89 and y 5..74,
                    // the crop starts at (10,5) with size 80x70. Fully transparent or edge-to-edge
                    // previews use the original.
                    if (maxX >= minX && maxY >= minY
                            && (minX > 0 || minY > 0
                            || maxX < width - 1
                            || maxY < height - 1)) {
                        cachedTrim = Bitmap.createBitmap(
                                preview,
                                minX,
                                minY,
                                maxX - minX + 1,
                                maxY - minY + 1
                        );
                    } else {
                        cachedTrim = preview;
                    }
                    // The preview itself is cached too when no crop was needed, so the next lookup
                    // skips the pixel scan.
                    BottomMenu.BACK_ACTION.put(trimKey, cachedTrim);
                }
                previewSource = cachedTrim;
            }
            icon.setImageDrawable(new BitmapDrawable(getResources(), previewSource));
            icon.setOutlineProvider(new ClipOutlineProvider(this, 4));
            // Only non-sticker previews are clipped to the outline; stickers keep their
            // transparent edges unclipped.
            icon.setClipToOutline(!previewSticker);
        } else {
            icon.setScaleType(ImageView.ScaleType.CENTER);
            icon.setClipToOutline(false);
            if (swatch != null) {
                // A 38x34dp bitmap, the same size as the SECONDARY icon box set in onMeasure.
                int width = host.dpToPx(38f);
                int height = host.dpToPx(34f);
                Bitmap sample = Bitmap.createBitmap(
                        width,
                        height,
                        Bitmap.Config.ARGB_8888
                );
                Canvas canvas = new Canvas(sample);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The radius is half the shorter side minus 1dp, clamped at zero. For example, at
                // 76x68 px with 1dp equal to 2 px, it is 34 - 2 = 32.
                float radius = Math.max(
                        0f,
                        Math.min(width, height)
                                * 0.5f
                                - host.dpToPx(1f)
                );
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(swatch);
                canvas.drawCircle(
                        width * 0.5f,
                        height * 0.5f,
                        radius,
                        paint
                );
                // The ring's stroke is centered on the radius minus half its width, so it lies
                // just inside the fill edge. It is drawn in white at alpha 61.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(Math.max(1f, host.dpToPx(1f)));
                paint.setColor(Color.argb(61, 255, 255, 255));
                canvas.drawCircle(
                        width * 0.5f,
                        height * 0.5f,
                        Math.max(
                                0f,
                                radius
                                        - paint.getStrokeWidth()
                                        * 0.5f
                        ),
                        paint
                );
                icon.setImageDrawable(new BitmapDrawable(
                        host.getResources(),
                        sample
                ));
            } else if (displayIcon != null) {
                // SRC_IN tinting repaints the icon's opaque pixels with textColor, so the icon
                // dims and brightens with the text.
                icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
                int horizontal = host.dpToPx(8f);
                int vertical = host.dpToPx(6f);
                icon.setPadding(horizontal, vertical, horizontal, vertical);
                icon.setImageBitmap(displayIcon);
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
            } else {
                // The drawable stays null, clearing the icon, unless the symbol name is recognized
                // below.
                BitmapDrawable drawable = null;
                String symbolName = item.iconIdentifier;
                boolean knownSymbol = false;
                if (symbolName != null) {
                    switch (symbolName) {
                        case "chart.xyaxis.line":
                        case "photo.badge.plus":
                        case "wand.and.stars":
                        case "textformat":
                        case "heart.text.square":
                        case "selection.pin.in.out":
                        case "sun.max":
                        case "sun.min":
                        case "paintpalette":
                        case "sun.haze":
                        case "text.cursor":
                        case "character.cursor.ibeam":
                        case "dial.medium":
                        case "text.align.left":
                        case "face.smiling":
                        case "figure.stand":
                        case "drop.halffull":
                        case "rectangle.3.group":
                        case "photo.artframe":
                        case "eye.slash":
                        case "eyedropper.halffull":
                        case "slash.circle":
                        case "drop.fill":
                        case "square.on.square":
                        case "slider.horizontal.3":
                        case "eyedropper":
                        case "circle.lefthalf.filled":
                        case "plusminus.circle":
                        case "eraser.line.dashed":
                        case "scribble.variable":
                        case "rectangle.portrait.on.rectangle.portrait":
                        case "eye":
                        case "plus":
                        case "photo.stack":
                        case "face.smiling.inverse":
                        case "person.crop.rectangle":
                        case "mouth":
                        case "photo":
                        case "trash":
                        case "square.grid.3x3.fill":
                        case "circle.hexagongrid.fill":
                        case "rotate.right":
                        case "square.and.arrow.up":
                        case "text.align.right":
                        case "thermometer.medium":
                        case "camera.filters":
                        case "paintbrush":
                        case "viewfinder.rectangular":
                        case "arrow.up.arrow.down":
                        case "list.bullet.rectangle":
                        case "aspectratio":
                        case "text.align.center":
                        case "square.3.layers.3d":
                        case "move.3d":
                        case "arrow.triangle.2.circlepath":
                        case "square.dashed":
                        case "paintbrush.pointed":
                        case "character":
                        case "arrow.up.left.and.arrow.down.right":
                        case "square.grid.2x2":
                        case "square.grid.3x3":
                        case "crop.rotate":
                        case "rectangle.portrait.and.arrow.forward":
                        case "face.dashed":
                        case "moon.stars":
                        case "rotate.left":
                        case "square.stack.3d.up":
                        case "arrow.counterclockwise":
                        case "sparkles":
                        case "circle.grid.2x2":
                        case "arrow.left.and.right":
                            knownSymbol = true;
                            break;
                        default:
                            // Otherwise accept identifiers that mention a known tool
                            String[] toolNameParts = {"Position", "Actions", "geometryCorrection", "Perspective",
                                    "geometryTransform", "geometry", "crop", "transform", "curve", "hsl", "skinTone",
                                    "backgroundColors", "sticker", "presets", "parameter", "adjust", "spacing",
                                    "intensity", "Brush", "oneKey", "enhance", "skinDetail", "layout", "layer",
                                    "mask", "background", "text", "makeup", "output", "shape", "body", "skin"};
                            // A case-sensitive substring test: for example, "adjustIntensity"
                            // matches "adjust", while an identifier containing only "Crop" matches
                            // none of the parts.
                            for (String part : toolNameParts) {
                                if (symbolName.contains(part)) {
                                    knownSymbol = true;
                                    break;
                                }
                            }
                            break;
                    }
                }
                if (knownSymbol) {
                    // At least 1 px. The cache key includes densityDpi, name, size and color, so
                    // each scale and color state gets its own bitmap in BottomMenu.MORE_ACTION.
                    int size = Math.max(host.dpToPx(22), 1);
                    String iconKey = host.getResources()
                            .getDisplayMetrics().densityDpi
                            + ":" + symbolName + ":" + size
                            + ":" + textColor;
                    Bitmap symbol = (Bitmap) BottomMenu.MORE_ACTION.get(iconKey);
                    if (symbol == null || symbol.isRecycled()) {
                        symbol = Bitmap.createBitmap(
                                size,
                                size,
                                Bitmap.Config.ARGB_8888
                        );
                        Canvas canvas = new Canvas(symbol);
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        float center = size * 0.5f;
                        // The symbol is drawn into a box 3dp smaller than the bitmap, centered at
                        // its middle.
                        ImageOps.drawIcon(
                                canvas,
                                symbolName,
                                center,
                                center,
                                Math.max(1, size - host.dpToPx(3f)),
                                textColor,
                                host.getResources().getDisplayMetrics().density,
                                paint
                        );
                        // Re-center the drawn symbol on its visible pixels
                        int width = symbol.getWidth();
                        int height = symbol.getHeight();
                        int[] pixels = new int[width * height];
                        symbol.getPixels(pixels, 0, width, 0, 0, width, height);
                        int minX = width;
                        int minY = height;
                        int maxX = -1;
                        int maxY = -1;
                        for (int y = 0; y < height; y++) {
                            int row = y * width;
                            for (int x = 0; x < width; x++) {
                                if ((pixels[row + x] >>> 24) == 0) {
                                    continue;
                                }
                                if (x < minX) {
                                    minX = x;
                                }
                                if (y < minY) {
                                    minY = y;
                                }
                                if (x > maxX) {
                                    maxX = x;
                                }
                                if (y > maxY) {
                                    maxY = y;
                                }
                            }
                        }
                        if (maxX >= minX && maxY >= minY) {
                            // Shifts the visible pixels so that their margins become equal. For
                            // example, with a width of 44 and visible x 4..37, the shift is
                            // round((43 - 41) / 2) = 1, giving x 5..38 with 5 px margins on both
                            // sides.
                            int shiftX = Math.round((width - 1 - minX - maxX) * 0.5f);
                            int shiftY = Math.round((height - 1 - minY - maxY) * 0.5f);
                            if (shiftX != 0 || shiftY != 0) {
                                Bitmap centered = Bitmap.createBitmap(
                                        width,
                                        height,
                                        Bitmap.Config.ARGB_8888
                                );
                                new Canvas(centered).drawBitmap(symbol, shiftX, shiftY, null);
                                // Only freshly drawn bitmaps reach this point, never cached ones,
                                // so recycling the off-center original affects nothing that is
                                // shared.
                                symbol.recycle();
                                symbol = centered;
                            }
                        }
                        BottomMenu.MORE_ACTION.put(iconKey, symbol);
                    }
                    drawable = new BitmapDrawable(host.getResources(), symbol);
                }
                icon.setImageDrawable(drawable);
            }
        }
    }

    /**
     * True only in SECONDARY mode for the two sticker accessibility prefixes. An identifier of
     * "off" is excluded, while a null identifier still counts as a sticker.
     */
    public final boolean isPreviewSticker() {
        return host.mode == ColorSlot.SECONDARY
                && item.accessibilityIdentifier != null
                && (item.accessibilityIdentifier.startsWith("photo.sticker.option.")
                || item.accessibilityIdentifier.startsWith("imageStudio.sticker."))
                && !"off".equals(item.identifier);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        title.setTextSize(
                host.mode == ColorSlot.PRIMARY
                        ? 13f
                        : 10f
        );
        // Label width in dp. Width is the larger of 56 (PRIMARY) or 66 (SECONDARY) and ceil(label
        // + 20). For example, a 50dp label in PRIMARY gives 70, and a 30dp label gives 56.
        float labelWidth = title.getPaint().measureText(label) / density;
        int width;
        if (host.mode == ColorSlot.PRIMARY) {
            ImageOps.validateLabelWidth(labelWidth);
            width = Math.max(56, (int) Math.ceil(labelWidth + 20f));
        } else {
            ImageOps.validateLabelWidth(labelWidth);
            width = Math.max(66, (int) Math.ceil(labelWidth + 20f));
        }
        // With fixed items, SECONDARY entries are always 66dp wide whatever their label.
        if (host.fixedItems && host.mode == ColorSlot.SECONDARY) {
            width = 66;
        }
        int height = host.mode == ColorSlot.PRIMARY
                ? 48
                : 64;
        if (host.mode == ColorSlot.PRIMARY) {
            // PRIMARY squeezes the text into width minus 20dp, down to 0.78. For example, at a
            // width of 56 there is 36dp available; text measuring 45dp gets a scale of 0.8.
            // SECONDARY uses the full width with a floor of 0.72.
            float availableWidth = host.dpToPx(width - 20);
            float scale = availableWidth / Math.max(
                    1f,
                    title.getPaint().measureText(label)
            );
            title.setTextScaleX(Math.max(0.78f, Math.min(1f, scale)));
        } else {
            float scale = host.dpToPx(width) / Math.max(
                    1f,
                    title.getPaint().measureText(label)
            );
            title.setTextScaleX(Math.max(0.72f, Math.min(1f, scale)));
        }
        int rowHeight = host.dpToPx(
                host.mode == ColorSlot.PRIMARY
                        ? 48f
                        : 64f
        );
        boolean previewSticker = isPreviewSticker();
        // Sticker previews always take 66dp, and this value, not the label width, becomes the
        // view's measured width.
        int iconWidth = previewSticker ? 66 : width;
        // PRIMARY has no icon box. SECONDARY uses 38x34dp, or 26x26dp for stickers.
        int iconBoxWidth = host.mode == ColorSlot.PRIMARY
                ? 0
                : host.dpToPx(previewSticker ? 26f : 38f);
        int iconBoxHeight = host.mode == ColorSlot.PRIMARY
                ? 0
                : host.dpToPx(previewSticker ? 26f : 34f);
        int labelGap = host.dpToPx(host.mode == ColorSlot.PRIMARY
                ? 0f
                : 4f);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                iconBoxWidth,
                iconBoxHeight
        );
        iconHolder.setLayoutParams(iconParams);
        iconHolder.setVisibility(host.mode == ColorSlot.PRIMARY
                ? GONE
                : VISIBLE);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
        );
        if (host.mode == ColorSlot.SECONDARY) {
            titleParams.topMargin = labelGap;
        }
        title.setLayoutParams(titleParams);
        // Sticker previews hide the title, so only the image shows.
        title.setVisibility(previewSticker
                ? GONE
                : VISIBLE);
        row.setOrientation(LinearLayout.VERTICAL);
        // In PRIMARY, the row is 44dp at the top with a 1dp margin inside the 48dp view, leaving
        // the bottom free for the bar. In SECONDARY, it fills the 64dp height, centered.
        FrameLayout.LayoutParams rowParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                host.mode == ColorSlot.PRIMARY
                        ? host.dpToPx(44f)
                        : rowHeight,
                host.mode == ColorSlot.PRIMARY
                        ? Gravity.TOP | Gravity.CENTER_HORIZONTAL
                        : Gravity.CENTER
        );
        if (host.mode == ColorSlot.PRIMARY) {
            rowParams.topMargin = host.dpToPx(1f);
        }
        row.setLayoutParams(rowParams);
        // The bar's width is indicatorWidthFraction times the view width in dp. For example, 0.5
        // of 66 gives 33dp. It is 2dp tall, at bottom center.
        FrameLayout.LayoutParams dividerParams = new FrameLayout.LayoutParams(
                host.dpToPx(host.indicatorWidthFraction * iconWidth),
                host.dpToPx(2f),
                Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM
        );
        dividerParams.bottomMargin = host.mode == ColorSlot.PRIMARY
                ? host.dpToPx(1f)
                : 0;
        divider.setLayoutParams(dividerParams);
        super.onMeasure(
                BottomMenu.exactMeasureSpec(host.dpToPx((float) iconWidth)),
                BottomMenu.exactMeasureSpec(host.dpToPx(height))
        );
        // Rebinding here applies mode and selection changes; the boundKey check keeps the repeated
        // icon work cheap.
        updateAppearance();
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        return isClickable() && isEnabled();
    }
}
