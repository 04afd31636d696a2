/*
 * Builds a bottom dialog for one layer's recipe in one of two modes. Adjust mode hosts a
 * ColorSheetView driven by EditorDialogCallback; enhance mode builds its own category tabs, a
 * CompactPanelView fed by EditorValueListener, and cancel and done buttons. Both modes keep the
 * project as a JSON string. Every edit goes through applyRecipeResult, which rewrites recipeJson,
 * rebuilds the panel from it and pushes the recipe to the layer task. rebuildPanel must run after
 * recipeJson or sectionKey changes, because editorState and the shown panel are derived from them.
 */
package com.mm.camera.editor;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import app.camera.ClickActionListener;
import app.camera.LayerRecipeTask;

import app.editor.ColorSheetView;
import app.editor.CompactPanelView;
import app.editor.CompactParameter;
import app.editor.CompactValue;
import app.editor.DialogCancelListener;
import app.editor.LabeledOption;
import app.editor.PanelDefinitions;
import app.editor.StickerConfig;
import app.editor.ToolOption;

import app.state.UiState;

import app.strings.StringResources;

/**
 * Bottom dialog that edits the enhance or adjust recipe of one collage layer and reports each
 * change through {@link LayerRecipeTask}.
 */
public final class EffectEditorDialog extends Dialog {

    public final boolean enhanceMode;
    public final LayerRecipeTask callback;
    /**
     * Whole project JSON for the layer; it is the only input rebuildPanel reads, and it is
     * replaced after every applied change.
     */
    public String recipeJson;
    /**
     * Compact state derived from recipeJson and sectionKey; applyRecipeResult applies each change
     * to it, so it must be current before the next edit arrives.
     */
    public StickerConfig editorState;
    /**
     * Set only in adjust mode; when it is non-null, rebuildPanel binds state to it instead of to
     * the preview panel.
     */
    public ColorSheetView editorView;
    /**
     * Section shown in the panel; it starts at the first category key of the mode.
     */
    public String sectionKey;
    public boolean finished;
    public final CompactPanelView previewView;

    public EffectEditorDialog(Context context,
                              ImageStudioCollageProject.Source source,
                              ImageStudioCollageProject.Layer layer,
                              boolean enhanceMode,
                              LayerRecipeTask callback) {
        super(context);
        this.enhanceMode = enhanceMode;
        this.callback = callback;
        // Each factory returns a project holding a document, and only the document's JSON form is
        // kept.
        this.recipeJson = enhanceMode
                ? RecipeFactory.buildEnhanceProject(source, layer).document.toJson()
                : RecipeFactory.buildPhotoProject(source, layer).document.toJson();
        this.sectionKey = enhanceMode ? "enhanceEffects" : "adjustFilter";
        this.previewView = new CompactPanelView(context);
        if (!enhanceMode) {
            editorView = new ColorSheetView(context, new EditorDialogCallback(this, callback));
            // Height is a fixed 430 dp here; show() later caps the window at 85% of the screen
            // height.
            setContentView(editorView, new ViewGroup.LayoutParams(-1, dpToPx(context, 430)));
            setOnCancelListener(new DialogCancelListener(this, callback, 0));
            rebuildPanel();
        } else {
            LinearLayout root = new LinearLayout(context);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setBackgroundColor(0xFF121114);
            root.setPadding(0, dpToPx(context, 16), 0, dpToPx(context, 24));
            LinearLayout categories = new LinearLayout(context);
                String[] categoryLabels = enhanceMode ? new String[]{"效果", "强度"} : new String[]{"滤镜", "基础调色"};
                String[] categoryKeys = enhanceMode
                        ? new String[]{"enhanceEffects", "enhanceIntensity"}
                        : new String[]{"adjustFilter", "adjustBasic"};
                for (int i = 0; i < categoryLabels.length; i++) {
                    String sectionKey = categoryKeys[i];
                    TextView label = createLabel(context, categoryLabels[i]);
                    label.setOnClickListener(new ClickActionListener(12, this, sectionKey));
                    // Zero width with weight 1 splits the row evenly between the category tabs;
                    // the cancel and done buttons below use the same scheme.
                    categories.addView(label, new LinearLayout.LayoutParams(0, dpToPx(context, 56), 1F));
                }
            root.addView(categories);
            this.previewView.listener = new EditorValueListener(this);
            root.addView(previewView, new LinearLayout.LayoutParams(-1, dpToPx(context, 180)));

            LinearLayout actions = new LinearLayout(context);
            TextView cancel = createLabel(context, "取消");
            TextView done = createLabel(context, "完成");
            cancel.setOnClickListener(new ClickActionListener(13, this, callback));
            done.setOnClickListener(new app.input.ClickActionListener(15, this));
            actions.addView(cancel, new LinearLayout.LayoutParams(0, dpToPx(context, 64), 1F));
            actions.addView(done, new LinearLayout.LayoutParams(0, dpToPx(context, 64), 1F));
            root.addView(actions);
            setContentView(root);
            setOnCancelListener(new DialogCancelListener(this, callback, 1));
            rebuildPanel();
        }
    }

