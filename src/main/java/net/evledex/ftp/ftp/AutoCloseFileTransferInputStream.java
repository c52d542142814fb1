package net.evledex.ftp.ftp;

import java.io.IOException;

class AutoCloseFileTransferInputStream extends FileTransferInputStream
{
	/**
	 * Reference to the stream
	 */
	private FileTransferInputStream inStr;
	
	/**
	 * Reference to the server client that initiated the
	 * input stream.
	 */
	private FileTransferClientInterface client;
	
	/**
	 * Constructor
	 *
	 * @param inStr Stream
	 * @param client Client instance
	 */
	public AutoCloseFileTransferInputStream(FileTransferInputStream inStr,
	                                        FileTransferClientInterface client)
	{
		super();
		this.inStr  = inStr;
		this.client = client;
	}

	/**
	 * @see java.io.InputStream#read()
	 */
	@Override
	public int read()
	        throws IOException
	{
		return inStr.read();
	}
	
	/**
	 * @see FileTransferInputStream#getRemoteFile()
	 */
	@Override
	public String getRemoteFile()
	{
		return inStr.getRemoteFile();
	}
	
	/**
	 * @see java.io.InputStream#available()
	 */
	@Override
	public int available()
	        throws IOException
	{
		return inStr.available();
	}
	
	/**
	 * Closes the input stream and disconnects the client.
	 *
	 * @exception IOException if the stream could not be closed or the client
	 *            could not be disconnected
	 */
	@Override
	public void close()
	        throws IOException
	{
		try {
			inStr.close();
		} finally {
			try {
				client.disconnect(true);
			} catch (Throwable t) {
				throw new IOException(t.getMessage());
			}
		}
	}
	
	/**
	 * Marks the current position in this input stream. A subsequent call to
	 * the reset method repositions this stream at the last marked position so
	 * that subsequent reads re-read the same bytes.
     * <p>
     * The readLimit arguments tells this input stream to allow that many bites
     * to be read before the mark position becomes invalid.
	 *
	 * @param readLimit Invalidation value
	 *
	 * @see #reset()
	 */
	@Override
	public synchronized void mark(int readLimit)
	{
		inStr.mark(readLimit);
	}
	
	/**
	 * Tests if this input stream supports the mark and reset methods.
	 *
	 * @return true if this stream instance supports the mark and reset methods;
	 *         false otherwise.
	 */
	@Override
	public boolean markSupported()
	{
		return inStr.markSupported();
	}
	
	/**
	 * Reads up to len bytes of data from the input stream into an array of
	 * bytes. An attempt is made to read as many as len bytes, but a smaller
	 * number may be read, possibly zero.
	 * <p>
	 * This method blocks until input data is available, end of file is
	 * detected, or an exception is thrown.
	 *
	 * @param b byte [] byte array to read into.
	 * @param off int starting offset of data.
	 * @param len int maximum number of bites read.
	 * @return The total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of the stream has been reached.
	 * @exception  IOException If the first byte cannot be read for any reason
	 * other than the end of the file, if the input stream has been closed, or
	 * if some other I/O error occurs.
	 *
	 * @exception  NullPointerException  if b is null.
	 * @exception  IndexOutOfBoundsException  if off is negative, len is
	 *             negative, or len is greater than b.length - off
	 *
	 * @see java.io.InputStream#read(byte [])
	 */
	@Override
	public int read(byte[] b, int off, int len)
	        throws IOException
	{
		return inStr.read(b, off, len);
	}
	
	/**
	 * Reads some number of bytes from the input stream and stores them into
	 * the buffer array b. The number of bytes actually read is returned as an
	 * integer.
	 *
	 * @param b byte [] byte array to read into.
	 *
	 * @return The total number of bytes read into the buffer, or -1 if there is
	 *         no more data because the end of the stream has been reached.
	 *
	 * @exception  IOException If the first byte cannot be read for any reason
	 *             other than the end of the file, if the input stream has been
	 *             closed, or if some other I/O error occurs.
	 *
	 * @exception  NullPointerException  if b is null.
	 *
	 * @see java.io.InputStream#read(byte[])
	 */
	@Override
	public int read(byte[] b)
	        throws IOException
	{
		return inStr.read(b);
	}
	
	/**
	 * Repositions this stream to the position at the time the mark method was
	 * last called on this input stream.
	 * <p>
	 * Stream marks are intended to be used in situations where you need to read
	 * ahead a little to see what's in the stream. Often this is most easily
	 * done by invoking some general parser. If the stream is of the type
	 * handled by the parse, it just chugs along happily. If the stream is not
	 * of that type, the parser should toss an exception when it fails, which,
	 * if it happens within readlimit bytes, allows the outer code to reset the
	 * stream and try another parser.
	 *
	 * @exception IOException if the stream has not been marked or if the mark
	 *  has been invalidated.
	 *
	 * @see #mark(int)
	 */
	@Override
	public synchronized void reset()
	        throws IOException
	{
		inStr.reset();
	}
	
	/**
	 * Skips over and discards n bytes of data from this input stream. The skip
	 * method may, for a variety of reasons, end up skipping over some smaller
	 * number of bytes, possibly 0. This may result from any of a number of
	 * conditions; reaching end of file before n bytes have been skipped is only
	 * one possibility. The actual number of bytes skipped is returned. If n is
	 * negative, no bytes are skipped.
	 *
	 * @param n int number of bytes to be skipped.
	 * @return The actual number of bytes skipped.
	 *
	 * @exception  IOException  if stream does not support seek, or if some
	 * other I/O error occurs.
	 */
	@Override
	public long skip(long n)
	        throws IOException
	{
		return inStr.skip(n);
	}
	
	/**
	 * Checks whether the input stream is equal to the given object.
	 *
	 * @return Whether the input stream is equal to the given object
	 */
	@Override
	public boolean equals(Object o)
	{
		return inStr.equals(o);
	}
	
	/**
	 * Hashvalue for this input stream.
	 *
	 * @return The hashvalue
	 */
	@Override
	public int hashCode()
	{
		return inStr.hashCode();
	}
	
	/**
	 * String representation of the underlying stream
	 *
	 * @return The string representation of the underlying stream
	 */
	@Override
	public String toString()
	{
		return inStr.toString();
	}
}
