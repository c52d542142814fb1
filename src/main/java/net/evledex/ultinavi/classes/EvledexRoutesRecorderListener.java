/*
 * Callbacks a route recorder uses to report state changes and requested state refreshes.
 */
package net.evledex.ultinavi.classes;

public interface EvledexRoutesRecorderListener
{
	public void evledexRoutesRecorderChangedState(EvledexRoutesRecorder rr, EvledexRecorderBase.EvledexRecorderState state);
	public void evledexRoutesRecorderStateUpdate(EvledexRoutesRecorder rr, EvledexRecorderBase.EvledexRecorderState state);
}
