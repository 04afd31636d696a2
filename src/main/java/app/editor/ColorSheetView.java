/*
 * Builds a rounded dark panel for color adjustment, made of a tab strip of filter presets, one row
 * per adjustment (name label, seek bar, value label) inside a scroll view, and a cancel/done
 * footer. Tab changes go to a FilterSelectionListener and slider moves go to a SliderListener, and
 * both receive the same callback. bindState pushes a StickerConfig back into the tabs, labels and
 * sliders. While it does so, updatingTabs is set around the tab selection, and the slider whose
 * key equals activeKey is skipped. The static arrays are parallel, so one index ties a filter id
 * to its label key, and an adjustment key to its range, its default, its slider and its value
 * label.
 */
package app.editor;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.strings.StringResources;
import agent.ShapeFactory;

import java.util.ArrayList;
import java.util.Locale;

public final class ColorSheetView extends LinearLayout {
   /**
    * Index 0, "origin", is the no-filter choice; bindState disables the amount slider and shows it
    * at 0 when this id is selected.
    */
   public static final String[] FILTER_IDS = new String[]{"origin", "vivid", "warm", "cool", "fade", "monochrome", "film"};
   public static final String[] FILTER_LABEL_KEYS = new String[]{"image_studio.original", "image_studio.vivid", "image_studio.warm", "image_studio.cool", "image_studio.fade", "image_studio.black_and_white", "image_studio.film"};
   /**
    * Index 0 is the filter amount and index 4 is temperature, which bindState formats with no
    * decimals; the sliders and valueLabels lists are filled in this same order.
    */
   public static final String[] ADJUST_KEYS = new String[]{"adjust.filterIntensity", "color.brightness", "color.contrast", "color.saturation", "color.temperature"};
   /**
    * Together with ADJUST_MAX, this gives the value range that bindState maps linearly onto slider
    * progress 0..1000; for example, brightness 0 in [-1, 1] gives progress 500.
    */
   public static final double[] ADJUST_MIN = new double[]{0.0D, -1.0D, 0.0D, 0.0D, 0.0D};
   public static final double[] ADJUST_MAX = new double[]{1.0D, 1.0D, 4.0D, 2.0D, 10000.0D};
   /**
    * These are used when the state has no entry for a key; for example, the temperature default
    * 5000 in [0, 10000] puts the slider at 500.
    */
   public static final double[] PARAMETER_DEFAULTS = new double[]{0.65D, 0.0D, 1.0D, 1.0D, 5000.0D};
   /**
    * This is the first row's name label; bindState retitles it with the selected filter's name.
    */
   public TextView amountLabel;
   public final ArrayList sliders = new ArrayList();
   public final ArrayList valueLabels = new ArrayList();
   public final F1.j_2 tabs;
   /**
    * This is true only for the moment bindState selects a tab itself.
    */
   public boolean updatingTabs;
   /**
    * The ADJUST_KEYS entry whose slider bindState leaves untouched; null means no slider is
    * skipped.
    */
   public String activeKey;

