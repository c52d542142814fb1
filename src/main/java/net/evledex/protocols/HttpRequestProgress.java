/*
 * Empty progress type filling the AsyncTask slot; HttpRequest never publishes progress.
 */
package net.evledex.protocols;

public class HttpRequestProgress {}
