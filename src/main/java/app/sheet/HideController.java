/*
 * Holds deferred state for one of four uses, chosen by the constructor and kept in mode, with the
 * fields reused differently per mode. Modes 0 and 2 wrap a side or bottom sheet behavior:
 * scheduleSettle records a target state in index and posts callback on the sheet's view once, and
 * for a side sheet the posted DispatchRunnable clears pending and may call scheduleSettle again.
 * Mode 1 wraps a RoutedSelection and only changes toString. Mode 3 keeps a double-exposure source:
 * pending is the enabled flag, owner the held first frame and index the blend mode read from
 * preferences.
 */
package app.sheet;

import catalog.CatalogResult;

import app.compat.LibraryMembers;
import app.input.PostedTask;
import app.camera.CameraBaseActivity;
import app.recipe.FilmRecipe;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import androidx.emoji2.text.DoubleExposurePair;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import java.io.IOException;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Arrays;

public final class HideController {
  public Object owner;
  public final Object callback;
  public int index;
  public boolean pending;
  public final int mode;

  /**
   * Mode 1: an index of -1 means toString prints no id.
   */
  public HideController(androidx.fragment.app.RoutedSelection owner) {
    this.mode = 1;
    // getClass fails fast on a null owner.
    owner.getClass();
    this.callback = new ArrayList<>();
    this.index = -1;
    this.owner = owner;
  }

  public HideController(SideSheetBehavior behavior) {
    this.mode = 0;
    this.owner = behavior;
    this.callback = new DispatchRunnable(0, this);
  }

  public HideController(BottomSheetBehavior behavior) {
    this.mode = 2;
    this.owner = behavior;
    this.callback = new PostedTask(14, this);
  }

  public HideController(CameraBaseActivity activity) {
    this.mode = 3;
    Context appContext = activity.getApplicationContext();
    this.callback =
        appContext.getSharedPreferences("mm.doubleExposure.v1", Context.MODE_PRIVATE);
    // The stored name is matched against the name of each value from MessageBuilder.values(3); if
    // none matches, the blend mode stays 1.
    String stored = ((SharedPreferences) this.callback).getString("lastBlendMode", "screen");
    int blendMode = 1;
    if (stored != null) {
      int[] values = support.MessageBuilder.values(3);
      for (int value : values) {
        if (ExportUtils.CoordinateMapper.nameOf(value).equals(stored)) {
          blendMode = value;
          break;
        }
      }
    }
    this.index = blendMode;
  }

  public synchronized DoubleExposurePair blend(byte[] jpegData, int orientation, FilmRecipe recipe)
      throws IOException {
    // blend needs the feature enabled through pending, plus a source of at least 4 bytes with a
    // nonzero orientation.
    if (!this.pending) {
      throw new IOException("Double exposure is disabled");
    }
    if (jpegData.length < 4 || orientation == 0) {
      throw new IOException("Double-exposure source is incomplete");
    }
    CatalogResult held = (CatalogResult) this.owner;
    // The first call keeps a copy of the frame and returns null. A later call with a recipe of the
    // same fields returns copies of both frames, with the held orientation and recipe and the
    // blend mode from index. The held source stays until clearSource, releaseIfMatching or reset
    // removes it.
    if (held == null) {
      this.owner = new CatalogResult(jpegData.clone(), orientation, recipe);
      return null;
    } else if (!((FilmRecipe) held.recipe).sameFields(recipe)) {
      // A changed recipe discards the held frame before failing.
      this.clearSource();
      throw new IOException("Double-exposure settings changed");
    } else {
      return new DoubleExposurePair(
          ((byte[]) ((CatalogResult) this.owner).jpeg).clone(),
          jpegData.clone(),
          ((CatalogResult) this.owner).orientation,
          orientation,
          this.index,
          (FilmRecipe) ((CatalogResult) this.owner).recipe);
    }
  }

  public synchronized void clearSource() {
    CatalogResult held = (CatalogResult) this.owner;
    if (held != null) {
      // The held copy is zeroed before being dropped; it is the clone made in blend, not the
      // caller's array.
      Arrays.fill((byte[]) held.jpeg, (byte) 0);
    }
    this.owner = null;
  }

  public synchronized void releaseIfMatching(DoubleExposurePair result) {
    CatalogResult held = (CatalogResult) this.owner;
    // Only a result whose recipe matches the held one releases the source.
    if (held != null && ((FilmRecipe) held.recipe).sameFields((FilmRecipe) result.recipe)) {
      this.clearSource();
    }
  }

  public void scheduleSettle(int newState) {
    switch (this.mode) {
      case 0: {
        SideSheetBehavior sheet = (SideSheetBehavior) this.owner;
        // The sheet's view is held only in SideSheetBehavior's private viewRef.
        Reference ref = (Reference) LibraryMembers.get(sheet, SideSheetBehavior.class, "viewRef");
        // Without a live view there is nothing to post to, so the request is dropped.
        if (ref == null) return;
        if (ref.get() == null) return;
        // index is updated even while a post is pending, so the pending callback settles to the
        // latest state. The view is posted to at most once until the callback clears pending.
        this.index = newState;
        if (!this.pending) {
          View view = (View) ref.get();
          Object cb = this.callback;
          view.postOnAnimation((DispatchRunnable) cb);
          this.pending = true;
        }
        return;
      }
      // Every mode other than 0 takes this branch and treats owner as a BottomSheetBehavior.
      default: {
        BottomSheetBehavior sheet = (BottomSheetBehavior) this.owner;
        // The sheet's view is held only in BottomSheetBehavior's package-private viewRef.
        Reference ref = (Reference) LibraryMembers.get(sheet, BottomSheetBehavior.class, "viewRef");
        if (ref == null) return;
        if (ref.get() == null) return;
        // Same rule as mode 0, with the PostedTask posted on the bottom sheet's view.
        this.index = newState;
        if (!this.pending) {
          View view = (View) ref.get();
          Object cb = this.callback;
          view.postOnAnimation((PostedTask) cb);
          this.pending = true;
        }
        return;
      }
    }
  }

  public synchronized void reset() {
    // Disables double exposure and discards any held source.
    this.pending = false;
    this.clearSource();
  }

  public synchronized boolean isPending() {
    return this.pending;
  }

  @Override
  public String toString() {
    switch (this.mode) {
      case 1: {
        // Mode 1 prints the identity hash in hex and, when index is 0 or more, the id too, for
        // example BackStackEntry{1a2b3c #3}.
        StringBuilder sb = new StringBuilder(128);
        sb.append("BackStackEntry{");
        sb.append(Integer.toHexString(System.identityHashCode(this)));
        int id = this.index;
        if (id >= 0) {
          sb.append(" #");
          sb.append(id);
        }
        sb.append("}");
        return sb.toString();
      }
      default:
        return super.toString();
    }
  }
}
