/*
 * Detail screen for one LDAsource, which LDAMainActivity places in ParametersPasser before
 * starting it. The screen shows the source's name, description, unit and unit symbol, followed by
 * a radio list of its channels labelled by their available times. Save writes the chosen radio
 * index back as the source's active channel and closes; Cancel closes without changes.
 */
package net.evledex.lda;

import android.os.Bundle;
import android.view.Menu;

import java.util.Date;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.auxforms.TableViewActivity;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;

public class LDASourceActivity extends TableViewActivity  {

	LDAsource source = null;
	GroupedTableDataSection	sec;
	
	GroupedTableDataSection sectionInfo;
	GroupedTableDataSection sectionChannels;
	GroupedTableDataItem item;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
        
        outAnimation = R.anim.push_out_to_right;
        
		//========================================================

		source = (LDAsource) ParametersPasser.globalInstance().get("LDASourceActivity.source");

		//========================================================

        setButtonLeftText("Cancel");
        setButtonRightText("Save");
        
        // The source from ParametersPasser is used here without a null check, so the screen needs
        // it set before launch.
        setMainTitle(source.name);
        
		//========================================================
		//Source info

        sectionInfo = tableData.addSection("Source Information", "LDA source information", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);

        sectionInfo.addSimpeItem(source.name, "name", 0 , false);
        sectionInfo.addSimpeItem(source.summary, "description", 0, false);
        sectionInfo.addSimpeItem(source.unitName, "unit", 0, false);
        sectionInfo.addSimpeItem(source.unitSymbol, "unit symbol", 0, false);
        
		//========================================================
        //Available Channels

        sectionChannels= tableData.addSection("Available Channels", "select the data channel to show on the map", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
        // The selected index is set before the rows are added, and radio index i is channel i. For
        // example, an active channel of 2 selects the third row.
        sectionChannels.setSelectedIndex(source.activeChannel());
        if ( source.availableTimes() != null && source.availableTimes().size() > 0 )
        {
        	// Loops over numOfChannels but indexes availableTimes, so availableTimes must hold at
        	// least that many dates. If the list is null or empty, no radio rows are added.
        	for ( int i = 0 ; i < source.numOfChannels()  ; i++ )
        	{
        		Date d = source.availableTimes().get(i);
        		
       			// Each label shows the channel's time as day/month/year and hours:minutes.
       			sectionChannels.addRadioSelection(SbUtils.dateString(d, "dd/MM/yyyy HH:mm") , null, 0);
        	}
        }
        
            
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }
    
	@Override
	public void leftButtonPressed() 
	{
	    super.leftButtonPressed();
	}
	
	@Override
	public void rightButtonPressed() 
	{
	    //update influenced props of source
		source.setActiveChannel(sectionChannels.getSelectedIndex());
		
		super.rightButtonPressed();
	}

}
