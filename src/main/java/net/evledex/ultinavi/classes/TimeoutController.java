package net.evledex.ultinavi.classes;

import android.os.Handler;

/**
 * Counts down once per second on a Handler, and notifies the delegate once when the countdown runs
 * out. new Handler() binds to the constructing thread's Looper, so that thread needs one.
 */
public class TimeoutController {

    private int secondsRemaining = 0;
    public TimeoutControllerListener delegate = null;
    public int timeoutSeconds = 10;
    public boolean hasTimedOut = false;

    private final Handler tickHandler = new Handler();

    public TimeoutController(int timeoutSeconds)
    {
        this.hasTimedOut = false;
        this.timeoutSeconds = timeoutSeconds;
        reset();
        // Ticking starts at construction. A delegate set afterwards still receives the callbacks.
        performOnTickAfter(1.0);
    }

    public void reset()
    {
        // Reset is reported only when it ends a timed-out state. Resetting a running countdown is
        // silent.
        boolean wasTimedOut = hasTimedOut;
        if (hasTimedOut && (delegate != null))
            delegate.timeoutControllerHasBeenReset(this);

        hasTimedOut = false;
        secondsRemaining = timeoutSeconds;
        if (wasTimedOut)
        {
            tickHandler.removeCallbacksAndMessages(null);
            performOnTickAfter(1.0);
        }
    }

    public void forceTimeout()
    {
        // Guarded so the delegate hears about a timeout only once. The next tick sees hasTimedOut
        // and stays quiet.
        if (!hasTimedOut)
        {
            hasTimedOut = true;
            secondsRemaining = 0;
            if (delegate != null)
                delegate.timeoutControllerHasTimedOut(this);
        }
    }
    private void performOnTickAfter(double seconds)
    {
        tickHandler.postDelayed(new Runnable(){ public void run() {
            onTick(); }}, (long) (seconds*1000));
    }

    private void onTick()
    {
        // The timeout fires on the tick after the count reaches 0. With timeoutSeconds = 10 that
        // is about 11 s after reset, plus up to 1 s more because resetting a running countdown
        // does not realign ticks.
        if (secondsRemaining <= 0) {
            if (!hasTimedOut) {
                hasTimedOut = true;
                if (delegate != null)
                    delegate.timeoutControllerHasTimedOut(this);
            }
        }
        else {
            secondsRemaining--;
        }

        // Reschedules itself only while not timed out; reset restarts the loop after a timeout.
        if (!hasTimedOut)
            performOnTickAfter(1.0);
    }
}
