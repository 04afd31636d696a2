/*
 * Carries one of six jobs, picked by kind, which each constructor fixes. Owner, input, extra,
 * payload and code hold that job's values under generic types and are cast back in run. Kind 0
 * posts a binding authorization to the billing API, 1 forwards a save result, and 2 imports picked
 * photos into the collage workspace. Kinds 3 and 4 install a freshly loaded background bitmap, and
 * 5 renders one collage tile. Results that must reach the screen go back through a handler or
 * View.post as a new task.
 */
package app.camera;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;

import app.compat.ui.DisplayCutoutPatch;
import app.editor.BackgroundConfig;
import app.editor.CutoutPresenter;
import app.editor.EditorRefreshTask;
import app.editor.ImportedFiles;
import app.editor.EditorSource;
import app.editor.ImageOps;
import app.editor.CutoutView;
import app.editor.StudioCallbacks;
import app.editor.StudioHistoryEntry;
import app.editor.SourceImage;
import app.common.WorkspaceTask;
import com.mm.camera.editor.BitmapCache;
import com.mm.camera.editor.CollageEditorView;
import com.mm.camera.editor.CollageTileRenderer;
import com.mm.camera.editor.CompositeRenderer;
import com.mm.camera.editor.ImageStudioActivity;
import com.mm.camera.editor.ImageStudioCutoutActivity;
import com.mm.camera.editor.RenderedTile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class StudioTask implements Runnable {
  public final int kind;
  public final Object owner;
  public final Object input;
  public final Object extra;
  public final Serializable payload;
  public final int code;

  @Override
  public final void run() {
    int code = this.code;
    Object owner = this.owner;
    Serializable payload = this.payload;
    Object extra = this.extra;
    Object input = this.input;
    switch(this.kind) {
    case 0: {
      String challengeId = (String) payload;
      String state = (String) input;
      String authCode = (String) extra;
      BillingController billing = (BillingController) owner;
      // The server response goes to handleRestoreResponse with the same code; any exception, JSON
      // errors included, is mapped to a billing error code instead.
      try {
        JSONObject body = billing.buildClientInfo();
        body.put("challenge_id", challengeId);
        body.put("state", state);
        body.put("code", authCode);
        billing.handleRestoreResponse(code, CameraMediaUtils.requestJson(billing.activity, BillingController.buildApiUrl("/api/v1/client/wechat-binding/authorize"), body,
            "wechat-binding-authorize-" + challengeId));
      } catch (Exception e) {
        billing.failWithReason(code, BillingController.toBillingErrorCode(e));
      }
      return;
    }
    case 1:
      ((ImageStudioActivity) owner).onSessionSaved(code, (AtomicBoolean) payload, (DisplayCutoutPatch) input, (IOException) extra);
      return;
    case 2: {
      ArrayList uris = (ArrayList) payload;
      CollageEditorView editorView = (CollageEditorView) extra;
      ImageStudioActivity activity = (ImageStudioActivity) owner;
      Handler handler = activity.mainHandler;
      try {
        I1.t_2 workspace = activity.loadWorkspaceJson();
        // The batch may hold at most 12 photos in all: with 10 already present, picking 3 fails
        // before anything is copied.
        if (ImageOps.batchRoot(workspace).getArray("items").values.size() + uris.size() > 12) {
          throw new IOException("\u6700\u591a\u6dfb\u52a012\u5f20\u7167\u7247");
        }
        ArrayList items = new ArrayList<>();
        int size = uris.size();
        for (int i = 0; i < size; i++) {
          StudioHistoryEntry entry = (StudioHistoryEntry) input;
          Uri uri = (Uri) uris.get(i);
          // A URI that refuses a persistable grant is still imported.
          try {
            // keep only the read/write grant flags
            activity.getContentResolver().takePersistableUriPermission(uri, code & 3);
          } catch (SecurityException ignored) {
          }
          // The source is hashed from the URI, copied into the cache and hashed again from the
          // copy, and a mismatch aborts the whole import with an IOException.
          EditorSource source = EditorSource.createPhoto(activity, null, uri, entry.projectId);
          String fingerprint = source.hash;
          File file = activity.copySourceToCache(uri, fingerprint);
          EditorSource copy = EditorSource.createPhoto(activity, file.getAbsolutePath(), null, entry.projectId);
          if (!copy.hash.equals(fingerprint)) {
            throw new IOException("Imported photo changed");
          }
          ImportedFiles.register(file.getAbsolutePath());
          // Each imported photo gets a fresh random id, and its stored size and hash come from the
          // cached copy.
          String id = UUID.randomUUID().toString();
          String absolutePath = file.getAbsolutePath();
          String copyFingerprint = copy.hash;
          int width = copy.width;
          int height = copy.height;
          String name = file.getName();
          items.add(new SourceImage(width, height, id, absolutePath, copyFingerprint, name));
        }
        StudioHistoryEntry entry = (StudioHistoryEntry) input;
        // Only a copy of the workspace is changed; the commit records both the old and the new
        // JSON text, and the UI update is posted to the main handler.
        I1.t_2 updated = workspace.deepCopy();
        ImageOps.addBatchItems(updated, items);
        DisplayCutoutPatch edit = ImageOps.commitCompactStage(activity.buildPreviewParams(entry, activity.workspaceFiles), "WORKSPACE", "resize",
            workspace.toString(), updated.toString());
        handler.post(new StudioPostTask(activity, editorView, edit, items, 11));
      } catch (Exception e) {
        // Any failure, the 12-photo limit included, is posted to the main thread with its
        // exception, and no workspace update is posted.
        handler.post(new androidx.emoji2.text.j_2(activity, editorView, e, 28));
      }
      return;
    }
    case 3: {
      ImageStudioCutoutActivity activity = (ImageStudioCutoutActivity) owner;
      Bitmap bitmap = (Bitmap) input;
      // A result is used only if the activity is alive and code still equals the latest request
      // sequence; otherwise the late bitmap is recycled.
      if(!activity.destroyed && code == activity.requestSequence) {
        Bitmap previous = activity.backgroundBitmap;
        activity.backgroundBitmap = bitmap;
        activity.lastBackgroundKey = (String) payload;
        // The old bitmap is recycled only when it is a different object that is not yet recycled,
        // so installing the same bitmap again keeps it intact.
        if(previous != null && previous != bitmap && !previous.isRecycled()) {
          previous.recycle();
        }
        activity.publishLayer((BackgroundConfig) extra);
      } else {
        bitmap.recycle();
      }

      return;
    }
    case 4: {
      CutoutPresenter presenter = (CutoutPresenter) owner;
      Bitmap bitmap = (Bitmap) input;
      // Same rule as kind 3: the bitmap is used only if the presenter is not released and code
      // matches taskCounter, and otherwise it is recycled.
      if(!presenter.released && code == presenter.taskCounter) {
        WorkspaceTask row = (WorkspaceTask) extra;
        Bitmap previous = presenter.backgroundBitmap;
        presenter.backgroundBitmap = bitmap;
        presenter.backgroundKey = (String) row.primary;
        if(previous != null && previous != bitmap && !previous.isRecycled()) {
          previous.recycle();
        }

        // The preview gets the session's background state and its current undo and redo
        // availability, and any message is cleared before rendering.
        BackgroundConfig background = presenter.session.readBackgroundState();
        boolean primary = presenter.session.document.canUndo();
        boolean secondary = presenter.session.document.canRedo();
        CutoutView layout = presenter.view;
        layout.setPreview(background, primary, secondary);
        layout.showMessage(null, false);
        StudioCallbacks callbacks = presenter.listener;
        // The listener is optional; without one, no follow-up task is scheduled.
        if(callbacks != null) {
          callbacks.scheduleTask((String) payload);
        }

        presenter.render(presenter.session.readBackgroundState());
      } else {
        bitmap.recycle();
      }
      return;
    }
    default: {
      AtomicBoolean cancelled = (AtomicBoolean) input;
      CollageTileRenderer renderer = (CollageTileRenderer) extra;
      String key = (String) payload;
      CollageEditorView view = (CollageEditorView) owner;

      try {
        BitmapCache cache = view.bitmapCache;
        // The cancel token and cache are set on CompositeRenderer before rendering. They are
        // removed in the finally block, along with draining the cache's recycle bin, even when
        // rendering fails or is cancelled.
        CompositeRenderer.cancelToken.set(cancelled);
        CompositeRenderer.sessionCache.set(cache);

        RenderedTile tile;
        try {
          // Cancellation is checked before any rendering starts.
          CompositeRenderer.checkCancelled();
          tile = renderer.renderTile(key, cancelled, false);
        } finally {
          cache.drainRecycleBin();
          CompositeRenderer.cancelToken.remove();
          CompositeRenderer.sessionCache.remove();
        }
        view.post(new CameraTask(view, code, cancelled, tile, 15));
      } catch (Exception e) {
        // Any failure in this job, cancellation included, is posted as an EditorRefreshTask for
        // the same code instead of a tile.
        view.post(new EditorRefreshTask(view, code, 1));
      }
      return;
    }
    }
  }

  public StudioTask(CutoutPresenter owner, int code, Bitmap input, WorkspaceTask extra, String payload) {
    this.kind = 4;
    this.owner = owner;
    this.code = code;
    this.input = input;
    this.extra = extra;
    this.payload = payload;
  }

  public StudioTask(ImageStudioCutoutActivity owner, int code, Bitmap input, String payload, BackgroundConfig extra) {
    this.kind = 3;
    this.owner = owner;
    this.code = code;
    this.input = input;
    this.payload = payload;
    this.extra = extra;
  }

  /**
   * Kind 2: code serves as the flag mask for the persistable URI grant.
   */
  public StudioTask(ImageStudioActivity owner, ArrayList payload, int code, StudioHistoryEntry input, CollageEditorView extra) {
    this.kind = 2;
    this.owner = owner;
    this.payload = payload;
    this.code = code;
    this.input = input;
    this.extra = extra;
  }

  public StudioTask(ImageStudioActivity owner, int code, AtomicBoolean payload, DisplayCutoutPatch input, IOException extra) {
    this.kind = 1;
    this.owner = owner;
    this.code = code;
    this.payload = payload;
    this.input = input;
    this.extra = extra;
  }

  /**
   * Kind 0: payload is the challenge id, input is the state, and extra is the authorization code.
   */
  public StudioTask(BillingController owner, String payload, String input, String extra, int code) {
    this.kind = 0;
    this.owner = owner;
    this.payload = payload;
    this.input = input;
    this.extra = extra;
    this.code = code;
  }

  public StudioTask(CollageEditorView owner, AtomicBoolean input, CollageTileRenderer extra, String payload, int code) {
    this.kind = 5;
    this.owner = owner;
    this.input = input;
    this.extra = extra;
    this.payload = payload;
    this.code = code;
  }
}
