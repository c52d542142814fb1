package net.evledex.ftp.ftp;

/**
 * How a download writes its local file.
 * 
 */
public enum WriteMode {
	/**
	 * The local file is truncated and written from the start
	 */
	OVERWRITE
}
