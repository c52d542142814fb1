/*
 * Empty progress marker passed from a route job to its listener.
 */
package net.evledex.ultinavi;

public class RouteRequestProgress
{
    public RouteRequestProgress() { }
}
