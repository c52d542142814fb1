/*
 * Outcome of one HttpRequest; on failure statusCode is -1 and httpBody is null.
 */
package net.evledex.protocols;

public class HttpRequestResult {
    int statusCode = 0;
    public Boolean success = false;
    public String httpBody;
    public String errorMessage = null;
}
