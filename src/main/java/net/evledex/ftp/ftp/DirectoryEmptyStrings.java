package net.evledex.ftp.ftp;

/**
 * Strings that indicate an empty directory when listing files there.
 *
 * @see ServerStrings
 * 
 */
public final class DirectoryEmptyStrings extends ServerStrings {
	/**
	 * Indicates an empty directory
	 */
	public static final String NO_FILES = "NO FILES";
	
	/**
	 * Indicates the directory doesn't exist
	 */
	public static final String NO_SUCH_FILE_OR_DIR = "NO SUCH FILE OR DIRECTORY";
	
	/**
	 * Indicates an empty directory
	 */
	public static final String EMPTY_DIR = "EMPTY";
	
	/**
	 * Indicated no data sets were found
	 */
	public static final String NO_DATA_SETS_FOUND = "NO DATA SETS FOUND";
	
	/**
	 * Default constructor
	 */
	public DirectoryEmptyStrings() {
		super();
		add(NO_FILES);
		add(NO_SUCH_FILE_OR_DIR);
		add(EMPTY_DIR);
		add(NO_DATA_SETS_FOUND);
	}
}
