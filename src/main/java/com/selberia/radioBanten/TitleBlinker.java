/*
 * Drives a repeating tick on the main looper, which the owner starts and stops through the public
 * fields.
 */
package com.selberia.radioBanten;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action every intervalMillis on the main thread. The owner starts it by posting runnable
 * on handler and setting running; it stops it by removing runnable from handler and clearing
 * running. Each tick runs the given action and then posts itself again while running is true.
 */
public class TitleBlinker {

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final Runnable runnable;
    /**
     * Read at every tick, so a change takes effect from the next post.
     */
    public long intervalMillis = 500;
    public boolean running;

    public TitleBlinker(final Runnable action) {
        // The same instance reposts itself, so handler.removeCallbacks(runnable) cancels the
        // pending tick.
        runnable = new Runnable() {
            @Override
            public void run() {
                // A null action still keeps the loop going while running is true.
                if (action != null) {
                    action.run();
                }
                // Checked after the action, so clearing running stops the loop at the next tick.
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
