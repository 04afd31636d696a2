/*
 * Creates threads whose name and settings depend on kind. Kinds 0 and 1 give named daemon threads,
 * which do not keep the JVM alive. Every other kind gives a non-daemon thread at priority 6, one
 * above the normal priority of 5.
 */
package app.camera;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
    public final int kind;

    public NamedThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable runnable) {
        switch (kind) {
            case 0:
                Thread oaidThread = new Thread(runnable, "mm-domestic-oaid");
                oaidThread.setDaemon(true);
                return oaidThread;
            case 1:
                Thread contactThread = new Thread(runnable, "mm-support-contact");
                contactThread.setDaemon(true);
                return contactThread;
            default:
                Thread thread = new Thread(runnable, "MMVideoFilter");
                thread.setPriority(6);
                return thread;
        }
    }
}
