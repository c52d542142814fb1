/*
 * Callback reporting that an activity ended, which button ended it, and any extra results as
 * varargs.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;

public interface ActivityFinishedDelegate {
    public enum FinishButton {
        OK,
        Save,
        Cancel,
        Left,
        Right;
    };

    public void activityFinished(Activity source, FinishButton how, Object... o);
}
