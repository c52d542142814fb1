package net.evledex.ultinavi.classes;

/**
 * Bytes written so far and the expected total (the Content-Length, -1 when the server sends none).
 */
public class DownloadTaskProgress {
	public long sofar = 0;
	public long total = 0;
	public int tag = 0;
}
