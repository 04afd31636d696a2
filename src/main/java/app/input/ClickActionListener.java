/*
 * Serves as one View.OnClickListener for many screens: the kind given at construction picks the
 * action, and target is cast to the type that action expects, so a kind paired with the wrong
 * target type fails with ClassCastException on click. Actions span Material text field end icons,
 * the camera's white balance reset, onboarding paging, option and color pickers, and image studio
 * panels. Several actions reach private Material members by class and member name through
 * LibraryMembers, using the TEXT_FIELD package prefix. Actions guarded by view.isEnabled() do
 * nothing on a disabled view.
 */
package app.input;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.camera.MMOnboardingActivity;
import com.mm.camera.MainActivity;
import com.mm.camera.QrScannerActivity;
import com.mm.camera.editor.EffectEditorDialog;
import com.mm.camera.editor.ImageStudioActivity;

import java.util.ArrayList;
import java.util.Locale;
import java.util.function.BiConsumer;

import app.camera.CameraCapabilities3;
import app.compat.LibraryMembers;
import app.camera.OverlayState;
import app.camera.CameraController;
import app.camera.CollapsibleSection;
import app.camera.CameraPickerScene;
import app.camera.OptionCallback;
import app.camera.OptionInfoDialog;
import app.camera.OptionPickerView;
import app.camera.PanelHolder;
import app.camera.PickerOption;
import app.camera.SectionHeader;
import app.camera.PrefsStore;
import app.camera.SlidingPanel;
import app.strings.StringResources;

import app.editor.KeyboardTextBar;
import app.editor.ColorSwatchBar;
import app.editor.PanelActionTask;
import app.editor.ActionRunnable;
import app.editor.StudioCallbacks;
import app.editor.ImageStudioTask3;
import app.editor.PanelActionTask2;
import app.editor.ToolboxSheetView;
import app.editor.PrivacyStudioPanel;
import app.editor.Toolbox;
import app.editor.ColorPickerView;
import app.editor.OutputSettingsView;

import com.google.gson.Gson;

public final class ClickActionListener implements View.OnClickListener {
    // Selects which click action this shared listener performs.
    public final int kind;
    /**
     * The object the chosen action works on; its runtime type must match what that kind casts it
     * to.
     */
    public final Object target;

    /**
     * Package prefix joined with a simple class name to look up Material text field classes by
     * name.
     */
    private static final String TEXT_FIELD = "com.google.android.material.textfield.";

