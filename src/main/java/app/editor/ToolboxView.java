/*
 * Builds the ImageStudio tool panel entirely in its constructor as a vertical stack of sections,
 * each a titled four-column grid of tool buttons, followed by a footer row with an optional info
 * icon and a text label. Items are first filtered through FeatureFlags using a memory-capability
 * flag read from the device, and categories left empty are dropped. Each button shows either an
 * asset icon from protected resources or a glyph drawn in the category's max colour, plus a label
 * and an optional badge. The dp, label and loadAsset helpers are shared by every section, and each
 * created button is kept in toolViews.
 */
package app.editor;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.vision.MMNativeVision;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.camera.CaptureButton;
import app.camera.ConstantLookups;
import app.camera.ProtectedResources;

/**
 * ImageStudio toolbox: one titled grid of tool buttons per category, followed by an info footer.
 */
public final class ToolboxView extends LinearLayout {
    /**
     * Colour for secondary footer content; its alpha of 102 also sets the info icon's opacity (102
     * / 255 = 0.4).
     */
    public static final int TRANSLUCENT_WHITE = Color.argb(102, 255, 255, 255);
    /**
     * Every tool button in build order, across all sections.
     */
    public final ArrayList toolViews = new ArrayList();

    public ToolboxView(ImageStudioActivity host, MultiSourceDelegate editor) {
        super(host);
        setOrientation(VERTICAL);
        setPadding(dp(14), dp(4), dp(14), dp(24));
        setTag("imageStudio.toolScroll");

        // Memory tier is only evaluated when the native vision library supports this ABI.
        ActivityManager activityManager = (ActivityManager) host.getSystemService(Context.ACTIVITY_SERVICE);
        // Stays false unless a memory service exists and the native library supports this ABI;
        // only then does VisionEngine.hasMemoryAtLeast decide from the device's total memory.
        boolean memoryCapable;
        if (activityManager != null && MMNativeVision.supportsCurrentAbi()) {
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);
            memoryCapable = VisionEngine.hasMemoryAtLeast(4096, memoryInfo.totalMem);
        } else {
            memoryCapable = false;
        }

