package net.evledex.ftp.ftp;

import java.util.Date;

/**
 * One entry of a remote directory listing.
 */
public class FTPFile {

	private final String name;
	private final boolean file;
	private final Date lastModified;

	public FTPFile(String name, boolean file, Date lastModified) {
		this.name = name;
		this.file = file;
		this.lastModified = lastModified;
	}

	public String getName() { return name; }
	public boolean isFile() { return file; }
	public Date lastModified() { return lastModified; }
}
