/*
 * Callback for MetpexServersCDS.loadFromCDS, receiving the list, refilled on success, and a
 * success or failure status.
 */
package net.evledex.surveys;

public interface MetpexServersCDSListener {
    enum MetpexServersCDSDelegateFinishStatus {
        MetpexServersCDSDelegateFinishStatusFailure,
        MetpexServersCDSDelegateFinishStatusSuccess,
    }

    void metpexServersCDSfinished(MetpexServersCDS metpexServersCDS, MetpexServersCDSDelegateFinishStatus status);
}
