package com.almedor.be_npero;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task every interval on the main thread for as long as running is set. Its owner starts
 * it by posting runnable once and stops it by removing runnable's callbacks.
 */
final class Blinker {
    /**
     * The owner clears this to stop the reposting after the current run.
     */
    boolean running;
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable runnable;

    Blinker(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task, so a run already posted still runs the task once after
                // running is cleared.
                if (running) {
                    // Reposts itself, so the period is 500 ms plus the time the task takes.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
