package net.evledex.ftp.ftp;

/**
 * Active or passive data connections.
 */
public enum FTPConnectMode { ACTIVE, PASV }
