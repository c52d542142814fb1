package net.evledex.ftp.ftp;

/**
 * Callback interface for getting PORT and PASV IP endppoints and redirect them, for example to a proxy.
 * 
 */
public interface DataChannelCallback {
	
	public IPEndpoint onPASVResponse(IPEndpoint ep);
	public IPEndpoint onPORTCommand(IPEndpoint ep);
}
