/*
 * Settings screen that lists the shared LDAsourcesCollection's sources, lets the user check one
 * active source, set overlay transparency and start a data refresh. The screen registers itself as
 * the collection's listener while visible, so refresh start and finish callbacks rewrite row
 * subtitles and the refresh row. Save writes transparency and the selected source ID to
 * UserSettings. Cancel asks before discarding changes and reloads the stored settings. Tapping a
 * source opens LDASourceActivity, which receives the source through ParametersPasser; when it
 * returns RESULT_OK the list is rebuilt.
 */
package net.evledex.lda;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

import java.util.Iterator;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserSettings;

public class LDAMainActivity extends TableViewActivity  implements LDAsourcesCollectionListener {

	GroupedTableDataSection secRefresh;
	GroupedTableDataItem itemRefresh;
	
	GroupedTableDataSection secSources;
	
	GroupedTableDataSection secTransparency;
	GroupedTableDataItem itemTransparency;
	
	/**
	 * The source checked on screen, which is what Save stores; null means no source is checked.
	 */
	private LDAsource selectedSource = null;
	/**
	 * True while any source is fetching data. It stops a second refresh tap and selects the
	 * waiting title and icon for the refresh row.
	 */
	private Boolean refreshingFlag = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        
        outAnimation = R.anim.push_out_to_right;
        
		//========================================================
        
        setButtonLeftText("Cancel");
        setButtonRightText("Save");
        
        setMainTitle(R.string.title_activity_lda_main);
        
		//========================================================

