package net.evledex.ftp.ftp;

/**
 * Thrown when the FTP server answers a command with an error reply.
 * 
 */
public class FTPException extends Exception
{
	/**
	 * Constructor
	 *
	 * @param reply The server's reply
	 */
	public FTPException(String reply)
	{
		super(reply);
	}
}