   public ColorSheetView(Context context, ResultCallback callback) {
      super(context);
      // Orientation 1 is vertical, so the tabs, the rows and then the footer stack top to bottom.
      this.setOrientation(1);
      GradientDrawable background;
      (background = new GradientDrawable()).setColor(-15790575);
      background.setCornerRadius((float)this.dp(24));
      this.setBackground(background);
      this.setClickable(true);
      this.setTag("imageStudio.color.sheet");
      this.setPadding(0, this.dp(12), 0, 0);
      ScrollView scrollView;
      (scrollView = new ScrollView(context)).setFillViewport(true);
      LinearLayout content;
      (content = new LinearLayout(context)).setOrientation(1);
      F1.j_2 tabLayout;
      (tabLayout = new F1.j_2(new ContextThemeWrapper(context, 2131755803))).setTag("imageStudio.color.tabs");
      tabLayout.setBackgroundColor(0);
      tabLayout.setMinimumHeight(0);
      tabLayout.setTabMode(0);
      tabLayout.setTabGravity(2);
      tabLayout.setTabIndicatorFullWidth(true);
      tabLayout.setSelectedTabIndicatorGravity(1);
      tabLayout.setSelectedTabIndicatorHeight(this.dp(30));
      tabLayout.setTabIndicatorAnimationMode(0);
      GradientDrawable indicator;
      (indicator = ShapeFactory.solidDrawable(-1)).setCornerRadius((float)this.dp(16));
      // The white indicator is 30dp tall, the same height as each tab label, and is inset 3dp on
      // each side, so it forms a rounded pill behind the selected label.
      tabLayout.setSelectedTabIndicator(new InsetDrawable(indicator, this.dp(3), 0, this.dp(3), 0));
      tabLayout.setSelectedTabIndicatorColor(-1);
      tabLayout.setTabRippleColor(ColorStateList.valueOf(687865855));
      tabLayout.setPadding(this.dp(8), 0, this.dp(8), 0);
      tabLayout.setClipToPadding(false);

      int index;
      // One tab is added per filter; tab i shows FILTER_LABEL_KEYS[i] and is tagged with
      // FILTER_IDS[i].
      for(index = 0; index < FILTER_LABEL_KEYS.length; ++index) {
         TextView tabLabel;
         (tabLabel = this.createLabel(11, FILTER_LABEL_KEYS[index])).setTypeface(Typeface.create("sans-serif", 1));
         tabLabel.setSingleLine();
         tabLabel.setIncludeFontPadding(false);
         // A state list takes its first matching entry, and the empty set matches every state, so
         // the selected entry must come first: black text on the white indicator when selected,
         // grey otherwise.
         int[][] states = new int[][]{new int[]{android.R.attr.state_selected}, new int[0]};
         int[] colors = new int[]{-16777216, -4934729};
         tabLabel.setTextColor(new ColorStateList(states, colors));
         tabLabel.setLayoutParams(new ViewGroup.LayoutParams(this.dp(60), this.dp(30)));
         F1.g_2 tab = tabLayout.h();
         tab.c = tabLabel;
         tab.a();
         tab.e.setTag("imageStudio.color.filter." + FILTER_IDS[index]);
         tab.e.setMinimumWidth(0);
         tab.e.setMinimumHeight(0);
         tab.e.setPadding(0, 0, 0, 0);
         tabLayout.b(tab, tabLayout.m.isEmpty());
      }

      // The listener is attached only after every tab has been added.
      tabLayout.a(new FilterSelectionListener(this, callback));
      content.addView(this.tabs = tabLayout, new LayoutParams(-1, this.dp(50)));
      // Parallel to ADJUST_KEYS; the same index gives a row's label and its accessibility
      // description.
      String[] labelKeys = new String[]{"image_studio.filter_amount", "image_studio.brightness", "image_studio.contrast", "image_studio.saturation", "image_studio.temperature"};

      // Rows are built in ADJUST_KEYS order, so the sliders and valueLabels indices match the
      // range and default arrays.
      for(index = 0; index < ADJUST_KEYS.length; ++index) {
         LinearLayout row;
         (row = new LinearLayout(context)).setGravity(Gravity.CENTER_VERTICAL);
         row.setPadding(this.dp(14), 0, this.dp(14), 0);
         TextView nameLabel;
         (nameLabel = this.createLabel(12, labelKeys[index])).setGravity(Gravity.CENTER_VERTICAL);
         nameLabel.setTextColor(-7171947);
         if (index == 0) {
            this.amountLabel = nameLabel;
         }

         row.addView(nameLabel, new LayoutParams(this.dp(66), -1));
         SeekBar slider;
         (slider = new SeekBar(context)).setMax(1000);
         slider.setSplitTrack(false);
         slider.setProgressTintList(ColorStateList.valueOf(-1));
         slider.setThumbTintList(ColorStateList.valueOf(-1));
         slider.setProgressBackgroundTintList(ColorStateList.valueOf(-13882578));
         slider.setTag("imageStudio.color." + ADJUST_KEYS[index]);
         slider.setContentDescription(StringResources.get(context, labelKeys[index]));
         // With weight 1, the slider takes whatever width remains after the 66dp name label and
         // the 44dp value label.
         row.addView(slider, new LayoutParams(0, this.dp(44), 1.0F));
         this.sliders.add(slider);
         TextView valueLabel;
         (valueLabel = this.createLabel(12, "")).setTextColor(-7171947);
         valueLabel.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
         row.addView(valueLabel, new LayoutParams(this.dp(44), -1));
         this.valueLabels.add(valueLabel);
         slider.setOnSeekBarChangeListener(new SliderListener(this, index, callback, valueLabel));
         content.addView(row, new LayoutParams(-1, this.dp(44)));
      }

      scrollView.addView(content);
      // A height of 0 with weight 1 lets the scroll view fill the space left above the footer that
      // addFooter appends next.
      this.addView(scrollView, new LayoutParams(-1, 0, 1.0F));
      // The first DismissTask is wired to cancel and the second to done, following addFooter's
      // argument order.
      addFooter(this, "image_studio.color.139e3d0e", "imageStudio.color", new DismissTask(callback, 0), new DismissTask(callback, 1));
   }

