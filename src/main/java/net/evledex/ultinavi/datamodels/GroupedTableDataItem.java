/*
 * One row of the grouped table: it holds its display and value state, builds its SettingsRowLayout
 * view when asked, and passes row events up to its parent section, which relays them to the
 * table's listeners. Before addToContainer creates the view, setters only change fields.
 * Afterwards, setters such as setChecked, setTitle and setCanDelete also push the change to the
 * view. An item may own a cascaded section, which the table data follows when this item is its
 * section's selection. The slider helpers convert between the stored int value and slider
 * positions, and in survey mode they reserve a position for the "don't know" answer.
 */
package net.evledex.ultinavi.datamodels;

import java.util.Iterator;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TableLayout;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.layout.OnSettingsRowEventListener;
import net.evledex.ultinavi.layout.SettingsRowLayout;

public class GroupedTableDataItem implements OnSettingsRowEventListener{

	public GroupedTableData.GroupedTableDataItemKind mKind = GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindSimple;
	public CharSequence   mTitle;
	public CharSequence   mSubtitle;
	public int  mFeatureImageId;
	public int  mRightButtonImageId = 0;
	public Boolean mShowRightArrow;
	public Boolean mChecked = false;
	public Boolean mSubtitleOnTheLeft = false;

	private String mTextValue = null;
	/**
	 * The value -1 means unset. For survey sliders, 0 is the don't-know answer, and getSliderLabel
	 * shows "..." for -1.
	 */
	private int mIntValue = -1;
	public Object  userData = null;
	
	
	public Boolean mCanBeClicked = true;
	public Boolean mCanDelete = false;
	public Boolean mKeepSelection = false;
	public Boolean mCanBeChecked = false;
	public Boolean mCanBeCheckedByRow = false;
	public Boolean mCanEdit = true;
	public Boolean mCanMove = true;
	
	public Boolean mSuppressDKNA = false;
	/**
	 * Survey mode shifts slider positions by one and, unless mSuppressDKNA is set, adds a position
	 * for the don't-know answer.
	 */
	public Boolean mSliderIsForSurveys = true;
	public int mSliderMaxValue = 5;
	public int mSliderOffsetValue = 0;
	public String mSliderPreText = null;
	public String mSliderPostText = null;
	
	public Object tag = null;
	
	public String mOnOffItemOnText = null;
	public String mOnOffItemOffText = null;

	/**
	 * Created by addToContainer and null before that; setters touch the view only when it exists.
	 */
	private SettingsRowLayout mTableRow = null;
	private GroupedTableDataSection mParentSection = null;
	/**
	 * Assigned only by addCascadedSection.
	 */
	private GroupedTableDataSection mCascadedSection = null;
	
	public int mTitleColor = Color.BLACK;
	public int mTypeface = Typeface.NORMAL;
	public int mGravity = Gravity.LEFT;
	public int mSubtitleColor = Color.BLACK;
	public int mSubTypeface = Typeface.NORMAL;
	public int mPaddingTop = 0;
	public int mPaddingBottom = 0;
	
	public int mTextMaxLines = 4;
	public Boolean mTextSingleLine = true;
	
	public EditText textEdit = null;
	
	public int listViewIndex = -1;
	public int rowIndex = -1;
	
	private boolean mRightButtonCanBeClicked = false;
	
	public int rightImageRes = R.drawable.right_arrow_grey;
	
	
	public GroupedTableDataItem(GroupedTableDataSection tableSection, CharSequence aTitle, CharSequence aSubtitle, int aFeatureImage, Boolean hasRightArrow, GroupedTableData.GroupedTableDataItemKind anItemKind) {
		this.mTitle = aTitle;
		this.mSubtitle = aSubtitle;
		this.mFeatureImageId = aFeatureImage;
		this.mKind = anItemKind;
		this.mShowRightArrow = hasRightArrow;
		this.mParentSection = tableSection;
	}
	
