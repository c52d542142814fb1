package net.evledex.ftp.ftp;

/**
 * Callback interface for listing DirectoryListArgument objects as they are received.
 * 
 */
public interface DirectoryListCallback {

	public void listDirectoryEntry(DirectoryListArgument entry);
	
}
