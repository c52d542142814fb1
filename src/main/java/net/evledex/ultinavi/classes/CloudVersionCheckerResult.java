package net.evledex.ultinavi.classes;

/**
 * Outcome of a cloud version check: on success the latest version the cloud knows, else the error text.
 */
public class CloudVersionCheckerResult {
	public boolean success = false;
	public CloudVersionInfo cloudVersionInfo = null;
	public String message = null;
}
