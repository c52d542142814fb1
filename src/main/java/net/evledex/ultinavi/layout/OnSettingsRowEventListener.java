/*
 * Callback contract through which a settings row reports taps, check changes and confirmed delete
 * requests.
 */
package net.evledex.ultinavi.layout;

public interface OnSettingsRowEventListener {
	public void OnSettingsRowClick( SettingsRowLayout row );
	public void OnSettingsRowCheckChanged( SettingsRowLayout row );
	public void OnSettingsRowDelete( SettingsRowLayout row );
}
