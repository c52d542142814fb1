package net.evledex.ftp.ftp;

/**
 * Connection settings of a FileTransferClient beyond host and credentials.
 */
public class AdvancedFTPSettings {

	private FTPConnectMode connectMode = FTPConnectMode.PASV;

	public FTPConnectMode getConnectMode() { return connectMode; }
	public void setConnectMode(FTPConnectMode mode) { connectMode = mode; }
}