   /**
    * This is static, so it can append the divider and footer to any vertical LinearLayout. All
    * tags come from tagPrefix plus ".footer", ".cancel", ".done" or ".title". Sizes are
    * density-scaled by hand, because the parent need not be a ColorSheetView with dp().
    */
   public static void addFooter(LinearLayout parent, String titleKey, String tagPrefix, Runnable onCancel, Runnable onDone) {
      Context context = parent.getContext();
      float density = context.getResources().getDisplayMetrics().density;
      View divider;
      (divider = new View(context)).setBackgroundColor(-13027269);
      // The divider is round(density) pixels tall, which is about 1dp.
      parent.addView(divider, new LayoutParams(-1, Math.round(density)));
      LinearLayout footer;
      (footer = new LinearLayout(context)).setGravity(Gravity.CENTER_VERTICAL);
      footer.setTag(tagPrefix + ".footer");
      ToolButton cancelButton = BoundsMath.createIconButton(context, tagPrefix + ".cancel", StringResources.get(context, "common.cancel"), 7, onCancel);
      ToolButton doneButton = BoundsMath.createIconButton(context, ShapeFactory.concat(tagPrefix, ".done"), StringResources.get(context, "common.done"), 8, onDone);
      footer.addView(cancelButton, new LayoutParams(Math.round(56.0F * density), Math.round(56.0F * density)));
      TextView title;
      (title = new TextView(context)).setText(StringResources.get(context, titleKey));
      title.setTag(tagPrefix + ".title");
      title.setTextColor(-1);
      title.setTextSize(16.0F);
      title.setGravity(Gravity.CENTER);
      // The title has weight 1 and width 0, so it fills the space between the two 56dp square
      // buttons in the 64dp footer.
      footer.addView(title, new LayoutParams(0, Math.round(56.0F * density), 1.0F));
      footer.addView(doneButton, new LayoutParams(Math.round(56.0F * density), Math.round(56.0F * density)));
      parent.addView(footer, new LayoutParams(-1, Math.round(64.0F * density)));
   }

   public final void bindState(StickerConfig state) {
      // A state with no filter identifier is treated as "origin".
      String filterId = (String)state.strings.getOrDefault("adjust.filterIdentifier", "origin");

      // This scans for the first matching id and stops there. An unknown id matches nothing, so
      // the tab, the amount label and the slider description all keep their previous values.
      for(int index = 0; index < FILTER_IDS.length; ++index) {
         if (FILTER_IDS[index].equals(filterId)) {
            F1.j_2 tabLayout = this.tabs;
            // The tab is selected only when the position actually differs.
            if (tabLayout.getSelectedTabPosition() != index) {
               // Guards the tab listener against reacting to this programmatic selection
               this.updatingTabs = true;
               tabLayout.j(tabLayout.g(index), true);
               this.updatingTabs = false;
            }

            String description = StringResources.get(this.getContext(), "image_studio.filter_amount");
            // "origin" keeps the plain amount label; any other filter fills "%@" in the intensity
            // format with that filter's own label, and the same text becomes the slider's
            // accessibility description.
            if (index != 0) {
               description = StringResources.get(this.getContext(), "image_studio.filter_intensity_format").replace("%@", StringResources.get(this.getContext(), FILTER_LABEL_KEYS[index]));
            }

            this.amountLabel.setText(description);
            ((SeekBar)this.sliders.get(0)).setContentDescription(description);
            break;
         }
      }

      for(int index = 0; index < this.sliders.size(); ++index) {
         // The slider currently being dragged keeps its own value
         if (!ADJUST_KEYS[index].equals(this.activeKey)) {
            boolean enabled;
            // The amount slider is disabled only when the filter is "origin"; it then shows value
            // 0 and is dimmed to alpha 0.35.
            if (index == 0 && "origin".equals(filterId)) {
               enabled = false;
            } else {
               enabled = true;
            }

            double value;
            if (!enabled) {
               value = 0.0D;
            } else {
               String key = ADJUST_KEYS[index];
               Double fallback = PARAMETER_DEFAULTS[index];
               // A key missing from state.values falls back to the matching PARAMETER_DEFAULTS
               // entry.
               value = (Double)state.values.getOrDefault(key, fallback);
            }

            SeekBar slider = (SeekBar)this.sliders.get(index);
            slider.setEnabled(enabled);
            float alpha;
            if (enabled) {
               alpha = 1.0F;
            } else {
               alpha = 0.35F;
            }

            slider.setAlpha(alpha);
            // Progress = round((value − min) / (max − min) × 1000); for example, contrast 1.0 in
            // [0, 4] gives 250 and temperature 6500 in [0, 10000] gives 650.
            int progress = (int)Math.round((value - ADJUST_MIN[index]) / (ADJUST_MAX[index] - ADJUST_MIN[index]) * 1000.0D);
            slider.setProgress(progress);
            TextView valueLabel = (TextView)this.valueLabels.get(index);
            // Locale.ROOT keeps '.' as the decimal separator on every device; temperature (index
            // 4) prints as an integer such as "5000", and the others print like "0.65".
            valueLabel.setText(String.format(Locale.ROOT, index == 4 ? "%.0f" : "%.2f", value));
         }
      }

   }

   /**
    * Converts dp to pixels by rounding value × density; for example, 24 at density 2.75 gives 66.
    */
   public final int dp(int value) {
      return Math.round((float)value * this.getResources().getDisplayMetrics().density);
   }

   /**
    * The key is resolved through StringResources; the constructor passes "" for value labels that
    * bindState fills later.
    */
   public final TextView createLabel(int textSize, String key) {
      TextView label;
      (label = new TextView(this.getContext())).setText(StringResources.get(this.getContext(), key));
      label.setTextColor(-1);
      label.setTextSize((float)textSize);
      label.setGravity(Gravity.CENTER);
      return label;
   }
}
