/*
 * Counts of servers added, removed and updated, as returned by MetpexServersCDS.checkNewServers.
 */
package net.evledex.surveys;

public class MetpexServerUpdateResult {
    public int numOfNew = 0;
    public int numOfDeleted = 0;
    public int numOfUpdated = 0;

    public Boolean hasAnyChange() {
        return numOfNew > 0 ||
                numOfDeleted > 0 ||
                numOfUpdated > 0;
    }
}
