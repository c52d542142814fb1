/*
 * Lets the user pick a server and then a campaign on it. Servers come from
 * MetpexServersCDS.localServers, filtered by UserSettings. Tapping a server clears the shared
 * campaign collection and starts loading that server's campaigns, and the collection reports back
 * through metpexCampaignsCollectionfinished. refreshData rebuilds the campaign section from the
 * selection, fetching and result state. Tapping a campaign puts the server ID, campaign key and
 * campaign name into resultData and closes the form through rightButtonPressed.
 */
package net.evledex.surveys;

import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;

public class MetpexServerSelectorActivity extends TableViewActivity implements MetpexCampaignsCollectionListener {
    private GroupedTableDataSection secServers, secCampaigns;

    /**
     * The row that gets the green check mark in refreshData; set together with selectedServer.
     */
    private GroupedTableDataItem selectedServerItem = null;

    private MetpexServer selectedServer = null;
    /**
     * One collection reused for every server; it is cleared before each load so campaigns of a
     * previous server never show.
     */
    private MetpexCampaignsCollection selectedServerCampaigns = new MetpexCampaignsCollection();
    /**
     * True from the start of a load until the finished callback; while set, a single "fetching"
     * row is shown.
     */
    private boolean fetchingCampaigns = false;

    public String selectedServerID = null;
    public String selectedCampaignKey = null;
    public String selectedCampaignName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setButtonLeftText(R.string.metpex_button_cancel);
        setButtonRightVisible(false);
        setMainTitle(R.string.title_activity_metpex_server_selector);

        MetpexServersCDS servers = MetpexServersCDS.localServers;

        secServers = tableData.addSection(R.string.metpex_serverselector_servers_header, R.string.metpex_serverselector_servers_footer, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

        for (MetpexServer server : servers) {
            // Only servers enabled in the user settings are listed.
            if (UserSettings.getMetpexSelectedServer(server.ID)) {
                String name = String.format("%s", server.Name);
                String desc = String.format("%s (Language: %s)", server.Country, server.Language);
                GroupedTableDataItem serverItem = secServers.addSimpeItem(name, desc, 0, true);
                serverItem.rightImageRes = 0;
                // The row keeps its server so the click handler can tell server rows from campaign
                // rows by class.
                serverItem.userData = server;
            }
        }

        // With exactly one server it is selected at once. secCampaigns does not exist yet, so
        // refreshData returns early and the campaign rows appear later.
        if (secServers.count() == 1) {
            this.serverItemPressed(secServers.itemAt(0));
        }

        secCampaigns = tableData.addSection(R.string.metpex_serverselector_campaigns_header, R.string.metpex_serverselector_campaigns_footer, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

        // Routes the end of each campaign load to this activity.
        selectedServerCampaigns.delegate = this;
    }

    /**
     * The campaign section shows nothing without a selected server, one "fetching" row while
     * loading, one empty-text row for zero campaigns, and otherwise one row per campaign.
     */
    private void refreshData() {
        if (secServers == null) {
            return;
        }
        if (secCampaigns == null) {
            return;
        }

        secCampaigns.empty();

        // Remove check mark in all servers
        for (GroupedTableDataItem serverItem : secServers.mItemsList) {
            serverItem.rightImageRes = 0;
        }

        if (selectedServer != null) {
            // Mark the selected server
            selectedServerItem.rightImageRes = R.drawable.check_mark_green;

            if (fetchingCampaigns) {
                secCampaigns.addSimpeItem(R.string.metpex_servers_fetching_text, 0, 0, false);
            } else {
                if (selectedServerCampaigns.count() == 0) {
                    secCampaigns.addSimpeItem(R.string.metpex_servers_empty_text, 0, 0, false);
                } else {
                    for (MetpexCampaign campaignItem : selectedServerCampaigns) {
                        GroupedTableDataItem item = secCampaigns.addSimpeItem(campaignItem.Name, null, 0, false);
                        item.userData = campaignItem;

                        // Links each campaign back to its row.
                        campaignItem.tag = item;
                    }
                }
            }
        }

        reloadData();
    }

    @Override
    public void metpexCampaignsCollectionfinished(MetpexCampaignsCollection metpexCampaignsCollection, MetpexCampaignsCollectionListener.MetpexCampaignsCollectionDelegateFinishStatus status) {
        // The status is not examined; the rows show whatever the collection holds once loading
        // ends.
        fetchingCampaigns = false;
        refreshData();
    }

    void serverItemPressed(GroupedTableDataItem item) {
        // The exact class is compared, so only MetpexServer itself matches.
        if (item.userData.getClass() == MetpexServer.class) {
            selectedServerItem = item;
            selectedServer = (MetpexServer) item.userData;

            selectedServerCampaigns.clear();
            selectedServerCampaigns.loadFromServer(selectedServer.campaignsURI);
            fetchingCampaigns = true;
            refreshData();
        }
    }

    @Override
    public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {
        super.OnGroupedTableDataSectionItemClick(section, item);

        if (item.userData != null) {
            if (item.userData.getClass() == MetpexServer.class) {
                serverItemPressed(item);
            } else if (item.userData.getClass() == MetpexCampaign.class) {
                MetpexCampaign campaign = (MetpexCampaign) item.userData;

                // selectedServer is set whenever campaign rows exist, because refreshData builds
                // them only after a server is selected.
                selectedServerID = this.selectedServer.ID;
                selectedCampaignKey = campaign.Key;
                selectedCampaignName = campaign.Name;

                resultData.putExtra("selectedServerID", selectedServerID);
                resultData.putExtra("selectedCampaignKey", selectedCampaignKey);
                resultData.putExtra("selectedCampaignName", selectedCampaignName);

                // The right button is hidden in this form, but its handler is used to close the
                // form with the result; it runs on the UI thread.
                runOnUiThread(new rightButtonPressedRunner());
            }
        }
    }

    /**
     * Runnable that calls rightButtonPressed for runOnUiThread.
     */
    class rightButtonPressedRunner implements Runnable {
        @Override
        public void run() {
            rightButtonPressed();
        }
    }
}
