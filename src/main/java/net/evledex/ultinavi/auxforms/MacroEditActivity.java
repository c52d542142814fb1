/*
 * Edits one user macro in a grouped table form. The macro arrives through the ParametersPasser
 * under the key MacroEditActivity.macroItem, a working copy is kept in editedItem, and the table
 * rows are built from that copy. Change callbacks for the toggles, the radio section, the sliders
 * and the name field write into editedItem as the user works, and the name is also pulled from its
 * control before state is saved or a button is handled. Cancel asks for confirmation when isDirty
 * finds a difference; Save copies the working values back into the original object and returns
 * them as result extras.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MacroEditActivity extends TableViewActivity implements
		AlertDialogDelegate {
	/**
	 * The caller's object, shared by reference through the ParametersPasser; it is left untouched
	 * until doSaveChanges copies editedItem into it, so it is the baseline isDirty compares
	 * against.
	 */
	UserMacro macroItem = null;
	/**
	 * Working copy that every control callback writes into; onCreate fills it either from the
	 * saved-state bundle or from macroItem.
	 */
	UserMacro editedItem = null;

	/**
	 * item only receives rows whose reference is not needed later (the location rows and the radio
	 * choices); the other items are kept so the callbacks can match the changed row by identity.
	 */
	private GroupedTableDataItem 
		itemName,
		itemTrackingEnabled,
		itemTrackingValue,
		itemTiltEnabled,
		itemZoomEnabled,
		itemRotationEnabled,
		item
		;			
	
	private GroupedTableDataItem
		itemTiltValue,
		itemZoomValue,
		itemRotationValue
		;
		
	/**
	 * Only secLocationType is compared in a callback; the other sections are kept after creation.
	 */
	private GroupedTableDataSection
		secName,
		secLocation,
		secLocationType,
		secTracking,
		secTilt,
		secZoom,
		secRotation
		;		
	
	/**
	 * Read from the newmode extra; when true the slide-in animation is skipped, and the value is
	 * echoed into resultData so the caller sees which mode finished.
	 */
	private boolean mNewMode = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the Intent used to start this Activity.
		Intent i = getIntent();

		mNewMode = i.getBooleanExtra("newmode", false);
		resultData.putExtra("newmode", mNewMode);

		// Get the argument of this activity
		macroItem = (UserMacro)ParametersPasser.globalInstance().get("MacroEditActivity.macroItem");
		
		if (!mNewMode) {
			// Do the transition animation
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
			outAnimation = R.anim.push_out_to_right;
		}
		
		editedItem = new UserMacro();
		// After recreation the working copy comes from the bundle written by onSaveInstanceState,
		// so in-progress edits survive instead of reverting to macroItem; the keys must match
		// those written there.
		if (savedInstanceState != null) {
			editedItem.name = savedInstanceState.getString("editedItem.name");
			editedItem.locationLat = savedInstanceState.getDouble("editedItem.locationLat");
			editedItem.locationLon = savedInstanceState.getDouble("editedItem.locationLon");
			// locationMode travels as its ordinal and is turned back into a mode with fromInt.
			editedItem.locationMode = UserMacro.MacroItemLocationMode.fromInt(savedInstanceState.getInt("editedItem.locationMode"));
			editedItem.trackFlag = savedInstanceState.getBoolean("editedItem.trackFlag");
			editedItem.trackValue = savedInstanceState.getBoolean("editedItem.trackValue");
			editedItem.tiltFlag = savedInstanceState.getBoolean("editedItem.tiltFlag");
			editedItem.tiltValue = savedInstanceState.getDouble("editedItem.tiltValue");
			editedItem.zoomFlag = savedInstanceState.getBoolean("editedItem.zoomFlag");
			editedItem.zoomValue = savedInstanceState.getDouble("editedItem.zoomValue");
			editedItem.rotationFlag = savedInstanceState.getBoolean("editedItem.rotationFlag");
			editedItem.rotationValue = savedInstanceState.getDouble("editedItem.rotationValue");
		}
		else {
			editedItem.copyFrom(macroItem);
		}

		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		setMainTitle(editedItem.name);
	
		// Initialize table contents
		secName = tableData.addSection("Name", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemName = secName.addTextField("Name",null,0 /* No icon */);
		itemName.setTextValue(editedItem.name);
		
		secLocation = tableData.addSection("Location","", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// Latitude and longitude are shown in degree form through SbUtils.decimalCoor2Degrees;
		// these rows are never read back, and isDirty does not compare the coordinates.
		item = secLocation.addSimpeItem(SbUtils.decimalCoor2Degrees(editedItem.locationLat), "Latitude", 0/* No icon */, false);
		item = secLocation.addSimpeItem(SbUtils.decimalCoor2Degrees(editedItem.locationLon), "Langitude", 0/* No icon */, false);
	
		secLocationType = tableData.addSection("Location Fix Type", "",GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection);
		// The order of these three choices must match the ordinals of MacroItemLocationMode,
		// because the selected index is set from ordinal() here and turned back into a mode with
		// fromInt in OnGroupedTableDataSectionRadioChanged.
		item = secLocationType.addRadioSelection("None", "do not apply location", 0/* No icon */ );
		item = secLocationType.addRadioSelection("Current", "go to current GPS location", 0/* No icon */);
		item = secLocationType.addRadioSelection("User Defined", "go to defined macro location", 0/* No icon */);
		secLocationType.setSelectedIndex(editedItem.locationMode.ordinal());
			
		secTracking = tableData.addSection("Tracking","", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemTrackingEnabled = secTracking.addOnOffItem("Enabled", null, 0 /* No icon */);
		itemTrackingEnabled.setChecked(editedItem.trackFlag);
		itemTrackingValue = secTracking.addOnOffItem("Value", null, 0 /* No icon */);
		itemTrackingValue.setChecked(editedItem.trackValue);

		secTilt = tableData.addSection("Map Tilt","", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemTiltEnabled = secTilt.addOnOffItem("Enabled", null, 0 /* No icon */);
		itemTiltEnabled.setChecked(editedItem.tiltFlag);
		// Slider values are whole numbers: the stored double is cast to int here, so a tilt of
		// 12.7 is shown as 12, and it becomes 12.0 only if the slider is moved. The tilt maximum
		// is 60.
		itemTiltValue = secTilt.addSlider("Value", null, 0 /* No icon */);
		itemTiltValue.mSliderIsForSurveys = false;
		itemTiltValue.mSliderMaxValue = 60;
		itemTiltValue.setIntValue((int) editedItem.tiltValue);
		
		secZoom = tableData.addSection("Map Zoom","", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemZoomEnabled = secZoom.addOnOffItem("Enabled", null, 0 /* No icon */);
		itemZoomEnabled.setChecked(editedItem.zoomFlag);
		itemZoomValue = secZoom.addSlider("Value", null, 0 /* No icon */);
		itemZoomValue.mSliderIsForSurveys = false;
		itemZoomValue.mSliderOffsetValue = 5;
		itemZoomValue.mSliderMaxValue = 16;
		itemZoomValue.setIntValue((int) editedItem.zoomValue);
		
		secRotation = tableData.addSection("Map Rotation","", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemRotationEnabled = secRotation.addOnOffItem("Enabled", null, 0 /* No icon */);
		itemRotationEnabled.setChecked(editedItem.rotationFlag);
		itemRotationValue = secRotation.addSlider("Value", null, 0 /* No icon */);
		itemRotationValue.mSliderIsForSurveys = false;
		itemRotationValue.mSliderMaxValue = 359;
		itemRotationValue.setIntValue((int) editedItem.rotationValue);
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// The name field may hold text that the text callback has not yet delivered, so it is
		// pulled into editedItem before the fields are written.
		copyFromControls();
		savedInstanceState.putString("editedItem.name", editedItem.name);
		savedInstanceState.putDouble("editedItem.locationLat", editedItem.locationLat);
		savedInstanceState.putDouble("editedItem.locationLon", editedItem.locationLon);
		savedInstanceState.putInt("editedItem.locationMode", editedItem.locationMode.ordinal());
		savedInstanceState.putBoolean("editedItem.trackFlag", editedItem.trackFlag);
		savedInstanceState.putBoolean("editedItem.trackValue", editedItem.trackValue);
		savedInstanceState.putBoolean("editedItem.tiltFlag", editedItem.tiltFlag);
		savedInstanceState.putDouble("editedItem.tiltValue", editedItem.tiltValue);
		savedInstanceState.putBoolean("editedItem.zoomFlag", editedItem.zoomFlag);
		savedInstanceState.putDouble("editedItem.zoomValue", editedItem.zoomValue);
		savedInstanceState.putBoolean("editedItem.rotationFlag", editedItem.rotationFlag);
		savedInstanceState.putDouble("editedItem.rotationValue", editedItem.rotationValue);
	}

	/**
	 * Only the name is read from its control; the toggles, the radio choice and the sliders reach
	 * editedItem only through their change callbacks.
	 */
	private void copyFromControls() {
		editedItem.name = itemName.getTextValue();		
	}

	
	/**
	 * Matches the changed row by reference against the stored on/off items and copies its checked
	 * state into the matching field; any other row ends after the base-class handling.
	 */
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection sender, GroupedTableDataItem selectedItem)		{
	    super.OnGroupedTableDataSectionItemCheckedChanged(sender, selectedItem);

	    if (selectedItem == itemTrackingEnabled) {
	    	editedItem.trackFlag = selectedItem.getChecked();
	    	return;
	    }
	    
	    if (selectedItem == itemTrackingValue) {
	    	editedItem.trackValue = selectedItem.getChecked();
	    	return;
	    }
	    
	    if (selectedItem == itemTiltEnabled) {
	    	editedItem.tiltFlag = selectedItem.getChecked();
	    	return;
	    }
	    
	    if (selectedItem == itemZoomEnabled) {
	    	editedItem.zoomFlag = selectedItem.getChecked();
	    	return;
	    }
	    
	    if (selectedItem == itemRotationEnabled) {
	    	editedItem.rotationFlag = selectedItem.getChecked();
	    	return;
	    }
	}

	   
	/**
	 * The mode is updated only when the location-type section sent the change, and it is taken
	 * from the section's own selected index.
	 */
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection sender, GroupedTableDataItem selectedItem, int selectedIndex)
 	{
 		super.OnGroupedTableDataSectionRadioChanged(sender, selectedItem, selectedIndex);
 		
 		if (sender == secLocationType) {
 			editedItem.locationMode = UserMacro.MacroItemLocationMode.fromInt(sender.getSelectedIndex());
 		}
 	}
 	
 	/**
 	 * getIntValue is widened into the double fields, so slider edits always store whole values
 	 * such as 45.0.
 	 */
 	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection sender, GroupedTableDataItem selectedItem)
 	{
 		super.OnGroupedTableDataSliderValueChanged(sender, selectedItem);
 		
 	    if (selectedItem == itemTiltValue) {
	    	editedItem.tiltValue  = selectedItem.getIntValue();
	    	return;
 	    }

	    if (selectedItem == itemZoomValue) {
	    	editedItem.zoomValue  = selectedItem.getIntValue();
	    	return;
 	    }

 	    if (selectedItem == itemRotationValue) {
	    	editedItem.rotationValue  = selectedItem.getIntValue();
	    	return;
 	    }

 	}

 	/**
 	 * Keeps editedItem.name in step when the field commits a value; it reads the item's text
 	 * rather than newValue.
 	 */
 	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection sender,GroupedTableDataItem item, String newValue) {
 		super.OnGroupedTableDataForTextFieldSetValue(sender, item, newValue);
 		if (item == itemName) {
 			editedItem.name = itemName.getTextValue();
 		}
 	}
	
    /**
     * Compares the working copy with macroItem field by field and returns at the first difference;
     * the coordinates are not compared.
     */
    private boolean isDirty() {
    	// Without the original macro (state restored in a new process) the edit counts as changed.
    	if (macroItem == null) {
    		return true;
    	}

    	if (!SbUtils.stringsAreEqual(editedItem.name,  macroItem.name)) {
    		return true;
    	}
    	
    	if (editedItem.locationMode != macroItem.locationMode) {
    		return true;
    	}

    	if (editedItem.trackFlag != macroItem.trackFlag) {
    		return true;
    	}

    	if (editedItem.trackValue != macroItem.trackValue) {
    		return true;
    	}

    	if (editedItem.tiltFlag != macroItem.tiltFlag) {
    		return true;
    	}

    	if (editedItem.tiltValue != macroItem.tiltValue) {
    		return true;
    	}

    	if (editedItem.zoomFlag != macroItem.zoomFlag) {
    		return true;
    	}
    	
    	if (editedItem.zoomValue != macroItem.zoomValue) {
    		return true;
    	}
    	
    	if (editedItem.rotationFlag != macroItem.rotationFlag) {
    		return true;
    	}
    	
    	if (editedItem.rotationValue != macroItem.rotationValue) {
    		return true;
    	}
    	
    	return false;
    }
	
	public void leftButtonPressed() {
		
		// updateUserValues runs first and copyFromControls second, so the latest control values
		// are in editedItem before isDirty compares.
		tableData.updateUserValues();

    	copyFromControls();
    	
		// Flag 100 identifies this prompt in alertDialogFinished; only a confirmed discard reaches
		// the base-class cancel.
		if (isDirty()) {
    		// These changes need to be confirmed
    		sbNaviApplication.showAlertBox(MacroEditActivity.this, "Are you sure you want to discard changes?", "Confirmation", "Discard Changes", "Cancel", null, Boolean.valueOf(false), null, MacroEditActivity.this, 100);
		}
		else {
			super.leftButtonPressed();
		}
	}

	public void rightButtonPressed() {
		tableData.updateUserValues();
		
    	copyFromControls();
    	
		// When dirty, the original object is updated in place and didSaveChanges is set; the list
		// screen uses that extra to mark its collection as changed.
		if (isDirty()) {
			doSaveChanges();
			resultData.putExtra("didSaveChanges", true);
		}

		// Return the edited values
		resultData.putExtra("editedItem.name", editedItem.name);
		resultData.putExtra("editedItem.locationLat", editedItem.locationLat);
		resultData.putExtra("editedItem.locationLon", editedItem.locationLon);
		resultData.putExtra("editedItem.locationMode", editedItem.locationMode.ordinal());
		resultData.putExtra("editedItem.trackFlag", editedItem.trackFlag);
		resultData.putExtra("editedItem.trackValue", editedItem.trackValue);
		resultData.putExtra("editedItem.tiltFlag", editedItem.tiltFlag);
		resultData.putExtra("editedItem.tiltValue", editedItem.tiltValue);
		resultData.putExtra("editedItem.zoomFlag", editedItem.zoomFlag);
		resultData.putExtra("editedItem.zoomValue", editedItem.zoomValue);
		resultData.putExtra("editedItem.rotationFlag", editedItem.rotationFlag);
		resultData.putExtra("editedItem.rotationValue", editedItem.rotationValue);
		
		super.rightButtonPressed();
	}

	/**
	 * Only flag 100 is handled; a declined prompt leaves the screen open with its edits intact.
	 */
	public void alertDialogFinished(DialogInterface dialog, int flag, Boolean confirmation, Boolean cancelled, String message) {
		switch (flag) {
    	case 100:
    		if (confirmation) {
    			super.leftButtonPressed();
    		}
    	default:
    	}
	}
	
	/**
	 * With no original object the edits are written nowhere, though rightButtonPressed still
	 * returns them as extras.
	 */
	private void doSaveChanges() {
		// Perform the changes
		if (macroItem != null) {
			macroItem.copyFrom(editedItem);
		}
	}
}
