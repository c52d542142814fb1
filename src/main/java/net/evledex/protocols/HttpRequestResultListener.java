/*
 * Receives each finished HttpRequestResult on the main thread from onPostExecute.
 */
package net.evledex.protocols;

public interface HttpRequestResultListener {
		void processHttpRequestResult(HttpRequestResult res);
	}