	public GroupedTableDataSection cascadedSection() {
		return mCascadedSection;
	}
	
	public GroupedTableDataSection parentSection() {
		return mParentSection;
	}

	public boolean rightButtonCanBeClicked() {
		return mRightButtonCanBeClicked;
	}
	
	public void setRightButtonCanBeClicked(boolean mRightButtonCanBeClicked) {
		this.mRightButtonCanBeClicked = mRightButtonCanBeClicked;
	}

	public Boolean CanBeChecked() {
		return mCanBeChecked;
	}

	public void setCanBeChecked(Boolean canBeChecked) {
		this.mCanBeChecked = canBeChecked;
	}

	public Boolean CanBeCheckedByRow() {
		return mCanBeCheckedByRow;
	}

	public void setCanBeCheckedByRow(Boolean canBeCheckedByRow) {
		this.mCanBeCheckedByRow = canBeCheckedByRow;
	}
	
	
	public Boolean CanEdit() {
		return mCanEdit;
	}

	public void setCanEdit(Boolean canEdit) {
		this.mCanEdit = canEdit;
	}

	public Boolean CanMove() {
		return mCanMove;
	}
	
	public void setCanMove(Boolean canMove) {
		this.mCanMove = canMove;
	}
	
	public Boolean KeepSelection() {
		return mKeepSelection;
	}

	/**
	 * Only the flag is stored; unlike setCanDelete, nothing is pushed to the row view.
	 */
	public void setKeepSelection(Boolean doKeepSelection) {
		if (this.mKeepSelection != doKeepSelection)
		{
			this.mKeepSelection = doKeepSelection;
		}
	}
	
	
	public Boolean CanDelete() {
		return mCanDelete;
	}

	public void setCanDelete(Boolean canDelete) {
		if (this.mCanDelete != canDelete)
		{
			this.mCanDelete = canDelete;
			if (mTableRow != null)
				mTableRow.setCanDelete(canDelete);
		}
	}

	public Boolean getChecked() {
		return mChecked;
	}

	public void setChecked(Boolean checked) {
		if (this.mChecked != checked)
		{
			this.mChecked = checked;
			if (mTableRow != null)
				mTableRow.setChecked(checked);
		}
	}

	public int getIntValue() {
		return mIntValue;
	}

	public void setIntValue(int intValue) {
		this.mIntValue = intValue;
	}

	/**
	 * Copies the edit field's text into the stored value. Without an edit field nothing happens,
	 * and getTextValue keeps returning the old value.
	 */
	public void retrieveTextValue()
	{
		if (textEdit != null)
		{
			mTextValue = textEdit.getText().toString();
		}
	}
	
	public String getTextValue() {
		return mTextValue;
	}

	public void setTextValue(String textValue) {
		this.mTextValue = textValue;
	}

	/**
	 * Example: a max of 5 in survey mode without suppression gives 6, the extra position being the
	 * don't-know answer. With suppression, or outside survey mode, the result is 5.
	 */
	public int getSliderMaxValue()
	{
		int _maxValue = mSliderMaxValue;
		if (mSliderIsForSurveys && !mSuppressDKNA)
			_maxValue++;
		return _maxValue;
	}
	
	public int getSliderOffsetValue()
	{
		return mSliderOffsetValue;
	}

	/**
	 * Survey mode without suppression adds one: -1 becomes 0, the don't-know value 0 becomes 1,
	 * and 3 becomes 4. With suppression, 3 becomes 4 and then 3, 0 becomes 1 and stays 1, and -1
	 * becomes 0. Outside survey mode the value is returned unchanged, and the offset is not
	 * applied here.
	 */
	public int getSliderValue()
	{
		int _retValue = getIntValue();
		
		if (mSliderIsForSurveys)
		{
			_retValue = _retValue + 1;
			if (mSuppressDKNA && _retValue > 1)
				_retValue--;
		}	
		
		return _retValue;
	}
	
