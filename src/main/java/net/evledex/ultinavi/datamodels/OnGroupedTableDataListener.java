package net.evledex.ultinavi.datamodels;

/**
 * Callbacks from a grouped table view to its owner. Each one identifies the section, and most also
 * identify the item that was acted on. The radio and cascade variants also pass the chosen index.
 * The radio-selection query returns the index to show as selected.
 */
public interface OnGroupedTableDataListener {
	
	// A user clicked on the section item
	public void OnGroupedTableDataSectionItemClick (GroupedTableDataSection section, GroupedTableDataItem item);
	
	// A user clicked on the right button view in a section item
	public void OnGroupedTableDataSectionItemRightButtonClick (GroupedTableDataSection section, GroupedTableDataItem item);

	// A user clicked on the delete icon
	public void OnGroupedTableDataSectionItemDelete (GroupedTableDataSection section, GroupedTableDataItem item);

	// A user clicked on the checkbox for one of the items
	public void OnGroupedTableDataSectionItemCheckedChanged (GroupedTableDataSection section, GroupedTableDataItem item);
	
	// A user changed the value of a slider view
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item);
	
	// A user clicked on a radio button in a section item
	public void OnGroupedTableDataSectionRadioChanged (GroupedTableDataSection section, GroupedTableDataItem item, int radioIndex);
	
	// A user changed a value for a cascade view
	public void OnGroupedTableDataCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem item, int selectedIndex);
	
	// Returns the radio index for the item that has to be selected
	public int OnGroupedTableDataGetValueForRadioSelection(GroupedTableDataSection section);
	
	// Sets the content of the edittext view, once it has finished to edit
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String newValue);
	
}
