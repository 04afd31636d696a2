/*
 * Routes tray selections to a PhotoEditorView, with kind choosing the behavior. Kind 0 treats an
 * item as a module choice from the primary tray, and every other kind treats it as a preset,
 * section, parameter or sticker from the secondary tray. onItemSelected rewrites the view's
 * module, section and parameter fields, stores them in selectionMemory and notifies
 * panel.listener. It then syncs the matching tray's selected identifier with the view's state.
 * onSelected stores a sticker category, and onLoaded forwards an item to listener.onError.
 */
package app.editor;

import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public final class EditorSelectionListener implements StudioActions, ToolCallback {
    /**
     * 0 selects the primary-tray branch of onItemSelected; any other value takes the default
     * branch.
     */
    public final int kind;
    public final PhotoEditorView panel;

    @Override // app.editor.StudioActions
    public final void onApply() {
        switch (this.kind) {
        }
    }

    @Override // app.editor.ToolCallback
    public final void onSelected(String selectedTool) {
        this.panel.stickerCategory = selectedTool;
    }

    /**
     * Does nothing when the view has no listener.
     */
    @Override // app.editor.ToolCallback
    public final void onLoaded(String item) {
        EditorCallback editorCallback = this.panel.listener;
        if (editorCallback != null) {
            editorCallback.onError(item);
        }
    }

    @Override // app.editor.StudioActions
    public final void onDismiss() {
        switch (this.kind) {
            case 0:
                this.panel.getClass();
                return;
            default:
                this.panel.getClass();
                return;
        }
    }

    private void release() {
    }

    private void detach() {
    }

    @Override // app.editor.ToolCallback
    public final void onItemSelected(String item) {
        switch (this.kind) {
            case 0: {
                PhotoEditorView photoEditorView = this.panel;
                // Ignored while the status message should persist or no session exists; the tray
                // is still synced below.
                if (!photoEditorView.statusShouldPersist && photoEditorView.session != null) {
                    // The body module is refused while body editing is disabled, showing
                    // bodyStatusMessage or a fallback resource string.
                    if ("body".equals(item) && !photoEditorView.bodyEnabled) {
                        Toast.makeText(photoEditorView.getContext(), photoEditorView.bodyStatusMessage != null ? photoEditorView.bodyStatusMessage : photoEditorView.getResources().getString(2131690032), Toast.LENGTH_LONG).show();
                    } else if ("body".equals(item) || !BeautyPresets.categories.contains(item) || photoEditorView.beautyEnabled) {
                        // Saves the current selection before module is overwritten.
                        photoEditorView.saveSelectionState();
                        photoEditorView.module = item;
                        // Default parameter opened for the chosen module
                        String parameter;
                        if ("geometry".equals(item)) {
                            parameter = "crop";
                        } else if ("filter".equals(item)) {
                            parameter = "filter";
                        } else if ("adjust".equals(item)) {
                            parameter = "brightness";
                        } else if ("curves".equals(item)) {
                            parameter = "curves";
                        } else if ("hsl".equals(item)) {
                            parameter = "hslTarget";
                        } else if ("sticker".equals(item)) {
                            parameter = "stickerIntensity";
                        } else if ("oneKey".equals(item)) {
                            parameter = "portraitBeautyPreset";
                        } else if ("skin".equals(item)) {
                            parameter = (String) BeautyPresets.skinParams.get(0);
                        } else if ("shape".equals(item)) {
                            parameter = (String) BeautyPresets.shapeParams.get(0);
                        } else if ("makeup".equals(item)) {
                            parameter = "portraitMakeupPreset";
                        } else if ("skinTone".equals(item)) {
                            parameter = "portraitSkinTonePreset";
                        } else if ("body".equals(item)) {
                            parameter = (String) BeautyPresets.bodyParams.get(0);
                        } else if ("skinDetail".equals(item)) {
                            parameter = (String) BeautyPresets.skinDetailParams.get(0);
                        } else {
                            parameter = null;
                        }
                        // If the default body parameter is not available, the first available one
                        // is used, which requires availableBodyParameters to be non-empty.
                        if ("body".equals(item) && !photoEditorView.availableBodyParameters.contains(parameter)) {
                            parameter = (String) photoEditorView.availableBodyParameters.get(0);
                        }
                        List sections = PhotoEditorView.sectionsFor(item);
                        String defaultSection;
                        // Stickers open on "stickerMaterial" whatever the parameter; other modules
                        // use the section that holds the default parameter.
                        if ("sticker".equals(item)) {
                            defaultSection = "stickerMaterial";
                        } else {
                            defaultSection = PhotoEditorView.sectionFor(parameter);
                        }
                        // Prefer the section last used in this module, then the default one, then the first
                        String lastSection = (String) ((HashMap) photoEditorView.selectionMemory.sectionsByModule).get(item);
                        // Stays null when the module has no sections.
                        String section = null;
                        if (lastSection != null && sections.contains(lastSection)) {
                            section = lastSection;
                        } else if (sections.contains(defaultSection)) {
                            section = defaultSection;
                        } else if (!sections.isEmpty()) {
                            section = (String) sections.get(0);
                        }
                        photoEditorView.section = section;
                        // Curves never opens on "curveActions" and HSL never on "parameters"; both
                        // are redirected to their channel sections, e.g. a remembered
                        // "curveActions" becomes "curveChannels".
                        if ("curves".equals(item) && "curveActions".equals(photoEditorView.section)) {
                            photoEditorView.section = "curveChannels";
                        } else if ("hsl".equals(item) && "parameters".equals(photoEditorView.section)) {
                            photoEditorView.section = "hslChannels";
                        }
                        List parameters = photoEditorView.availableParameters(item, photoEditorView.section);
                        // The parameter comes from selectionMemory, given the default and the
                        // parameters available in the chosen section; stickers fall back to
                        // "stickerIntensity" when none resolves.
                        photoEditorView.parameter = photoEditorView.selectionMemory.resolveParameter(item, photoEditorView.section, parameter, parameters);
                        if (photoEditorView.parameter == null && "sticker".equals(item)) {
                            photoEditorView.parameter = "stickerIntensity";
                        }
                        photoEditorView.exportedParameter = photoEditorView.parameter;
                        // The final module, section and parameter are stored back so the next
                        // visit to this module starts from them.
                        photoEditorView.selectionMemory.storeSelection(photoEditorView.module, photoEditorView.section, photoEditorView.exportedParameter);
                        // Panels are rebuilt before the slider tag is updated and the listener is
                        // notified, so both see the new section.
                        photoEditorView.rebuildPanels();
                        photoEditorView.updateSliderTag();
                        String selectedParameter = photoEditorView.parameter;
                        // The listener hears about the parameter only when it is available in the
                        // section, except in the geometry transform section, which only refreshes
                        // controls; any other case refreshes controls too.
                        if (selectedParameter != null && parameters.contains(selectedParameter) && photoEditorView.listener != null) {
                            if (!"geometry".equals(photoEditorView.module) || !"geometryTransform".equals(photoEditorView.section)) {
                                photoEditorView.listener.onRemoved(photoEditorView.parameter);
                            } else {
                                photoEditorView.updateControls();
                            }
                        } else {
                            photoEditorView.updateControls();
                        }
                        photoEditorView.requestLayout();
                        photoEditorView.invalidate();
                        photoEditorView.restoreScrollPositions();
                    } else {
                        Toast.makeText(photoEditorView.getContext(), photoEditorView.beautyStatusMessage != null ? photoEditorView.beautyStatusMessage : photoEditorView.getResources().getString(2131690032), Toast.LENGTH_LONG).show();
                    }
                }
                // The primary tray is reset to the view's module even when the choice was refused,
                // so a blocked tap does not leave a different module shown as selected.
                if (!photoEditorView.module.equals(photoEditorView.primaryTray.selectedIdentifier)) {
                    photoEditorView.primaryTray.setSelectedIdentifier(photoEditorView.module);
                    return;
                }
                return;
            }
            default: {
                PhotoEditorView photoEditorView = this.panel;
                // Each handled case breaks out of this labeled block to the tray sync at the end.
                selection:
                if (!photoEditorView.statusShouldPersist && photoEditorView.session != null && item != null) {
                    // A beauty preset in the oneKey module fixes the section and parameter and is
                    // reported under "portraitBeautyPreset".
                    if ("oneKey".equals(photoEditorView.module) && BeautyPresets.beautyPresetIds.contains(item)) {
                        photoEditorView.section = "presets";
                        photoEditorView.parameter = "portraitBeautyPreset";
                        photoEditorView.exportedParameter = "portraitBeautyPreset";
                        EditorCallback editorCallback = photoEditorView.listener;
                        if (editorCallback != null) {
                            editorCallback.onLayerRenamed("portraitBeautyPreset", item);
                        }
                        break selection;
                    }
                    if ("filter".equals(photoEditorView.module)) {
                        // Pending session work is cleared for every item in the filter module,
                        // before the item is even matched against the filter presets.
                        photoEditorView.session.clearPending();
                        Iterator it = LutPresets.PRESETS.iterator();
                        while (it.hasNext()) {
                            if (((FilterEntry) it.next()).key.equals(item)) {
                                photoEditorView.section = "presets";
                                photoEditorView.parameter = "filter";
                                photoEditorView.exportedParameter = "filter";
                                EditorCallback editorCallback2 = photoEditorView.listener;
                                if (editorCallback2 != null) {
                                    editorCallback2.onSelectedKey(item);
                                }
                                break selection;
                            }
                        }
                    }
                    // In makeup, "fineAdjustments" opens that section; a preset uses
                    // "makeup.intensity" as its parameter but is reported to the listener under
                    // "portraitMakeupPreset".
                    if ("makeup".equals(photoEditorView.module)) {
                        if ("fineAdjustments".equals(item)) {
                            photoEditorView.selectSection(item);
                            break selection;
                        }
                        if (BeautyPresets.makeupPresetIds.contains(item)) {
                            photoEditorView.section = "presets";
                            photoEditorView.parameter = "makeup.intensity";
                            photoEditorView.exportedParameter = "makeup.intensity";
                            EditorCallback editorCallback3 = photoEditorView.listener;
                            if (editorCallback3 != null) {
                                editorCallback3.onLayerRenamed("portraitMakeupPreset", item);
                            }
                            break selection;
                        }
                    }
                    // Same pattern as makeup, with "skinTone.intensity" as the parameter and
                    // "portraitSkinTonePreset" as the reported key.
                    if ("skinTone".equals(photoEditorView.module)) {
                        if ("fineAdjustments".equals(item)) {
                            photoEditorView.selectSection(item);
                            break selection;
                        }
                        if (BeautyPresets.skinTonePresetIds.contains(item)) {
                            photoEditorView.section = "presets";
                            photoEditorView.parameter = "skinTone.intensity";
                            photoEditorView.exportedParameter = "skinTone.intensity";
                            EditorCallback editorCallback4 = photoEditorView.listener;
                            if (editorCallback4 != null) {
                                editorCallback4.onLayerRenamed("portraitSkinTonePreset", item);
                            }
                            break selection;
                        }
                    }
                    if ("sticker".equals(photoEditorView.module)) {
                        if ("stickerPosition".equals(item) || "stickerLibrary".equals(item)) {
                            photoEditorView.selectSection(item);
                            break selection;
                        }
                        // "off" is always accepted, while any other item must exist in the sticker
                        // catalog; with no catalog only "off" is accepted.
                        boolean stickerOption = "off".equals(item);
                        if (!stickerOption) {
                            StickerCatalog stickerCatalog = photoEditorView.stickerCatalog;
                            stickerOption = stickerCatalog != null && stickerCatalog.getSticker(item) != null;
                        }
                        if (stickerOption) {
                            photoEditorView.section = "stickerMaterial";
                            photoEditorView.parameter = "stickerIntensity";
                            photoEditorView.exportedParameter = "stickerIntensity";
                            // The sticker selection is stored immediately because this path skips
                            // the full module switch.
                            photoEditorView.selectionMemory.storeSelection(photoEditorView.module, "stickerMaterial", "stickerIntensity");
                            photoEditorView.updateSliderTag();
                            EditorCallback editorCallback5 = photoEditorView.listener;
                            if (editorCallback5 != null) {
                                editorCallback5.onError(item);
                            }
                            break selection;
                        }
                    }
                    // Otherwise a section name of the current module opens that section, and an
                    // item from its "parameters" section is sent to onRemoved; any other item
                    // changes nothing.
                    if (PhotoEditorView.sectionsFor(photoEditorView.module).contains(item)) {
                        photoEditorView.selectSection(item);
                    } else if (photoEditorView.availableParameters(photoEditorView.module, "parameters").contains(item)) {
                        EditorCallback editorCallback6 = photoEditorView.listener;
                        if (editorCallback6 != null) {
                            editorCallback6.onRemoved(item);
                        }
                    }
                }
                // The secondary tray is synced to the view's current selection, whether or not the
                // item changed it.
                String selected = photoEditorView.currentSelection();
                if (!selected.equals(photoEditorView.secondaryTray.selectedIdentifier)) {
                    photoEditorView.secondaryTray.setSelectedIdentifier(selected);
                    return;
                }
                return;
            }
        }
    }

    public EditorSelectionListener(PhotoEditorView photoEditorView, int kind) {
        this.kind = kind;
        this.panel = photoEditorView;
    }
}
