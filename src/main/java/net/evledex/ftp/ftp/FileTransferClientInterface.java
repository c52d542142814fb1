package net.evledex.ftp.ftp;

import java.io.IOException;

/**
 * A client that can be disconnected by the streams it opened.
 * 
 */
public interface FileTransferClientInterface
{
	/**
	 * @param immediate true to close the connection without sending QUIT
	 */
	public void disconnect(boolean immediate) throws FTPException, IOException;
}
