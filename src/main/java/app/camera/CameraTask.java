/*
 * Carries one deferred UI or background job and performs it when run() is called, choosing the job
 * from kind. Each instance holds an owner, two untyped slots and an int, and every branch casts
 * them to the types that job expects. Most jobs that deliver a bitmap compare a token in intArg
 * with a counter, generation or request id on the owner, and recycle the bitmap when they differ,
 * so stale results never replace newer ones. Other jobs build option menus and sheets for the
 * camera picker, delete media or draft pictures, toggle settings, or hand results to a later task
 * through a handler, runOnUiThread or postToUiThread. run() keeps no state between calls; every
 * effect lands on the owner or the objects in the slots.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import app.text.TextRef;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.mm.camera.CameraPickerActivity;
import com.mm.camera.FeedbackActivity;
import com.mm.camera.FilmRollActivity;
import com.mm.camera.GalleryActivity;
import com.mm.camera.ImageDetailActivity;
import com.mm.camera.MigrationActivity;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.RenderedTile;

import app.channel.ChannelFrame;
import support.ReferrerBundle;
import Messages.ShapeFactory;
import app.editor.ActionRunnable;
import app.editor.BackgroundConfig;
import app.editor.PrivacyRenderer;
import app.editor.CutoutHintTask;
import app.editor.CutoutPresenter;
import app.editor.DesignLayers;
import app.editor.EditorSource;
import app.editor.FilterItem;
import app.editor.SheetDragLayout;
import app.editor.ThumbnailLoader;
import app.editor.StickerCatalog;
import app.catalog.CameraCatalog;
import app.labels.UiState;
import app.activation.Telemetry;
import app.input.ActionRouter;
import app.camera.mapping.ButtonIdMapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

import kotlin.collections.CollectionsKt;

import org.json.JSONArray;

public final class CameraTask implements Runnable {
   // Selects which deferred job run() performs.
   public final int kind;
   /**
    * The object the job acts on; each kind casts it to a different type, such as an activity, a
    * view or a presenter.
    */
   public final Object owner;
   /**
    * First payload slot; its type depends on kind, for example a bitmap, a frame list, a JSONArray
    * or a setting model.
    */
   public final Object first;
   /**
    * Second payload slot, typed per kind like first, for example a Uri, a config, a key string or
    * a callback.
    */
   public final Object second;
   /**
    * Integer argument per kind: a generation or request token, a list index, a button id or a
    * status code.
    */
   public final int intArg;

   /**
    * Builds the media-delete job (kind 5); token is handed to GalleryUpdateTask so the gallery
    * update can be matched to this delete.
    */
   public CameraTask(ImageDetailActivity activity, MediaItem4 item, Uri uri, int token) {
      this.kind = 5;
      this.owner = activity;
      this.first = item;
      this.second = uri;
      this.intArg = token;
   }

   /**
    * Installs a rendered tile as the editor's controller only when it belongs to the layer still
    * active and the AtomicBoolean in first has not been set; otherwise the tile's bitmaps are
    * freed because nothing will use them.
    */
   private final void applyRenderedTile() {
      CollageEditorView editor = (CollageEditorView) this.owner;
      int active = editor.activeLayerIndex;
      int index = this.intArg;
      RenderedTile tile = (RenderedTile) this.second;
      // Both checks are needed: a tile for another layer, or one whose request was flagged through
      // the shared AtomicBoolean, must not become the controller.
      if (index == active && !((AtomicBoolean) this.first).get()) {
         editor.controller = tile;
         editor.updateCropFromDrag();
         return;
      }
      // The tile is dropped here, so its bitmaps are recycled to avoid leaking them.
      tile.recycleBitmaps();
   }

   /**
    * Removes the overlay view and resets the sheet container, but only if the same overlay is
    * still shown and the animation token matches, so a late call cannot close a newer overlay.
    */
   private final void dismissOverlay() {
      CollageEditorView editor = (CollageEditorView) this.owner;
      View current = editor.overlayView;
      View overlay = (View) this.first;
      // Reference equality on the view plus the token intArg guards against a dismissal scheduled
      // for an overlay that has since been replaced.
      if (current == overlay && editor.animationToken2 == this.intArg) {
         SheetDragLayout container = editor.canvasContainer;
         container.removeView(overlay);
         editor.overlayView = null;
         editor.updateBrightnessView();
         editor.dimmed = false;
         editor.expanded = false;
         editor.fullHeightSheet = false;
         // The container is returned to a transparent, non-draggable, hidden state so the next
         // overlay starts from a known state.
         container.setBackgroundColor(0);
         container.setDragEnabled(false);
         container.setVisibility(View.GONE);
         ((Runnable) this.second).run();
      }
   }

   /**
    * Loads and scales a thumbnail for a filter item, caches it under key, then delivers it to
    * every callback waiting on that key on the main handler.
    */
   private final void loadThumbnail() {
      Context context = (Context) this.owner;
      FilterItem item = (FilterItem) this.first;
      int request = this.intArg;
      String key = (String) this.second;
      Bitmap bitmap;
      try {
         // intArg is passed as the request size to getScaledBitmap together with the item's path.
         Bitmap thumbnail = StickerCatalog.getScaledBitmap(request, context, item.path);
         bitmap = ThumbnailLoader.scaleToThumbnail(thumbnail);
         // Only a successful load is cached; a failed one is not stored, so a later request can
         // try again.
         ThumbnailLoader.bitmapCache.put(key, bitmap);
      } catch (IOException e) {
         // An IOException leaves bitmap null, and the waiting callbacks still get called, with
         // null.
         bitmap = null;
      }
      // The pending map is shared with other loads, so the waiters for key are taken out under its
      // lock; a later request for the same key then starts a fresh list.
      Map pending = ThumbnailLoader.pendingRequests;
      List callbacks;
      synchronized (pending) {
         callbacks = (List) pending.remove(key);
         if (callbacks == null) {
            // If no one registered for the key, an empty list is used so the posted runnable can
            // iterate without a null check.
            callbacks = CollectionsKt.emptyList();
         }
      }
      // Callbacks run on the main thread through ActionRunnable kind 28, with the list and the
      // bitmap, or null on failure.
      ThumbnailLoader.mainHandler.post(new ActionRunnable(28, callbacks, bitmap));
   }

   @Override
   public final void run() {
      // Kinds 0 to 14 are handled inline, 15 to 17 call the private helpers above, and any other
      // value takes the default branch, which reads an install referrer.
      switch (this.kind) {
      case 0: {
         CameraPickerScene scene = (CameraPickerScene) this.owner;
         // Without a host the picker cannot show anything, so the job does nothing.
         if (scene.hostRef != null) {
            // After ButtonIdMapper.ordinal, 0 opens the mode entry sheet, 1 the aspect sheet and 2 the
            // option cell action.
            int action = ButtonIdMapper.ordinal(this.intArg);
            if (action != 0) {
               if (action != 1) {
                  if (action == 2) {
                     // Option cell branch: the anchor view and the selected preset decide which
                     // menu or dialog opens for the tapped cell.
                     MediaExporter host = scene.hostRef;
                     View anchor = ((TouchTargetController) this.second).owner;
                     CameraPickerActivity activity = (CameraPickerActivity) host.host;
                     CameraPickerScene pickerView = activity.pickerView;
                     CameraModel mode;
                     // With no picker view there is no selected preset, and the branch falls
                     // through without showing anything.
                     if (pickerView == null) {
                        mode = null;
                     } else {
                        mode = pickerView.state.getSelectedPreset();
                     }
                     if (mode != null) {
                        SettingOptionModel option = (SettingOptionModel) this.first;
                        String cameraId = mode.cameraId;
                        String optionKey = option.key;
                        // keys holds the option keys that belong to this cell for the current
                        // camera; the menus below are built from it.
                        List keys = CameraPhotoUtils.getCellOptionKeys(cameraId, optionKey);
                        String cell;
                        // A null option key is treated as an empty cell name, which matches none
                        // of the literals below, so the cell ends up with code 5.
                        if (optionKey == null) {
                           cell = "";
                        } else {
                           cell = optionKey;
                        }
                        // The codes computed here go through ButtonIdMapper.ordinal before the branches
                        // below test them. Filter and ratio cells, including the K88 ratio cell,
                        // give 1. Jitter, halation, CCD noise and remove-border cells give 3 when
                        // they map to exactly one option key, except remove-border on
                        // mm_camera_mono_classic. Frame options give 4. Fps, resolution, black
                        // mist and speed cells give 2, as do a mode cell on mmovie or mhalf and
                        // the camera-specific zoom, frame and pattern cells. Every other cell
                        // gives 5.
                        int cellAction = ButtonIdMapper.ordinal(
                              !"MMOptionFilterCellModel".equals(cell)
                                    && !"MMOptionRatioCellModel".equals(cell)
                                    && !"MMOptionK88RatioCellModel".equals(cell)
                              ? ("mm_camera_mono_classic".equals(cameraId)
                                    && "MMOptionRemoveBorderCellModel".equals(cell)
                                    || !"MMOptionJitterCellModel".equals(cell)
                                    && !"MMOptionRemoveBorderCellModel".equals(cell)
                                    && !"MMOptionHalationCellModel".equals(cell)
                                    && !"MMOptionCCDNoiseCellModel".equals(cell)
                                    || CameraPhotoUtils.getCellOptionKeys(cameraId, cell).size() != 1
                                 ? (CameraPhotoUtils.isFrameOption(cameraId, cell) ? 4
                                    : (!"MMOptionFpsCellModel".equals(cell)
                                          && !"MMOptionResolutionCellModel".equals(cell)
                                          && !"MMOptionBlackMistCellModel".equals(cell)
                                          && !"MMOptionSpeedCellModel".equals(cell)
                                          && (!"MMOptionModeCellModel".equals(cell)
                                             || !"mm_video_mmovie".equals(cameraId) && !"mm_camera_mhalf".equals(cameraId))
                                          && ((!"MMOptionM3DZoomCellModel".equals(cell)
                                             || !"mm_camera_m3d".equals(cameraId))
                                             && (!"MMOptionOldFilmFrameCellModel".equals(cell)
                                             || !"mm_camera_oldfilm".equals(cameraId))
                                             && (!"MMOptionK88FrameCellModel".equals(cell)
                                             || !"mm_camera_k88".equals(cameraId) && !"mm_camera_k80".equals(cameraId))
                                             && (!"MMOption135PatternCellModel".equals(cell)
                                             || !"mm_camera_135n".equals(cameraId) && !"mm_camera_135wide".equals(cameraId)))
                                       ? 5 : 2))
                                 : 3)
                              : 1);
                        // The code computed above passes through ButtonIdMapper.ordinal before
                        // these tests. A result of 0 does nothing, 3 opens the recipe dialog, 2
                        // flips the first key, 1 opens an anchored menu, and any other value opens
                        // the accessory dialog.
                        if (cellAction != 0) {
                           if (cellAction != 1) {
                              if (cellAction != 2) {
                                 if (cellAction != 3) {
                                    activity.showAccessoryDialog();
                                 } else {
                                    activity.showRecipeDialog(mode);
                                 }
                              } else if (!keys.isEmpty()) {
                                 RecipeOptions recipeOptions = activity.recipeCache;
                                 String toggleKey = (String) keys.get(0);
                                 String currentValue = recipeOptions.getOptionValue(cameraId, toggleKey);
                                 // Any other stored value, or null, is left as it is, but the
                                 // dynamic items are still rebuilt.
                                 if (currentValue != null && ("on".equals(currentValue) || "off".equals(currentValue))) {
                                    recipeOptions.setOptionValue(cameraId, toggleKey, "on".equals(currentValue) ? "off" : "on");
                                 }
                                 activity.pickerView.rebuildDynamicItems();
                              }
                           } else if ("MMOptionResolutionCellModel".equals(optionKey)
                                 || "MMOptionFpsCellModel".equals(optionKey)
                                 || "MMOptionAudioCellModel".equals(optionKey)) {
                              // The video menu needs an ExtendedRecipe for its fps sizes and
                              // resolution labels, plus an anchor and a picker view; without them
                              // the accessory dialog is shown instead.
                              if (mode instanceof ExtendedRecipe && anchor != null && activity.pickerView != null) {
                                 ExtendedRecipe videoMode = (ExtendedRecipe) mode;
                                 VideoSettings settings = activity.refreshHelper.readSettings(videoMode);
                                 ArrayList items = new ArrayList<>();
                                 if ("MMOptionFpsCellModel".equals(optionKey)) {
                                    // Each entry of sizes is one fps choice; it is selected when
                                    // it equals the fps in the current settings.
                                    for (int fps : videoMode.sizes) {
                                       String id = Integer.toString(fps);
                                       String title = ShapeFactory.concat("FPS ", fps);
                                       String optionTitle = option.getTitle(activity);
                                       String iconPath = option.getIconPath();
                                       // The seven captions do not change from one iteration to
                                       // the next; they are gathered into a UiState so createCell
                                       // can produce the secondary text for each fps item.
                                       String caption1 = activity.getString(2131690807);
                                       String caption2 = activity.getString(2131689541);
                                       String caption3 = activity.getString(2131690593);
                                       String caption4 = activity.getString(2131690539);
                                       String caption5 = activity.getString(2131690505);
                                       String caption6 = activity.getString(2131690516);
                                       String caption7 = activity.getString(2131690543);
                                       UiState captions = new UiState(caption1, caption2, caption3, caption4,
                                             caption5, caption6, caption7);
                                       String currentValue = settings.resolution;
                                       boolean enabled = settings.audioEnabled;
                                       // The cell is built with the current resolution and audio
                                       // flag, so its secondary text reflects the other video
                                       // settings.
                                       CameraCatalog fpsCell = OptionCells.createCell(option.key, fps, currentValue, enabled,
                                             optionTitle, iconPath, captions);
                                       boolean selected = settings.fps == fps;
                                       items.add(ActionEvent.create(id, title, (String) fpsCell.secondaryText, selected, false));
                                    }
                                 } else {
                                    // An audio cell gets no menu here: it shows the accessory
                                    // dialog and returns before showAnchorMenu.
                                    if (!"MMOptionResolutionCellModel".equals(optionKey)) {
                                       activity.showAccessoryDialog();
                                       return;
                                    }
                                    for (String resolution : videoMode.labels) {
                                       String title;
                                       if (resolution == null) {
                                          title = "";
                                       } else {
                                          // Upper-casing with Locale.ROOT keeps matching
                                          // independent of the device locale; for example "720p"
                                          // becomes "720P" and gets the title 720P, and "1080"
                                          // gets the title HD.
                                          switch (resolution.toUpperCase(Locale.ROOT)) {
                                          case "4K":
                                          case "4000":
                                             title = "4K";
                                             break;
                                          case "HD":
                                          case "1080":
                                             title = "HD";
                                             break;
                                          case "720":
                                          case "720P":
                                             title = "720P";
                                             break;
                                          default:
                                             // An unrecognised label is shown as it stands.
                                             title = resolution;
                                             break;
                                          }
                                       }
                                       String icon;
                                       if (resolution == null) {
                                          icon = null;
                                       } else {
                                          // The icon mapping is separate from the title mapping:
                                          // anything that is not a 4K or 720 form, including "HD",
                                          // "1080" and unknown labels, gets the HD tile.
                                          switch (resolution.toUpperCase(Locale.ROOT)) {
                                          case "4K":
                                          case "4000":
                                             icon = "UIAssets/Settings/OptionTiles/option_4k.png";
                                             break;
                                          case "720":
                                          case "720P":
                                             icon = "UIAssets/Settings/OptionTiles/option_720p.png";
                                             break;
                                          default:
                                             icon = "UIAssets/Settings/OptionTiles/option_hd.png";
                                             break;
                                          }
                                       }
                                       // The item id is the raw resolution label, and it is
                                       // selected when it equals the resolution stored in the
                                       // settings.
                                       items.add(ActionEvent.create(resolution, title, icon, resolution.equals(settings.resolution), false));
                                    }
                                 }
                                 // The menu id "capture.<cameraId>.<optionKey>" names this menu;
                                 // DeliveryPublisher with code 1 receives the choice for this
                                 // option and video mode.
                                 activity.pickerView.showAnchorMenu("capture." + cameraId + "." + optionKey,
                                       option.getTitle(activity), anchor, items, new DeliveryPublisher(activity, option, videoMode, 1));
                              } else {
                                 activity.showAccessoryDialog();
                              }
                           } else {
                              // Recipe-option menu: every key of the cell becomes a multi-value
                              // list or a single on/off entry.
                              View view = anchor;
                              if (view != null && activity.pickerView != null && keys != null && !keys.isEmpty()) {
                                 ArrayList items = new ArrayList<>();
                                 // With more than one key, each multi-value key gets a section
                                 // header so its values are grouped under a label.
                                 boolean showSections = keys.size() > 1;
                                 for (Object keyObject : keys) {
                                    String key = (String) keyObject;
                                    String currentValue = activity.recipeCache.getOptionValue(cameraId, key);
                                    // Keys in this list are on/off switches and skip straight to
                                    // the toggle entry; every other key is treated as multi-value.
                                    if (!"random_angle".equals(key)
                                          && !"borderless".equals(key) && !"border".equals(key)
                                          && !"grain".equals(key) && !"perforation".equals(key)
                                          && !"halation".equals(key) && !"logo".equals(key)
                                          && !"lock_white_balance".equals(key)
                                          && !"lock_exposure".equals(key)
                                          && !"recipe132_ccd_noise_enabled".equals(key)) {
                                       // Multi-value option: list each of its values.
                                       List values;
                                       // Values come from RecipeCatalog when it supports the key;
                                       // otherwise they are made up below from a numeric range per
                                       // key.
                                       if (RecipeCatalog.isSupported(cameraId, key)) {
                                          values = RecipeCatalog.getOptions(cameraId, key);
                                       } else {
                                          ArrayList range = new ArrayList<>();
                                          values = range;
                                          // The labelled block lets special cases fill values
                                          // themselves and jump past the shared range loop.
                                          fill: {
                                             int start = 0;
                                             int end;
                                             switch (key) {
                                             case "scan_line":
                                             case "d3d_zoom_effect":
                                             case "mask_type":
                                                end = 1;
                                                break;
                                             case "pattern":
                                             case "hole_type":
                                             case "background_type":
                                                end = 2;
                                                break;
                                             case "frame_mode":
                                             case "frame_style":
                                                end = 3;
                                                break;
                                             case "frame_type":
                                                if (cameraId.startsWith("mm_camera_instant_")) {
                                                   // Instant cameras list their 16 frame types in this
                                                   // fixed order rather than counting up, so the menu
                                                   // shows them interleaved.
                                                   int[] order = {0, 5, 1, 6, 2, 7, 3, 8, 4, 9, 10, 11, 13, 12, 15, 14};
                                                   for (int i = 0; i < 16; i++) {
                                                      range.add(Integer.toString(order[i]));
                                                   }
                                                   break fill;
                                                }
                                                if ("mm_camera_mslide".equals(cameraId)) {
                                                   end = 14;
                                                } else if ("mm_camera_m67".equals(cameraId)) {
                                                   end = 4;
                                                } else {
                                                   end = 3;
                                                }
                                                break;
                                             case "mode":
                                                if ("mm_camera_mhalf".equals(cameraId)) {
                                                   end = 1;
                                                } else {
                                                   end = 3;
                                                }
                                                break;
                                             case "speed":
                                                if (!"mm_video_slide_story".equals(cameraId)) {
                                                   // Outside slide story, speed uses this fixed list
                                                   // and order; it replaces the empty range list
                                                   // instead of filling it.
                                                   values = Arrays.asList(new String[]{"1", "0", "2"});
                                                   break fill;
                                                }
                                                end = 4;
                                                break;
                                             case "speed_jitter":
                                                end = 4;
                                                break;
                                             case "frame_spacing":
                                                // frame_spacing runs from -1 to 3 inclusive, giving
                                                // five values "-1" to "3".
                                                start = -1;
                                                end = 3;
                                                break;
                                             default:
                                                // A key not listed here gets no values, so the
                                                // emptiness check below adds nothing for it.
                                                break fill;
                                             }
                                             // The loop includes both ends; for example pattern
                                             // gives "0", "1" and "2".
                                             for (int i = start; i <= end; i++) {
                                                range.add(Integer.toString(i));
                                             }
                                          }
                                       }
                                       if (!values.isEmpty()) {
                                          if (showSections) {
                                             String sectionId = "section." + key;
                                             String sectionTitle = activity.localizeSettingLabel(key);
                                             // A section header is an ActionEvent of type 1 whose
                                             // id is "section.<key>", titled with the localized
                                             // key.
                                             items.add(new ActionEvent(1, sectionId, sectionTitle, null, false, false, false));
                                          }
                                          for (Object valueObject : values) {
                                             String value = (String) valueObject;
                                             // Item ids have the form "key=value", for example
                                             // "pattern=2".
                                             String id = ShapeFactory.concat(key, "=", value);
                                             int number;
                                             // A value that is not a number, such as "off", counts
                                             // as 0 when the title is chosen.
                                             try {
                                                number = Integer.parseInt(value);
                                             } catch (RuntimeException e) {
                                                number = 0;
                                             }
                                             String title;
                                             switch (key) {
                                             case "scan_line":
                                                // Numbered titles display value plus one, so value
                                                // "0" is shown as number 1.
                                                title = activity.getString(2131690705, number + 1);
                                                break;
                                             case "pattern":
                                                title = activity.getString(2131690711, number + 1);
                                                break;
                                             case "light_leak_percentage":
                                                title = number + "%";
                                                break;
                                             case "d3d_zoom_effect":
                                                title = activity.getString(number == 0 ? 2131690807 : 2131690507);
                                                break;
                                             case "frame_mode":
                                                title = activity.getString(2131690693, number + 1);
                                                break;
                                             case "frame_type":
                                                // On instant cameras and mslide, frame type 0 gets
                                                // its own string; other values use the numbered
                                                // string, shifted up by one only on m67 and 135n.
                                                title = !cameraId.startsWith("mm_camera_instant_")
                                                      && !"mm_camera_mslide".equals(cameraId)
                                                      || number != 0
                                                      ? activity.getString(2131690693,
                                                            !"mm_camera_m67".equals(cameraId)
                                                                  && !"mm_camera_135n".equals(cameraId) ? number : number + 1)
                                                      : activity.getString(2131690703);
                                                break;
                                             case "recipe132_black_mist_grade":
                                                if ("off".equals(value)) {
                                                   title = activity.getString(2131690728);
                                                } else {
                                                   title = value;
                                                }
                                                break;
                                             case "mask_type":
                                                title = activity.getString(number == 0 ? 2131690710 : 2131690700);
                                                break;
                                             case "mode":
                                                title = "mm_camera_mhalf".equals(cameraId)
                                                      ? activity.getString(number == 0 ? 2131690542 : 2131690544)
                                                      : (new String[]{"100%", "75%", "50%", "25%"})[Math.max(0, Math.min(3, number))];
                                                break;
                                             case "speed":
                                                if ("mm_video_slide_story".equals(cameraId)) {
                                                   title = "S" + (number + 1);
                                                } else {
                                                   title = activity.getString(number == 0 ? 2131690708
                                                         : number == 1 ? 2131690709 : 2131690706);
                                                }
                                                break;
                                             case "frame_style":
                                                title = activity.getString(2131690693, number + 1);
                                                break;
                                             case "hole_type":
                                                title = activity.getString(number == 0 ? 2131690690
                                                      : number == 1 ? 2131690713 : 2131690807);
                                                break;
                                             case "background_type":
                                                title = activity.getString(number == 0 ? 2131690690
                                                      : number == 1 ? 2131690713 : 2131690712);
                                                break;
                                             case "speed_jitter":
                                                title = "SJ" + (number + 1);
                                                break;
                                             case "frame_spacing":
                                                title = Integer.toString(number);
                                                break;
                                             default:
                                                title = value;
                                                break;
                                             }
                                             // An entry is selected when its value equals the
                                             // stored value; a null stored value selects none.
                                             items.add(ActionEvent.create(id, title,
                                                   CameraPickerActivity.resolveOptionIcon(cameraId, key, value),
                                                   value.equals(currentValue), false));
                                          }
                                       }
                                       continue;
                                    }
                                    // On/off option: a single entry that flips the current state.
                                    boolean enabled = "on".equals(currentValue);
                                    // The id names the state a tap would switch to: "grain=off"
                                    // when grain is on, "grain=on" when it is off.
                                    String id = ShapeFactory.newBuilder(key, "=", "").append(enabled ? "off" : "on").toString();
                                    String title = activity.localizeSettingLabel(key);
                                    String icon;
                                    switch (key) {
                                    case "random_angle":
                                       icon = "UIAssets/Settings/EffectControls/icon_jitter.png";
                                       break;
                                    case "halation":
                                       icon = "UIAssets/Settings/EffectControls/icon_halation.png";
                                       break;
                                    case "mask_type":
                                       icon = "UIAssets/Settings/EffectControls/icon_mask_round.png";
                                       break;
                                    case "grain":
                                       icon = "UIAssets/Settings/EffectControls/icon_grain.png";
                                       break;
                                    case "lock_exposure":
                                       icon = "UIAssets/Settings/Capture/icon_ev_lock.png";
                                       break;
                                    case "lock_white_balance":
                                       icon = "UIAssets/Settings/Capture/icon_lighttemp.png";
                                       break;
                                    case "background_type":
                                       icon = "UIAssets/Settings/EffectControls/icon_whitebg.png";
                                       break;
                                    case "borderless":
                                       icon = "UIAssets/Settings/EffectControls/icon_unframe.png";
                                       break;
                                    default:
                                       icon = null;
                                       break;
                                    }
                                    items.add(ActionEvent.create(id, title, icon, enabled, false));
                                 }
                                 // The menu id starts with "recipe."; PickerListener with code 5
                                 // handles the chosen "key=value" id.
                                 activity.pickerView.showAnchorMenu("recipe." + cameraId + "." + optionKey,
                                       option.getTitle(activity), view, items, new PickerListener(activity, mode, 5));
                              }
                           }
                        }
                     }
                  }
               } else {
                  // Aspect branch: lists the preset's aspect values in a sheet, with the current
                  // aspect selected.
                  CameraPickerActivity activity = (CameraPickerActivity) scene.hostRef.host;
                  CameraPickerScene pickerView = activity.pickerView;
                  CameraModel mode;
                  if (pickerView == null) {
                     mode = null;
                  } else {
                     mode = pickerView.state.getSelectedPreset();
                  }
                  if (mode != null) {
                     String[] options = mode.aspectValues;
                     // A preset with no aspect values gets no sheet.
                     if (options.length != 0) {
                        String current = activity.pickerView.currentAspect(mode);
                        ArrayList list = new ArrayList<>();
                        for (String aspect : options) {
                           // Each aspect serves as both id and label, and exactly the value equal
                           // to the current aspect is marked selected.
                           boolean selected = aspect.equals(current);
                           list.add(new DecodeResult(aspect, aspect, null, null, selected));
                        }
                        // PickerListener with code 0 receives the chosen aspect for this preset.
                        new OptionSheetDialog(activity, activity.getString(2131690497), list,
                              new ActionRouter(activity), null, new PickerListener(activity, mode, 0)).show();
                     }
                  }
               }
            } else {
               // Mode entry branch: lists the preset's option entries in a sheet.
               CameraPickerActivity activity = (CameraPickerActivity) scene.hostRef.host;
               CameraPickerScene pickerView = activity.pickerView;
               CameraModel mode;
               if (pickerView == null) {
                  mode = null;
               } else {
                  mode = pickerView.state.getSelectedPreset();
               }
               if (mode != null) {
                  CameraOption[] entries = mode.options;
                  if (entries.length != 0) {
                     ArrayList list = new ArrayList<>();
                     for (CameraOption entry : entries) {
                        String key = entry.key;
                        // Locked entries carry a "PRO" badge; unlocked ones have none.
                        String badge = entry.locked ? "PRO" : null;
                        // An entry is selected when its key equals the picker state's
                        // selectedValue.
                        boolean selected = key.equals((String) activity.pickerView.state.selectedValue);
                        String label = entry.label;
                        String description = entry.iconPath;
                        list.add(new DecodeResult(key, label, badge, description, selected));
                     }
                     // Two PickerListeners are passed, with codes 2 and 3, for the mode and the
                     // sheet's other callback.
                     new OptionSheetDialog(activity, activity.getString(2131690500), list,
                           new PickerListener(activity, mode, 2), null, new PickerListener(activity, mode, 3)).show();
                  }
               }
            }
         }
         return;
      }
      case 1: {
         FeedbackActivity activity = (FeedbackActivity) this.owner;
         // Nothing changes while the activity is still loading.
         if (!activity.loading) {
            ((JSONArray) this.first).remove(this.intArg);
            ((File) this.second).delete();
            activity.saveDraft();
            activity.renderPictures();
         }
         return;
      }
      case 2: {
         FilmRollActivity activity = (FilmRollActivity) this.owner;
         // tryConsume tells whether intArg is still the current submission; a stale result only
         // frees its frames.
         boolean current = activity.submitTicket.tryConsume(this.intArg);
         ArrayList frames = (ArrayList) this.first;
         if (current) {
            FilmRollView strip = activity.filmRollView;
            if (strip != null) {
               String id = ((FilmRollProject) this.second).getId();
               int size = strip.items.size();
               // A new page list is built so the item list can be replaced in one step instead of
               // edited in place.
               ArrayList pages = new ArrayList<>(size);
               boolean replaced = false;
               for (ListHolder page : (List<ListHolder>) strip.items) {
                  if (page.source.getId().equals(id)) {
                     // The page being replaced has its old bitmaps recycled before the new frames
                     // take its place.
                     FilmRollView.recycleBitmaps(Collections.singletonList(page));
                     FilmRollProject source = page.source;
                     // The new page keeps the project and takes over the decoded frames.
                     pages.add(new ListHolder(source, frames));
                     replaced = true;
                     continue;
                  }
                  pages.add(page);
               }
               // No page matched the project, so the new frames were never handed to a ListHolder
               // and must be recycled here.
               if (!replaced) {
                  int count = frames.size();
                  int i = 0;
                  while (i < count) {
                     Bitmap frame = (Bitmap) frames.get(i);
                     i++;
                     if (frame != null && !frame.isRecycled()) {
                        frame.recycle();
                     }
                  }
                  return;
               }
               // The strip gets an unmodifiable copy and is redrawn; the new frames are owned by
               // the replaced page from now on.
               strip.items = Collections.unmodifiableList(pages);
               strip.invalidate();
               return;
            }
         }
         // Stale result, or no strip: the frames were never installed, so every non-null one that
         // is not yet recycled is recycled.
         int count = frames.size();
         int i = 0;
         while (i < count) {
            Bitmap frame = (Bitmap) frames.get(i);
            i++;
            if (frame != null && !frame.isRecycled()) {
               frame.recycle();
            }
         }
         return;
      }
      case 3: {
         LibraryView gallery = ((GalleryActivity) this.owner).galleryView;
         // Progress is shown only while the gallery view exists; the total is the size of the list
         // in second.
         if (gallery != null) {
            int count = ((ArrayList) this.second).size();
            String label = (String) this.first;
            gallery.showProgress(this.intArg, count, label);
         }
         return;
      }
      case 4: {
         int index = this.intArg;
         EncryptedFrameCache token = (EncryptedFrameCache) this.first;
         StorageSettingsView settingsView = (StorageSettingsView) this.second;
         NavigationStackView stack = (NavigationStackView) this.owner;
         try {
            // The request is created on the thread that runs this task; only delivery of the
            // result moves to the UI thread.
            FeatureContour contour = stack.secondaryPrefs.createDeletionRequest(index);
            // Both the loaded contour and the error are delivered through postToUiThread
            // with the same token. Any exception from the load takes the error path with 2.
            stack.postToUiThread(token, new SettingsTask(stack, settingsView, contour, 0));
         } catch (Exception e) {
            stack.postToUiThread(token, new app.camera.ActionRunnable(stack, settingsView, 2));
         }
         return;
      }
      case 5: {
         Uri uri = (Uri) this.second;
         int token = this.intArg;
         ImageDetailActivity activity = (ImageDetailActivity) this.owner;
         MediaItem4 item = (MediaItem4) this.first;
         try {
            // A null item, or one whose source is "external", skips the ledger step and goes
            // straight to deleteItem.
            if (item != null) {
               String source = item.source;
               if (!"external".equals(source)) {
                  try {
                     activity.detailHelper.deleteEntry(source);
                  } catch (Exception e) {
                     // Only tolerate the failure when the ledger no longer lists the entry.
                     String sourceId = item.source;
                     boolean stillListed = false;
                     try {
                        for (MediaItem4 entry : (List<MediaItem4>) activity.detailHelper.listEntries()) {
                           if (sourceId.equals(entry.source)) {
                              stillListed = true;
                              break;
                           }
                        }
                     } catch (Exception listError) {
                        // If the ledger cannot be read either, the entry is assumed to still be
                        // there, so the original error is rethrown.
                        stillListed = true;
                     }
                     if (stillListed) {
                        // Rethrowing sends control to the outer catch, which logs the error and
                        // shows a toast instead of deleting.
                        throw e;
                     }
                     Log.w("MMMediaDetail", "Ledger removed; private file cleanup was incomplete", e);
                  }
               }
            }
            // deleteItem reports whether the item was removed; the result and token are passed to
            // the gallery on the UI thread.
            boolean deleted = activity.deleteItem(item, uri);
            activity.runOnUiThread(new GalleryUpdateTask(activity, deleted, token));
         } catch (Exception e) {
            Log.e("MMMediaDetail", "Delete failed", e);
            // Any failure, including the rethrow above, shows ToastRunnable with code 1 on the UI
            // thread.
            activity.runOnUiThread(new ToastRunnable(activity, 1));
         }
         return;
      }
      case 6: {
         LibraryView view = (LibraryView) this.owner;
         SessionMetadata item = (SessionMetadata) this.first;
         int generation = this.intArg;
         Bitmap thumbnail = (Bitmap) this.second;
         // The pending load for this name is cleared before any other check, so a null thumbnail
         // or a stale one still ends its load.
         view.clearPendingLoad(generation, item.displayName);
         if (thumbnail != null) {
            // The thumbnail is installed only if the view is alive and attached, the generation
            // still matches, and the library still contains the item.
            if (!view.destroyed && view.isAttachedToWindow() && generation == view.generation
                  && view.library.findItem(item.displayName) != null) {
               Bitmap previous = (Bitmap) view.bitmapCache.put(item.displayName, thumbnail);
               // The bitmap put replaces is recycled unless it is the very bitmap just stored.
               if (previous != thumbnail) {
                  LibraryView.recycleIfPresent(previous);
               }
               view.invalidate();
            } else {
               // A thumbnail that cannot be shown is freed at once.
               LibraryView.recycleIfPresent(thumbnail);
            }
         }
         return;
      }
      case 7: {
         PreserveSettingsView page = (PreserveSettingsView) this.owner;
         String[] keys = PreserveSettingsView.PRESERVE_KEYS;
         int index = this.intArg;
         // intArg indexes PRESERVE_KEYS, so it must lie within that array.
         String key = keys[index];
         LibraryMigration store = (LibraryMigration) this.first;
         // The flag is read before toggleFlag, so enabled holds the old state and the animation
         // runs from enabled to !enabled.
         boolean enabled = store.getFlag(key);
         store.toggleFlag(keys[index]);
         page.animateToggle(keys[index], enabled, !enabled);
         ((WorkflowHolder) this.second).notifyChanged();
         page.refresh();
         return;
      }
      case 8: {
         MigrationActivity activity = (MigrationActivity) this.owner;
         int token = this.intArg;
         MigrationSession2 session = (MigrationSession2) this.first;
         Bitmap preview = (Bitmap) this.second;
         // The preview is shown only if the attempt counter still equals the token and the
         // activity is still reading this same session; otherwise it is recycled.
         if (token == activity.attemptCounter.get() && activity.payloadReader == session) {
            MigrationScene scene = activity.progressView;
            Object[] args = new Object[2];
            int count = session.frameCount;
            long bytes = session.totalBytes;
            // The old preview bitmap is recycled before the new one is assigned, so only one
            // preview is held.
            scene.recycleBitmap();
            scene.previewBitmap = preview;
            StorageInfo status = scene.state;
            // The status is set to kind 3, with texts for the frame count and the formatted byte
            // total, a zero ratio and enabled true, before the scene refreshes.
            status.kind = 3;
            status.rangeStart = TextRef.of(2131690322);
            args[0] = count;
            args[1] = StorageInfo.formatBytes(bytes);
            status.rangeEnd = new TextRef(2131690291, args);
            status.ratio = 0.0F;
            status.enabled = true;
            scene.refresh();
         } else {
            preview.recycle();
         }
         return;
      }
      case 9: {
         WatermarkSettingsView view = (WatermarkSettingsView) this.owner;
         // detachCount serves as the token: a preview made before the view last detached does not
         // match.
         int current = view.detachCount;
         int token = this.intArg;
         Bitmap preview = (Bitmap) this.first;
         if (token == current && view.isAttachedToWindow()) {
            // The current background image is recycled before it is replaced.
            Bitmap old = view.backgroundImage;
            if (old != null) {
               old.recycle();
            }
            view.backgroundImage = preview;
            view.text = (String) this.second;
            view.invalidate();
         } else if (preview != null) {
            preview.recycle();
         }
         return;
      }
      case 10: {
         String key = (String) this.first;
         int token = this.intArg;
         BackgroundConfig config = (BackgroundConfig) this.second;
         ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) this.owner;
         Handler handler = activity.mainHandler;
         Bitmap oriented = null;
         Bitmap preview;
         // Any failure breaks out of this labelled block to the cleanup below, which frees
         // whatever bitmaps are still held and posts a hint task.
         failed: {
            EditorSource source;
            try {
               source = EditorSource.createPhoto(activity,
                     activity.projectStore.backgroundFile(activity.projectId, key).getAbsolutePath(), null, key);
               // The key must equal "background-" followed by the source's hash; a mismatch is
               // raised as an IOException and handled like a load failure.
               if (!key.equals("background-" + source.hash)) {
                  throw new IOException("Background hash mismatch");
               }
               // The preview is created with a size of 1600.
               preview = source.createPreview(activity, 1600);
            } catch (Exception e) {
               preview = null;
               break failed;
            }
            Bitmap rotated;
            try {
               // orientBitmap may return the same bitmap or a new rotated one, depending on the
               // source rotation.
               rotated = PrivacyRenderer.orientBitmap(source.rotation, preview);
            } catch (Exception e) {
               break failed;
            }
            // Only when a new bitmap came back is the original recycled, and preview is set to
            // null so the cleanup cannot touch it again.
            if (rotated != preview) {
               try {
                  preview.recycle();
                  preview = null;
               } catch (Exception e) {
                  oriented = rotated;
                  break failed;
               }
            }
            try {
               // On success the posted CutoutBackgroundTask takes over the rotated bitmap and the
               // token, and this job returns.
               handler.post(new CutoutBackgroundTask(activity, token, rotated, key, config));
               return;
            } catch (Exception e) {
               // Falls through to the failure cleanup below.
            }
         }
         // Cleanup frees the rotated bitmap and the preview if they are still set and not yet
         // recycled.
         if (oriented != null && !oriented.isRecycled()) {
            oriented.recycle();
         }
         if (preview != null && !preview.isRecycled()) {
            preview.recycle();
         }
         // On the failure path a CutoutHintTask with code 0 is posted on the main handler instead
         // of the background result.
         handler.post(new CutoutHintTask(activity, token, 0));
         return;
      }
      case 11: {
         ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) this.owner;
         boolean destroyed = activity.destroyed;
         Bitmap background = (Bitmap) this.first;
         if (!destroyed) {
            // The result is used only while the activity lives and intArg still equals the latest
            // request sequence; otherwise the bitmap is recycled.
            int sequence = activity.requestSequence;
            if (this.intArg == sequence) {
               BackgroundConfig result = (BackgroundConfig) this.second;
               Bitmap previous = activity.backgroundBitmap;
               activity.backgroundBitmap = background;
               activity.lastBackgroundKey = result.backgroundAssetId;
               // The old background is recycled only if it exists, is a different object and is
               // not yet recycled, so the bitmap just installed is never freed.
               if (previous != null && previous != background && !previous.isRecycled()) {
                  previous.recycle();
               }
               // The editor is rebound to the project's background state before the layer is
               // republished (as after an undo or redo).
               activity.editorView.setPreview(activity.project.readBackgroundState(),
                     activity.project.document.canUndo(), activity.project.document.canRedo());
               // The layer is published from the same background state just passed to the editor.
               activity.publishLayer(activity.project.readBackgroundState());
               return;
            }
         }
         background.recycle();
         return;
      }
      case 12: {
         CutoutPresenter presenter = (CutoutPresenter) this.owner;
         boolean closed = presenter.released;
         Bitmap background = (Bitmap) this.first;
         if (!closed) {
            // The result is installed only if the presenter is not released and intArg matches its
            // current request id; otherwise the bitmap is recycled.
            int request = presenter.requestId;
            if (this.intArg == request) {
               BackgroundConfig config = (BackgroundConfig) this.second;
               Bitmap previous = presenter.backgroundBitmap;
               presenter.backgroundBitmap = background;
               presenter.backgroundKey = config.backgroundAssetId;
               if (previous != null && previous != background && !previous.isRecycled()) {
                  previous.recycle();
               }
               // The presenter renders with the config that came with this bitmap.
               presenter.render(config);
               return;
            }
         }
         background.recycle();
         return;
      }
      case 13: {
         CollageEditorView editor = (CollageEditorView) this.owner;
         int generation = this.intArg;
         Bitmap overlay = (Bitmap) this.first;
         String key = (String) this.second;
         // An overlay from an older render generation is recycled and never enters the cache.
         if (generation != editor.renderGeneration) {
            overlay.recycle();
         } else {
            // The cache is locked while it is updated, measured and trimmed, so no other thread
            // sees it in between.
            synchronized (editor.overlayBitmapCache) {
               Bitmap previous = (Bitmap) editor.overlayBitmapCache.put(key, overlay);
               if (previous != null && previous != overlay) {
                  previous.recycle();
               }
               long totalBytes = 0L;
               // The total is recomputed from the allocation size of every cached bitmap rather
               // than kept as a running count.
               for (Bitmap cached : (Collection<Bitmap>) editor.overlayBitmapCache.values()) {
                  totalBytes += (long) cached.getAllocationByteCount();
               }
               // Evict the oldest overlays while the cache exceeds 32 MiB, keeping at least one.
               while (totalBytes > 33554432L && editor.overlayBitmapCache.size() > 1) {
                  // Eviction takes the first key in the cache's iteration order. For example,
                  // three overlays of 16 MiB give 48 MiB; one eviction leaves 32 MiB, which is not
                  // over the limit, so the loop stops.
                  String oldest = (String) editor.overlayBitmapCache.keySet().iterator().next();
                  Bitmap evicted = (Bitmap) editor.overlayBitmapCache.remove(oldest);
                  totalBytes -= (long) evicted.getAllocationByteCount();
                  evicted.recycle();
               }
            }
            // The redraw is requested after the lock is released.
            editor.invalidate();
         }
         return;
      }
      case 14: {
         CollageEditorView editor = (CollageEditorView) this.owner;
         int generation = this.intArg;
         LinkedHashMap states = (LinkedHashMap) this.first;
         DesignLayers layers = (DesignLayers) this.second;
         // States from a generation other than the current one are ignored entirely.
         if (generation == editor.detachGeneration) {
            for (String key : (Set<String>) states.keySet()) {
               // Keys starting with "text:" have that five-character prefix removed to find the
               // layer, so "text:title" looks up "title".
               if (key.startsWith("text:")) {
                  editor.cachedStateKey.put(key, layers.findLayer(key.substring(5)));
               }
            }
            // All states, not only the text ones, are merged into the editor state before the
            // stickers are rebuilt.
            editor.editorState.putAll(states);
            editor.populateStickers();
            editor.invalidate();
         }
         return;
      }
      case 15:
         applyRenderedTile();
         return;
      case 16:
         dismissOverlay();
         return;
      case 17:
         loadThumbnail();
         return;
      default: {
         app.slider.SliderRow result = (app.slider.SliderRow) this.owner;
         ChannelFrame frame = (ChannelFrame) this.first;
         ReferrerBundle value = null;
         // A frame is read only when intArg is 0; any other value, or a failed read, reports null.
         if (this.intArg == 0) {
            try {
               value = frame.readFrame();
            } catch (RemoteException | RuntimeException e) {
               // Reported as no result.
            }
         }
         ((ScheduledFuture) this.second).cancel(false);
         // Telemetry gets the frame and the result, null included, on every path.
         result.telemetry.onInstallReferrerResult(frame, value);
         return;
      }
      }
   }

   /**
    * Generic constructor with the int second; the field values are the same as with the other
    * overload, only the parameter order differs.
    */
   public CameraTask(Object owner, int intArg, Object first, Object second, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.intArg = intArg;
      this.first = first;
      this.second = second;
   }

   /**
    * Overload taking first before the int, so call sites can pass their arguments in that order.
    */
   public CameraTask(Object owner, Object first, int intArg, Object second, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.first = first;
      this.intArg = intArg;
      this.second = second;
   }
}