        List categories = ToolboxCatalog.categories;
        ArrayList visibleCategories = new ArrayList();
        for (ToolDescriptor category : (List<ToolDescriptor>) categories) {
            ArrayList visible = new ArrayList();
            for (ProjectInfo item : (List<ProjectInfo>) category.items) {
                // An item is kept only when the flag lookup for its id and the memory capability
                // reports enabled; item order within the category is preserved.
                if (FeatureFlags.lookup(item.id, memoryCapable).enabled) visible.add(item);
            }
            // A category with no visible items gets no title, grid or separator; each surviving
            // category is copied with the same name, type, min and max.
            if (!visible.isEmpty()) {
                visibleCategories.add(new ToolDescriptor(category.name, category.type, category.min, category.max,
                        (ProjectInfo[]) visible.toArray(new ProjectInfo[0])));
            }
        }
        for (int section = 0; section < visibleCategories.size(); section++) {
            // A blank view one pixel wide and 22dp tall spaces the sections apart; skipping it for
            // the first section keeps any spacer from leading the panel.
            if (section > 0) {
                View separator = new View(getContext());
                addView(separator, new LayoutParams(1, dp(22)));
            }

            ToolDescriptor category = (ToolDescriptor) visibleCategories.get(section);
            // category.type is used as the title's string resource.
            TextView title = label(15f, Color.argb(235, 255, 255, 255), getContext().getString(category.type));
            title.setGravity(Gravity.START | Gravity.TOP);
            title.setPaddingRelative(dp(8), 0, 0, 0);
            title.setTag("imageStudio.section.".concat(category.name));
            addView(title, new LayoutParams(-1, dp(38)));

            GridLayout grid = new GridLayout(getContext());
            grid.setColumnCount(4);
            grid.setUseDefaultMargins(false);
            int screenWidthDp = getResources().getConfiguration().screenWidthDp;
            // Four columns inside 28dp of horizontal padding with three 8dp gaps.
            float cellWidth = (screenWidthDp - 28f - 24f) / 4f;
            // The cell width is clamped to 0..82dp: at a 360dp screen the cell is (360 - 52) / 4 =
            // 77dp, while at 411dp it would be 89.75 and is capped at 82.
            int fittedWidth = dp(Math.min(82f, Math.max(0f, cellWidth)));
            for (int i = 0; i < category.items.size(); i++) {
                ProjectInfo iconSpec = (ProjectInfo) category.items.get(i);
                // Clicks run an ActionRunnable built from the editor delegate and this item.
                CaptureButton button = new CaptureButton(getContext(), new ActionRunnable(11, editor, iconSpec));
                button.setTag("imageStudio.tool.".concat(iconSpec.id));
                button.setContentDescription(getContext().getString(iconSpec.labelRes));
                button.setClickable(true);
                button.setFocusable(true);
                GradientDrawable rippleMask = new GradientDrawable();
                rippleMask.setColor(Color.WHITE);
                rippleMask.setCornerRadius(dp(6));
                // The rounded white mask only shapes the ripple to 6dp corners; the null content
                // layer means nothing is drawn beneath it.
                button.setForeground(new RippleDrawable(ColorStateList.valueOf(Color.argb(34, 255, 255, 255)), null, rippleMask));

                LinearLayout content = new LinearLayout(getContext());
                content.setOrientation(VERTICAL);
                content.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(-1, -1);
                contentParams.leftMargin = dp(3);
                contentParams.rightMargin = dp(3);
                button.addView(content, contentParams);

                ImageView iconView = new ImageView(getContext());
                // The scale type and 11dp padding set below follow whether iconAsset is set, not
                // whether the asset actually loaded.
                BitmapDrawable assetDrawable = iconSpec.iconAsset == null ? null : loadAsset(iconSpec.iconAsset);
                Drawable icon;
                if (assetDrawable != null) {
                    icon = assetDrawable;
                } else {
                    // The fallback glyph is drawn centred on a 26dp square bitmap, using the
                    // category's max value as the colour and a 22dp radius argument to
                    // ImageOps.drawIcon.
                    int bitmapSize = dp(26);
                    Bitmap iconBitmap = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888);
                    Canvas iconCanvas = new Canvas(iconBitmap);
                    float center = bitmapSize * 0.5f;
                    float radius = dp(22);
                    float density = getResources().getDisplayMetrics().density;
                    Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                    ImageOps.drawIcon(iconCanvas, iconSpec.glyph, center, center, radius, category.max, density, iconPaint);
                    icon = new BitmapDrawable(getResources(), iconBitmap);
                }
                iconView.setImageDrawable(icon);
                // The icon backdrop reuses the category's max colour at alpha 13 of 255.
                GradientDrawable iconCircle = DrawableFactory.shapes.solid(Color.argb(13, Color.red(category.max), Color.green(category.max), Color.blue(category.max)));
                iconCircle.setCornerRadius(dp(10));
                iconView.setBackground(iconCircle);
                iconView.setScaleType(iconSpec.iconAsset == null ? ImageView.ScaleType.CENTER : ImageView.ScaleType.CENTER_INSIDE);
                if (iconSpec.iconAsset != null) iconView.setPadding(dp(11), dp(11), dp(11), dp(11));
                iconView.setAlpha(1f);
                LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(48), dp(48));
                iconParams.topMargin = dp(2);
                content.addView(iconView, iconParams);

                TextView text = label(11.5f, -1, getContext().getString(iconSpec.labelRes));
                text.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
                text.setMaxLines(2);
                text.setTextAlignment(TEXT_ALIGNMENT_CENTER);
                LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(-1, dp(36));
                textParams.topMargin = dp(5);
                content.addView(text, textParams);

