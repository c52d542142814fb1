/*
 * Callback a RouteReplayer uses to report each replayed location with the kilometers depleted, and
 * each change of its state.
 */
package net.evledex.ultinavi.classes;

import android.location.Location;

public interface RouteReplayerDelegate {

	public abstract void routeReplayerLocationUpate(RouteReplayer replayer, Location location, double kilometersDepleted);

	public abstract void routeReplayerChangedState(RouteReplayer replayer, RouteReplayer.RouteReplayerStateTypes state);

}
