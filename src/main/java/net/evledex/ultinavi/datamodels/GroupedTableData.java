/*
 * Holds the sections of a grouped, settings-style table and relays row events from those sections
 * to registered listeners. Sections are appended to mSectionsList through the addSection
 * overloads, and each On... method passes an event to every listener in the order the listeners
 * were added. If the first section is cascading, the visible sections are not the whole list. They
 * form a chain that follows each section's selected item into that item's cascaded section, and
 * getNumOfSectionToView, getSectionAtIndex and getCount all walk this chain. The radio-selection
 * query is the one exception to broadcasting: only the most recently added listener answers it.
 */
package net.evledex.ultinavi.datamodels;

import java.util.ArrayList;
import java.util.Iterator;

import net.evledex.ultinavi.auxforms.TableViewActivity;

public class GroupedTableData {
	
	public int selectedListIndex = -1;
	
	private TableViewActivity mTableView;
	/**
	 * Listeners stay in the order they were added, and duplicates are not filtered, so a listener
	 * added twice is called twice. The list must not be changed from inside a callback, because
	 * the ArrayList iterators used by the notifiers fail on concurrent modification.
	 */
	final ArrayList<OnGroupedTableDataListener> mListeners = new ArrayList<OnGroupedTableDataListener>();
	
	public final ArrayList<GroupedTableDataSection> mSectionsList = new ArrayList<GroupedTableDataSection>();
	
	public int questionCounter   = 0;
	
	public Boolean mShowGroups = true; // Tells if the rows are drawn as groups (side margins and grouped row backgrounds), or not
	
	private Boolean mDisableUserInteraction = false;

    /**
     * Label that an item's survey slider shows for the value 0; it stays null until a caller sets
     * it.
     */
    public String dontKnowNotAnswer = null;
	
	public GroupedTableData(TableViewActivity tableView)
	{
		mTableView = tableView;
	}
	
	public void addEventListener(OnGroupedTableDataListener newListener)
	{
		mListeners.add(newListener);
	}
    
