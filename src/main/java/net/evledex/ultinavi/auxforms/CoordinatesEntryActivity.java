/*
 * Lets the user edit a geographic coordinate as degrees, minutes and seconds sliders plus a
 * hemisphere toggle for latitude and for longitude. onCreate fills these items from the decimal
 * lastCoordinates.lon and lastCoordinates.lat intent extras, which default to 0. Each slider or
 * toggle change calls refreshFooters, which rewrites both section subtitles with the DMS and
 * decimal value. Pressing OK turns the items back into signed decimal degrees and puts them into
 * resultData as latitude and longitude.
 */
package net.evledex.ultinavi.auxforms;

import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.stMapPoint;

public class CoordinatesEntryActivity extends TableViewActivity {
	
	//-----------------------------------------------------------------------------------------------------------------------------
	private GroupedTableDataSection secLatitude;
	private GroupedTableDataItem itemLatDeg;
	private GroupedTableDataItem itemLatMin;
	private GroupedTableDataItem itemLatSec;
	private GroupedTableDataItem itemLatNS;

	private GroupedTableDataSection secLongitude;
	private GroupedTableDataItem itemLonDeg;
	private GroupedTableDataItem itemLonMin;
	private GroupedTableDataItem itemLonSec;
	private GroupedTableDataItem itemLonEW;

	//-----------------------------------------------------------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;

		setButtonLeftText("Cancel");
		setButtonRightText("OK");
		setMainTitle("Coordinates Entry");
		
		Intent intent = getIntent();
		
		stMapPoint lastCoords = new stMapPoint();
		// x holds the longitude and y the latitude, and each value falls back to 0 when the extra
		// is missing.
		lastCoords.x = intent.getDoubleExtra("lastCoordinates.lon", 0);
		lastCoords.y = intent.getDoubleExtra("lastCoordinates.lat", 0);

		// array layout: {sign, degrees, minutes, seconds}
 		double[] arrLon = SbUtils.decimalCoor2DegreesArray(lastCoords.x);
		double[] arrLat = SbUtils.decimalCoor2DegreesArray(lastCoords.y);
		// Rounding can push seconds to 60, which the slider cannot show (its maximum is 59), so
		// the overflow is carried into minutes and degrees.
		carrySeconds(arrLon);
		carrySeconds(arrLat);

