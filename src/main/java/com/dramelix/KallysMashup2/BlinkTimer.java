package com.dramelix.KallysMashup2;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every interval on the main thread once its task is posted, until the task is
 * removed from the handler.
 */
public class BlinkTimer {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500L;
    final Runnable task;
    boolean running;

    public BlinkTimer(final Runnable blink) {
        task = new Runnable() {
            @Override
            public void run() {
                blink.run();
                handler.postDelayed(this, interval);
            }
        };
    }
}
