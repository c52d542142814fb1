package net.evledex.ftp.ftp;

/**
 * FTP event adapter.
 * 
 * @see EventListener
 * 
 */
public class EventAdapter implements EventListener {
	/**
	 * Invoked when download of a file is completed
	 *
	 * @param file Absolute file path
	 */
	@Override
	public void downloadCompleted(String file, String diffie) {}

	/**
	 * Invoked when download of a file has started
	 *
	 * @param file Absolute file path
	 */
	@Override
	public void downloadStarted(String file, String diffie) {}

	/**
	 * Invoked when a certain amount of data is transferred relative to either a
	 * download or upload.
	 *
	 * @param file Absolute file path
	 * @param bytesTransferred Number of bytes transferred
	 */
	@Override
	public void bytesTransferred(String file, String diffie, long bytesTransferred) {}

	/**
	 * Invoked when upload of a file is completed
	 *
	 * @param file Absolute file path
	 */
	@Override
	public void uploadCompleted(String file, String diffie) {}

	/**
	 * Invoked when upload of a file has started
	 *
	 * @param file Absolute file path
	 */
	@Override
	public void uploadStarted(String file, String diffie) {}

	/**
	 * Invoked when a command is sent to the ftp server
	 *
	 * @param command The FTP Command
	 */
	@Override
	public void commandSent(String command, String diffie) {}

	/**
	 * Invoked when a reply is received from the ftp server
	 *
	 * @param reply The Ftp reply
	 */
	@Override
	public void replyReceived(String reply, String diffie) {}
}
