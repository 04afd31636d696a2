/*
 * Makes daemon threads so they never keep the JVM alive; each is named by a fixed prefix and the
 * next value of a shared counter.
 */
package app.camera;

import q2.Diagnostics;
import java.util.concurrent.ThreadFactory;

public final class DaemonThreadFactory implements ThreadFactory {
    @Override // java.util.concurrent.ThreadFactory
    public final Thread newThread(Runnable runnable) {
        Thread thread = new Thread(runnable, "MMRawRow-" + Diagnostics.activeTasks.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