        secRefresh = tableData.addSection("Refresh Data", "press the button above to refresh LDA data", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        itemRefresh = secRefresh.addSimpeItem("Refresh", null, R.drawable.icon_refresh, false);
        
		//========================================================
        
        secSources = tableData.addSection("Available LDA Sources", "select the active LDA source. Tap on a source for more details.", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

		//========================================================
        
        secTransparency = tableData.addSection("Transparency", "move the slider to select the transparency of the LDA overlays", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
        // The slider runs from 0 to 100 and starts at the stored transparency, which isDirty later
        // compares against.
        itemTransparency = secTransparency.addSlider(null, null, 0);
        
        itemTransparency.setIntValue(UserSettings.ldaLayerTransparency());
        
        itemTransparency.mSliderIsForSurveys = false;
        itemTransparency.mSliderMaxValue = 100;
        
        //========================================================
        
        selectedSource = LDAsourcesCollection.sharedInstance().activeSource();
        refreshingFlag = LDAsourcesCollection.sharedInstance().isReceivingAny();
        updateRefershButton();
        refreshSources();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
    
	@Override
	protected void onResume() {
		super.onResume();
		
		// Receives refresh callbacks only while visible; the delegate is cleared again in onPause.
		LDAsourcesCollection.sharedInstance().delegate = this;
		
		// Refreshes can finish while the screen is paused and no delegate is set, so the state is
		// read again instead of relying on missed callbacks.
		refreshingFlag = LDAsourcesCollection.sharedInstance().isReceivingAny();
		refreshSources();
		updateRefershButton();
	}

	@Override
	protected void onPause() 
	{
		super.onPause();
		
		LDAsourcesCollection.sharedInstance().delegate = null;
	}
    
	//========================================================

	void refreshSources()
	{
		// Rebuilds every row from scratch in the collection's iteration order, so calling this
		// repeatedly never duplicates rows.
		secSources.empty();
		LDAsourcesCollection collection = LDAsourcesCollection.sharedInstance();
		
		Iterator<LDAsource> iterator = collection.iterator();
	    while (iterator.hasNext())
	    {
	    	LDAsource source = iterator.next();
	    	String subTitle = String.format("%s: %s", source.summary, source.getActiveChannelSummary());
	    	
	    	// A source that is still fetching shows "refreshing ..." instead of its channel
	    	// summary.
	    	if ( source.isReceiving())
	    		subTitle = String.format("%s: refreshing ...", source.summary);
	    	
	    	GroupedTableDataItem item = secSources.addSimpeItem(source.name, subTitle, 0, false);
	    	item.setCanBeChecked(true);
	    	
	    	// Compares by reference against the collection's active source, so the check marks
	    	// follow the collection rather than the selectedSource field.
	    	boolean checkedFlag = (collection.activeSource() == source);
	    	item.setChecked(checkedFlag);
	    	
	    	// The row keeps its source so the click, check and listener handlers can find it
	    	// again.
	    	item.userData = source;
	    }
	}
	
	//========================================================

	private Boolean isDirty()
	{
		Boolean retValue = false;

	    // With no selection the ID is an empty string, and any difference from the stored ID
	    // counts as an unsaved change.
	    if ( !getSelectedSourceID().equals(UserSettings.activeLdaSourceID()))
	        return true;
	    
	    if ( UserSettings.ldaLayerTransparency() != itemTransparency.getIntValue() )
	        return true;
	    
	    return retValue;
	}

	//========================================================
	// User interaction

	private void reallyCancelledSave()
	{
	    // Reloads the stored values before closing, so changes made on this screen do not stay in
	    // the in-memory settings.
	    UserSettings.loadSettings();
	    
	    super.leftButtonPressed();
	}

	@Override
	public void leftButtonPressed() 
	{
	    Boolean saveSettings = false;
	    
	    // The dialog does not block. When changes exist, this method returns without closing, and
	    // only the Discard callback closes the screen.
	    if ( isDirty() )
	    {
	        AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        
	        builder.setTitle("Warning");
	        builder.setMessage("Do you want to discard unsaved changes?");
	        
	        builder.setPositiveButton("Discard" , new DialogInterface.OnClickListener() 
	        {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					reallyCancelledSave();
				}
	    	});
	        
	        builder.setNegativeButton("Cancel" , new DialogInterface.OnClickListener() 
	        {
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					//... do nothing
				}
	    	});
	        
	        builder.show();
	        
	        
	    }
	    else
	    {
	        saveSettings = true;
	    }
	    
	    // This is reached only when nothing changed, so the screen closes straight away.
	    if (saveSettings)
	    	super.leftButtonPressed();
	}

	@Override
	public void rightButtonPressed() 
	{
	    //update userValues
	    tableData.updateUserValues();
	    
	    // Both values are written to UserSettings before saveSettings persists them; the parent
	    // class then closes the screen.
	    UserSettings.setLdaLayerTransparency( itemTransparency.getIntValue() );

	    String selectedID = getSelectedSourceID();
	    
	    UserSettings.setActiveLdaSourceID(selectedID);
	    
	    UserSettings.saveSettings();
	    
	    super.rightButtonPressed();
	}
	
	//========================================================

	private String getSelectedSourceID()
	{
	    // Returns the ID of selectedSource, or an empty string when no source is checked.
	    String retValue = "";     
	    if ( selectedSource != null )
	    {
	        retValue = selectedSource.ID;
	    }

	    return retValue;
	}

	private void updateRefershButton()
	{
		// Switches the refresh row between its waiting and idle title and icon, then redraws the
		// table.
		if ( refreshingFlag )
		{
			itemRefresh.setTitle("Refreshing LDA data ...");
			itemRefresh.setFeatureImageId(R.drawable.icon_waitrefresh);
		}
		else
		{
			itemRefresh.setTitle("Refresh");
			itemRefresh.setFeatureImageId(R.drawable.icon_refresh);
		}

		notifyDataSetChanged();
	}

	//========================================================
	// TableView Delegate
	//========================================================

	@Override
	public void OnGroupedTableDataSectionItemClick( GroupedTableDataSection section, GroupedTableDataItem item )
	{
		// The parent handler runs first; each branch below returns once it has handled its row.
		super.OnGroupedTableDataSectionItemClick(section, item);

		if ( section.equals(secSources))
		{
			if ( item != null && item.userData != null && item.userData.getClass().equals(LDAsource.class))
			{
				LDAsource s = (LDAsource)item.userData;
				
		        // The source is stored under a fixed key that LDASourceActivity reads in its
		        // onCreate, so it must be placed there before the activity starts.
		        Intent myIntent = new Intent(this, LDASourceActivity.class);
		        
		        ParametersPasser.globalInstance().put("LDASourceActivity.source", s);		        
		        // onActivityResult checks for this same expression, so the two values must stay
		        // identical.
		        this.startActivityForResult(myIntent, Math.abs(LDASourceActivity.class.hashCode()));
				
				return;
			}
		}
		else if ( section.equals(secRefresh))
	    {
	        // The flag and the button are updated before refresh() is called, so a second tap
	        // during the refresh is ignored.
	        if ( item.equals(itemRefresh) && !refreshingFlag )
	        {
	            refreshingFlag = true;
	            updateRefershButton();
	            
	            LDAsourcesCollection.sharedInstance().refresh();
	            
	            return;
	        }
	    }
	}
	
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged( GroupedTableDataSection section, GroupedTableDataItem item )
	{
		super.OnGroupedTableDataSectionItemCheckedChanged(section, item);

	    if ( section == secSources )
	    {
	        if ( item != null && item.userData != null && item.userData.getClass().equals(LDAsource.class))
	        {
	            LDAsource s = (LDAsource)item.userData;
	            
	            // Unchecking the selected row leaves no active source.
	            if ( item.mChecked )
	            {
	                selectedSource = s;
	            }
	            else
	            {
	                selectedSource = null;
	            }
	            
	            // The collection's active source changes at once, before Save; the rebuild that
	            // follows moves the check marks to match it.
	            LDAsourcesCollection.sharedInstance().setActiveSource(selectedSource);
	            
	            refreshSources();
	            
	            notifyDataSetChanged();
	        }
	    }
	}

	//========================================================
	// LDAsourcesCollection listener
	//========================================================

	@Override
	public void ldaSourcesCollectionDidStartRefresh(LDAsourcesCollection collection, LDAsource source)
	{
	    // Finds the first row whose source equals the one that started fetching and marks only
	    // that row as refreshing.
	    for ( GroupedTableDataItem itemLDA : secSources.mItemsList)
	    {
	        if ( itemLDA.userData != null && itemLDA.userData.getClass().equals(LDAsource.class))
	        {
	            LDAsource xsource = (LDAsource) itemLDA.userData;
	            
	            if ( xsource.equals(source))
	            {
	                itemLDA.setSubtitle(String.format("%s: refreshing ...", source.summary));
	                
	                notifyDataSetChanged();
	                
	                break;
	            }
	        }
	    }
	}

	@Override
	public void ldaSourcesCollectionDidFinishRefresh(LDAsourcesCollection collection, LDAsource source, Boolean success)
	{
	    for ( GroupedTableDataItem itemLDA : secSources.mItemsList)
	    {
	        if ( itemLDA.userData != null && itemLDA.userData.getClass().equals(LDAsource.class))
	        {
	            LDAsource xsource = (LDAsource) itemLDA.userData;
	            if ( xsource.equals(source))
	            {
	                // Restores the normal "summary: active channel" subtitle once this source has
	                // finished.
	                itemLDA.setSubtitle(String.format("%s: %s", source.summary, source.getActiveChannelSummary()));

	                // The refresh button goes back to idle only when no source is still receiving.
	                // If two sources refresh, the first one to finish leaves the button in its
	                // waiting state.
	                if ( !LDAsourcesCollection.sharedInstance().isReceivingAny())
	                {
	                    refreshingFlag = false;
	                    updateRefershButton();
	                }
	                
	                notifyDataSetChanged();
	                
	                break;
	            }
	        }
	    }

	}
	
	//========================================================
	// On activity result
	//========================================================
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
    	super.onActivityResult(requestCode, resultCode, data);
        
    	// Rebuilds the rows only after a saved return from the detail screen, because the source's
    	// active channel and therefore its subtitle may have changed.
    	if ( requestCode == Math.abs(LDASourceActivity.class.hashCode()) && resultCode == RESULT_OK)
    	{
	    	refreshSources();
	    	notifyDataSetChanged();
	    }
    }
    
}
