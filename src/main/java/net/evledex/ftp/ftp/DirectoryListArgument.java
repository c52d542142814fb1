package net.evledex.ftp.ftp;

/**
 * One entry of a directory listing, handed to a DirectoryListCallback.
 * 
 */
public class DirectoryListArgument
{
}