                // The badge is added to the button itself, not to the content column, so it sits
                // in the button's top-end corner over the icon.
                if (iconSpec.badgeRes != 0) {
                    TextView badge = label(8f, -1, getContext().getString(iconSpec.badgeRes));
                    badge.setGravity(Gravity.CENTER);
                    GradientDrawable badgeSurface = DrawableFactory.shapes.solid(Color.rgb(247, 92, 71));
                    badgeSurface.setCornerRadius(dp(9));
                    badge.setBackground(badgeSurface);
                    FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(dp(32), dp(18), Gravity.END | Gravity.TOP);
                    badgeParams.topMargin = dp(4);
                    badgeParams.rightMargin = dp(4);
                    button.addView(badge, badgeParams);
                }

                // Item i goes to row i / 4 and column i % 4; for example, item 5 lands at row 1,
                // column 1, and gets both a right margin (column below 3) and a top margin (row
                // above 0).
                GridLayout.LayoutParams cellParams = new GridLayout.LayoutParams(GridLayout.spec(i / 4), GridLayout.spec(i % 4));
                cellParams.width = fittedWidth;
                cellParams.height = dp(92);
                if (i % 4 < 3) cellParams.rightMargin = dp(8);
                if (i / 4 > 0) cellParams.topMargin = dp(8);
                grid.addView(button, cellParams);
                toolViews.add(button);
            }
            // The grid size mirrors the cell margins: 5 items give (5 + 3) / 4 = 2 rows and a
            // height of 8 + 2 × 92 = 192dp, and with capped cells the width is 82 × 4 + 24 =
            // 352dp.
            int rows = Math.max(1, (Math.max(0, category.items.size()) + 3) / 4);
            int gridWidth = dp(Math.min(82f, Math.max(0f, cellWidth)) * 4f + 24f);
            int gridHeight = dp((rows - 1) * 8f + rows * 92f);
            addView(grid, new LayoutParams(gridWidth, gridHeight));
        }

        LinearLayout count = new LinearLayout(getContext());
        count.setOrientation(HORIZONTAL);
        count.setGravity(Gravity.CENTER);
        count.setPadding(0, dp(18), 0, dp(18));
        // The footer icon is optional; when it fails to load, the label is centred alone without
        // its 7dp left margin.
        BitmapDrawable infoIcon = loadAsset("toolbox_info.png");
        int secondaryText = TRANSLUCENT_WHITE;
        if (infoIcon != null) {
            ImageView info = new ImageView(getContext());
            info.setImageDrawable(infoIcon);
            info.setScaleType(ImageView.ScaleType.FIT_CENTER);
            info.setAlpha(Color.alpha(secondaryText) / 255f);
            // Marked decorative, so accessibility services read only the label.
            info.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
            count.addView(info, new LayoutParams(dp(14), dp(14)));
        }
        TextView countLabel = label(12f, secondaryText, getContext().getString(2131690020));
        countLabel.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams labelParams = new LayoutParams(-2, -2);
        if (infoIcon != null) labelParams.leftMargin = dp(7);
        count.addView(countLabel, labelParams);
        addView(count, new LayoutParams(-1, dp(58)));
    }

    /**
     * Rounds to the nearest pixel: 14dp at density 2.75 is 38.5, which gives 39.
     */
    public final int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * dpSize goes to setTextSize(float), which interprets it as sp; every label uses bold
     * sans-serif with no font padding.
     */
    public final TextView label(float dpSize, int color, String value) {
        TextView text = new TextView(getContext());
        text.setText(value);
        text.setTextColor(color);
        text.setTextSize(dpSize);
        text.setIncludeFontPadding(false);
        text.setLetterSpacing(0f);
        text.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        return text;
    }

    /**
     * A decode failure, an I/O error or a runtime exception all yield null; icons then fall back
     * to a drawn glyph, and the footer becomes a text-only row.
     */
    public final BitmapDrawable loadAsset(String assetName) {
        String path = ConstantLookups.concatStrings("CCDCamera/Resources/UIAssets/ImageStudioToolbox/", assetName);
        try (InputStream input = ProtectedResources.openResource(getContext(), path)) {
            android.graphics.Bitmap bitmap = BitmapFactory.decodeStream(input);
            if (bitmap == null) return null;
            return new BitmapDrawable(getResources(), bitmap);
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

}
