package net.evledex.ftp.ftp;

/**
 * The IP address and port of a data channel, as given by a PASV reply or a PORT command.
 * 
 */
public class IPEndpoint
{
}
