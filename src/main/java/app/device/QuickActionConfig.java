package app.device;

import android.app.Activity;

import com.mm.camera.R;

import java.util.concurrent.atomic.AtomicBoolean;

import app.editor.OutputPreviewView;
import app.editor.StudioTaskRunnable;

/**
 * The Image Studio's output step for one history entry: where its work runs (executor, handler),
 * what it shows (outputView) and reports to (callbacks), and the state of its export. The step's
 * tasks are StudioTaskRunnable's actions; cancelled is set once the step is left, cancelFlag stops
 * a running export.
 */
public final class QuickActionConfig {
    public final Object activity;
    public final Object entry;
    public final Object store;
    public final Object executor;
    public final Object handler;
    public final Object outputView;
    public final Object callbacks;
    public final Object cancelFlag = new AtomicBoolean(false);
    /** The preview handed over by the workspace; taken once by the load. */
    public Object cachedBitmap;
    public boolean cancelled;
    public boolean closed;
    /** The output settings last chosen in the output view (ExportOptions). */
    public Object outputOptions;
    /** Told the chosen settings as JSON (app.editor.ValueCallback), when set. */
    public Object resultListener;

    public QuickActionConfig(Object activity, Object entry, Object store, Object executor, Object handler,
            Object outputView, Object callbacks, Object cachedBitmap) {
        this.activity = activity;
        this.entry = entry;
        this.store = store;
        this.executor = executor;
        this.handler = handler;
        this.outputView = outputView;
        this.callbacks = callbacks;
        this.cachedBitmap = cachedBitmap;
    }

    /** Starts an export: clears an earlier cancel, shows the progress hint and schedules the work. */
    public static void start(QuickActionConfig config) {
        if (config.cancelled || config.closed) return;
        ((AtomicBoolean) config.cancelFlag).set(false);
        ((OutputPreviewView) config.outputView).showHint(
                ((Activity) config.activity).getString(R.string.studio_output_exporting), true);
        new StudioTaskRunnable(config, 0).run();
    }
}
