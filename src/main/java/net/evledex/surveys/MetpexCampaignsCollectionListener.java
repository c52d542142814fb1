/*
 * Callback contract for MetpexCampaignsCollection: when a server load finishes, the collection
 * passes itself and a status telling whether the request succeeded.
 */
package net.evledex.surveys;

public interface MetpexCampaignsCollectionListener {

    public enum MetpexCampaignsCollectionDelegateFinishStatus {
        MetpexCampaignsCollectionDelegateFinishStatusFailure,
        MetpexCampaignsCollectionDelegateFinishStatusSuccess,
    }

    public void metpexCampaignsCollectionfinished(MetpexCampaignsCollection campaigns, MetpexCampaignsCollectionDelegateFinishStatus status);

}
