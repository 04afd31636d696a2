/*
 * Pushes a fresh UiState into already-built panel views whenever a state result arrives. Each
 * instance holds a panel, a source and an items object whose real types depend on mode. In modes 0
 * and 1 the source is a CompactParameter and the items are an ArrayList of option views; otherwise
 * the source is a PreviewView and the items are a PhotoEditorSlider. onResult reads the state's
 * string, boolean, int and double maps, copies the matching values onto the views, then asks them
 * to redraw or relayout.
 */
package app.editor;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import app.camera.PreviewView;
import app.state.UiState;

/**
 * Applies a new UI state to a group of panel controls. Mode 0 updates label options,
 * mode 1 updates collage template thumbnails and any other mode updates the texture controls.
 */
public final class EnhancementStateUpdater implements ResultCallback2 {
    /**
     * Chooses the branch in onResult and so fixes how source and items are cast; a mismatched
     * combination fails there with ClassCastException.
     */
    public final int mode;
    public final CompactPanelView panel;
    public final Object source;
    public final Object items;

    public EnhancementStateUpdater(CompactPanelView panel, Object source, Object items, int mode) {
        this.mode = mode;
        this.panel = panel;
        this.source = source;
        this.items = items;
    }

	@Override
	public final void onResult(UiState state) {
        switch (this.mode) {
            case 0: {
                CompactPanelView panel = this.panel;
                CompactParameter parameter = (CompactParameter) this.source;
                ArrayList items = (ArrayList) this.items;
                // Calling getClass throws NullPointerException when the panel is null, before any
                // view is touched.
                panel.getClass();
                // Null when the state has no entry for this parameter, in which case no view comes
                // out selected.
                String selectedValue = (String) ((LinkedHashMap) state.stringValues).get(parameter.identifier);
                List options = CompactPanelView.optionsFor(parameter, state);
                Iterator itemIterator = items.iterator();
                while (itemIterator.hasNext()) {
                    LabelView view = (LabelView) itemIterator.next();
                    String actionName = view.actionName;
                    LabeledOption match = null;
                    // Linear search: the first option whose id equals the view's action name wins,
                    // so a duplicate id later in the list is never used.
                    Iterator optionIterator = options.iterator();
                    while (optionIterator.hasNext()) {
                        LabeledOption optionData = (LabeledOption) optionIterator.next();
                        if (optionData.id.equals(actionName)) {
                            match = optionData;
                            break;
                        }
                    }

                    // Views with no matching option keep whatever text, state and background they
                    // already had.
                    if (match != null) {
                        String labelText = match.id;
                        String labelId = panel.labelFor(labelText, match.label);
                        boolean selected = labelText.equals(selectedValue);
                        // A null label becomes the empty string, so the comparison, the stored
                        // text and the content description never see null.
                        String safeLabel = (labelId != null) ? labelId : "";
                        // Taken before view.text is overwritten, so it tells whether the label
                        // really changed.
                        boolean labelEqual = safeLabel.equals(view.text);
                        view.text = safeLabel;
                        boolean enabled = match.enabled;
                        view.enabled = enabled;
                        view.selected = selected;
                        view.setEnabled(enabled);
                        // Disabled options are dimmed to 35% opacity but still receive the new
                        // label and selection.
                        view.setAlpha((float) (enabled ? 1 : 0.35f));
                        view.setContentDescription(safeLabel);
                        view.setSelected(selected);
                        // Variant 1 views get -1 or 0 with 5 as the last argument; other views get
                        // the panel's selected or default color with 7.
                        if (view.variant == 1) {
                            CompactPanelView panelReference = view.renderer;
                            int bgColor = view.selected ? -1 : 0;
                            Drawable bgDrawable = CompactPanelView.createBackground(panelReference, bgColor, 5);
                            view.setBackground(bgDrawable);
                            view.invalidate();
                        } else {
                            CompactPanelView panelReference2 = view.renderer;
                            int bgColor2 = view.selected ? CompactPanelView.selectedBackgroundColor : CompactPanelView.defaultBackgroundColor;
                            Drawable bgDrawable2 = CompactPanelView.createBackground(panelReference2, bgColor2, 7);
                            view.setBackground(bgDrawable2);
                            view.invalidate();
                        }

                        // New text can change the view's size, so it needs a layout pass;
                        // unchanged text needs only a redraw.
                        if (!labelEqual) {
                            view.requestLayout();
                        } else {
                            view.invalidate();
                        }
                    }
                }

                break;
            }
            case 1: {
                CompactPanelView panel = this.panel;
                CompactParameter parameter = (CompactParameter) this.source;
                ArrayList items = (ArrayList) this.items;
                panel.getClass();
                String selectedValue = (String) ((LinkedHashMap) state.stringValues).get(parameter.identifier);
                List options = CompactPanelView.optionsFor(parameter, state);
                Iterator itemIterator = items.iterator();

                while (itemIterator.hasNext()) {
                    CollageTemplateView view = (CollageTemplateView) itemIterator.next();
                    String templateName = view.templateName;
                    LabeledOption match = null;
                    Iterator optionIterator = options.iterator();
                    while (optionIterator.hasNext()) {
                        LabeledOption optionData = (LabeledOption) optionIterator.next();
                        if (optionData.id.equals(templateName)) {
                            match = optionData;
                            break;
                        }
                    }

                    if (match != null) {
                        // As in mode 0, a null selected value leaves every template unselected.
                        boolean selected = match.id.equals(selectedValue);
                        boolean enabled = match.enabled;
                        view.interactive = enabled;
                        view.selected = selected;
                        // Never below 1: a depth of 0 or -3 gives 1, while a depth of 4 stays 4.
                        view.seed = Math.max(1, match.depth);
                        // The template is looked up again from the view's own name on every
                        // update.
                        view.template = CollageTemplates.findTemplateById(view.templateName);
                        view.setEnabled(enabled);
                        view.setAlpha((float) (enabled ? 1 : 0.35f));
                        view.setSelected(selected);
                        String templateLabel = match.label;
                        // Falls back to the template name, so the content description is never set
                        // from a null label.
                        if (templateLabel == null) {
                            templateLabel = view.templateName;
                        }

                        view.setContentDescription(templateLabel);
                        view.invalidate();
                    }
                }

                break;
            }
            default: {
                CompactPanelView panel = this.panel;
                PhotoEditorSlider slider = (PhotoEditorSlider) this.items;
                PreviewView preview = (PreviewView) this.source;
                panel.getClass();
                LinkedHashMap flags = (LinkedHashMap) state.booleanValues;
                // A missing flag counts as no texture, which dims the preview to 40% and disables
                // the slider below.
                boolean useTexture = (boolean) flags.getOrDefault("collage.hasTexture", false);
                preview.setEnabled(useTexture);
                preview.setAlpha((float) (useTexture ? 1 : 0.4f));
                boolean textureAuto = (boolean) flags.getOrDefault("collage.textureAuto", true);
                // Null means automatic; with textureAuto false and no stored color, the value is
                // also null.
                Integer textureColor = textureAuto ? null : (Integer) ((LinkedHashMap) state.intValues).get("collage.textureColor");
                // Objects.equals treats two nulls as equal, so the preview redraws only when the
                // color actually changes.
                boolean changed = !Objects.equals(preview.value, textureColor);
                preview.value = textureColor;
                if (changed) {
                    preview.invalidate();
                }

                // The slider is left alone while the user is dragging it.
                if (!"collage.textureOpacity".equals(panel.activeSliderKey)) {
                    double opacityTimes100 = 100;
                    // Defaults to full opacity. A value of 0.456 is scaled by 100 and printed with
                    // no decimals, showing "46%"; Locale.ROOT keeps the text independent of the
                    // device locale.
                    double opacity = (double) ((LinkedHashMap) state.doubleValues).getOrDefault("collage.textureOpacity", 1.0);
                    slider.setRangeAndValue(0, 1, opacity, String.format(Locale.ROOT, "%.0f%%", opacityTimes100 * opacity), useTexture);
                }

                // Enabled state and alpha are applied even while the slider is being dragged.
                slider.setEnabled(useTexture);
                slider.setAlpha((float) (useTexture ? 1 : 0.4f));
                break;
            }
        }
    }
}
