/*
 * Lists the macros of the shared sbNaviApplication.userMacros collection as deletable rows and
 * lets the user open one in MacroEditActivity or delete it. Deletions and saved edits change the
 * in-memory collection at once and set mIsDirty; Save then writes the collection to its default
 * file, while a confirmed Cancel reloads it from that file to drop the changes. Each row keeps its
 * UserMacro in userData, which is handed to the editor by reference through the ParametersPasser,
 * so the editor's save updates the listed object itself.
 */
package net.evledex.ultinavi.auxforms;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.UserMacro;
import net.evledex.ultinavi.datamodels.UserMacrosCollection;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class MacrosListActivity extends TableViewActivity
implements AlertDialogDelegate {
	UserMacrosCollection macros = sbNaviApplication.userMacros;
	GroupedTableDataItem item;
	GroupedTableDataSection secMacros;

	/**
	 * Set by a delete or a saved edit, and carried across recreation in the saved-state bundle.
	 */
	private boolean mIsDirty = false;
	
    private boolean isDirty() {
		return mIsDirty;
    
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Do the transition animation as it is a new activity
		overridePendingTransition(R.anim.pull_in_from_right, R.anim.hold);
		outAnimation = R.anim.push_out_to_right;

		setButtonLeftText("Cancel");
		setButtonRightText("Save");
		setMainTitle("User Macros");
		
		// The file is loaded only on a fresh start; after recreation the shared collection still
		// holds the unsaved changes that mIsDirty describes.
		if (savedInstanceState != null) {
			mIsDirty = savedInstanceState.getBoolean("mIsDirty", false);
		}
		else {
			// Load macros
			macros.loadFromDefaultFile();
		}
		secMacros = tableData.addSection("User defined macros", "", GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
    	refreshMacros();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		savedInstanceState.putBoolean("mIsDirty", mIsDirty);
	}
	
	public void alertDialogFinished(DialogInterface dialog, int flag,
			Boolean confirmation, Boolean cancelled, String message) {
		switch (flag) {
    	case 100:
    		if (confirmation) {
    			// Restore the shared collection to its saved state
    			macros.loadFromDefaultFile();
    			super.leftButtonPressed();
    		}
    	default:
    	}
	}

	public void leftButtonPressed() {
		if (isDirty()) {
    		// These changes need to be confirmed
    		sbNaviApplication.showAlertBox(MacrosListActivity.this, "Are you sure you want to discard changes?", "Confirmation", "Discard Changes", "Cancel", null, Boolean.valueOf(false), null, MacrosListActivity.this, 100);
		}
		else {
			super.leftButtonPressed();
		}
	}
	
	public void rightButtonPressed() {
		if (isDirty()) {
			doSaveChanges();
			resultData.putExtra("didSaveChanges", true);
		}
		super.rightButtonPressed();		
	}

	private void doSaveChanges() {
   		macros.saveToDefaultFile();
	}

	/**
	 * Clears the section and rebuilds every row from the collection, so the rows follow the
	 * collection's current order; each row is deletable and carries its macro in userData.
	 */
	private void refreshMacros() {
		secMacros.empty();
		
		int count = macros.count();
		for (int i=0; i< count; i++) {	
			UserMacro macro = macros.itemAt(i);
			item = secMacros.addSimpeItem(macro.name, macro.locationToString(), 0 /* No icon */, true);
			item.setCanDelete(true);
			item.userData = macro;
		}
		
    	reloadData();
	}

	public void OnGroupedTableDataSectionItemDelete(
			GroupedTableDataSection sender, GroupedTableDataItem item) {
		super.OnGroupedTableDataSectionItemDelete(sender, item);

	    // The exact-class check ignores rows whose userData is anything other than a UserMacro,
	    // including subclasses.
	    if (item != null && item.userData != null && item.userData.getClass().equals(UserMacro.class)) {
			UserMacro itemMacro = (UserMacro) item.userData;

	    	// Delete item on list
	    	macros.remove(itemMacro);
	    	
	    	mIsDirty = true;
	    	
	    	// Refresh data
	    	refreshMacros();
	    }
	}
	
	public void OnGroupedTableDataSectionItemClick(
			GroupedTableDataSection section, GroupedTableDataItem selectedItem) {
		super.OnGroupedTableDataSectionItemClick(section, selectedItem);

	    if (selectedItem != null && selectedItem.userData != null && selectedItem.userData.getClass().equals(UserMacro.class)) {
			UserMacro itemMacro = (UserMacro) selectedItem.userData;
	    	Intent intent;
	    	intent = new Intent(this, MacroEditActivity.class);
	    	ParametersPasser.globalInstance().put("MacroEditActivity.macroItem", itemMacro);
	    	// The request code is the absolute hash of the editor class; onActivityResult
	    	// recomputes the same expression to recognise the reply.
	    	startActivityForResult(intent,
					Math.abs(MacroEditActivity.class.hashCode()));
	    }	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (requestCode == Math.abs(MacroEditActivity.class.hashCode())) {
			// Only a result that reports didSaveChanges marks the list dirty and rebuilds it, so
			// the row shows the new name and location.
			if ((resultCode == RESULT_OK) && (intent != null)
					&& intent.getBooleanExtra("didSaveChanges", false) == true) {

				mIsDirty = true;
				
				// Data has changed, refresh UI
				refreshMacros();
			}

		}
	}
}
