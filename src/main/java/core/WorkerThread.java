/*
 * Keeps one shared HandlerThread for tag work; getInstance() may hand back an unstarted thread,
 * whose handler stays null until start() is called.
 */
package core;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The one background thread that talks to the tag; its handler can be used as soon as start()
 * returns.
 */
public class WorkerThread extends HandlerThread {
    private static WorkerThread instance;

    public Handler handler;

    private WorkerThread() {
        super("WorkerThread");
    }

    /**
     * A thread that has ended is replaced, so a new activity always gets a usable one.
     */
    public static synchronized WorkerThread getInstance() {
        if (instance == null || instance.getState() == State.TERMINATED) {
            instance = new WorkerThread();
        }
        return instance;
    }

    @Override
    public synchronized void start() {
        super.start();
        // getLooper() waits until the started thread has its looper, so the handler is ready when
        // start() returns; starting the same thread twice throws from Thread.start().
        handler = new Handler(getLooper());
    }
}
