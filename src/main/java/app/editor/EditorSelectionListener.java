package app.editor;

import android.widget.Toast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * One listener class serves two roles, chosen by kind. Kind 0 handles picks in the module bar. Any
 * other kind handles picks inside the current module and keeps the secondary panel in sync.
 */
public final class EditorSelectionListener implements StudioActions, ToolCallback {
    public final int kind;
    public final PhotoEditorView panel;

    @Override // app.editor.StudioActions
    public final void onApply() {
        switch (this.kind) {
        }
    }

    @Override // app.editor.ToolCallback
    public final void onSelected(String selectedTool) {
        this.panel.selectedStickerCategory = selectedTool;
    }

    @Override // app.editor.ToolCallback
    public final void onLoaded(String item) {
        EditorCallback editorCallback = this.panel.listener;
        if (editorCallback != null) {
            editorCallback.onError(item);
        }
    }

    @Override
    public final void reset() {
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
                // Picks are ignored while a message is sticky or there is no edit state. The
                // module panel is still resynced at the end.
                if (!photoEditorView.messageSticky && photoEditorView.editState != null) {
                    // "body" is gated by its own flag and other beauty modules by
                    // otherRouteAvailable. Modules outside beautyModules always pass. A blocked
                    // pick only shows a toast, using the string resource when no custom message is
                    // set, and leaves currentModule unchanged.
                    if ("body".equals(item) && !photoEditorView.bodyRouteAvailable) {
                        Toast.makeText(photoEditorView.getContext(), photoEditorView.bodyRouteMessage != null ? photoEditorView.bodyRouteMessage : photoEditorView.getResources().getString(2131690032), 1).show();
                    } else if ("body".equals(item) || !BeautyPresets.beautyModules.contains(item) || photoEditorView.otherRouteAvailable) {
                        // Runs before currentModule changes and pairs with afterModuleChange at
                        // the end of this branch.
                        photoEditorView.beforeModuleChange();
                        photoEditorView.currentModule = item;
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
                            // The first entry of each preset list is the default, so these lists
                            // must be non-empty.
                            parameter = (String) BeautyPresets.skinParameters.get(0);
                        } else if ("shape".equals(item)) {
                            parameter = (String) BeautyPresets.shapeParameters.get(0);
                        } else if ("makeup".equals(item)) {
                            parameter = "portraitMakeupPreset";
                        } else if ("skinTone".equals(item)) {
                            parameter = "portraitSkinTonePreset";
                        } else if ("body".equals(item)) {
                            parameter = (String) BeautyPresets.bodyParameters.get(0);
                        } else if ("skinDetail".equals(item)) {
                            parameter = (String) BeautyPresets.skinDetailParameters.get(0);
                        } else {
                            parameter = null;
                        }
                        // If the default body parameter is not available, the first available one
                        // is used, so availableBodyParameters must be non-empty here.
                        if ("body".equals(item) && !photoEditorView.availableBodyParameters.contains(parameter)) {
                            parameter = (String) photoEditorView.availableBodyParameters.get(0);
                        }
                        List sections = PhotoEditorView.sectionsFor(item);
                        String defaultSection;
                        if ("sticker".equals(item)) {
                            defaultSection = "stickerMaterial";
                        } else {
                            defaultSection = PhotoEditorView.sectionForParameter(parameter);
                        }
                        // Prefer the section last used in this module, then the default one, then the first
                        String lastSection = (String) ((HashMap) photoEditorView.routeHistory.sectionsByModule).get(item);
                        String section = null;
                        if (lastSection != null && sections.contains(lastSection)) {
                            section = lastSection;
                        } else if (sections.contains(defaultSection)) {
                            section = defaultSection;
                        } else if (!sections.isEmpty()) {
                            section = (String) sections.get(0);
                        }
                        // Stays null when the module has no sections.
                        photoEditorView.currentSection = section;
                        // On entry, these two sections are swapped for their channel sections even
                        // when history or the default chose them. The replacement is not checked
                        // against the sections list.
                        if ("curves".equals(item) && "curveActions".equals(photoEditorView.currentSection)) {
                            photoEditorView.currentSection = "curveChannels";
                        } else if ("hsl".equals(item) && "parameters".equals(photoEditorView.currentSection)) {
                            photoEditorView.currentSection = "hslChannels";
                        }
                        List parameters = photoEditorView.sectionParameters(item, photoEditorView.currentSection);
                        // History has the final say. For stickers, a null result still falls back
                        // to stickerIntensity.
                        photoEditorView.selectedParameter = photoEditorView.routeHistory.resolveParameter(item, photoEditorView.currentSection, parameter, parameters);
                        if (photoEditorView.selectedParameter == null && "sticker".equals(item)) {
                            photoEditorView.selectedParameter = "stickerIntensity";
                        }
                        photoEditorView.pendingParameter = photoEditorView.selectedParameter;
                        // Stored before the refresh so re-entering this module reopens the same
                        // section and parameter.
                        photoEditorView.routeHistory.storeSelection(photoEditorView.currentModule, photoEditorView.currentSection, photoEditorView.pendingParameter);
                        photoEditorView.refreshOptions();
                        photoEditorView.refreshSliderTag();
                        String selectedParameter = photoEditorView.selectedParameter;
                        // The listener hears about a parameter only when it belongs to the opened
                        // section. The geometryTransform section never shows a slider; otherwise
                        // the selection is cleared and the slider hidden.
                        if (selectedParameter != null && parameters.contains(selectedParameter) && photoEditorView.listener != null) {
                            if (!"geometry".equals(photoEditorView.currentModule) || !"geometryTransform".equals(photoEditorView.currentSection)) {
                                photoEditorView.listener.onRemoved(photoEditorView.selectedParameter);
                            } else {
                                photoEditorView.clearParameterSelection();
                                photoEditorView.setSliderHidden(true);
                            }
                        } else {
                            photoEditorView.clearParameterSelection();
                            photoEditorView.setSliderHidden(true);
                        }
                        photoEditorView.requestLayout();
                        photoEditorView.invalidate();
                        photoEditorView.afterModuleChange();
                    } else {
                        Toast.makeText(photoEditorView.getContext(), photoEditorView.otherRouteMessage != null ? photoEditorView.otherRouteMessage : photoEditorView.getResources().getString(2131690032), 1).show();
                    }
                }
                // Runs even when the pick was rejected, so the module bar highlight snaps back to
                // currentModule, which must be non-null here.
                if (!photoEditorView.currentModule.equals(photoEditorView.modulePanel.selectedIdentifier)) {
                    photoEditorView.modulePanel.setSelectedIdentifier(photoEditorView.currentModule);
                    return;
                }
                return;
            }
            default: {
                PhotoEditorView photoEditorView = this.panel;
                // Each handled case breaks out of this labelled block, so at most one branch acts
                // before the secondary panel is synced.
                selection:
                if (!photoEditorView.messageSticky && photoEditorView.editState != null && item != null) {
                    if ("oneKey".equals(photoEditorView.currentModule) && BeautyPresets.beautyPresetIds.contains(item)) {
                        photoEditorView.currentSection = "presets";
                        photoEditorView.selectedParameter = "portraitBeautyPreset";
                        photoEditorView.pendingParameter = "portraitBeautyPreset";
                        EditorCallback editorCallback = photoEditorView.listener;
                        if (editorCallback != null) {
                            // The slider follows portraitBeautyPreset while the listener gets the
                            // preset id itself.
                            editorCallback.onLayerRenamed("portraitBeautyPreset", item);
                        }
                        break selection;
                    }
                    if ("filter".equals(photoEditorView.currentModule)) {
                        // Pending edits are cleared for every pick in the filter module, even when
                        // the item is not a filter key and falls through to the generic handling
                        // below.
                        photoEditorView.editState.clearPending();
                        Iterator it = FilterPresets2.PRESETS.iterator();
                        while (it.hasNext()) {
                            if (((FilterEntry) it.next()).key.equals(item)) {
                                photoEditorView.currentSection = "presets";
                                photoEditorView.selectedParameter = "filter";
                                photoEditorView.pendingParameter = "filter";
                                EditorCallback editorCallback2 = photoEditorView.listener;
                                if (editorCallback2 != null) {
                                    editorCallback2.onSelectedKey(item);
                                }
                                break selection;
                            }
                        }
                    }
                    if ("makeup".equals(photoEditorView.currentModule)) {
                        // In makeup and skin tone, "fineAdjustments" opens a section rather than a
                        // preset.
                        if ("fineAdjustments".equals(item)) {
                            photoEditorView.selectSection(item);
                            break selection;
                        }
                        if (BeautyPresets.makeupPresetIds.contains(item)) {
                            photoEditorView.currentSection = "presets";
                            // The slider is bound to the intensity parameter, but the listener
                            // receives the portraitMakeupPreset key.
                            photoEditorView.selectedParameter = "makeup.intensity";
                            photoEditorView.pendingParameter = "makeup.intensity";
                            EditorCallback editorCallback3 = photoEditorView.listener;
                            if (editorCallback3 != null) {
                                editorCallback3.onLayerRenamed("portraitMakeupPreset", item);
                            }
                            break selection;
                        }
                    }
                    if ("skinTone".equals(photoEditorView.currentModule)) {
                        if ("fineAdjustments".equals(item)) {
                            photoEditorView.selectSection(item);
                            break selection;
                        }
                        if (BeautyPresets.skinTonePresetIds.contains(item)) {
                            photoEditorView.currentSection = "presets";
                            photoEditorView.selectedParameter = "skinTone.intensity";
                            photoEditorView.pendingParameter = "skinTone.intensity";
                            EditorCallback editorCallback4 = photoEditorView.listener;
                            if (editorCallback4 != null) {
                                editorCallback4.onLayerRenamed("portraitSkinTonePreset", item);
                            }
                            break selection;
                        }
                    }
                    if ("sticker".equals(photoEditorView.currentModule)) {
                        if ("stickerPosition".equals(item) || "stickerLibrary".equals(item)) {
                            photoEditorView.selectSection(item);
                            break selection;
                        }
                        // "off" counts as a sticker choice without a catalog lookup. Any other
                        // item must exist in the catalog, so nothing matches when the catalog is
                        // null.
                        boolean stickerOption = "off".equals(item);
                        if (!stickerOption) {
                            StickerCatalog stickerCatalog = photoEditorView.stickerCatalog;
                            stickerOption = stickerCatalog != null && stickerCatalog.getSticker(item) != null;
                        }
                        if (stickerOption) {
                            photoEditorView.currentSection = "stickerMaterial";
                            photoEditorView.selectedParameter = "stickerIntensity";
                            photoEditorView.pendingParameter = "stickerIntensity";
                            photoEditorView.routeHistory.storeSelection(photoEditorView.currentModule, "stickerMaterial", "stickerIntensity");
                            photoEditorView.refreshSliderTag();
                            EditorCallback editorCallback5 = photoEditorView.listener;
                            if (editorCallback5 != null) {
                                editorCallback5.onError(item);
                            }
                            break selection;
                        }
                    }
                    // Fallback: an item naming a section opens it, and an item naming a parameter
                    // of the "parameters" section is forwarded. Anything else is ignored.
                    if (PhotoEditorView.sectionsFor(photoEditorView.currentModule).contains(item)) {
                        photoEditorView.selectSection(item);
                    } else if (photoEditorView.sectionParameters(photoEditorView.currentModule, "parameters").contains(item)) {
                        EditorCallback editorCallback6 = photoEditorView.listener;
                        if (editorCallback6 != null) {
                            editorCallback6.onRemoved(item);
                        }
                    }
                }
                // Runs even for ignored picks; currentSelection must return non-null.
                String selected = photoEditorView.currentSelection();
                if (!selected.equals(photoEditorView.secondaryPanel.selectedIdentifier)) {
                    photoEditorView.secondaryPanel.setSelectedIdentifier(selected);
                    return;
                }
                return;
            }
        }
    }

    public EditorSelectionListener(PhotoEditorView photoEditorView, int i) {
        this.kind = i;
        this.panel = photoEditorView;
    }
}