		secLatitude = tableData.addSection("Latitude (φ)", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemLatDeg 	= secLatitude.addSlider("Degrees", null, 0);
		itemLatDeg.mSliderIsForSurveys 	= false;
		itemLatDeg.mSliderMaxValue		= 90;
		itemLatDeg.mSliderPostText		= "o";
		// The cast drops any fraction. After carrySeconds the degree and minute entries hold whole
		// numbers.
		itemLatDeg.setIntValue  		((int) arrLat[1]); // 0 - 90
		
		itemLatMin 	= secLatitude.addSlider("Minutes", null, 0);
		itemLatMin.mSliderIsForSurveys 	= false;
		itemLatMin.mSliderMaxValue		= 59;
		itemLatMin.mSliderPostText		= "'";
		itemLatMin.setIntValue  		((int)  arrLat[2]); 
		
		itemLatSec 	= secLatitude.addSlider("Seconds", null, 0);
		itemLatSec.mSliderIsForSurveys 	= false;
		itemLatSec.mSliderMaxValue		= 59;
		itemLatSec.mSliderPostText		= "\"";
		// Seconds were already rounded in carrySeconds, so Math.round here only converts the type.
		itemLatSec.setIntValue  		((int) Math.round(arrLat[3]));
		
		itemLatNS = secLatitude.addOnOffItem("North or South", null, 0);
		itemLatNS.mOnOffItemOnText = "North";
		itemLatNS.mOnOffItemOffText = "South";
		// The toggle shows North only for a positive sign entry; any other sign shows South.
		itemLatNS.setChecked(arrLat[0] > 0);

		secLongitude = tableData.addSection("Longitude (λ)", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemLonDeg 	= secLongitude.addSlider("Degrees", null, 0);
		itemLonDeg.mSliderIsForSurveys 	= false;
		itemLonDeg.mSliderMaxValue		= 180;
		itemLonDeg.mSliderPostText		= "o";
		itemLonDeg.setIntValue  (		((int) arrLon[1])); // 0 - 180
		
		itemLonMin 	= secLongitude.addSlider("Minutes", null, 0);
		itemLonMin.mSliderIsForSurveys 	= false;
		itemLonMin.mSliderMaxValue		= 59;
		itemLonMin.mSliderPostText		= "'";
		itemLonMin.setIntValue   (		((int)  arrLon[2]));
		
		itemLonSec 	= secLongitude.addSlider("Seconds", null, 0);
		itemLonSec.mSliderIsForSurveys 	= false;
		itemLonSec.mSliderMaxValue		= 59;
		itemLonSec.mSliderPostText		= "\"";
		itemLonSec.setIntValue   (		((int)Math.round(arrLon[3])));

		itemLonEW = secLongitude.addOnOffItem("East or West", null, 0);
		itemLonEW.mOnOffItemOnText = "East";
		itemLonEW.mOnOffItemOffText = "West";
		// As with latitude, a positive sign means East and anything else shows West.
		itemLonEW.setChecked(arrLon[0] > 0);
		

		// Fills the subtitles once at start, because the change listeners only fire on later
		// edits.
		refreshFooters();
			
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void rightButtonPressed() {

		int deg = itemLatDeg.getIntValue();
		int min = itemLatMin.getIntValue();
		int sec = itemLatSec.getIntValue();
		int sign = itemLatNS.getChecked() ? 1 : (-1);
		// Example: 48° 30' 36" South gives -(48 + 30/60 + 36/3600) = -(48 + 0.5 + 0.01) = -48.51.
		double lat = sign * ((double) deg + (double) min / 60 + (double) sec / 3600);
		
		deg = itemLonDeg.getIntValue();
		min = itemLonMin.getIntValue();
		sec = itemLonSec.getIntValue();
		sign = itemLonEW.getChecked() ? 1 : (-1);
		double lon = sign * ((double) deg + (double) min / 60 + (double) sec / 3600);

		
		// resultData is an inherited intent. It is filled here before the base handler runs.
		resultData.putExtra("latitude", lat);
		resultData.putExtra("longitude", lon);
		
		super.rightButtonPressed();
	}
	
	//=============================================================================================================================================================================
	private static void carrySeconds(double[] arr) {
		// Example: 12° 34' 59.6" rounds to 60 seconds, becomes 0 seconds and 35 minutes. A minute
		// count of 60 then carries into degrees the same way.
		arr[3] = Math.round(arr[3]);
		if (arr[3] >= 60) { arr[3] -= 60; arr[2] += 1; }
		if (arr[2] >= 60) { arr[2] -= 60; arr[1] += 1; }
	}

	//=============================================================================================================================================================================
	private void refreshFooters() {

		int deg;
		int min; 
		int sec;
		boolean ns;
		boolean ew;
		int sign;
		double decLat;
		double decLon;
		
		deg = itemLatDeg.getIntValue();
		min = itemLatMin.getIntValue(); 
		sec = itemLatSec.getIntValue(); 
		ns  = itemLatNS.getChecked();
		
		sign = itemLatNS.getChecked() ? 1 : (-1);
		// Uses the same formula as rightButtonPressed, so the footer value matches what OK
		// returns.
		decLat = sign * ( (double)deg + (double) min / 60 + (double) sec / 3600 );
		
		// The letter "o" marks degrees. Example: 48, 30, 36, North gives 48o 30' 36" N [48.51000].
		secLatitude.mSubtitle = String.format("%do %d' %d\" %s [%.5f]", deg, min, sec, ns?"N":"S", decLat); 
		deg = itemLonDeg.getIntValue();
		min = itemLonMin.getIntValue();
		sec = itemLonSec.getIntValue();
		ew  = itemLonEW.getChecked();
		
		sign = itemLonEW.getChecked() ? 1 : (-1);
		decLon = sign * ( (double)deg + (double) min / 60 + (double) sec / 3600 );
		
		secLongitude.mSubtitle = String.format("%do %d' %d\" %s [%.5f]", deg, min, sec, ew?"E":"W", decLon); 
		
		// Only the two footer rows are redrawn, using each section's footer index in the list
		// view.
		updateItemAtPosition(secLatitude.listViewFooterIndex);
		updateItemAtPosition(secLongitude.listViewFooterIndex);
	}
	
	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {
		
		// The base handler runs first, so any state it updates for the item is in place before the
		// footers are recomputed.
		super.OnGroupedTableDataSectionItemCheckedChanged(section, item);

		refreshFooters();
		
	}

	//---------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) { 
		
		// Each slider move recomputes both footers, not only the footer of the section that
		// changed.
		super.OnGroupedTableDataSliderValueChanged(section, item);

		refreshFooters();
		
	}

	
}
