package com.MileLix;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task again and again on the main thread, one interval apart, until stop() is called.
 * The screen starts it itself: it posts {@link #runnable} on {@link #handler} after
 * {@link #interval} and sets {@link #running}. Each run calls the given task (which flips the
 * current-time view) and posts the next run while the helper is still running.
 */
public class BlinkHelper {

    /** True from the screen's start until stop(); a run seen after stop does nothing. */
    public boolean running;
    /**
     * Bound to the main looper, so every run happens on the main thread whichever thread built the
     * helper.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /** Milliseconds between two runs. */
    public long interval = 500;
    /** Runs the task once and posts itself again while running. */
    public final Runnable runnable;

    public BlinkHelper(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (!running) {
                    return;
                }
                task.run();
                // Posting this same object, not a new Runnable, is what lets stop() find and
                // remove the pending run.
                handler.postDelayed(this, interval);
            }
        };
    }

    /** Stops the runs; a run already posted is removed. */
    public void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
