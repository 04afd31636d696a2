package app.sheet;

import app.camera.core.WorkflowHolder;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.Toast;

import app.camera.CameraAssistSettings;
import app.camera.CaptureStyleSettingsView;
import app.camera.ImagePagerView;
import app.camera.MigrationTarget;
import app.camera.SettingsStore;
import app.camera.StorageInfo;
import app.text.TextRef;
import app.editor.ColorSwatchBar;
import app.editor.EditSession;
import app.editor.PhotoEditorView;

import java.util.List;

/**
 * The app's posted page, scroll and selection steps: each kind is one continuation handed to a
 * view, a thread or a button, with its owner (target), an int (arg) and, for the status form, a
 * message.
 */
public class PageSwitchRunnable implements Runnable {
    public final Object target;
    public final int arg;
    public final int kind;
    public final String message;

    public PageSwitchRunnable(Object target, int arg, int kind) {
        this.target = target;
        this.arg = arg;
        this.kind = kind;
        this.message = null;
    }

    /** The migration status line: shows message on the receiver's page for attempt index. */
    public PageSwitchRunnable(MigrationTarget target, int index, String message) {
        this.target = target;
        this.arg = index;
        this.kind = -1;
        this.message = message;
    }

    @Override
    public void run() {
        switch (kind) {
            case -1: {
                MigrationTarget migration = (MigrationTarget) target;
                // Only the current attempt may change the status line.
                if (arg == migration.activity.attemptCounter.get()) {
                    StorageInfo state = migration.activity.progressView.state;
                    state.rangeEnd = new TextRef(0, message);
                    migration.activity.progressView.refresh();
                }
                return;
            }
            case 2:
                // The recording finished; the camera screen leaves its recording state.
                ((com.mm.camera.MainActivity) target).onRecordingFinished(arg);
                return;
            case 3:
                // After activation: starts the WeChat authorization for binding (arg 1) or for a
                // restore (arg 2).
                ((app.camera.BillingController) target).startWechatAuthorization(arg);
                return;
            case 5: {
                // Restores a settings page's saved vertical scroll position.
                View scroll = ((app.camera.SettingsPageView) target).scrollView;
                scroll.scrollTo(0, arg);
                return;
            }
            case 6:
                // A frame arrived while one was still being rendered: the recorder is told its slot.
                ((app.camera.TextureListener) target).onFrameSkipped(arg);
                return;
            case 7: {
                // A capture style row was tapped: it becomes the capture style.
                CaptureStyleSettingsView view = (CaptureStyleSettingsView) target;
                SettingsStore store = (SettingsStore) view.closeControl;
                if (arg == 1 && !store.isNaturalNegativeRawSupported()) {
                    return;
                }
                CameraAssistSettings settings = (CameraAssistSettings) view.mode;
                settings.setOriginalCaptureStyle(CaptureStyleSettingsView.styleKeys[arg]);
                store.saveSettings(settings);
                ((WorkflowHolder) view.settingsState).notifyChanged();
                view.refresh();
                return;
            }
            case 8: {
                // The slide to a neighbour ended: that neighbour becomes the current page.
                ImagePagerView pager = (ImagePagerView) target;
                pager.animator = null;
                if (arg != 0) {
                    pager.currentIndex += arg;
                    pager.scale = 1.0f;
                    pager.panX = 0.0f;
                    pager.panY = 0.0f;
                    pager.bindPages();
                } else {
                    pager.pageOffsetX = 0.0f;
                    pager.slider.setTranslationX(0.0f);
                }
                return;
            }
            case 10: {
                MigrationTarget migration = (MigrationTarget) target;
                // The receiver switches to the transfer page once the manifest came.
                if (arg == migration.activity.attemptCounter.get()) {
                    migration.activity.progressView.showStatus(true);
                }
                return;
            }
            case 11:
                Toast.makeText((Activity) target, arg, Toast.LENGTH_LONG).show();
                return;
            case 13: {
                // Centres the selected chip of a row once the row is laid out.
                HorizontalScrollView scroll = (HorizontalScrollView) target;
                View row = scroll.getChildAt(0);
                if (!(row instanceof ViewGroup)) {
                    return;
                }
                View chip = ((ViewGroup) row).getChildAt(arg);
                if (chip == null) {
                    return;
                }
                int maxScroll = Math.max(0, row.getWidth() - scroll.getWidth());
                int x = chip.getLeft() + chip.getWidth() / 2 - scroll.getWidth() / 2;
                scroll.scrollTo(Math.max(0, Math.min(maxScroll, x)), 0);
                return;
            }
            case 15: {
                // The bar centres the swatch of this colour on its next layout.
                ColorSwatchBar bar = (ColorSwatchBar) target;
                bar.pendingScrollColor = arg;
                bar.requestLayout();
                return;
            }
            case 16: {
                // A curve channel tile was tapped: that channel is edited.
                PhotoEditorView view = (PhotoEditorView) target;
                EditSession session = view.session;
                if (session == null) {
                    return;
                }
                List channels = session.getCurveChannels();
                if (arg < 0 || arg >= channels.size()) {
                    return;
                }
                view.curveChannel = (String) channels.get(arg);
                view.updateCurveChannelTiles();
                view.updateControls();
                view.invalidate();
                return;
            }
            case 17:
            case 18:
                // Restores a saved horizontal scroll position.
                ((View) target).scrollTo(arg, 0);
                return;
            default:
                throw new IllegalStateException("Unknown page switch kind " + kind);
        }
    }
}
