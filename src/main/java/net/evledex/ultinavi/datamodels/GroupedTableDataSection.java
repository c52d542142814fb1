/*
 * Models one section of a grouped settings-style table, made of an ordered list of items plus an
 * optional title and subtitle. It renders into a LinearLayout as a header TextView, a TableLayout
 * of item rows and a footer TextView. Items are created through the add methods, which give each
 * item a back-reference to this section and a fixed item kind. Item events come back through the
 * On... methods, which forward them with this section to the owning GroupedTableData, so
 * mParentData must be set before any event arrives. Radio sections keep the chosen row in
 * mSelectedIndex, which is read from the parent each time the section is rendered.
 */
package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.evledex.ultinavi.R;

public class GroupedTableDataSection 
{
	/**
	 * Items in display order; the reference is final but the contents change through the add
	 * methods and empty().
	 */
	public final ArrayList < GroupedTableDataItem > mItemsList = new ArrayList < GroupedTableDataItem > ();
	/**
	 * The application context and display metrics are shared by every section and filled once when
	 * the class loads.
	 */
	static Context ctx;
	static DisplayMetrics resDisplayMetrics;

	static float fontSizeFooter 		= 10.0f;
	static float fontSizeHeader 		= 10.0f;
	
	/**
	 * Converts the pixel dimensions to scaled pixels by dividing by scaledDensity, because
	 * TextView.setTextSize(float) takes sp units; e.g. a 15 px dimension at scaledDensity 1.5
	 * gives 10 sp. This overwrites the 10.0f field initialisers.
	 */
	static 
	{
		ctx = sbNaviApplication.getAppContext();
		Resources res = ctx.getResources();
		resDisplayMetrics			= res.getDisplayMetrics();
		
		fontSizeHeader 				= res.getDimension(R.dimen.font_size_table_header) / resDisplayMetrics.scaledDensity;
		fontSizeFooter 				= res.getDimension(R.dimen.font_size_table_footer) / resDisplayMetrics.scaledDensity;		
	}
	
	/**
	 * Only the radio-selection kind changes behaviour here, in setSelectedIndex and
	 * addToContainer.
	 */
	public GroupedTableData.GroupedTableDataSectionKind mKind;
	public int mTitleTypefaceStyle = Typeface.NORMAL;
	public int mTitleColor = Color.BLACK;
	public int mSubtitleTypefaceStyle =  Typeface.ITALIC;
	public int mSubtitleColor = Color.DKGRAY;
	
	public CharSequence mTitle;
	public CharSequence mSubtitle;

	/**
	 * Receives every forwarded event; it stays null after the no-argument constructor and must be
	 * assigned before any event method is called, since each one dereferences it.
	 */
	public GroupedTableData mParentData = null;
	/**
	 * Zero-based position of the checked row, or -1 for none.
	 */
	public int mSelectedIndex = -1;
	public Object userData = null;
	public int listViewHeaderIndex = -1;
	public int listViewFooterIndex = -1;
	
	private boolean mIsCascading = false;
	private boolean mIsFromCascade = false;
	private boolean mPreventCollapsingWhenSelected = false;
	
	
	public boolean isCascading() 
	{
		return mIsCascading;
	}


	public void setIsCascading(boolean mIsCascading) 
	{
		this.mIsCascading = mIsCascading;
	}


	public boolean isFromCascade() 
	{
		return mIsFromCascade;
	}


	public void setIsFromCascade(boolean mIsFromCascade) 
	{
		this.mIsFromCascade = mIsFromCascade;
	}


	public boolean preventCollapsingWhenSelected() 
	{
		return mPreventCollapsingWhenSelected;
	}


	public void setPreventCollapsingWhenSelected(boolean mPreventCollapsingWhenSelected) 
	{
		this.mPreventCollapsingWhenSelected = mPreventCollapsingWhenSelected;
	}


	/**
	 * Each event method passes this section along with the item, so the parent can tell which
	 * section raised it.
	 */
	public void OnItemClick(GroupedTableDataItem item)
	{
		mParentData.OnSectionItemClick(this, item);
	}
	
	public void OnItemForTextFieldSetValue(GroupedTableDataItem item)
	{
		mParentData.OnSectionForTextFieldSetValue(this, item);
	}
	
	
	public void OnItemSliderValueChanged(GroupedTableDataItem item)
	{
		mParentData.OnSectionSliderValueChanged(this, item);
	}

	
	public void OnItemCheckedChanged(GroupedTableDataItem item)
	{
		mParentData.OnSectionCheckedChanged(this, item);
	}
	
	
	public void OnItemDelete(GroupedTableDataItem item)
	{
		mParentData.OnSectionItemDelete(this, item);
	}
	
	
	
