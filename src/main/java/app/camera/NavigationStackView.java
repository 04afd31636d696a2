/*
 * Hosts a stack of settings pages, shows only the top one, and animates page pushes, pops and
 * left-edge swipes back. pushPage and handleBack change pageStack and slide pages over 350 ms, and
 * transitioning blocks touches and further pushes while a slide runs. Background loads are guarded
 * by tokens: newToken records a counter value per page or as latestToken, runIfValid checks it and
 * queues work on a single worker, and each attach or detach bumps attachGeneration so older tokens
 * stop matching. Edge swipes begin in onInterceptTouchEvent, follow the finger through moveSwipe
 * and settle in onTouchEvent.
 */
package app.camera;

import app.camera.core.WorkflowHolder;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;

import com.mm.camera.SettingsActivity;


import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class NavigationStackView extends FrameLayout {
  /**
   * One easing curve is shared by push, pop and swipe-settle slides so they all move alike.
   */
  public static final PathInterpolator slideInterpolator = new PathInterpolator(0.32f, 0.72f, 0f, 1f);
  public final SettingsActivity activity;
  public final LibraryMigration prefs;
  public final LibraryMigration secondaryPrefs;
  public final WorkflowHolder settingsCallbacks;
  public final SettingsStore settingsStore;
  public final CameraAssistSettings settingsFlags;
  public final SettingsStore deviceStore;
  public final SettingsScene edgeSwipeHelper;
  /**
   * The last element is the visible top page and the root page added by the constructor sits
   * first; handleBack never pops the last remaining page.
   */
  public final ArrayDeque<SettingsPageView> pageStack = new ArrayDeque<>();
  /**
   * Keys are compared by identity, so each page content instance has its own entry holding the
   * most recent token issued for it; entries are removed when the page is popped and cleared on
   * detach.
   */
  public final IdentityHashMap<CameraControlView, Long> tokenByController = new IdentityHashMap<>();
  /**
   * A single worker runs background tasks in submission order. It is shut down on detach and
   * recreated on the next attach.
   */
  public ExecutorService executor = Executors.newSingleThreadExecutor();
  /**
   * Minimum horizontal travel before an edge drag becomes a swipe, and the vertical or leftward
   * travel that abandons one.
   */
  public final int touchSlop;
  public boolean attached;
  /**
   * Set while a slide animation runs; it makes dispatchTouchEvent swallow touches, pushPage ignore
   * calls and handleBack consume back presses.
   */
  public boolean transitioning;
  /**
   * Incremented on both attach and detach, so a token created during one attachment fails after a
   * detach even if the view is attached again.
   */
  public long attachGeneration;
  public long tokenCounter;
  /**
   * newToken pre-increments the counter, so issued tokens start at 1 and the 0 set on detach never
   * matches one.
   */
  public long latestToken;
  /**
   * Storage page waiting for a dialog result; cleared when the result arrives, when its page is
   * popped and on detach.
   */
  public StorageSettingsView pendingDialog;
  public VelocityTracker velocityTracker;
  /**
   * dragging means the finger went down inside the left edge zone but no swipe is committed yet;
   * swiping means the pages now follow the finger.
   */
  public boolean dragging;
  public boolean swiping;
  public float downX;
  public float downY;
  public SettingsPageView frontPage;
  public SettingsPageView backPage;
  /**
   * Fraction of the width, from 0 to 1, that the front page has been dragged right.
   */
  public float dragProgress;

  public NavigationStackView(SettingsActivity activity, LibraryMigration prefs, LibraryMigration secondaryPrefs, WorkflowHolder settingsCallbacks) {
    super(activity);
    this.activity = activity;
    this.prefs = prefs;
    this.secondaryPrefs = secondaryPrefs;
    this.settingsCallbacks = settingsCallbacks;
    this.settingsStore = new SettingsStore(activity);
    this.settingsFlags = this.settingsStore.loadSettings();
    this.deviceStore = new SettingsStore((Context) activity);
    setBackgroundColor(Color.BLACK);
    setClipChildren(true);
    setTag("settings.navigationStack");
    this.touchSlop = ViewConfiguration.get(activity).getScaledTouchSlop();
    this.edgeSwipeHelper = new SettingsScene(this, activity);
    // The root page fills the view and stays at the bottom of the stack for the view's lifetime.
    final SettingsPageView rootPage = new SettingsPageView(activity, "root", 2131690758, this.edgeSwipeHelper, new ActionHandler(settingsCallbacks, 0));
    this.pageStack.addLast(rootPage);
    addView(rootPage, new FrameLayout.LayoutParams(-1, -1));
  }

  // A token is only valid while the view is still attached in the same generation and, for a page, while that page is on top.
  public final boolean isTokenValid(EncryptedFrameCache token) {
    if (token == null || !this.attached || !isAttachedToWindow() || token.limit != this.attachGeneration || this.activity.isFinishing() || this.activity.isDestroyed()) {
      return false;
    }
    CameraControlView page = (CameraControlView) token.store;
    // A page-less token is matched against latestToken alone, so issuing a newer one invalidates
    // older ones: after tokens 3 and 5, token 3 fails.
    if (page == null) {
      return this.latestToken == token.currentSize;
    }
    Long savedToken = this.tokenByController.get(page);
    // Work for a page that was popped or covered by another page is rejected even when its token
    // is the latest.
    return savedToken != null && savedToken.longValue() == token.currentSize && isTopPage(page);
  }

  /**
   * Each call returns a new counter value and replaces any earlier token for the same page or the
   * previous page-less token.
   */
  public final EncryptedFrameCache newToken(CameraControlView page) {
    long token = ++this.tokenCounter;
    if (page == null) {
      this.latestToken = token;
    } else {
      this.tokenByController.put(page, token);
    }
    return new EncryptedFrameCache(this.attachGeneration, token, page);
  }

  /**
   * A view that is not a direct child is ignored and the task runs at once. Otherwise the view
   * stops taking clicks, fades out over 160 ms, and AnimationEndHandler receives the view and
   * task; with animations off it is removed and the task runs synchronously.
   */
  public final void removeViewAnimated(View view, final SettingsTask task) {
    if (view == null || view.getParent() != this) {
      if (task != null) {
        task.run();
      }
      return;
    }
    view.setClickable(false);
    if (CameraMediaUtils.areAnimationsEnabled()) {
      view.animate().cancel();
      view.animate().alpha(0f).setDuration(160L).setListener(new AnimationEndHandler(this, view, task, 2)).start();
      return;
    }
    removeView(view);
    if (task != null) {
      task.run();
    }
  }

  /**
   * Validity is checked only at submission; if the worker was shut down by a detach, the rejection
   * is swallowed and the work is dropped.
   */
  public final void runIfValid(EncryptedFrameCache token, Runnable work) {
    if (isTokenValid(token)) {
      try {
        executor.execute(work);
      } catch (RejectedExecutionException ignored) {
      }
    }
  }

  @Override
  public final boolean dispatchTouchEvent(MotionEvent event) {
    // While a slide runs, every touch is consumed here and never reaches child pages.
    if (this.transitioning) {
      return true;
    }
    return super.dispatchTouchEvent(event);
  }

  public final void showMessageIfFailed(boolean ok) {
    if (!ok) {
      showMessage(this.activity.getString(2131690808), this.activity.getString(2131690778));
    }
  }

  /**
   * On failure the saveLocation preference is switched off, the settings callbacks are told, and
   * every page refreshes so its controls show the new value before the message appears.
   */
  public final void handleLocationResult(boolean ok) {
    if (!ok) {
      this.prefs.setFlag("saveLocation", false);
      this.settingsCallbacks.applyLanguage();
      refreshPages();
      showMessage(this.activity.getString(2131690798), this.activity.getString(2131690796));
    }
  }

  /**
   * pendingDialog is cleared before any check, so each result is consumed once and is dropped if
   * the storage page is no longer on top.
   */
  public final void onDialogResult(boolean ok) {
    StorageSettingsView dialog = this.pendingDialog;
    this.pendingDialog = null;
    if (dialog == null || !isTopPage(dialog)) {
      return;
    }
    if (ok) {
      if (isTopPage(dialog)) {
        dialog.setBusy(true);
        // A new token replaces the page's earlier one, so a load started before this result can no
        // longer pass isTokenValid for this page.
        EncryptedFrameCache token = newToken(dialog);
        runIfValid(token, new LoadTask(this, token, dialog, 1));
      }
    } else {
      dialog.setBusy(false);
      showMessage(this.activity.getString(2131690808), this.activity.getString(2131690855));
    }
  }

  /**
   * Compares by identity with the content of the last stacked page; a null page is never on top.
   */
  public final boolean isTopPage(CameraControlView page) {
    SettingsPageView top = this.pageStack.peekLast();
    return page != null && top != null && top.content == page;
  }

  /**
   * Returns false unless the loaded contact has an email or qq value and the first locale's
   * language is zh. With a script, only Hans passes, so zh-Hant-TW is false; without one, an empty
   * country, CN or SG passes, so zh-TW is false and zh-SG is true.
   */
  public final boolean isChineseLocale() {
    Locale locale = getResources().getConfiguration().getLocales().get(0);
    SupportContact contact = ContactConfigLoader.loadContact(this.activity);
    if (contact.email.isEmpty() && contact.qq.isEmpty()) {
      return false;
    }
    if (locale == null || !"zh".equals(locale.getLanguage())) {
      return false;
    }
    String script = locale.getScript();
    if (!script.isEmpty()) {
      return "Hans".equals(script);
    }
    String country = locale.getCountry();
    return country.isEmpty() || "CN".equals(country) || "SG".equals(country);
  }

  /**
   * The page is pushed first so it is on top when loading starts; if the view is detached, the
   * start is posted to the dialog view. When pushPage is skipped during a transition, the page is
   * not on top and showDialogWhenReady does nothing.
   */
  public final void showStorageDialog() {
    StorageSettingsView dialog = new StorageSettingsView(this.activity, new UiContract(6, this));
    pushPage("storage", 2131690835, dialog);
    if (isAttachedToWindow()) {
      showDialogWhenReady(dialog);
    } else {
      dialog.post(new ActionRunnable(this, dialog, 4));
    }
  }

  /**
   * Back presses are handled in priority order: a confirmation overlay runs its callback, a
   * message overlay fades out, a running slide swallows the press, and a lone root page returns
   * false so the caller handles it.
   */
  public final boolean handleBack() {
    View overlay = findViewWithTag("settings.confirmation");
    if (overlay instanceof ConfirmationOverlay) {
      ConfirmationOverlay confirmation = (ConfirmationOverlay) overlay;
      confirmation.runOnce(confirmation.callback);
      return true;
    }
    View message = findViewWithTag("settings.message");
    if (message != null) {
      removeViewAnimated(message, null);
      return true;
    }
    if (this.transitioning) {
      return true;
    }
    if (this.pageStack.size() <= 1) {
      return false;
    }
    final SettingsPageView removed = this.pageStack.removeLast();
    // Dropping the popped page's token and pending dialog means late results for it fail
    // validation or are ignored.
    this.tokenByController.remove(removed.content);
    if (this.pendingDialog == removed.content) {
      this.pendingDialog = null;
    }
    SettingsPageView previous = this.pageStack.peekLast();
    if (previous == null) {
      return false;
    }
    int width = getWidth();
    boolean reverse = width > 0 && CameraMediaUtils.areAnimationsEnabled();
    if (!reverse) {
      removeView(removed);
      previous.setVisibility(VISIBLE);
      previous.setTranslationX(0f);
      previous.setAlpha(1f);
      previous.content.refresh();
    } else {
      transitioning = true;
      previous.setVisibility(VISIBLE);
      previous.content.refresh();
      float shift = Math.max(1, getWidth());
      previous.setTranslationX((-shift * 0.28f));
      previous.setAlpha(0.92f);
      previous.animate().translationX(0f).alpha(1f).setDuration(350L).setInterpolator(slideInterpolator).setListener(null).start();
      removed.animate().translationX(shift).setDuration(350L).setInterpolator(slideInterpolator).setListener(new AnimationEndListener2(this, removed, 0)).start();
    }
    return true;
  }

  /**
   * The token and work are wrapped in a single runnable posted to the activity's UI thread.
   */
  public final void postToUiThread(EncryptedFrameCache token, Runnable work) {
    androidx.emoji2.text.j_2 task = new androidx.emoji2.text.j_2(this, token, work, 15);
    this.activity.runOnUiThread(task);
  }

  /**
   * The new page is stacked and added as a child before any animation, so isTopPage already sees
   * it. Without animation the old page is made INVISIBLE; with it, the new page enters from the
   * right edge while the old one moves to 28% of the width left (-302.4 px at width 1080) and dims
   * to 0.92.
   */
  public final void pushPage(String route, int titleRes, CameraControlView content) {
    if (this.transitioning) {
      return;
    }
    SettingsPageView current = this.pageStack.peekLast();
    // The pushed page's back action is SettingsRunnable kind 3.
    SettingsPageView page = new SettingsPageView(this.activity, route, titleRes, content, new SettingsRunnable(this, 3));
    this.pageStack.addLast(page);
    addView(page, new FrameLayout.LayoutParams(-1, -1));
    int width = getWidth();
    boolean animate = width > 0 && CameraMediaUtils.areAnimationsEnabled();
    if (!animate) {
      if (current != null) {
        current.setVisibility(INVISIBLE);
      }
      return;
    }
    this.transitioning = true;
    float shift = getWidth();
    page.setTranslationX(shift);
    if (current != null) {
      current.animate().translationX((-shift * 0.28f)).alpha(0.92f).setDuration(350L).setInterpolator(slideInterpolator).setListener(null).start();
    }
    page.animate().translationX(0f).setDuration(350L).setInterpolator(slideInterpolator).setListener(new AnimationEndListener2(this, current, 2)).start();
  }

  public final void pushCreatorPage() {
    pushPage("creator", 2131690768, new CreatorSettingsView(this.activity, this.settingsFlags, this.settingsStore, this.deviceStore, this.settingsCallbacks, new SettingsRunnable(this, 5), new ActionHandler(this.settingsCallbacks, 1)));
  }

  public final void pushLanguagePage() {
    // The shared static arrays are cloned so replacing the first label with a localized string
    // changes only this copy.
    String[] values = (String[]) CameraMediaUtils.languageKeys.clone();
    String[] labels = (String[]) CameraMediaUtils.languageNames.clone();
    labels[0] = this.activity.getString(2131690782);
    pushPage(SettingsRoutes.selectionRoute("language"), 2131690791, new SelectionListView(this.activity, this.prefs, "language", values, labels, new SettingsRunnable(this, 1)));
  }

  public final void pushOptionsPage(int titleRes, String key, int[] labelRes, String[] values) {
    // Labels are resolved in the order of labelRes, and that order is passed on together with
    // values.
    String[] labels = new String[labelRes.length];
    for (int index = 0; index < labelRes.length; index++) {
      labels[index] = this.activity.getString(labelRes[index]);
    }

    pushPage(SettingsRoutes.selectionRoute(key), titleRes, new SelectionListView(this.activity, this.prefs, key, values, labels, new SettingsRunnable(this, 0)));
  }

  /**
   * Every stacked page is refreshed, hidden ones too, so a page revealed by back already shows
   * current values.
   */
  public final void refreshPages() {
    Iterator iterator = this.pageStack.iterator();

    while(iterator.hasNext()) {
      SettingsPageView page = (SettingsPageView)iterator.next();
      CameraControlView content = page.content;
      content.refresh();
    }
  }

  /**
   * Updates the back button text and layout of every stacked page, then lays out this view again.
   */
  public final void refreshTitles() {
    Iterator iterator = this.pageStack.iterator();

    while(iterator.hasNext()) {
      SettingsPageView page = (SettingsPageView)iterator.next();
      ToolbarView header = page.backButton;
      // The back button's description follows its close mode, and every page is re-laid out so
      // changed text is measured again.
      header.backButton.setContentDescription(header.getContext().getString(header.showClose ? 2131689684 : 2131690760));
      header.invalidate();
      CameraControlView content = page.content;
      content.refresh();
      content.requestLayout();
      page.scrollView.requestLayout();
      page.requestLayout();
      page.invalidate();
    }

    requestLayout();
    this.invalidate();
  }

  /**
   * Without an active entitlement an enabled flag is turned off, saved and reported; pages refresh
   * in every case.
   */
  public final void syncSettingsFlag() {
    if (!this.deviceStore.isEntitlementActive()) {
      CameraAssistSettings settings = this.settingsFlags;
      if (settings.enabled) {
        settings.enabled = false;
        this.settingsStore.saveSettings(settings);
        this.settingsCallbacks.applyLanguage();
      }
    }

    refreshPages();
  }

  /**
   * Only the page currently on top starts a load, which is marked busy and runs under a new page
   * token.
   */
  public final void showDialogWhenReady(StorageSettingsView dialog) {
    if (!isTopPage(dialog)) {
      return;
    }
    dialog.setBusy(true);
    EncryptedFrameCache token = newToken(dialog);
    runIfValid(token, new LoadTask(this, token, dialog, 0));
  }

  /**
   * Page references and progress are kept while a committed swipe is active, so a reset on a new
   * down event does not lose it; the velocity tracker is always released.
   */
  public final void resetSwipe() {
    this.dragging = false;
    if (!this.swiping) {
      this.frontPage = null;
      this.backPage = null;
      this.dragProgress = 0f;
    }
    if (this.velocityTracker != null) {
      this.velocityTracker.recycle();
      this.velocityTracker = null;
    }
  }

  /**
   * An existing message is removed first, so at most one view carries the message tag; the new one
   * fades in over 180 ms.
   */
  public final void showMessage(String title, String message) {
    View old = findViewWithTag("settings.message");
    if (old != null) {
      removeView(old);
    }
    View dialog = new CaptureStyleSettingsView(this.activity, title, message, new SettingsRunnable(this, 4));
    addView(dialog, new FrameLayout.LayoutParams(-1, -1));
    dialog.setAlpha(0f);
    dialog.animate().alpha(1f).setDuration(180L).start();
  }

  /**
   * Leftward deltas count as zero and progress is capped at 1. At width 1000 and delta 250,
   * progress is 0.25, the front page sits at 250, the back page at -210 and its alpha at 0.94,
   * reaching 1.0 at full progress.
   */
  public final void moveSwipe(float delta) {
    if (!this.swiping || this.frontPage == null || this.backPage == null) {
      return;
    }
    float width = Math.max(1, getWidth());
    float positive = Math.max(0f, delta);
    this.dragProgress = getWidth() > 0 ? Math.max(0f, Math.min(1f, positive / getWidth())) : 0f;
    this.frontPage.setTranslationX(this.dragProgress * width);
    this.backPage.setTranslationX((-width * 0.28f) * (1f - this.dragProgress));
    this.backPage.setAlpha(0.92f + (this.dragProgress * 0.07999998f));
  }

  @Override
  public final void onAttachedToWindow() {
    super.onAttachedToWindow();
    this.attached = true;
    this.attachGeneration++;
    // A detach shuts the worker down, so a fresh one is created for this attachment.
    if (this.executor.isShutdown()) {
      this.executor = Executors.newSingleThreadExecutor();
    }
  }

  /**
   * Bumping the generation and clearing all tokens makes every outstanding token fail validation.
   */
  @Override
  public final void onDetachedFromWindow() {
    this.attached = false;
    this.attachGeneration++;
    this.latestToken = 0L;
    this.tokenByController.clear();
    this.pendingDialog = null;
    Iterator iterator = this.pageStack.iterator();

    while(iterator.hasNext()) {
      SettingsPageView page = (SettingsPageView)iterator.next();
      // The listener is removed before cancelling so no end listener from an interrupted slide
      // runs.
      page.animate().setListener(null);
      page.animate().cancel();
    }

    this.transitioning = false;
    this.dragging = false;
    this.swiping = false;
    this.frontPage = null;
    this.backPage = null;
    this.dragProgress = 0f;
    if (this.velocityTracker != null) {
      this.velocityTracker.recycle();
      this.velocityTracker = null;
    }

    // Pages are put back at rest with only the top one visible, matching the state a finished
    // transition leaves.
    SettingsPageView top = this.pageStack.peekLast();
    iterator = this.pageStack.iterator();

    while(iterator.hasNext()) {
      SettingsPageView page = (SettingsPageView)iterator.next();
      page.setTranslationX(0f);
      page.setAlpha(1f);
      page.setVisibility(page == top ? VISIBLE : INVISIBLE);
    }

    // shutdownNow drops queued work and interrupts the running task.
    this.executor.shutdownNow();
    super.onDetachedFromWindow();
  }

  @Override
  public final boolean onInterceptTouchEvent(MotionEvent event) {
    // Swipes are considered only with a page to go back to, no slide running and no confirmation
    // or message overlay; otherwise the state is reset and nothing is intercepted.
    if (!this.transitioning && this.pageStack.size() > 1 && findViewWithTag("settings.confirmation") == null && findViewWithTag("settings.message") == null) {
      int action = event.getActionMasked();
      // On ACTION_DOWN the event is never intercepted, so children still get the tap; tracking
      // starts only inside the left 24 dp edge, about 66 px at density 2.75.
      if (action == 0) {
        resetSwipe();
        int width = getWidth();
        boolean animate = width > 0 && CameraMediaUtils.areAnimationsEnabled();
        if (!animate) {
          return false;
        }
        int edge = Math.round(24f * getResources().getDisplayMetrics().density);
        if (event.getX() > edge) {
          return false;
        }
        this.dragging = true;
        this.downX = event.getX();
        this.downY = event.getY();
        this.velocityTracker = VelocityTracker.obtain();
        this.velocityTracker.addMovement(event);
        return false;
      }
      if (!this.dragging && !this.swiping) {
        return false;
      }
      if (this.velocityTracker != null) {
        this.velocityTracker.addMovement(event);
      }
      if (action == 2) {
        float deltaX = event.getX() - this.downX;
        float deltaY = event.getY() - this.downY;
        // A swipe commits once the finger moves right by more than the slop and more horizontally
        // than vertically; the back page is the entry just before the top of the stack.
        if (!this.swiping && deltaX > this.touchSlop && deltaX > Math.abs(deltaY)) {
          SettingsPageView front = this.pageStack.peekLast();
          SettingsPageView back = null;
          SettingsPageView previous = null;
          Iterator iterator = this.pageStack.iterator();

          while(iterator.hasNext()) {
            SettingsPageView item = (SettingsPageView)iterator.next();
            if (item == this.pageStack.peekLast()) {
              back = previous;
              break;
            }

            previous = item;
          }

          if (front == null || back == null) {
            resetSwipe();
            return false;
          }

          this.swiping = true;
          this.frontPage = front;
          this.backPage = back;
          back.setVisibility(VISIBLE);
          back.content.refresh();
          back.setTranslationX((-Math.max(1, this.getWidth()) * 0.28f));
          back.setAlpha(0.92f);
          front.setTranslationX(0f);
          front.setAlpha(1f);
        } else if (!this.swiping && (Math.abs(deltaY) > this.touchSlop || deltaX < (-this.touchSlop))) {
          resetSwipe();
          return false;
        }

        // Returning true steals the gesture, so the children receive a cancel and later events go
        // to onTouchEvent.
        if (this.swiping) {
          this.moveSwipe(deltaX);
          return true;
        }
      } else if ((action == 1 || action == 3) && !this.swiping) {
        resetSwipe();
      }

      return this.swiping;
    } else {
      resetSwipe();
      return false;
    }
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (!this.swiping) {
      return super.onTouchEvent(event);
    } else {
      if (this.velocityTracker != null) {
        this.velocityTracker.addMovement(event);
      }

      int action = event.getActionMasked();
      if (action == 2) {
        this.moveSwipe(event.getX() - this.downX);
        return true;
      } else if (action != 1 && action != 3) {
        return true;
      } else {
        float velocity = 0f;
        if (action == 1 && this.velocityTracker != null) {
          this.velocityTracker.computeCurrentVelocity(1000);
          // Velocity is converted from px/s to dp/s by dividing by the display density.
          velocity = this.velocityTracker.getXVelocity() / Math.max(0.01f, getResources().getDisplayMetrics().density);
        }

        // Only a lift completes the pop, at 33% progress or a 900 dp/s fling; a cancel always
        // springs back.
        boolean complete = action == 1 && (this.dragProgress >= 0.33f || velocity >= 900f);
        View front = this.frontPage;
        SettingsPageView back = this.backPage;
        float startProgress = this.dragProgress;
        if (velocityTracker != null) {
          velocityTracker.recycle();
          velocityTracker = null;
        }
        // Swipe state is cleared before the settle starts, so a new gesture cannot reuse these
        // pages.
        dragging = false;
        swiping = false;
        frontPage = null;
        backPage = null;
        dragProgress = 0f;
        if (front == null || back == null) {
          return true;
        }
        transitioning = true;
        float shift = Math.max(1, getWidth());
        float remaining = complete ? (1f - startProgress) : startProgress;
        // Duration scales the remaining distance by 350 ms and clamps it to 100–280 ms: completing
        // from 0.6 takes 140 ms, a fling from 0.1 takes 280 ms, and reverting from 0.2 takes 100
        // ms.
        long duration = Math.max(100, Math.min(280, Math.round(Math.max(0f, Math.min(1f, remaining)) * 350f)));
        if (complete) {
          back.animate().translationX(0f).alpha(1f).setDuration(duration).setInterpolator(slideInterpolator).setListener(null).start();
          front.animate().translationX(shift).setDuration(duration).setInterpolator(slideInterpolator).setListener(new AnimationEndHandler(this, front, back, 1)).start();
        } else {
          back.animate().translationX((-shift * 0.28f)).alpha(0.92f).setDuration(duration).setInterpolator(slideInterpolator).setListener(null).start();
          front.animate().translationX(0f).alpha(1f).setDuration(duration).setInterpolator(slideInterpolator).setListener(new AnimationEndListener2(this, back, 1)).start();
        }

        return true;
      }
    }
  }
  // The settings root's rows open their pages through the settings actions of SettingsRunnable.
  public final void gotoLanguageSelect() {
    new SettingsRunnable(this, 13).run();
  }

  public final void gotoLatestPhotoOrderSettings() {
    new SettingsRunnable(this, 14).run();
  }

  public final void gotoManualSliderSettings() {
    new SettingsRunnable(this, 15).run();
  }

  public final void gotoVideoFocusSettings() {
    new SettingsRunnable(this, 16).run();
  }

  public final void gotoTimestampSettings() {
    new SettingsRunnable(this, 17).run();
  }

  public final void gotoPreserveSettings() {
    new SettingsRunnable(this, 18).run();
  }

  public final void gotoLabsSettings() {
    new SettingsRunnable(this, 19).run();
  }

  /**
   * The creator page is pushed directly rather than through a settings runnable.
   */
  public final void gotoCreatorProfileSettings() {
    pushCreatorPage();
  }

  public final void gotoStorageInfo() {
    new SettingsRunnable(this, 8).run();
  }

  public final void gotoDiagnostics() {
    new SettingsRunnable(this, 9).run();
  }

  public final void gotoSupport() {
    new SettingsRunnable(this, 10).run();
  }
}
