package net.evledex.ultinavi.classes;

/**
 * Receives the outcome of CloudVersionChecker.check, on the UI thread.
 */
public interface CloudVersionCheckerListener {
	void CloudVersionCheckerResult(CloudVersionChecker checker, CloudVersionCheckerResult result);
}