	/**
	 * Forwards to the same parent callback as OnItemCheckedChanged.
	 */
	public void OnCheckedChanged(GroupedTableDataItem source)
	{
		mParentData.OnSectionCheckedChanged(this, source);
	}

	
	/**
	 * Records the row's position before notifying the parent; indexOf gives -1 when source is not
	 * in this section, which then clears the stored selection.
	 */
	public void OnRadioChanged(GroupedTableDataItem source)
	{
		int selectedIndex = mItemsList.indexOf(source); 
		mSelectedIndex = selectedIndex;
		mParentData.OnSectionRadioChanged(this, source, selectedIndex);
	}

	
	/**
	 * Passes the currently stored selection, not the position of source.
	 */
	public void OnCascadeChanged(GroupedTableDataItem source)
	{
		mParentData.OnCascadeChanged(this, source, mSelectedIndex);
	}

	
	public GroupedTableDataSection() 
	{
		super();
	}

	
	public GroupedTableDataSection(GroupedTableData parentData, CharSequence title, CharSequence subtitle, GroupedTableData.GroupedTableDataSectionKind kind)
	{
		super();
		mTitle = title;
		mSubtitle = subtitle;
		mKind = kind;
		mParentData = parentData;
	}

	public int getSelectedIndex() 
	{
		return mSelectedIndex;
	}

	
	/**
	 * Stores the index for any kind, but only radio sections update check marks. idx is
	 * incremented before the test, so idx-1 is the zero-based position: with three items and index
	 * 1, only the second is checked, while -1 or an out-of-range index unchecks all.
	 */
	public void setSelectedIndex(int selectedIndex) 
	{
		mSelectedIndex = selectedIndex;
		if (mKind == GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection)
		{
			int idx = 0;
			for (GroupedTableDataItem item : mItemsList)
			{
				idx++;
				item.setChecked((idx-1) == mSelectedIndex);
			}
		}
	}	

	public void empty()
	{
		mItemsList.clear();
	}

	public int count()
	{
		return mItemsList.size();
	}
	
