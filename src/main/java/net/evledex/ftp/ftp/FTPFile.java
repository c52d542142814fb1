package net.evledex.ftp.ftp;

import java.util.Date;

/**
 * One entry of a directory listing.
 * 
 */
public class FTPFile
{
	private final org.apache.commons.net.ftp.FTPFile file;

	FTPFile(org.apache.commons.net.ftp.FTPFile file)
	{
		this.file = file;
	}

	public boolean isFile()
	{
		return file.isFile();
	}

	public String getName()
	{
		return file.getName();
	}

	/**
	 * @return The modification time the server listed
	 */
	public Date lastModified()
	{
		return file.getTimestamp().getTime();
	}
}
