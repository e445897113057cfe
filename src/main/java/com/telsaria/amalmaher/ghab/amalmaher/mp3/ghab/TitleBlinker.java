/*
 * start posts loop on a Handler bound to the main looper. loop runs tick and posts itself again
 * while running is set. stop clears the flag and removes the pending post.
 */
package com.telsaria.amalmaher.ghab.amalmaher.mp3.ghab;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(). The screens use it
 * to blink the current time while playback is paused.
 */
public class TitleBlinker {

    private static final long INTERVAL_MILLIS = 500L;

    /**
     * Bound to the main looper, so tick always runs on the main thread, whatever thread calls
     * start.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // The flag lets a loop that was already dequeued end without posting again.
            if(running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; a second start while running changes nothing. */
    public void start() {
        if(!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    /** Stops ticking. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
