package net.evledex.ftp.ftp;

import java.io.OutputStream;

/**
 * Stream that writes a remote file.
 * 
 */
public abstract class FileTransferOutputStream extends OutputStream
{
	protected String remoteFile;

	protected long size = 0;

	/**
	 * @return Path to the remote file
	 */
	public String getRemoteFile()
	{
		return remoteFile;
	}

	/**
	 * @return The number of bytes written so far
	 */
	public long getBytesTransferred()
	{
		return size;
	}
}
