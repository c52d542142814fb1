package net.evledex.ultinavi.util;

/**
 * Passed to evledexLoggerCreateNewFile; recordFile stays null until assigned.
 */
public class evledexLoggerCreateNewFileResult {
	public String recordFile = null;
}