    /**
     * Scales dp by display density and rounds; at density 2.75, 430 dp gives 1182.5, which rounds
     * to 1183 px.
     */
    public static int dpToPx(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static TextView createLabel(Context context, String text) {
        TextView view = new TextView(context);
        view.setText(StringResources.localize(context, text));
        view.setTextColor(0xFFFFFFFF);
        view.setTextSize(15);
        view.setGravity(Gravity.CENTER);
        return view;
    }

    /**
     * Recomputes editorState from mode, section and recipeJson. Adjust mode only rebinds the
     * sheet; enhance mode copies the state into a fresh UiState for the preview panel.
     */
    public final void rebuildPanel() {
        editorState = CompactStateBridge.buildCompactState(enhanceMode ? "enhance" : "adjust", sectionKey, recipeJson, null);
        if (editorView != null) {
            editorView.bindState(editorState);
            return;
        }
        UiState state = new UiState();
        for (java.util.Map.Entry<String, String> entry : ((java.util.Map<String, String>) editorState.strings).entrySet()) {
            // Null strings are left out, so the panel sees such keys as missing.
            if (entry.getValue() != null) {
                state.putText(entry.getKey(), entry.getValue());
            }
        }
        for (java.util.Map.Entry<String, Double> entry : ((java.util.Map<String, Double>) editorState.values).entrySet()) {
            Double value = entry.getValue();
            // Numbers and toggles must be non-null; a null throws NullPointerException and aborts
            // the rebuild.
            Objects.requireNonNull(value);
            ((LinkedHashMap) state.doubleValues).put(entry.getKey(), value);
        }
        for (java.util.Map.Entry<String, Boolean> entry : ((java.util.Map<String, Boolean>) editorState.toggles).entrySet()) {
            Boolean value = entry.getValue();
            Objects.requireNonNull(value);
            ((LinkedHashMap) state.booleanValues).put(entry.getKey(), value);
        }
        for (java.util.Map.Entry<String, List<ToolOption>> entry : ((java.util.Map<String, List<ToolOption>>) editorState.options).entrySet()) {
            List<LabeledOption> options = new ArrayList<LabeledOption>();
            for (ToolOption option : entry.getValue()) {
                options.add(new LabeledOption(option.identifier, option.label, option.selectable, 0));
            }
            // For the filter list, a selected identifier that is not among the offered options is
            // put first as an option labelled by itself, so the current choice stays listed; for
            // example, selected "x" with options a and b gives x, a, b.
            if ("adjust.filterIdentifier".equals(entry.getKey())) {
                String selected = (String) editorState.strings.get(entry.getKey());
                boolean found = false;
                for (LabeledOption option : options) {
                    found |= option.id.equals(selected);
                }
                if (!found && selected != null) {
                    options.add(0, new LabeledOption(selected, selected));
                }
            }
            ((LinkedHashMap) state.optionLists).put(entry.getKey(), Collections.unmodifiableList(
                    new ArrayList<LabeledOption>(options)));
        }
        // adjust.scope is always hidden. A parameter whose label holds key=value is shown only
        // while the state string for that key equals the value; for example, label mode=pro shows
        // only when strings maps mode to pro. A label without '=' hides the parameter, and a null
        // label shows it.
        for (CompactParameter item : (List<CompactParameter>) PanelDefinitions.getCompactPanel(sectionKey).parameters) {
            boolean visible = !"adjust.scope".equals(item.identifier);
            String condition = item.label;
            if (condition != null) {
                String[] term = condition.split("=", 2);
                visible = !"adjust.scope".equals(item.identifier)
                        && term.length == 2
                        && term[1].equals(editorState.strings.get(term[0]));
            }
            ((LinkedHashMap) state.visibility).put(item.identifier, visible);
        }
        previewView.showPanel(sectionKey, state);
    }

    /**
     * Applies the value to the current editorState with the current time and a fixed text
     * argument, and takes the resulting document as the new recipeJson. It then rebuilds the
     * panel, so the next edit sees the updated state, and commits as not completed.
     */
    public static void applyRecipeResult(EffectEditorDialog dialog, String key, CompactValue value) {
        dialog.recipeJson = ((StickerConfig) CompactStateBridge.applyCompactParameter(dialog.editorState, key, value, System.currentTimeMillis(), "记录此刻", null).value).document;
        dialog.rebuildPanel();
        dialog.commitRecipe(false);
    }

    /**
     * Reads the recipe object out of recipeJson. Adjust mode sends a copy of the whole recipe as
     * the first argument; enhance mode sends a copy of its enhancements array as the second, with
     * the other argument null. The fourth argument is false here, while cancel passes true with
     * both null.
     */
    public final void commitRecipe(boolean completed) {
        I1.t_2 recipe = w0.a_2.q(recipeJson)
                .asObject().getObject("recipe");
        I1.t_2 enhance = enhanceMode ? null : recipe.deepCopy();
        I1.p_2 tools = enhanceMode ? recipe.getArray("enhancements").deepCopy() : null;
        callback.applyRecipe(enhance, tools, completed, false);
    }

    @Override
    public final void show() {
        super.show();
        getWindow().setLayout(-1, -2);
        if (!enhanceMode) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            // Adjust mode caps the height at the smaller of 430 dp and 85% of screen height; on a
            // 1600 px screen at density 2, that is 860 versus 1360, so 860. Enhance mode keeps
            // full width and wraps its content.
            getWindow().setLayout(-1, Math.min(dpToPx(getContext(), 430), (int) (getContext().getResources().getDisplayMetrics().heightPixels * 0.85)));
        }
        getWindow().setGravity(Gravity.BOTTOM);
    }
}
