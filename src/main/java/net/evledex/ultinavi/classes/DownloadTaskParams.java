package net.evledex.ultinavi.classes;

import java.io.File;

/**
 * What DownloadTask fetches: url is read with GET and written to targetFile; tag (101 map, 102
 * voice) comes back in the progress and the result.
 */
public class DownloadTaskParams {
	public String url = null;
	public File targetFile = null;
	public int tag = 0;
}
