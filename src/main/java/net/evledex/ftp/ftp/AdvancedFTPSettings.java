package net.evledex.ftp.ftp;

/**
 * FTP settings of a FileTransferClient beyond host, user and password.
 * 
 */
public class AdvancedFTPSettings
{
	FTPConnectMode connectMode = FTPConnectMode.PASV;

	public void setConnectMode(FTPConnectMode mode)
	{
		connectMode = mode;
	}
}
