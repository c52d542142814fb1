/*
 * Callback a CurrentState sends once a fetched state is saved.
 */
package net.evledex.ultinavi.social.models;

public interface CurrentStateListener {
	public void currentStateUpdatedFromCloud(CurrentState currentState);
}
