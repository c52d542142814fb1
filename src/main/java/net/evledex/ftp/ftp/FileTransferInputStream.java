package net.evledex.ftp.ftp;

import java.io.InputStream;

/**
 * Stream that reads a remote file.
 * 
 */
public abstract class FileTransferInputStream extends InputStream
{
	protected String remoteFile;

	/**
	 * @return Path to the remote file
	 */
	public String getRemoteFile()
	{
		return remoteFile;
	}
}