	/**
	 * Returns null instead of throwing for an index outside 0..count()-1.
	 */
	public GroupedTableDataItem itemAt(int idx)
	{
		if ((idx >= 0) && (idx < mItemsList.size()))
		{
			return mItemsList.get(idx);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * A resource id of 0 or less means no text and leaves that title or subtitle null; other ids
	 * resolve through the application context. addToggleItem and addTextField use the same
	 * pattern.
	 */
	public GroupedTableDataItem addSimpeItem(int titleId, int subtitleId, int tag, Boolean checked)
	{
		CharSequence itemTitle = null;
		CharSequence itemSubtitle = null;
		if (titleId > 0)
		{
			itemTitle = sbNaviApplication.getAppContext().getString(titleId);
		}
		
		if (subtitleId > 0)
		{
			itemSubtitle = sbNaviApplication.getAppContext().getString(subtitleId);
		}
		return addSimpeItem(itemTitle,itemSubtitle,tag,checked);
	}	
	
	/**
	 * Items are appended, so creation order is display order; only simple items take a checked
	 * value, and the other add methods start unchecked.
	 */
	public GroupedTableDataItem addSimpeItem(CharSequence title, CharSequence subtitle, int tag, Boolean checked)
	{
		GroupedTableDataItem item = new GroupedTableDataItem(this, title, subtitle, tag, checked, GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindSimple);
		mItemsList.add(item);
		return item;
	}
	
	
	public GroupedTableDataItem addToggleItem(int titleId, int subtitleId, int tag)
	{
		CharSequence itemTitle = null;
		CharSequence itemSubtitle = null;
		if (titleId > 0)
		{
			itemTitle = sbNaviApplication.getAppContext().getString(titleId);
		}
		
		if (subtitleId > 0)
		{
			itemSubtitle = sbNaviApplication.getAppContext().getString(subtitleId);
		}
		return addToggleItem(itemTitle,itemSubtitle,tag);
	}	
	
	public GroupedTableDataItem addToggleItem(CharSequence title, CharSequence subtitle, int tag)
	{
		GroupedTableDataItem item = new GroupedTableDataItem(this, title, subtitle, tag, false,GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindToggle);
		mItemsList.add(item);
		return item;
	}	

	
	public GroupedTableDataItem addOnOffItem(CharSequence title, CharSequence subtitle, int tag)
	{
		GroupedTableDataItem item = new GroupedTableDataItem(this, title, subtitle, tag, false,GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindOnOffButton);
		mItemsList.add(item);
		return item;
	}	
	
	public GroupedTableDataItem addTextField(int titleId, int subtitleId, int tag)
	{
		CharSequence itemTitle = null;
		CharSequence itemSubtitle = null;
		if (titleId > 0)
		{
			itemTitle = sbNaviApplication.getAppContext().getString(titleId);
		}
		
		if (subtitleId > 0)
		{
			itemSubtitle = sbNaviApplication.getAppContext().getString(subtitleId);
		}
		return addTextField(itemTitle,itemSubtitle,tag);
	}	
	
	public GroupedTableDataItem addTextField(CharSequence title, CharSequence subtitle, int tag)
	{
		GroupedTableDataItem item = new GroupedTableDataItem(this, title, subtitle, tag, false,GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindTextField);
		mItemsList.add(item);
		return item;
	}	

	
	public GroupedTableDataItem addRadioSelection(CharSequence title, CharSequence subtitle, int tag)
	{
		GroupedTableDataItem item = new GroupedTableDataItem(this, title, subtitle, tag,false,GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection);
		mItemsList.add(item);
		return item;
	}	

	
	public GroupedTableDataItem addSlider(CharSequence title, CharSequence subtitle, int tag)
	{
		GroupedTableDataItem item = new GroupedTableDataItem(this, title, subtitle, tag,false,GroupedTableData.GroupedTableDataItemKind.GroupedTableDataItemKindSlider);
		mItemsList.add(item);
		return item;
	}	

	
	/**
	 * Margins are in pixels (10 left and right, 20 top), and the background 0x00FFFFFF has zero
	 * alpha, so it is transparent.
	 */
	private void addHeader(LinearLayout container, Context cntx)
	{
		
		TextView tv = new TextView(cntx);
		tv.setText(mTitle);
		tv.setTextColor(mTitleColor);
		tv.setTypeface(null, mTitleTypefaceStyle);
		tv.setTextSize(fontSizeHeader);

		tv.setId((int) System.currentTimeMillis());
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
		// Reuses the view's params if it has any, otherwise creates full-width, content-height
		// ones.
		if (layoutParams == null)
		{
			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
		}
		layoutParams.leftMargin = 10;
		layoutParams.rightMargin = 10;
		layoutParams.topMargin = 20;
		tv.setLayoutParams(layoutParams);
		tv.setBackgroundColor(0x00FFFFFF);
		
		container.addView(tv);
	}

	/**
	 * Footer text is fixed dark gray and centred, with a top margin of 5 and a bottom margin of
	 * 10, unlike the header's 20 top.
	 */
	private void addFooter(LinearLayout container, Context cntx)
	{
		
		TextView tv = new TextView(cntx);
		tv.setText(mSubtitle);
		tv.setTextColor(android.graphics.Color.DKGRAY);
		tv.setTextSize(fontSizeFooter);

		tv.setId((int) System.currentTimeMillis());
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tv.getLayoutParams();
		if (layoutParams == null)
		{
			layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		else
		{
			layoutParams.width = ViewGroup.LayoutParams.FILL_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			
		}
		layoutParams.leftMargin = 10;
		layoutParams.rightMargin = 10;
		layoutParams.topMargin = 5;
		layoutParams.bottomMargin = 10;
		tv.setLayoutParams(layoutParams);
		tv.setGravity(Gravity.CENTER);
		tv.setBackgroundColor(0x00FFFFFF);

		container.addView(tv);
		
	}

	
	/**
	 * Counts display rows including header and footer: three items with a title and no subtitle
	 * give 4, while count() gives 3.
	 */
	public int getCount()
	{
		int cnt = mItemsList.size();
		if (mTitle != null)
		{
			cnt++;
		}
		if (mSubtitle != null)
		{
			cnt++;
		}

		return cnt;
	}

	/**
	 * Appends to container in this order: the header (only when mTitle is set), the item table,
	 * then the footer (only when mSubtitle is set).
	 */
	public void addToContainer(LinearLayout container, Context cntx)
	{
		if (mTitle != null)
		{
			addHeader(container,cntx);
		}
		
		TableLayout tl = new TableLayout(cntx);
		tl.setBackgroundColor(0x00FFFFFF);
		tl.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		tl.setGravity(Gravity.TOP);
		
		// Radio sections refresh mSelectedIndex from the parent before any item is added, so rows
		// render against the current value.
		if (mKind == GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection)
		{
			mSelectedIndex = mParentData.OnGetValueForRadioSelection(this);
		}
		
		// Each item gets its 1-based position and the total item count, e.g. 1 of 3, 2 of 3, 3 of
		// 3.
		int idx = 0;
		for (GroupedTableDataItem item : mItemsList)
		{
			idx++;
			item.addToContainer(tl,cntx,idx,mItemsList.size());
		}
		container.addView(tl);
		
		if (mSubtitle != null)
		{
			addFooter(container,cntx);
		}
		
	}

}
