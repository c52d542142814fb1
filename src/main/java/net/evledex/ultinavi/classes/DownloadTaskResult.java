package net.evledex.ultinavi.classes;

import java.io.File;

/**
 * success only when the whole body was written to targetFile; a cancelled download has
 * cancelled set and success cleared. tag and targetFile are those of the params.
 */
public class DownloadTaskResult {
	public boolean success = false;
	public boolean cancelled = false;
	public String errorMessage = null;
	public int tag = 0;
	public File targetFile = null;
}
