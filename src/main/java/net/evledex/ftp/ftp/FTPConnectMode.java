package net.evledex.ftp.ftp;

/**
 * How the data channel is opened: by the client (PASV) or by the server (ACTIVE).
 * 
 */
public enum FTPConnectMode {
	ACTIVE,
	PASV
}
