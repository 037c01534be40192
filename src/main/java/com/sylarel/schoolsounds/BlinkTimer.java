/*
 * Repeating toggle driven by a Handler bound to the looper of the creating thread. task runs the
 * given toggle and then, while blinking is true, posts itself again after interval milliseconds.
 */
package com.sylarel.schoolsounds;

import android.os.Handler;

/**
 * Runs a toggle every interval while blinking; the owner posts task once and clears blinking to
 * stop it.
 */
public class BlinkTimer {

    public final Handler handler = new Handler();

    public final long interval = 500L;

    public boolean blinking;

    public final Runnable task;

    public BlinkTimer(final Runnable toggle) {
        task = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                // The flag is checked after the toggle. A run that is already posted still toggles
                // once more, then the chain stops.
                if (blinking) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
