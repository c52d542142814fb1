package net.evledex.ftp.ftp;

import java.io.IOException;
import java.text.ParseException;

/**
 * FTP client: connect with host and credentials, list and change directories, download files.
 * Skeleton: connecting is not implemented yet, so connect() fails with an FTPException.
 */
public class FileTransferClient {

	private String remoteHost, userName, password;
	private final AdvancedFTPSettings advancedSettings = new AdvancedFTPSettings();

	public void setRemoteHost(String host) { remoteHost = host; }
	public void setUserName(String user) { userName = user; }
	public void setPassword(String pass) { password = pass; }
	public AdvancedFTPSettings getAdvancedFTPSettings() { return advancedSettings; }

	public void connect() throws FTPException, IOException {
		throw new FTPException("FTP client not implemented: cannot connect to " + remoteHost);
	}

	public String getRemoteDirectory() throws FTPException, IOException {
		throw new FTPException("not connected");
	}

	public void changeDirectory(String dir) throws FTPException, IOException {
		throw new FTPException("not connected");
	}

	public FTPFile[] directoryList() throws FTPException, IOException, ParseException {
		throw new FTPException("not connected");
	}

	public void downloadFile(String localPath, String remoteFile, WriteMode mode) throws FTPException, IOException {
		throw new FTPException("not connected");
	}

	public void disconnect() throws FTPException, IOException {
	}
}
