/*
 * Receives the client's result: the response body, or null when the request failed.
 */
package net.evledex.surveys;

public interface MetpexWSClientListener {
	public void metpexWSClientReturnedXml(MetpexWSClient sender, String xml);
}
