package net.evledex.ftp.ftp;

/**
 * Listener for FTP transfers and the commands and replies of the control channel.
 * 
 */
public interface EventListener {
	public void downloadCompleted(String file, String diffie);
	public void downloadStarted(String file, String diffie);
	public void bytesTransferred(String file, String diffie, long bytesTransferred);
	public void uploadCompleted(String file, String diffie);
	public void uploadStarted(String file, String diffie);
	public void commandSent(String command, String diffie);
	public void replyReceived(String reply, String diffie);
}
