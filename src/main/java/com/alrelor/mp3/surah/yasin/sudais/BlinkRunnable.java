/*
 * Drives a repeating main-thread task: run() executes the task and posts itself again after 500
 * ms, so the chain goes on until stop() removes the pending post.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every BLINK_INTERVAL ms from start() until stop(); the screens
 * toggle the time label with it while playback is paused.
 */
final class BlinkRunnable implements Runnable
{
    private static final long BLINK_INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    BlinkRunnable(Runnable task)
    {
        this.task = task;
    }

    @Override
    public void run()
    {
        task.run();
        handler.postDelayed(this, BLINK_INTERVAL);
    }

    /** Runs the task now and then every BLINK_INTERVAL ms; a running blink starts over. */
    void start()
    {
        // Clearing first keeps one chain alive; otherwise a second start would add a second chain
        // and double the rate.
        handler.removeCallbacks(this);
        handler.post(this);
    }

    void stop()
    {
        handler.removeCallbacks(this);
    }
}