	/**
	 * Inverse of getSliderValue. Survey mode without suppression maps slider 4 to 3, 1 to 0 (don't
	 * know) and 0 to -1. With suppression, slider 4 becomes 3 and then 4, and 0 becomes -1 and
	 * stays -1.
	 */
	public void setIntValueFromSliderValue(int sliderValue)
	{
		int _value = sliderValue;
		
		if (mSliderIsForSurveys)
		{
			_value = _value - 1;
			if (mSuppressDKNA && _value >= 0)
				_value++;
		}	
		setIntValue(_value);
		
	}
	
	/**
	 * In survey mode, -1 gives "...", 0 gives the table's dontKnowNotAnswer (which may be null)
	 * and any other value gives its number. Otherwise the label is pre text, value and post text,
	 * with a null text treated as empty; for example, value 3 with post text " km" gives "3 km".
	 */
	public String getSliderLabel()
	{
		int _retValue = getIntValue();
		
		String _retString;
		
		if (mSliderIsForSurveys)
		{
			if (_retValue == -1)
				_retString = "...";
			else if (_retValue == 0)
				_retString = mParentSection.mParentData.dontKnowNotAnswer;
			else
				_retString = String.format("%d", _retValue);
		}
		else
		{
			String _sp = "";
			if (mSliderPreText != null)
				_sp = mSliderPreText;

			String _ep = "";
			if (mSliderPostText != null)
				_ep = mSliderPostText;
			
			_retString = String.format("%s%d%s", _sp, _retValue, _ep);
		}
		
		return _retString;
	}
	
	public void setTitle(CharSequence title)
	{
		mTitle = title;
		if (mTableRow != null)
		{
			mTableRow.setTitle(title);
		}
	}
	
	public void setSubtitle(CharSequence subtitle)
	{
		mSubtitle = subtitle;
		if (mTableRow != null)
		{
			mTableRow.setSubtitle(subtitle);
		}
	}

	public void setTitleColor(int Color)
	{
		mTitleColor = Color;
		if (mTableRow != null)
		{
			mTableRow.setTitleColor(Color);
		}
	}
	
	public void setFeatureImageId(int featureId)
	{
		mFeatureImageId = featureId;
		if (mTableRow != null)
		{
			mTableRow.setFeatureImage(featureId);
		}
	}

	public void setRightButtonImageResource(int buttonImageRes)
	{
		mRightButtonImageId = buttonImageRes;
		if (mTableRow != null)
		{
			mTableRow.setRightButtonImageResource(buttonImageRes);
		}
	}
	
	public void setShowDetailButton(Boolean showDetailButton)
	{
		mShowRightArrow = showDetailButton;
		if (mTableRow != null)
		{
			mTableRow.setShowDetailButton(showDetailButton);
		}
	}
	
