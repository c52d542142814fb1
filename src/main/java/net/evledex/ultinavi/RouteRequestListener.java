/*
 * Callbacks that a route job invokes on the UI thread.
 */
package net.evledex.ultinavi;

public interface RouteRequestListener
{
    void onRouteRequestFinished(RouteRequestResult result);
    void onRouteRequestProgress(RouteRequestProgress progress);
}
