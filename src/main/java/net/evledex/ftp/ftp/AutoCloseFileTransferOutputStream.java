package net.evledex.ftp.ftp;

import java.io.IOException;

class AutoCloseFileTransferOutputStream extends FileTransferOutputStream
{
	/**
	 * Reference to the stream
	 */
	private FileTransferOutputStream outStr;
	
	/**
	 * Reference to the server client that initiated the
	 * output stream.
	 */
	private FileTransferClientInterface client;
	
	/**
	 * Constructor
	 *
	 * @param outStr Stream
	 * @param client Client Instance
	 */
	public AutoCloseFileTransferOutputStream(FileTransferOutputStream outStr,
            FileTransferClientInterface client) {
		super();
		this.outStr = outStr;
		this.client = client;
	}
	
	/**
	 * @see FileTransferOutputStream#write(int)
	 */
	@Override
	public void write(int c)
	        throws IOException
	{
		outStr.write(c);
	}
	
	
	/**
	 * @see FileTransferOutputStream#write(byte[], int,
	 *      int)
	 */
	@Override
	public void write(byte[] bytes, int off, int len)
	        throws IOException
	{
		outStr.write(bytes, off, len);
	}
	
	
	/**
	 * Returns the file being written to by this output stream.
	 *
	 * @return Path to the remote file
	 */
	@Override
	public String getRemoteFile()
	{
		return outStr.getRemoteFile();
	}
	
	/**
	 * Closes the output stream and disconnects the client.
	 *
	 * @exception IOException if the stream could not be closed or the client
	 *            could not be disconnected
	 */
	@Override
	public void close()
	        throws IOException
	{
		try {
			outStr.close();
		} finally {
			try {
				client.disconnect(true);
			} catch (Throwable t) {
				throw new IOException(t.getMessage());
			}
		}
	}
	
	/**
	 * Flushes the stream.
	 *
	 * @exception IOException if an I/O error occurs
	 */
	@Override
	public void flush()
	        throws IOException
	{
		outStr.flush();
	}
	
	/**
	 * @see FileTransferOutputStream#write(byte[])
	 */
	@Override
	public void write(byte[] bytes)
	        throws IOException
	{
		outStr.write(bytes);
	}
	
	/**
	 * Returns the number of bytes transfered between this output stream and the
	 * data socket.
	 *
	 * @return The number of bytes transferred
	 */
	@Override
	public long getBytesTransferred() {
		return outStr.getBytesTransferred();
	}
	
	/**
	 * Checks whether the output stream is equal to the given object.
	 *
	 * @return Whether the output stream is equal to the given object
	 */
	@Override
	public boolean equals(Object o)
	{
		return outStr.equals(o);
	}
	
	
	/**
	 * Hashvalue for this output stream.
	 *
	 * @return The hashvalue
	 */
	@Override
	public int hashCode()
	{
		return outStr.hashCode();
	}
	
	/**
	 * String representation of the underlying stream
	 *
	 * @return The string representation of the underlying stream
	 */
	@Override
	public String toString()
	{
		return outStr.toString();
	}
}
