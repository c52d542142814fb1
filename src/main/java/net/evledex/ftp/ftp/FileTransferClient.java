package net.evledex.ftp.ftp;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;

/**
 * FTP client: connects to the remote host on the FTP port (21), logs in, and lists and downloads
 * files of its working directory. The protocol is handled by Apache commons-net.
 * 
 */
public class FileTransferClient implements FileTransferClientInterface
{
	private final FTPClient ftp = new FTPClient();

	private final AdvancedFTPSettings advancedSettings = new AdvancedFTPSettings();

	private String remoteHost;

	private String userName;

	private String password;

	public void setRemoteHost(String remoteHost)
	{
		this.remoteHost = remoteHost;
	}

	public void setUserName(String userName)
	{
		this.userName = userName;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public AdvancedFTPSettings getAdvancedFTPSettings()
	{
		return advancedSettings;
	}

	/**
	 * Connects, logs in and switches to binary transfers.
	 *
	 * @exception FTPException if the server refuses the connection or the login
	 */
	public void connect() throws FTPException, IOException
	{
		ftp.connect(remoteHost);
		if (!FTPReply.isPositiveCompletion(ftp.getReplyCode()) || !ftp.login(userName, password)) {
			String reply = ftp.getReplyString();
			ftp.disconnect();
			throw new FTPException(reply);
		}
		if (advancedSettings.connectMode == FTPConnectMode.PASV)
			ftp.enterLocalPassiveMode();
		else
			ftp.enterLocalActiveMode();
		check(ftp.setFileType(FTP.BINARY_FILE_TYPE));
	}

	/**
	 * @return The working directory on the server
	 */
	public String getRemoteDirectory() throws FTPException, IOException
	{
		String dir = ftp.printWorkingDirectory();
		check(dir != null);
		return dir;
	}

	public void changeDirectory(String dir) throws FTPException, IOException
	{
		check(ftp.changeWorkingDirectory(dir));
	}

	/**
	 * Lists the working directory with MLSD, which gives exact modification times.
	 *
	 * @exception ParseException if an entry carries no readable modification time
	 */
	public FTPFile[] directoryList() throws FTPException, IOException, ParseException
	{
		org.apache.commons.net.ftp.FTPFile[] entries = ftp.mlistDir();
		check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
		FTPFile[] files = new FTPFile[entries.length];
		for (int i = 0; i < entries.length; i++) {
			if (entries[i].getTimestamp() == null)
				throw new ParseException("No modification time: " + entries[i].getName(), 0);
			files[i] = new FTPFile(entries[i]);
		}
		return files;
	}

	/**
	 * Downloads a file of the working directory.
	 *
	 * @param localPath Local file written
	 * @param remoteFile Name of the remote file
	 * @param mode How the local file is written
	 */
	public void downloadFile(String localPath, String remoteFile, WriteMode mode) throws FTPException, IOException
	{
		boolean done;
		try (OutputStream out = new FileOutputStream(localPath, false)) {
			done = ftp.retrieveFile(remoteFile, out);
		}
		check(done);
	}

	/**
	 * Logs out and closes the connection.
	 */
	public void disconnect() throws FTPException, IOException
	{
		disconnect(false);
	}

	@Override
	public void disconnect(boolean immediate) throws FTPException, IOException
	{
		try {
			if (!immediate && ftp.isConnected())
				ftp.logout();
		} finally {
			ftp.disconnect();
		}
	}

	private void check(boolean ok) throws FTPException
	{
		if (!ok)
			throw new FTPException(ftp.getReplyString());
	}
}
