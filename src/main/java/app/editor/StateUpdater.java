/*
 * Copies values from a UiState snapshot into one already-built view each time onResult is called.
 * The constructor fixes kind, target and binding, and kind decides how target and binding are cast
 * and which maps of the state are read: int, double, choice, toggle or text values. Each branch
 * reads by key, uses a default when the key is absent, and writes only the view it was built for.
 * The same instance can therefore be called again for every new state.
 */
package app.editor;

import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Objects;

import app.camera.PairConsumer;
import app.camera.PreviewView;
import app.state.UiState;
import app.strings.StringResources;
import Messages.ShapeFactory;

/** Copies values from a UI state snapshot into one bound view; the kind selects which binding is updated. */
public final class StateUpdater implements ResultCallback2 {
   /**
    * Selects the branch in onResult; any value other than 0 to 7 falls into the default colour-bar
    * branch.
    */
   public final int kind;
   /**
    * What target and binding hold depends on kind, and a mismatch fails with ClassCastException at
    * the cast in onResult.
    */
   public final Object target;
   public final Object binding;

   public StateUpdater(int kind, Object target, Object binding) {
      this.kind = kind;
      this.target = target;
      this.binding = binding;
   }

   @Override
   public final void onResult(UiState state) {
      switch(this.kind) {
      case 0:
         LinkedHashMap intValues = (LinkedHashMap)state.intValues;
         CompactParameter parameter = (CompactParameter)this.binding;
         String identifier = parameter.identifier;
         int index;
         // An identifier with no stored int gives index -1, which is stored on the chip and passed
         // to makeSwatch unchanged.
         if (intValues.containsKey(identifier)) {
            index = (Integer)intValues.get(identifier);
         } else {
            index = -1;
         }

         ActionChip chip = (ActionChip)this.target;
         chip.selectedIndex = index;
         chip.iconView.setBackground(chip.owner.makeSwatch(index, true));
         return;
      case 1:
         // The slider is left alone while the panel's builtPanelId is "layout.spacing"; otherwise
         // a missing value becomes 0.0 on a fixed 0.0 to 0.09 range.
         if (!"layout.spacing".equals(((CompactPanelView)this.target).activeSliderKey)) {
            Double spacing = (Double)((LinkedHashMap)state.doubleValues).getOrDefault("layout.spacing", 0.0);
            // Locale.ROOT keeps a dot separator on every device, so 0.0625 always shows as "0.06".
            String label = String.format(Locale.ROOT, "%.2f", new Object[]{spacing});
            ((PhotoEditorSlider)this.binding).setRangeAndValue(0.0D, 0.09D, spacing, label, true);
         }
         return;
      case 2:
         LinkedHashMap choiceValues = (LinkedHashMap)state.stringValues;
         String backgroundName = (String)this.target;
         Integer color;
         // A colour counts only when the choice "background.<name>ColorChosen" is the string
         // "true"; a chosen name with no stored int falls back to -1, and anything else gives
         // null.
         if ("true".equals(choiceValues.get("background." + backgroundName + "ColorChosen"))) {
            color = (Integer)((LinkedHashMap)state.intValues).getOrDefault(ShapeFactory.colorKey("background.", backgroundName, "Color"), -1);
         } else {
            color = null;
         }

         PreviewView pad = (PreviewView)this.binding;
         // Objects.equals copes with null on either side, so the pad is redrawn only when its
         // colour actually changes.
         if (!Objects.equals((Integer)pad.value, color)) {
            pad.value = color;
            pad.invalidate();
         }
         return;
      case 3:
         CompactParameter toggleParameter = (CompactParameter)this.binding;
         // A missing or null toggle value reads as unchecked.
         boolean checked = Boolean.TRUE.equals(((LinkedHashMap)state.booleanValues).get(toggleParameter.identifier));
         ((Switch)this.target).setChecked(checked);
         return;
      case 4:
         EditText editText = (EditText)this.target;
         CompactParameter textParameter = (CompactParameter)this.binding;
         // Leave the field alone while the user is typing in it.
         if (!editText.hasFocus()) {
            String stored = (String)((LinkedHashMap)state.stringValues).get(textParameter.identifier);
            String text;
            // A missing stored text shows as an empty field.
            if (stored == null) {
               text = "";
            } else {
               text = stored;
            }

            // Only a differing text is written, and the caret then moves to the end of the new
            // text.
            if (!text.contentEquals(editText.getText())) {
               editText.setText(text);
               editText.setSelection(editText.length());
            }
         }
         return;
      case 5:
         CompactPanelView textPanel = (CompactPanelView)this.target;
         textPanel.getClass();
         String preview = (String)((LinkedHashMap)state.stringValues).get("ui.textContent.preview");
         String shown;
         // An empty or missing preview falls back to the localized prompt string.
         if (preview != null && !preview.isEmpty()) {
            shown = preview;
         } else {
            shown = StringResources.get(textPanel.getContext(), "image_studio.enter_text");
         }

         ((TextView)this.binding).setText(shown);
         return;
      case 6:
         CompactPanelView backgroundPanel = (CompactPanelView)this.target;
         backgroundPanel.getClass();
         // The off option is selected only for the exact choice "off".
         boolean off = "off".equals(((LinkedHashMap)state.stringValues).get("collage.backgroundImage"));
         LinearLayout offOption = (LinearLayout)this.binding;
         // Selection is set first so isSelected below picks the matching fill.
         offOption.setSelected(off);
         // Translucent white fill, stronger when selected.
         offOption.setBackground(backgroundPanel.roundedBackground(offOption.isSelected() ? 872415231 : 251658239, 7));
         return;
      case 7:
         Object backgroundImage = ((LinkedHashMap)state.stringValues).get("collage.backgroundImage");
         // binding holds this option's key; a missing choice never equals it, so every option
         // shows as unselected.
         boolean selected = ((String)this.binding).equals(backgroundImage);
         PreviewView option = (PreviewView)this.target;
         option.setSelected(selected);
         option.invalidate();
         return;
      default:
         CompactPanelView colorPanel = (CompactPanelView)this.target;
         colorPanel.getClass();
         LinkedHashMap colorValues = (LinkedHashMap)state.intValues;
         Integer backgroundColor = (Integer)colorValues.get("collage.backgroundColor");
         Integer customBackgroundColor = (Integer)colorValues.get("collage.customBackgroundColor");
         // Either colour may be null when absent; the custom colour is marked selected only for
         // the string "true".
         boolean customSelected = "true".equals(((LinkedHashMap)state.stringValues).get("collage.customBackgroundSelected"));
         PairConsumer onPick = new PairConsumer(1, colorPanel);
         ((ColorSwatchBar)this.binding).setColors(backgroundColor, customBackgroundColor, customSelected, onPick);
         return;
      }
   }
}
