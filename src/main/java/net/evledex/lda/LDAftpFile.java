/*
 * Holds a remote file's name and modification time, plus a mode enum and an inner comparator that
 * orders files by modification time, earliest first.
 */
package net.evledex.lda;

import java.util.Comparator;
import java.util.Date;

public class LDAftpFile 
{
	public String name;
	public Date	modificationTime;

	public enum LDAFtpMode
	{
		LDAFtpModeUndefined,
		LDAFtpModeListing,
		LDAFtpModeFile
	};

	public class ModificationTimeComparer implements Comparator<LDAftpFile>
	{
		@Override
		public int compare(LDAftpFile f1, LDAftpFile f2) 
		{
			// Date.compareTo throws if either modification time is null.
			return f1.modificationTime.compareTo(f2.modificationTime);
		}	
	}
	
}