    private void notifyListenersSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataSectionItemClick(section, item);
		}
    }
    
    private void notifyListenersSectionItemRightButtonClick(GroupedTableDataSection section, GroupedTableDataItem item)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataSectionItemRightButtonClick(section, item);
		}
    }
    
    /**
     * Sends the item's stored text value rather than reading the edit field, so the item's value
     * must already be stored (for example through retrieveTextValue) before this runs.
     */
    private void notifyListenersForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataForTextFieldSetValue(section, item, item.getTextValue());
		}
    }
    
    private void notifyListenersSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataSliderValueChanged(section, item);
		}
    }

    private void notifyListenersSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataSectionItemDelete(section, item);
		}
    }
    
    private void notifyListenersSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataSectionItemCheckedChanged(section, item);
		}
    }

    private void notifyListenersSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem item, int newRadioValue)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataSectionRadioChanged(section, item, newRadioValue);
		}
    }
    
    private void notifyListenersCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem item, int newCascadeValue)
    {
		Iterator<OnGroupedTableDataListener> itListeners = mListeners.iterator();
        
		while (itListeners.hasNext())
		{
			OnGroupedTableDataListener listener = itListeners.next();
			listener.OnGroupedTableDataCascadeChanged(section, item, newCascadeValue);
		}
    }

    /**
     * Asks only the last listener that was added and returns its answer, or -1 when no listener is
     * registered.
     */
    private int notifyListenersGetValueForRadioSelection(GroupedTableDataSection section)
    {
		if (mListeners.size() > 0)
		{
			OnGroupedTableDataListener listener = mListeners.get(mListeners.size()-1);
			return listener.OnGroupedTableDataGetValueForRadioSelection(section);
		}
		return -1;
    }
    
    public Boolean getShowGroups() {
		return mShowGroups;
	}

	public void setShowGroups(Boolean mShowGroups) {
		this.mShowGroups = mShowGroups;
	}
	
	public Boolean getDisableUserInteraction() {
		return mDisableUserInteraction;
	}

	public void setDisableUserInteraction(Boolean disableUserInteraction) {
		this.mDisableUserInteraction = disableUserInteraction;
	}

	public TableViewActivity getTableView() {
		return mTableView;
	}

	public void setTableView(TableViewActivity mTableView) {
		this.mTableView = mTableView;
	}

	private int mTopMargin = 0;
		
	public int getTopMargin() {
		return mTopMargin;
	}

	public void setTopMargin(int topMargin) {
		this.mTopMargin = topMargin;
	}

	public void OnSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		notifyListenersSectionItemClick(section, item);
	}
	
	public void OnSectionItemRightButtonClick(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		notifyListenersSectionItemRightButtonClick(section, item);
	}
	
	public void OnSectionForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		notifyListenersForTextFieldSetValue(section, item);
	}
	
	public void OnSectionSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		notifyListenersSliderValueChanged(section, item);
	}
	
	public void OnSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		notifyListenersSectionItemDelete(section, item);
	}
	
	public void OnSectionCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item)
	{
		notifyListenersSectionItemCheckedChanged(section, item);
	}

	public void OnSectionRadioChanged(GroupedTableDataSection section, GroupedTableDataItem item, int newRadioValue)
	{
		notifyListenersSectionRadioChanged(section, item, newRadioValue);
	}
	
	public void OnCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem item, int newCascadeValue)
	{
		notifyListenersCascadeChanged(section, item, newCascadeValue);
	}
	
	public int OnGetValueForRadioSelection(GroupedTableDataSection section)
	{
		return notifyListenersGetValueForRadioSelection(section);
	}

	/**
	 * Only sections and the question counter are reset; listeners and display flags keep their
	 * values.
	 */
	public void empty() {
		mSectionsList.clear();		
		questionCounter = 0;
	}

	/**
	 * In cascade mode the first section always counts, and each selected item that has a cascaded
	 * section adds one more. Example: A selects an item leading to B, B selects an item leading to
	 * C, and C has no selection, so the result is 3. Without cascading, every listed section is
	 * shown.
	 */
	public int getNumOfSectionToView()
	{
		GroupedTableDataSection sectionToAdd = null;
		
		if (mSectionsList.size() > 0)
			sectionToAdd = mSectionsList.get(0);
		
		if (sectionToAdd != null && sectionToAdd.isCascading()) {
			int numOfSectionToAdd = 1;
			
			// Follow the chain of selected items through the cascaded sections
			while (sectionToAdd != null) {
				GroupedTableDataItem selectedItem = sectionToAdd.itemAt(sectionToAdd.mSelectedIndex);
				if (selectedItem != null)
					sectionToAdd = selectedItem.cascadedSection();
				else
					sectionToAdd = null;
				if (sectionToAdd != null)
					numOfSectionToAdd++;
				// A section with no selection is still counted, but it ends the walk because there
				// is no item to follow.
				if (sectionToAdd != null && sectionToAdd.mSelectedIndex < 0)
					sectionToAdd = null;
			}
			
			return numOfSectionToAdd;
		} else
			return mSectionsList.size();
	}
	
	/**
	 * In cascade mode, index 0 is the first section and each step follows the current section's
	 * selected item into its cascaded section, so index should be below getNumOfSectionToView.
	 * Otherwise index goes straight to the list, where an out-of-range value throws
	 * IndexOutOfBoundsException.
	 */
	public GroupedTableDataSection getSectionAtIndex(int index)
	{
		GroupedTableDataSection sectionToAdd = null;
		
		if (mSectionsList.size() > 0)
			sectionToAdd = mSectionsList.get(0);
		
		if (sectionToAdd != null && sectionToAdd.isCascading()) {
			int currentIndex = 0;
			
			// If the chain breaks before reaching index, the result is null.
			while (currentIndex < index && sectionToAdd != null ) {
				GroupedTableDataItem selectedItem = sectionToAdd.itemAt(sectionToAdd.mSelectedIndex);
				if (selectedItem != null)
					sectionToAdd = selectedItem.cascadedSection();
				else
					sectionToAdd = null;
				currentIndex++;
			}
			return sectionToAdd;
		} else
			return mSectionsList.get(index);
	}

	/**
	 * Adds up the row counts of the sections in view, so in cascade mode only the rows of the
	 * chained sections are counted.
	 */
	public int getCount()
	{
		int numOfTotalRows = 0;

		int numOfTotalSections = getNumOfSectionToView();
		
		for (int sectionIndex = 0; sectionIndex < numOfTotalSections; sectionIndex++)
		{
			GroupedTableDataSection section = getSectionAtIndex(sectionIndex);
			
			int numOfSectionRows = section.getCount();
			numOfTotalRows += numOfSectionRows;
		}
		
		return numOfTotalRows;
	}
	
	/**
	 * Unlike getSectionAtIndex, this reads the raw list whatever the cascade state and returns
	 * null for an out-of-range index.
	 */
	public GroupedTableDataSection getItemAt(int index)
	{
		if ((index >= 0) && (index < mSectionsList.size()))
			return mSectionsList.get(index);
		return null;
	}

    /**
     * A resource id of zero or below means no title or subtitle, and that text stays null.
     */
    public GroupedTableDataSection addSection(int sectionTitleRes, int subtitleRes, GroupedTableData.GroupedTableDataSectionKind kind)
    {
    	String sectionTitle = null;
    	String subtitle = null;
    	
    	if (sectionTitleRes > 0)
    		sectionTitle = sbNaviApplication.getAppContext().getString( sectionTitleRes );
    	if (subtitleRes > 0)
    		subtitle = sbNaviApplication.getAppContext().getString( subtitleRes );

    	GroupedTableDataSection section = addSection(sectionTitle, subtitle, kind);
    	return section;
    }       
    
    public GroupedTableDataSection addSection(CharSequence sectionTitle, int subtitleRes, GroupedTableData.GroupedTableDataSectionKind kind)
    {
    	String subtitle = null;
    	
    	if (subtitleRes > 0)
    		subtitle = sbNaviApplication.getAppContext().getString( subtitleRes );

    	GroupedTableDataSection section = addSection(sectionTitle, subtitle, kind);
    	return section;
    }       
    
    /**
     * Every overload ends here. The section gets this table as its parent and is appended, so the
     * order of calls is the display order when not cascading.
     */
    public GroupedTableDataSection addSection(CharSequence sectionTitle, CharSequence subtitle, GroupedTableData.GroupedTableDataSectionKind kind)
    {       
    	GroupedTableDataSection section = new GroupedTableDataSection(this, sectionTitle, subtitle, kind);
    	mSectionsList.add(section);
    	
    	return section;
    }
    
    public GroupedTableDataItem getSelectedItem()
    {
		return null;
    }

	public void syncSelectedValues() {
	}

	/**
	 * Clears focus from the edit field of each text-field item in the listed sections. Cascaded
	 * sections created through an item are not in mSectionsList, so their items are not visited.
	 */
	public void updateUserValues() {
		Iterator<GroupedTableDataSection> _ITsections = mSectionsList.iterator();
		
		while (_ITsections.hasNext()) {
			GroupedTableDataSection _section = _ITsections.next();
			Iterator<GroupedTableDataItem> _items = _section.mItemsList.iterator();
			while (_items.hasNext()) {
				GroupedTableDataItem _item = _items.next();
				if (_item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindTextField)
				{
					if (_item.textEdit != null)
						_item.textEdit.clearFocus();
				}
					
			}
		}
	}

	/**
	 * In a radio-selection section, checking one item unchecks all the others (see the item's
	 * OnSettingsRowCheckChanged).
	 */
	public enum GroupedTableDataSectionKind {
		GroupedTableDataSectionKindNormal,
		GroupedTableDataSectionKindRadioSelection
	}

	/**
	 * Toggle and radio-selection kinds are built as toggle rows in addToContainer; text-field
	 * items are the ones updateUserValues visits.
	 */
	public enum GroupedTableDataItemKind {
		GroupedTableDataItemKindSimple,
		GroupedTableDataItemKindToggle,
		GroupedTableDataItemKindRadioSelection,
		GroupedTableDataItemKindSlider,
		GroupedTableDataItemKindTextField,
		GroupedTableDataItemKindOnOffButton
	}    
	

}