	/**
	 * itemIndex is 1-based and countItems is the section's row count. With grouping on and 3 rows,
	 * index 1 gets the first-row background and a top margin, 2 the middle one and 3 the last one;
	 * a single row gets the only-row background. Each call replaces mTableRow, so later setter
	 * updates reach only the newest view.
	 */
	public void addToContainer(TableLayout container, Context context, int itemIndex, int countItems)
	{
		SettingsRowLayout row = new SettingsRowLayout(context);
		row.setTitle(mTitle);
		row.setTitleColor(mTitleColor);
		row.setSubtitle(mSubtitle);
		row.setFeatureImage(mFeatureImageId);
		row.setShowDetailButton(mShowRightArrow);
		row.setCanDelete(mCanDelete);
		
		if (mRightButtonImageId > 0)
			row.setRightButtonImageResource(mRightButtonImageId);
		
		if (mKind == GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindToggle)
		{
			row.setIsToggleRow(true);
			row.setChecked(mChecked);
		}
		else if (mKind == GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection)
		{
			row.setIsToggleRow(true);
			// Radio items take their checked state from the section's selected index rather than
			// the stored flag; itemIndex 1 matches selected index 0.
			mChecked = (itemIndex-1) == mParentSection.getSelectedIndex();
			row.setChecked(mChecked);
		}
		
		TableLayout.LayoutParams lp = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
		
		if (mParentSection.mParentData.mShowGroups == true)
		{
			// Set fixed margins if groups are enabled
			lp.leftMargin = 10;
			lp.rightMargin = 10;
			// Add top margin only for first row
			if (itemIndex == 1)
				lp.topMargin = 10;
		}
		
		row.setLayoutParams(lp);
		
		if (mParentSection.mParentData.mShowGroups == true)
		{
			if (countItems == 1)
				row.setRowBackgroundResource(R.drawable.settings_row_only_selector);
			else if (itemIndex == 1)
				row.setRowBackgroundResource(R.drawable.settings_row_first_selector);
			else if (itemIndex == countItems) 
				row.setRowBackgroundResource(R.drawable.settings_row_last_selector);
			else
				row.setRowBackgroundResource(R.drawable.settings_row_middle_selector);
		}
		else
		{
			row.setRowBackgroundResource(R.drawable.settings_row_middle_selector);
		}

		// Registering this item as the row's listener is what routes clicks, checks and deletes
		// back through the OnSettingsRow callbacks below.
		row.addEventListener(this);		
		container.addView(row);
		
		mTableRow = row;
	}
	
	/* OnSettingsRowEventListener */
	
	public void OnSettingsRowCheckChanged(SettingsRowLayout checkedRow)
	{
		// Events from any row other than the current view are ignored, such as an older view left
		// over after the item was added to a container again.
		if (mTableRow == checkedRow)
		{
			mChecked = checkedRow.Checked();
			
			if (mParentSection.mKind == GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection)
			{
				// When we are in radio mode, only one should be checked. When we are checking one, 
				// we have to uncheck all the other items in the section
				setChecked(true);
				Iterator<GroupedTableDataItem> anIter = mParentSection.mItemsList.iterator();
				while (anIter.hasNext())
				{
					GroupedTableDataItem anItem = anIter.next();
					if (anItem == this)
						continue;
					anItem.setChecked(false);
				}
				// Radio sections report the change through OnRadioChanged after the other items
				// are unchecked; other section kinds report only the checked change.
				mParentSection.OnRadioChanged(this);
			}
			else
			{
				mParentSection.OnCheckedChanged(this);
			}
		}
	}

	
	public void OnSettingsRowClick(SettingsRowLayout selectedRow)
	{
		// Forwarded only when the click came from this item's current row view.
		if (mTableRow == selectedRow)
			mParentSection.OnItemClick(this);
	}

	
	public void OnSettingsRowDelete(SettingsRowLayout deletedRow)
	{
		if (mTableRow == deletedRow)
			mParentSection.OnItemDelete(this);
	}
	
	public void notifyParentForTextFieldSetValue()
	{
		mParentSection.OnItemForTextFieldSetValue(this);
	}
	
	public void notifyParentSliderValueChanged()
	{
		mParentSection.OnItemSliderValueChanged(this);
	}
	
	public void notifyParentCheckedChanged()
	{
		mParentSection.OnItemCheckedChanged(this);
	}

	/**
	 * The new section gets the top-level table data as its parent but is not added to its section
	 * list. It is reached only through this item, when the table walks the cascade chain. Calling
	 * this again replaces the previous cascaded section.
	 */
	public GroupedTableDataSection addCascadedSection(String sectionTitle,	String subtitle, GroupedTableData.GroupedTableDataSectionKind kind) {
		mCascadedSection = new GroupedTableDataSection(mParentSection.mParentData, sectionTitle, subtitle, kind);
		mCascadedSection.setIsFromCascade(true);
		return mCascadedSection;
	}

}
