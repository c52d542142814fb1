package net.evledex.ftp.ftp;

import java.io.IOException;

/**
 * Exception thrown when a general I/O error occurs.
 * 
 */
public class ControlChannelIOException extends IOException
{
	/**
	 * Default constructor
	 */
	public ControlChannelIOException()
	{
		super();
	}
	
	/**
	 * Constructor specifying an error message
	 *
	 * @param message Error message
	 */
	public ControlChannelIOException(String message)
	{
		super(message);
	}
}
