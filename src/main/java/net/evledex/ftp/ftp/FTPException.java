package net.evledex.ftp.ftp;

/**
 * An FTP server refused a command or the transfer failed.
 */
public class FTPException extends Exception {

	private static final long serialVersionUID = 6049377473218617104L;

	public FTPException(String message) {
		super(message);
	}
}