    public ClickActionListener(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // Never assigned; it is the label case 5 falls back to, so an empty option list yields a
        // null label.
        String fallbackLabel = null;
        switch (this.kind) {
            case 0: {
                DropdownEndIconDelegate handler = (DropdownEndIconDelegate) this.target;
                EditText editText = handler.editText;
                if (editText != null) {
                    Editable text = editText.getText();
                    // If the clicked icon holds focus, focus moves to the edit text before the
                    // text is cleared.
                    if (view.hasFocus()) {
                        handler.editText.requestFocus();
                    }
                    if (text != null) {
                        text.clear();
                    }
                    // Runs only when an edit text exists; with none the click has no effect.
                    handler.refreshIconState();
                }
                return;
            }
            // Toggles the dropdown of a Material dropdown menu field by calling its private method
            // on the target.
            case 1:
                // showHideDropdown is private to Material's dropdown end icon delegate.
                LibraryMembers.call(this.target, LibraryMembers.type(TEXT_FIELD + "DropdownMenuEndIconDelegate"), "showHideDropdown", new Class<?>[0]);
                return;
            case 2: {
                // Material's password toggle delegate keeps its edit text and refreshIconState private.
                Class<?> passwordToggle = LibraryMembers.type(TEXT_FIELD + "PasswordToggleEndIconDelegate");
                EditText editText = (EditText) LibraryMembers.get(this.target, passwordToggle, "editText");
                if (editText != null) {
                    // The cursor position is read before the transformation changes and put back
                    // afterwards; a negative value, meaning no selection, is not restored.
                    int selectionEnd = editText.getSelectionEnd();
                    TextView current = editText;
                    // A field currently masked by PasswordTransformationMethod is shown in plain
                    // text; any other state, including none, becomes masked.
                    if (current != null && current.getTransformationMethod() instanceof PasswordTransformationMethod) {
                        editText.setTransformationMethod(null);
                    } else {
                        editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    }
                    if (selectionEnd >= 0) {
                        editText.setSelection(selectionEnd);
                    }
                    // The icon state is refreshed after the toggle so the end icon matches the new
                    // masking.
                    LibraryMembers.call(this.target, LibraryMembers.type(TEXT_FIELD + "EndIconDelegate"), "refreshIconState", new Class<?>[0]);
                }
                return;
            }
            case 3: {
                // Reset white balance to automatic.
                MainActivity screen = (MainActivity) this.target;
                screen.applyExposure(0.0, false);
                screen.settings.setSelection("whiteBalanceMode", "automatic");
                screen.settings.setNumber(5500.0, "whiteBalanceTemperature");
                screen.settings.setNumber(0.0, "whiteBalanceTint");
                // With no settings writer the reset values stay in memory and are not saved.
                PrefsStore observer = screen.settingsWriter;
                if (observer != null) {
                    observer.save(screen.settings);
                }
                CameraController controller = screen.cameraController;
                // The camera state is reset under the controller's lock, only once its
                // capabilities are known, to their default (automatic) AWB mode.
                synchronized (controller) {
                    CameraCapabilities3 filter = controller.capabilities;
                    if (filter != null) {
                        int level = filter.defaultAwbMode();
                        controller.overlayState = new OverlayState(0, 1.0F, level, null, null);
                        controller.clearPendingParams(true);
                        controller.scheduleRedraw();
                        controller.activity.applySettings(filter, controller.overlayState);
                    }
                }
                // Controls are refreshed after the lock is released, also when the capabilities
                // were still null and the camera was left untouched.
                screen.refreshControls();
                return;
            }
            // Collapses the panel held by the PanelHolder target, passing true.
            case 4:
                ((SlidingPanel) ((PanelHolder) this.target).panel).collapse(true);
                return;
            case 5: {
                OptionPickerView picker = (OptionPickerView) this.target;
                PickerOption[] options = picker.options;
                PickerOption option;
                if (options.length == 0) {
                    option = null;
                } else {
                    // selectedIndex is clamped into the option range, so with three options an
                    // index of 7 picks option 2 and an index of -1 picks option 0.
                    option = options[Math.max(0, Math.min(options.length - 1, picker.selectedIndex))];
                }
                Activity context = (Activity) picker.getContext();
                String label = option != null ? StringResources.get(picker.getContext(), option.labelKey) : fallbackLabel;
                OptionCallback callback = picker.callback;
                String title = picker.title;
                // The dialog gets the picker's title, the chosen option's localized label and the
                // picker's callback.
                new OptionInfoDialog(context, title, label, callback).show();
                return;
            }
            case 6:
                ((CameraPickerScene) this.target).close();
                return;
            case 7:
                ((OptionInfoDialog) this.target).dismiss();
                return;
            case 8: {
                MMOnboardingActivity activity = (MMOnboardingActivity) this.target;
                int page = activity.step;
                // Advances through pages 0 to 4. The awaitingResult flag stops repeated taps on the
                // last page from opening the pro step twice.
                if (page < 4) {
                    activity.slideDirection = 1;
                    activity.step = page + 1;
                    activity.selection = 0;
                    activity.rebuildPage();
                } else if (!activity.awaitingResult) {
                    activity.awaitingResult = true;
                    activity.completeOnboarding();
                }
                return;
            }
            // Forwards the click to the target TextView through performClick, so its own click
            // handling runs.
            case 9: {
                String tag = MMOnboardingActivity.SESSION_TOKEN;
                ((TextView) this.target).performClick();
                return;
            }
            case 10: {
                CollapsibleSection section = ((SectionHeader) this.target).section;
                // Flips the current expanded state, passing 180 along with the new value.
                section.setExpanded(!section.expanded, 180L);
                return;
            }
            // Finishes the QrScannerActivity target.
            case 11: {
                int mode = QrScannerActivity.DEFAULT_FLAG;
                ((QrScannerActivity) this.target).finish();
                return;
            }
            case 12:
                ((Dialog) this.target).dismiss();
                return;
            case 13:
                ((PanelActionTask) this.target).run();
                return;
            case 14: {
                // Put the chosen color first in the recent list, keeping at most seven entries.
                ColorPickerView picker = (ColorPickerView) this.target;
                // Alpha is masked off and the RGB is written as six upper-case hex digits, so pure
                // red becomes "#FF0000" whatever its alpha.
                String hex = String.format(Locale.US, "#%06X", Color.HSVToColor(picker.hsv) & 0xffffff);
                ArrayList recent = picker.loadRecentColors();
                ArrayList<String> updated = new ArrayList<>();
                updated.add(hex);
                int size = recent.size();
                int i = 0;
                while (i < size) {
                    Object item = recent.get(i);
                    i++;
                    String color = (String) item;
                    // The new color is already first, so a recent entry equal to it is skipped
                    // instead of duplicated; with recent [#111111, #222222] and chosen #222222 the
                    // list becomes [#222222, #111111].
                    if (!updated.contains(color) && updated.size() < 7) {
                        updated.add(color);
                    }
                }
                // The list is stored as a JSON array under collageBackgroundRecent in the private
                // imageStudio preferences with apply, which writes asynchronously, and the
                // swatches are rebuilt right after.
                picker.getContext().getSharedPreferences("imageStudio", 0).edit()
                        .putString("collageBackgroundRecent", new Gson().toJson(updated)).apply();
                picker.rebuildSwatches();
                return;
            }
            case 15: {
                EffectEditorDialog dialog = (EffectEditorDialog) this.target;
                // finished is set before the recipe is committed and the dialog dismissed, so it
                // is already true while both run.
                dialog.finished = true;
                dialog.commitRecipe(true);
                dialog.dismiss();
                return;
            }
            case 16: {
                ColorSwatchBar swatchBar = (ColorSwatchBar) this.target;
                BiConsumer listener = swatchBar.listener;
                // The listener gets the selected color with TRUE only when both the listener and a
                // selected color exist; otherwise the click is ignored.
                if (listener != null) {
                    Integer color = swatchBar.selectedColor;
                    if (color != null) {
                        listener.accept(color, Boolean.TRUE);
                    }
                }
                return;
            }
            case 17:
                // Runs the task only while the clicked view is enabled; cases 20, 24 and the
                // default branch do the same for their targets.
                if (view.isEnabled()) {
                    ((ImageStudioTask3) this.target).run();
                }
                return;
            case 18:
                ((OutputSettingsView) this.target).showPanel(true);
                return;
            case 19: {
                PrivacyStudioPanel panel = (PrivacyStudioPanel) this.target;
                // Shows the popup under countLabel, 4 dp lower and aligned to its end edge, only
                // while the view is enabled.
                if (view.isEnabled()) {
                    // 8388613 is Gravity.END.
                    panel.popup.showAsDropDown(panel.countLabel, 0, panel.dpToPx(4.0F), 8388613);
                }
                return;
            }
            case 20:
                if (view.isEnabled()) {
                    ((PanelActionTask2) this.target).run();
                }
                return;
            case 21:
                ((KeyboardTextBar) this.target).dismiss();
                return;
            case 22:
                ((ToolboxSheetView) this.target).dismiss();
                return;
            case 23: {
                Toolbox toolbox = (Toolbox) this.target;
                // Only while the toolbox is not active: an open sheet is dismissed, and the
                // activity finishes only when no sheet is showing; a missing listener leaves the
                // click without effect.
                if (!toolbox.active) {
                    StudioCallbacks callbacks = toolbox.listener;
                    if (callbacks != null) {
                        ImageStudioActivity activity = callbacks.activity;
                        ToolboxSheetView sheet = activity.sheetView;
                        if (sheet != null) {
                            sheet.dismiss();
                        } else {
                            activity.finish();
                        }
                    }
                }
                return;
            }
            case 24:
                if (view.isEnabled()) {
                    ((ActionRunnable) this.target).run();
                }
                return;
            // Any kind above 24 behaves like 24 and runs an ActionRunnable target when the view is
            // enabled.
            default:
                if (view.isEnabled()) {
                    ((ActionRunnable) this.target).run();
                }
                return;
        }
    }
}
