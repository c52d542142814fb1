/*
 * Edits the name and region of a favourite that the caller places in the global ParametersPasser
 * store. The coordinates are shown formatted by SbUtils.decimalCoor2Degrees and are not editable.
 * All edits go into a separate working copy. Save copies that copy back into the passed object and
 * puts every field into resultData. Cancel asks for confirmation through an alert box when name or
 * region differ from the original.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class FavouriteEditActivity extends TableViewActivity implements AlertDialogDelegate {

	/**
	 * The object handed in by the caller; saving writes into it, so anyone holding the same
	 * reference sees the change. It may be null, which isDirty and doSaveChanges check for.
	 */
	private FavouriteItem favItem = null;
	/**
	 * Working copy that the text fields feed; it reaches favItem only through doSaveChanges.
	 */
	private FavouriteItem editedItem = null;
	
	private GroupedTableDataSection secName, secRegion, secLocation;
	private GroupedTableDataItem itemName, itemRegion, item;
	
	/**
	 * New mode skips the slide-in animation and the matching out animation; the flag is echoed
	 * back in the result.
	 */
	private boolean mNewMode = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		
		mNewMode = intent.getBooleanExtra("newmode", false);
		resultData.putExtra("newmode", mNewMode);

		// The key must match the one the caller used when storing the item.
		favItem = (FavouriteItem) ParametersPasser.globalInstance().get("FavouriteEditActivity.favItem");

		if(mNewMode == false) {
			overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
			outAnimation = R.anim.push_out_to_right;
		}

		editedItem = new FavouriteItem();
		
		// The edit starts as a copy of the passed item; after re-creation the bundle's values
		// replace them, as the passed item is gone when the process was killed.
		if (savedInstanceState != null) {
			editedItem.copyFrom(favItem);
			editedItem.name = savedInstanceState.getString("editedItem.name");
			editedItem.region = savedInstanceState.getString("editedItem.region");
			// Latitude and longitude are restored as well, so the displayed coordinates and the
			// result extras keep the saved values.
			editedItem.latitude = savedInstanceState.getDouble("editedItem.latitude");
			editedItem.longitude = savedInstanceState.getDouble("editedItem.longitude");
		} else {
			editedItem.copyFrom(favItem);
		}
		
		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		setMainTitle(editedItem.name);
		
		secName = tableData.addSection("Name", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemName = secName.addTextField("Name", null, 0);
		itemName.setTextValue(editedItem.name);
		
		secRegion = tableData.addSection("Region", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		itemRegion = secRegion.addTextField("Region", null, 0);
		itemRegion.setTextValue(editedItem.region);
		
		secLocation = tableData.addSection("Location", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		// Neither handler in this activity ever changes latitude or longitude, so these rows only
		// display the copied values.
		item = secLocation.addSimpeItem(SbUtils.decimalCoor2Degrees(editedItem.latitude), "Latitude", 0, false);
		item = secLocation.addSimpeItem(SbUtils.decimalCoor2Degrees(editedItem.longitude), "Langitude", 0, false);
    }
	

	// keeps the edited name and region across re-creation of the activity
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
	    super.onSaveInstanceState(savedInstanceState);

		// Pulls the current field texts into editedItem first, so text typed but not yet committed
		// is kept in the bundle.
		copyFromControls();
		
		savedInstanceState.putString("editedItem.name", editedItem.name);
		savedInstanceState.putString("editedItem.region", editedItem.region);
		savedInstanceState.putDouble("editedItem.latitude", editedItem.latitude);
		savedInstanceState.putDouble("editedItem.longitude", editedItem.longitude);
	}	
	
	private void copyFromControls() {
		editedItem.name = itemName.getTextValue();
		editedItem.region = itemRegion.getTextValue();
	}
	
	@Override
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String value) {
		super.OnGroupedTableDataForTextFieldSetValue(section, item, value);
		
		// Identity comparison tells which of the two text fields reported the new value.
		if(item == itemName) {
			editedItem.name = itemName.getTextValue();
		} else if (item == itemRegion) {
			editedItem.region = itemRegion.getTextValue();
		}
	}

	/**
	 * Only name and region are compared, and equals is exact: renaming "Home" to "Home " counts as
	 * a change.
	 */
	private boolean isDirty() {
		// Without the original favourite (state restored in a new process) the edit counts as changed.
		if (favItem == null)
			return true;
		if(editedItem.name.equals(favItem.name) == false)
			return true;
		if(editedItem.region.equals(favItem.region) == false)
			return true;
		
		return false;
	}
	@Override
	public void leftButtonPressed() {
		// The table's user values are updated first so that copyFromControls reads what is
		// currently typed.
		tableData.updateUserValues();
		copyFromControls();
		
		// Tag 100 links this prompt to alertDialogFinished, which finishes the cancel only on the
		// positive button.
		if (isDirty())
			sbNaviApplication.showAlertBox(this, "Are you sure you want to discard changes?", "Confirmation", "Discard Changes", "Cancel", null, false, null, this, 100);
		else
			super.leftButtonPressed();
	}

	@Override 
	public void rightButtonPressed() {
		tableData.updateUserValues();
		copyFromControls();

		// Writing back happens only when something changed, and didSaveChanges is set only then.
		// The item's four fields are returned either way.
		if (isDirty()) {
			doSaveChanges();
			resultData.putExtra("didSaveChanges", true);
		}

		resultData.putExtra("editedItem.name", editedItem.name);
		resultData.putExtra("editedItem.region", editedItem.region);
		resultData.putExtra("editedItem.latitude", editedItem.latitude);
		resultData.putExtra("editedItem.longitude", editedItem.longitude);

		super.rightButtonPressed();
	}

	@Override
	public void alertDialogFinished(DialogInterface alertDialog, int alertTag,
			Boolean positiveButtonClicked, Boolean checkMarkValue,
			String returnedString) {
		// Only the Discard Changes answer to prompt 100 closes the editor; Cancel leaves it open
		// with the edits intact.
		if (alertTag == 100 && positiveButtonClicked) {
			super.leftButtonPressed();
		}
	}

	private void doSaveChanges() {
		// When there is no original object nothing is written, and the caller gets the values only
		// through the result extras.
		if (favItem != null)
			favItem.copyFrom(editedItem);
	}
}
