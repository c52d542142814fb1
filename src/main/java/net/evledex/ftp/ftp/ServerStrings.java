package net.evledex.ftp.ftp;

import java.util.ArrayList;

/**
 * Fragments of server replies that carry a meaning, such as an empty directory.
 * 
 */
public class ServerStrings
{
	protected final ArrayList<String> strings = new ArrayList<String>();

	/**
	 * @param string Fragment to add
	 */
	public void add(String string)
	{
		strings.add(string);
	}
}
