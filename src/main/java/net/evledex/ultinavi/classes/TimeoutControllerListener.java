/*
 * Callbacks for a TimeoutController timing out and being reset after a timeout.
 */
package net.evledex.ultinavi.classes;

public interface TimeoutControllerListener {
    public void timeoutControllerHasTimedOut(TimeoutController controller);
    public void timeoutControllerHasBeenReset(TimeoutController controller);
}
