package net.evledex.ftp.ftp;

/**
 * How a download treats an existing local file.
 */
public enum WriteMode { OVERWRITE, APPEND, RESUME }
