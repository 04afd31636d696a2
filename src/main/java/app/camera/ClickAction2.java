/*
 * One click listener shared by several screens, where the kind chosen at construction decides how
 * the target is cast and what the stored int value means. The value may be a profile index, a
 * page, a permission to request, a swatch index, a text colour or a text-effect code. Each branch
 * casts the target to one concrete type, so pairing a kind with the wrong target throws
 * ClassCastException on click.
 */
package app.camera;

import android.graphics.Color;
import android.view.KeyEvent;
import android.view.View;

import app.editor.BackgroundConfig;
import app.editor.ColorSwatchBar;
import app.editor.CompactValue;
import app.editor.EditorPage;
import app.editor.TextStylePanel;

import com.mm.camera.PermissionManagementActivity;
import com.mm.camera.editor.PosterTextPanel;

import java.util.function.BiConsumer;

public final class ClickAction2 implements View.OnClickListener {
    public final int kind;
    /**
     * Typed as KeyEvent.Callback so views and activities can both be stored; each onClick branch
     * casts it to the type that branch expects.
     */
    public final KeyEvent.Callback target;
    public final int value;

    public ClickAction2(KeyEvent.Callback target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        // Kinds 0 to 5 are explicit; every other kind falls through to the text-style branch.
        switch (this.kind) {
            case 0: {
                RenderHost sampleSheetView = (RenderHost) this.target;
                int index = this.value;
                // Ignores out-of-range indices and re-taps of the current profile, so the sheet
                // and the dialog below are only touched by a real change.
                if (index >= 0 && index < sampleSheetView.profileOptions.length && index != sampleSheetView.selectedProfile) {
                    sampleSheetView.selectedProfile = index;
                    sampleSheetView.updateProfileSelection();
                    sampleSheetView.updateInspirationText();
                    // The sheet's callbacks delegate must be a CameraSampleDialog, which keeps its
                    // own version number and rebuilds its variant plan only when the index differs
                    // from that version.
                    CameraSampleDialog cameraSampleDialog = (CameraSampleDialog) sampleSheetView.callbacks.delegate;
                    if (index >= 0) {
                        CameraModel cameraMode = cameraSampleDialog.sampleSpec;
                        if (index < cameraMode.options.length && index != cameraSampleDialog.version) {
                            cameraSampleDialog.version = index;
                            // The plan is regenerated from the dialog's model, its samples and the
                            // variant chosen for the new index, and then startLoad(true) loads it.
                            cameraSampleDialog.plan = LensVariant.generateVariants(cameraMode, cameraSampleDialog.samples, cameraSampleDialog.pickVariant(index));
                            cameraSampleDialog.startLoad(true);
                        }
                    }
                }
                break;
            }
            case 1:
                ((ProBenefitsDialog) this.target).goToPage(this.value, true);
                break;
            case 2: {
                int state = PermissionManagementActivity.defaultState;
                ((PermissionManagementActivity) this.target).requestPermission(this.value);
                break;
            }
            // The swatch bar's listener may be null, and the click is then dropped; the
            // Boolean.FALSE sent alongside the colour index marks this as a tap.
            case 3: {
                ColorSwatchBar colorSwatchBar = (ColorSwatchBar) this.target;
                BiConsumer biConsumer = colorSwatchBar.listener;
                if (biConsumer != null) {
                    biConsumer.accept(Integer.valueOf(this.value), Boolean.FALSE);
                }
                break;
            }
            case 4: {
                EditorPage cutoutPanel = (EditorPage) this.target;
                // Clicks are ignored while the panel cannot edit, and indices outside
                // SWATCH_COLORS are ignored as well.
                if (cutoutPanel.canEdit() && this.value >= 0) {
                    int[] swatches = EditorPage.SWATCH_COLORS;
                    if (value < swatches.length) {
                        int swatch = swatches[value];
                        // Channels are scaled into 0..1. For example, a swatch with red channel 51
                        // gives red = 51 / 255 = 0.2.
                        double blue = Color.blue(swatch) / 255.0d;
                        double green = Color.green(swatch) / 255.0d;
                        double red = Color.red(swatch) / 255.0d;
                        BackgroundConfig config;
                        // Gradient mode recolours the gradient stop when advancedMode is on and
                        // the base colour otherwise, keeping the matching alpha. Texture mode
                        // recolours the base colour. Any other mode becomes a new solid config
                        // that copies every other field from the current state.
                        if (cutoutPanel.isMode("gradient")) {
                            if (cutoutPanel.advancedMode) {
                                BackgroundConfig backgroundConfig = cutoutPanel.state;
                                config = backgroundConfig.withGradientColors(red, green, blue, backgroundConfig.gradientAlpha);
                            } else {
                                BackgroundConfig backgroundConfig = cutoutPanel.state;
                                config = backgroundConfig.withColors(red, green, blue, backgroundConfig.alpha);
                            }
                        } else if (cutoutPanel.isMode("texture")) {
                            BackgroundConfig backgroundConfig = cutoutPanel.state;
                            config = backgroundConfig.withColors(red, green, blue, backgroundConfig.alpha);
                        } else {
                            config = new BackgroundConfig("solid", red, green, blue, cutoutPanel.state.alpha, cutoutPanel.state.gradientRed, cutoutPanel.state.gradientGreen, cutoutPanel.state.gradientBlue, cutoutPanel.state.gradientAlpha, cutoutPanel.state.gradientAngle, cutoutPanel.state.textureIdentifier, cutoutPanel.state.backgroundAssetId, cutoutPanel.state.blurRadius, cutoutPanel.state.brightness, cutoutPanel.state.outputFormat);
                        }
                        // Only reached after a config was built; the true flag is passed along
                        // with it to the panel's listener.
                        cutoutPanel.listener.applyState(config, true);
                        break;
                    }
                }
                break;
            }
            case 5: {
                // Sets the colour on the poster text first, so refreshSelections and commitChanges
                // both see the new value.
                PosterTextPanel posterTextPanel = (PosterTextPanel) this.target;
                posterTextPanel.posterText.color = this.value;
                posterTextPanel.refreshSelections();
                posterTextPanel.commitChanges();
                break;
            }
            default: {
                // Value 1 maps to strokeEnabled, 2 to shadowEnabled, and anything else to
                // backgroundEnabled. The effect is marked as not custom and then switched off by
                // dispatching a false toggle.
                TextStylePanel textStylePanel = (TextStylePanel) this.target;
                textStylePanel.customSelection.put(this.value, Boolean.FALSE);
                int effect = this.value;
                String key = effect == 1 ? "strokeEnabled" : effect == 2 ? "shadowEnabled" : "backgroundEnabled";
                CompactValue toggleOf = CompactValue.toggleOf(false);
                textStylePanel.dispatchStyleValue(key, toggleOf);
                break;
            }
        }
    }
}
