/*
 * Adapts a GroupedTableData model of sections and items to an Android ListView by flattening each
 * visible section into an optional header entry, one entry per item and an optional footer entry.
 * mapDataSections builds that flat map and writes each entry's list position back onto the section
 * and item objects, so it has to run again whenever the visible sections or their items change.
 * getView looks up the entry for a position, inflates or reuses a row or header layout, and binds
 * the item's widgets: text field, slider, on/off toggle, and check or arrow image. Those widgets'
 * listeners write values back into the item and notify the data model. Row click and long-click
 * listeners capture section and row indices at bind time, route selection, check, radio and delete
 * actions to the model, then call notifyDataSetChanged to rebind.
 */
package net.evledex.ultinavi.datamodels;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataItemKind;
import net.evledex.ultinavi.datamodels.GroupedTableData.GroupedTableDataSectionKind;

/**
 * Implements OnClickListener only through the onClick at the end of the class, which just logs;
 * row clicks use the inner OnItemClickListener instead.
 */
public class GroupedTableDataAdapter extends BaseAdapter implements OnClickListener {
 
    private Activity activity;
    private GroupedTableData data;
    /**
     * getView reads this list's selection, but the adapter never attaches itself to it.
     */
    private ListView mListView;
    
    /**
     * Stays null until the constructor fetches the layout inflater service from the activity.
     */
    private LayoutInflater inflater=null;
    public Resources res;
 
    /**
     * One flat list entry. section indexes the data's visible sections, and row is the item index
     * within that section, or -1 for a header or footer.
     */
    public class DataItemInfo
    {
    	public DataItemInfo(DataItemType type, int section, int row)
    	{
    		this.type = type;
    		this.section = section;
    		this.row = row;
    	}
    	public DataItemType type;
    	public int section;
		public int row;    		
    };
    
    /**
     * Headers and footers share the header layout; only Row entries use the settings row layout.
     */
    public enum DataItemType
    {
    	Header,
    	Footer,
    	Row
    };
    
    /**
     * The index in this list is the ListView position, so entry k describes what getView draws at
     * position k.
     */
    private ArrayList <DataItemInfo> dataMap = new ArrayList<DataItemInfo>();
    
    /**
     * Anonymous listeners and inner classes use this field to call notifyDataSetChanged, because
     * inside them `this` refers to the listener.
     */
    private GroupedTableDataAdapter self = this;
    
    /**
     * Returns null for an index outside the map instead of throwing.
     */
    public DataItemInfo getItemFromListViewIndex(int index)
    {
    	if (index < 0 || index >= dataMap.size())
    	{
    		return null;
    	}
    	return dataMap.get(index);
    }
    
    /**
     * Example: a first section with a title, two items and no subtitle gets header at 0 and items
     * at 1 and 2, with listViewFooterIndex -1. A second section without a title then starts its
     * items at 3.
     */
    public void mapDataSections()
    {
    	// Clearing first makes a rebuild replace the old mapping instead of appending to it.
    	dataMap.clear();
    	int nSections = data.getNumOfSectionToView(); 
    	for(int i=0;i<nSections;i++)
		{
			GroupedTableDataSection section = data.getSectionAtIndex(i);
			
			if (section.mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection)
			{
				// A radio section's selection is refreshed from the data before mapping, so rows
				// bound afterwards show the current choice.
				section.mSelectedIndex = data.OnGetValueForRadioSelection(section);
			}

			if (section.mTitle != null)
			{
				// The header's index is the map size before the add, which is the position the
				// header entry receives.
				section.listViewHeaderIndex = dataMap.size();
				dataMap.add(this.new DataItemInfo(DataItemType.Header, i, -1));
			}
			else
			{
				// -1 marks a section that has no header entry.
				section.listViewHeaderIndex = -1;
			}
			int rowIndex = 0;
			for(GroupedTableDataItem item : section.mItemsList)
			{
				// Each item remembers its own flat position and its row within the section, so
				// later code can go from an item back to the list.
				item.listViewIndex = dataMap.size();
				item.rowIndex = rowIndex;
				dataMap.add(this.new DataItemInfo(DataItemType.Row, i, rowIndex));
				rowIndex++;
			}
			if (section.mSubtitle != null)
			{
				section.listViewFooterIndex = dataMap.size();
				dataMap.add(this.new DataItemInfo(DataItemType.Footer, i, -1));
			}
			else
			{
				section.listViewFooterIndex = -1;
			}
		}

    }
    
    /**
     * Maps the sections immediately, so the data must already hold its sections when the adapter
     * is built.
     */
    public GroupedTableDataAdapter(Activity a, GroupedTableData d, ListView lv, Resources resLocal) {
 
        /********** Take passed values **********/
        activity = a;
        data=d;
        mListView = lv;
        res = resLocal;

        mapDataSections();
 
        /***********  Layout inflator to call external xml layout () **********************/
        if (inflater == null)
        {
	        // Each adapter takes its inflater from its own activity.
	        inflater = (LayoutInflater)activity.
	                                   getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }
 
    /**
     * The count comes from the data model, while getView looks each position up in dataMap, so the
     * two must agree.
     */
    public int getCount() {
    	return data.getCount();
    }
 
    /**
     * Returns the boxed position itself; getItemFromListViewIndex gives the entry that describes
     * it.
     */
    public Object getItem(int position) {
        return position;
    }
    
    public long getItemId(int position) {
        return position;
    }
    /********* Create a holder Class to contain inflated xml file elements *********/
    public static class ListItemViewHolder{
 
        public TextView textView_Title;
        public TextView textView_Subtitle;
        public TextView textView_Subtitle_Left;
        public EditText textItem;
        public SeekBar sliderItem;
        public View contentView;
        public ImageView imageFeature,imageRightButton;
        public ToggleButton toggleItem;
        public FrameLayout tableRow_container;
        public FrameLayout tableRow_wrapper;
        public LinearLayout tableHeader_wrapper;
    }
    /**
     * Builds or rebinds the view for one flat position, then applies section styling to header and
     * footer entries and item styling plus widgets to rows.
     */
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        ListItemViewHolder holder;
        
        mListView.getSelectedItemPosition();
        mListView.getSelectedItem();
        
        if (position >= dataMap.size())
        {
        	Log.i("asdf", String.format("%d", 123));
        }
        
        // dataMap.get throws for a position at or beyond its size.
        DataItemInfo rdm = dataMap.get(position);
        GroupedTableDataSection section = data.getSectionAtIndex(rdm.section);
        Boolean itemRow = rdm.type == DataItemType.Row; 
        
        // getClass().equals compares exact classes, so reuse relies on the layout roots being
        // exactly FrameLayout for rows and LinearLayout for headers.
        boolean mustInflateRow = (vi == null);
        // If Item Type is row, it must be a FrameLayout, otherwise is a LinearLayout
        if (!mustInflateRow) {
        	if (itemRow)
        	{
	        	mustInflateRow = !vi.getClass().equals(FrameLayout.class);
        	}
        	else
        	{
	        	mustInflateRow = !vi.getClass().equals(LinearLayout.class);
        	}
        }
        
        if (mustInflateRow)
        {
            /*********We call this on getView() as long as listView item isn't ready to use 
             * For improve performance , when listView item is ready to use , 
             * the getView() just reuse it without calling it *************/
        	holder = new ListItemViewHolder();
            holder.contentView = vi;
	        
	        if (itemRow) {
	            // Inflated with no parent, so the ListView attaches the view itself.
	            vi = inflater.inflate(R.layout.layout_settingsrow, null, false);
	            holder.tableRow_wrapper = (FrameLayout)vi.findViewById(R.id.tableRow_wrapper);
	            holder.tableRow_container = (FrameLayout) vi.findViewById(R.id.tableRow_container);
	            holder.tableHeader_wrapper = null;
	            
	            holder.imageFeature = (ImageView)vi.findViewById(R.id.imageFeature);
	            holder.textView_Title = (TextView)vi.findViewById(R.id.textView_Title);
	            holder.textView_Subtitle = (TextView)vi.findViewById(R.id.textView_Subtitle);
	            holder.textView_Subtitle_Left = (TextView)vi.findViewById(R.id.textView_Subtitle_Left);
	            holder.imageRightButton = (ImageView)vi.findViewById(R.id.imageRightButton);	
	            holder.textItem = (EditText)vi.findViewById(R.id.text_item) ;
	            holder.sliderItem = (SeekBar)vi.findViewById(R.id.slider_item) ;
	            holder.toggleItem = (ToggleButton)vi.findViewById(R.id.toggle_item) ;
	        } else {
	            vi = inflater.inflate(R.layout.layout_header_row, null, false);
	            holder.tableRow_wrapper = null;
	            holder.tableRow_container = null;
	            holder.tableHeader_wrapper = (LinearLayout) vi.findViewById(R.id.tableHeader_wrapper);
	            holder.imageFeature = null;
	            holder.textView_Title = (TextView)vi.findViewById(R.id.header_text);
	            holder.textView_Subtitle = null;
	            holder.textView_Subtitle_Left = null;
	            holder.imageRightButton = null;	
	            holder.textItem = null;
	            holder.sliderItem = null;
	            holder.toggleItem = null;
	        }

	        // Stores the holder on the view so the reuse branch can recover it without repeating
	        // the findViewById lookups.
	        vi.setTag( holder );
	        
        } 
        else 
        {
	        /********** Get Reference to Views from selected widget ***********/
	        holder = (ListItemViewHolder) vi.getTag();
	    }
	        
        View contentView = vi;

        // The model's disable flag disables the whole view, and below it also disables the text
        // field and slider.
        Boolean enabled = !data.getDisableUserInteraction(); 
        
        contentView.setEnabled(enabled);
        
        /********* Assign Model values in dynamic controls *********/
        if (rdm.type == DataItemType.Header) 
        {
	    	holder.textView_Title.setText(section.mTitle);
	    	holder.textView_Title.setTextSize(GroupedTableDataSection.fontSizeHeader);
	    	// Padding is 10 left and right and 20 on top, scaled by scaledDensity. For example, a
	    	// scaledDensity of 2 gives 20, 40, 20 and 0 pixels.
	    	holder.textView_Title.setPadding((int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 20), (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), 0);
	    	holder.textView_Title.setGravity(Gravity.LEFT);
	    	holder.textView_Title.setTypeface(Typeface.create(holder.textView_Title.getTypeface(), section.mTitleTypefaceStyle));
	    	holder.textView_Title.setTextColor(section.mTitleColor);
	    	// When groups are shown, the wrapper is inset by the same scaled 10 pixels as row
	    	// wrappers, so headers line up with the grouped rows.
	    	if (data.mShowGroups)	    		
	    		holder.tableHeader_wrapper.setPadding((int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), 0, (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), 0);
	    	else
	    		holder.tableHeader_wrapper.setPadding(0, 0, 0, 0);
	        
	        // Clears any click listener on a reused view, so header entries do nothing when
	        // tapped.
	        contentView.setOnClickListener(null);
        } 
        else if (rdm.type == DataItemType.Footer) 
        {
	    	holder.textView_Title.setText(section.mSubtitle);
	    	holder.textView_Title.setTextSize(GroupedTableDataSection.fontSizeFooter);
	    	// The bottom padding is a raw 10 pixels, not multiplied by scaledDensity like the
	    	// other three sides.
	    	holder.textView_Title.setPadding((int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 5), (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), 10);
        	holder.textView_Title.setGravity(Gravity.CENTER);
        	holder.textView_Title.setTypeface(Typeface.create(holder.textView_Title.getTypeface(), section.mSubtitleTypefaceStyle));
	    	holder.textView_Title.setTextColor(section.mSubtitleColor);
	    	
	    	if (data.mShowGroups)	    		
	    		holder.tableHeader_wrapper.setPadding((int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), 0, (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), 0);
	    	else
	    		holder.tableHeader_wrapper.setPadding(0, 0, 0, 0);

	    	contentView.setOnClickListener(null);
        } 
        else if (rdm.type == DataItemType.Row) 
        {
        	GroupedTableDataItem item = section.mItemsList.get(rdm.row);
        	// Reset on every bind and set again only for text fields, so the click handler only
        	// focuses an EditText that is currently bound to this item.
        	item.textEdit = null;
        	
	        // New listeners are created on each bind, so a recycled view always reports the
	        // position, section and row it currently shows.
	        holder.tableRow_container.setOnClickListener(new OnItemClickListener(position, rdm.section, rdm.row));
	        holder.tableRow_container.setOnLongClickListener(new OnItemLongClickListener(position, rdm.section, rdm.row));
	        
	        // Top and bottom padding come from the item's own values, scaled by scaledDensity;
	        // left and right are 10 scaled pixels only when groups are shown.
	        if (data.mShowGroups)
	        	holder.tableRow_wrapper.setPadding((int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), (int)(item.mPaddingTop * GroupedTableDataSection.resDisplayMetrics.scaledDensity), (int)(GroupedTableDataSection.resDisplayMetrics.scaledDensity * 10), (int)(item.mPaddingBottom * GroupedTableDataSection.resDisplayMetrics.scaledDensity));
	        else
	        	holder.tableRow_wrapper.setPadding(0, (int)(item.mPaddingTop * GroupedTableDataSection.resDisplayMetrics.scaledDensity), 0, (int)(item.mPaddingBottom * GroupedTableDataSection.resDisplayMetrics.scaledDensity));
	        
	        if (item.mCanBeClicked) {
	            
	        	// The background depends on where the row sits. A section.count() of 1 gives the
	        	// "only" drawable, row 0 the "first", the last row the "last", and any other row
	        	// the "middle". Example: in a section of 3, row 1 gets middle. The "selected"
	        	// variant is used when the position equals data.selectedListIndex.
	        	if (data.mShowGroups)	    		
	        	{
		            if (section.count() == 1)
		            {
		            	if (position == data.selectedListIndex)
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_only_selected);
		            	else
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_only_selector);
		            }
		            else if (rdm.row == 0)
		            {
		            	if (position == data.selectedListIndex)
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_first_selected);
		            	else
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_first_selector);
		            }
		            else if (rdm.row == section.count() - 1)
		            {
		            	if (position == data.selectedListIndex)
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_last_selected);
		            	else
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_last_selector);
		            }
		            else
		            {
		            	if (position == data.selectedListIndex)
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selected);
		            	else
		            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selector);
		            }
	        	}
	        	else
	        	{
	            	// Without groups every clickable row uses the middle drawables, so no row gets
	            	// first or last styling.
	            	if (position == data.selectedListIndex)
	            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selected);
	            	else
	            		holder.tableRow_container.setBackgroundResource(R.drawable.settings_row_middle_selector);
	        	}

	        } 
	        else
	        {
	        	// Resource 0 removes the background, so rows that cannot be clicked show no
	        	// highlight.
	        	holder.tableRow_container.setBackgroundResource(0);
	        }
	    	
	    	holder.textView_Title.setText(item.mTitle);
	    	holder.textView_Title.setTextColor(item.mTitleColor);
	    	holder.textView_Title.setTypeface(Typeface.create(holder.textView_Title.getTypeface(), item.mTypeface));
	    	holder.textView_Title.setGravity(item.mGravity);	    	
	    	holder.textView_Subtitle.setText(item.mSubtitle);
	    	holder.textView_Subtitle_Left.setText(item.mSubtitle);
	    	holder.textView_Subtitle.setTextColor(item.mSubtitleColor);
	    	holder.textView_Subtitle_Left.setTextColor(item.mSubtitleColor);
	    	// Both subtitle typefaces are derived from the title's current typeface with the
	    	// item's subtitle style.
	    	holder.textView_Subtitle.setTypeface(Typeface.create(holder.textView_Title.getTypeface(), item.mSubTypeface));
	    	holder.textView_Subtitle_Left.setTypeface(Typeface.create(holder.textView_Title.getTypeface(), item.mSubTypeface));
	    	// Without a subtitle the title gets 10 pixel top and bottom margins and both subtitle
	    	// views are hidden. With one, the margins are 0 and exactly one subtitle view is
	    	// shown. The cast requires the title's parent in the layout to be a LinearLayout.
	    	if (item.mSubtitle == null)
	    	{
                LinearLayout.LayoutParams tableRow_container_titleLayout = (LinearLayout.LayoutParams)holder.textView_Title.getLayoutParams();
	    		tableRow_container_titleLayout.bottomMargin = 10;
	    		tableRow_container_titleLayout.topMargin = 10;
	    		holder.textView_Title.setLayoutParams(tableRow_container_titleLayout);
        		
	    		holder.textView_Subtitle.setVisibility(View.GONE);
        		holder.textView_Subtitle_Left.setVisibility(View.GONE);
	    	}
	    	else
	    	{
	    		LinearLayout.LayoutParams tableRow_container_titleLayout = (LinearLayout.LayoutParams)holder.textView_Title.getLayoutParams();
	    		tableRow_container_titleLayout.bottomMargin = 0;
	    		tableRow_container_titleLayout.topMargin = 0;
	    		holder.textView_Title.setLayoutParams(tableRow_container_titleLayout);
	    		
	        	if (item.mSubtitleOnTheLeft) {
	        		holder.textView_Subtitle.setVisibility(View.GONE);
	        		holder.textView_Subtitle_Left.setVisibility(View.VISIBLE);
	        	}
	        	else {
	        		holder.textView_Subtitle_Left.setVisibility(View.GONE);
	        		holder.textView_Subtitle.setVisibility(View.VISIBLE);
	        	}
	    	}
	        
	        // The 8 pixel right padding is applied only when an image id is set;
	        // setImageResource(0) leaves the view empty.
	        if (item.mFeatureImageId != 0)
	        	holder.imageFeature.setPadding(0, 0, 8, 0);
	        else
	        	holder.imageFeature.setPadding(0, 0, 0, 0);
	        holder.imageFeature.setImageResource(item.mFeatureImageId);
	        
            // Toggle items, radio items and checkable items all show a check image in place of the
            // arrow.
            Boolean showCheck = (
            		(item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle) || 
            		(item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection) || 
                    item.CanBeChecked());
	        
            if (!item.mShowRightArrow && !showCheck)
            {
            	// INVISIBLE rather than GONE keeps the image's space, so titles stay aligned with
            	// rows that show an image.
            	holder.imageRightButton.setVisibility(View.INVISIBLE);
            }
	        else
	        {
		        if (showCheck)
		        {
	            	Boolean checked = false; 
            		if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle || item.CanBeChecked())
            			checked = item.mChecked;
            		else if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection)
            		{
            			// For radio items the checked state comes from the section's selected
            			// index, not from the item's own flag.
            			checked = (rdm.row == section.getSelectedIndex());
            		}
    	        	if (checked)
    	        		holder.imageRightButton.setImageResource(R.drawable.check_on);
    	        	else
    	        		holder.imageRightButton.setImageResource(R.drawable.check_off);
    	        	
            		// Only checkable items make the check image itself clickable. The item goes in
            		// the view's tag, so the listener acts on whichever item is bound when the
            		// click happens.
            		if (item.CanBeChecked())
            		{
	                    holder.imageRightButton.setTag(item);
	                    holder.imageRightButton.setOnClickListener( new OnClickListener()
	                    {
							@Override
							public void onClick(View v) {
								if (v.getTag().getClass().equals(GroupedTableDataItem.class))
		                    	{
									GroupedTableDataItem clickedItem = (GroupedTableDataItem) v.getTag();
									// Flips the flag and rebinds before telling the data, so the
									// new check image is already requested when
									// OnSectionCheckedChanged runs.
									clickedItem.mChecked = !clickedItem.mChecked; 
									self.notifyDataSetChanged();
		                            data.OnSectionCheckedChanged(clickedItem.parentSection(), clickedItem);
		                    	}
							}
	                    });
            		}
		        }
		        else
		        {
		        	// Non-check rows show the item's own right image.
		        	holder.imageRightButton.setImageResource(item.rightImageRes);
	                if (item.rightButtonCanBeClicked())
		            {
		                holder.imageRightButton.setTag(item);
		                holder.imageRightButton.setOnClickListener( new OnClickListener()
		                {
							@Override
							public void onClick(View v) {
								if (v.getTag().getClass().equals(GroupedTableDataItem.class))
		                    	{
									GroupedTableDataItem clickedItem = (GroupedTableDataItem) v.getTag();
		                            data.OnSectionItemRightButtonClick(clickedItem.parentSection(), clickedItem);
		                    	}
							}
		                });	                	
		            }
		        }
		        holder.imageRightButton.setVisibility(View.VISIBLE);
	        }
	        
	        // A text field row shows the EditText and hides the slider and toggle; every kind
	        // hides the widgets it does not use.
	        if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindTextField)
	        {
	        	holder.textItem.setText(item.getTextValue());
	        	holder.textItem.setVisibility(View.VISIBLE);
	        	holder.textItem.setTag(item);
	        	holder.textItem.setEnabled(enabled && item.mCanEdit);
	        	holder.textItem.setSingleLine(item.mTextSingleLine);
	        	holder.textItem.setMaxLines(item.mTextMaxLines);
	        	// The click handler uses this reference to move focus into the field.
	        	item.textEdit = holder.textItem;  
				holder.textItem.setOnFocusChangeListener(new OnFocusChangeListener(){
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// The value is saved only when focus is lost. The item is read from the
						// tag, so it is written to whichever item is bound at that moment.
						if (!hasFocus)
                        {
	        				EditText editText = (EditText)v;
	                        GroupedTableDataItem item = (GroupedTableDataItem)v.getTag();
	                        item.setTextValue(editText.getText().toString());
	                        // warn the data that value has being changed
	                        item.notifyParentForTextFieldSetValue();
                        }
					} 
	       		 });
				// Returning false leaves the editor action to the default handling.
				holder.textItem.setOnEditorActionListener(
						new TextView.OnEditorActionListener() {
					        @Override
					        public boolean onEditorAction(TextView exampleView, int actionId, KeyEvent event) {
					    		return false;
					        }
					    });
				
				holder.sliderItem.setEnabled(false);
				holder.sliderItem.setVisibility(View.GONE);
				holder.toggleItem.setEnabled(false);
				holder.toggleItem.setVisibility(View.GONE);
	        }
	        else if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindSlider)
	        {
	        	holder.textItem.setEnabled(false);
        		holder.textItem.setVisibility(View.GONE);
        		holder.toggleItem.setEnabled(false);
        		holder.toggleItem.setVisibility(View.GONE);				      	
        		holder.sliderItem.setVisibility(View.VISIBLE);
        		
        		holder.sliderItem.setEnabled(enabled && item.mCanEdit);
        		holder.sliderItem.setMax(item.getSliderMaxValue());
        		// Progress is the value minus the offset. For example, an offset of 10 and a value
        		// of 25 give progress 15; when the user moves the bar to 15, 15 + 10 = 25 is
        		// written back.
        		holder.sliderItem.setProgress(item.getSliderValue() - item.getSliderOffsetValue());
				holder.sliderItem.setTag(item);
	        	// Keeps the holder on the item, which lets the item reach its bound widgets.
	        	item.tag = holder;
	        	holder.textView_Title.setText(item.getSliderLabel());
	        	holder.sliderItem.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
		        	@Override 
		        	public void onStopTrackingTouch(SeekBar seekBar) {
		        		
		        	}

		        	@Override 
		        	public void onStartTrackingTouch(SeekBar seekBar) {
		        		
		        	}

		        	@Override 
		        	public void onProgressChanged(SeekBar seekBar, int progress,
		        			boolean fromUser) {
		        		// setProgress during binding still reaches the previously attached
		        		// listener with fromUser false, so only real user drags write back to the
		        		// item.
		        		if (fromUser) {
			        		Object tag = seekBar.getTag();
		        			if (tag != null && tag.getClass().equals(GroupedTableDataItem.class)) {
			        			GroupedTableDataItem item = (GroupedTableDataItem) tag;
			        			// The title is found through the SeekBar's parent, which must
			        			// contain a textView_Title, so the label updates without a full
			        			// rebind.
			        			View view = (View) seekBar.getParent();
			        			if (view != null) {
			        				item.setIntValueFromSliderValue(progress + item.getSliderOffsetValue());
		        					TextView textView_Title = (TextView)view.findViewById(R.id.textView_Title);
		        			        textView_Title.setText(item.getSliderLabel());
		        			        item.notifyParentSliderValueChanged();
			        			}    		        			
		        			}
		        		}
		        	}
	        	});
	        }
	        else if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindOnOffButton)
	        {
	        	holder.textItem.setEnabled(false);
        		holder.textItem.setVisibility(View.GONE);
        		holder.sliderItem.setEnabled(false);
        		holder.sliderItem.setVisibility(View.GONE);
        		holder.toggleItem.setEnabled(true);
        		holder.toggleItem.setVisibility(View.VISIBLE);				      	
			
        		if (item.mOnOffItemOnText != null)
        			holder.toggleItem.setTextOn(item.mOnOffItemOnText);
        		if (item.mOnOffItemOffText != null)
        			holder.toggleItem.setTextOff(item.mOnOffItemOffText);
        		
				// The listener is removed before setChecked, so the binding's own state change
				// does not fire a callback for the previous item held in the tag.
				holder.toggleItem.setOnCheckedChangeListener(null);
				holder.toggleItem.setTag(item);
	        	item.tag = holder;

				holder.toggleItem.setChecked(item.mChecked);				
				
				// Attached only after the state is set, so it fires only for later changes and
				// then writes the new state to the item and notifies its parent.
				holder.toggleItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						Object tag = buttonView.getTag();
	        			if (tag != null && tag.getClass().equals(GroupedTableDataItem.class)) {
		        			GroupedTableDataItem item = (GroupedTableDataItem) tag;
		        			item.setChecked(isChecked);
		        			item.notifyParentCheckedChanged();
	        			}
						
					} 
	       		 });
	        }
	        else
	        {
        		// Other item kinds hide and disable all three input widgets so a recycled view
        		// shows none of them.
        		holder.textItem.setEnabled(false);
        		holder.textItem.setVisibility(View.GONE);
        		holder.sliderItem.setEnabled(false);
        		holder.sliderItem.setVisibility(View.GONE);
        		holder.toggleItem.setEnabled(false);
        		holder.toggleItem.setVisibility(View.GONE);				      	
	        }
        }
 
        return vi;
    }

	@Override
	public void onClick(View v) {
		Log.v("CustomAdapter", "=====Row button clicked=====");
	}   
    /********* Called when Item click in ListView ************/
    private class OnItemClickListener  implements OnClickListener{          
        private int mPosition;
        private int mSection;
		private int mRow;
 
        OnItemClickListener(int position, int section, int row ){
             mPosition = position;
             mSection = section;
             mRow = row;
        }
        
        /**
         * True when the section either cascades or is fed by a cascade; the item argument does not
         * affect the result.
         */
        private boolean isPartOfCascade(GroupedTableDataSection section, GroupedTableDataItem item)
        {
        	if (section.isCascading())
        	{
        		return true;
        	}
        	if (section.isFromCascade())
        	{
        		return true;
        	}
        	return false;
        }
        
		@Override
		public void onClick(View arg0) 
		{
			// Does nothing at all while the model disables user interaction.
			if (!data.getDisableUserInteraction())
			{
	            GroupedTableDataSection section = data.getSectionAtIndex(mSection);
	            GroupedTableDataItem item = section.mItemsList.get(mRow);

            	if (item.mCanBeClicked)
            	{
	            	// Toggle items, radio items, and checkable items that allow checking by row
	            	// are treated as data items; anything else is a plain click.
	            	Boolean isADataItem = Boolean.valueOf(
					    	item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle || 
					    	item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindRadioSelection || 
			        		(item.CanBeChecked() && item.CanBeCheckedByRow()));
			    	if (isADataItem)
			    	{
			    		// In a radio section the clicked item becomes checked and every other item
			    		// is cleared before the section is told. A cascade can change which
			    		// sections are visible, so the map is rebuilt before notifyDataSetChanged,
			    		// and OnCascadeChanged runs after the rebind.
			    		if (section.mKind == GroupedTableDataSectionKind.GroupedTableDataSectionKindRadioSelection)
			    		{
			    			item.setChecked(true);
			        		for(GroupedTableDataItem it : section.mItemsList)
			        		{
			        			if (it != item)
			        			{
			        				it.setChecked(false);
			        			}
			        		}
	    					section.OnRadioChanged(item);
	    					if (isPartOfCascade(section, item))
	    					{
	    						mapDataSections();
	    					}
		    				self.notifyDataSetChanged();
	    					if (isPartOfCascade(section, item))
	    					{
	    						section.OnCascadeChanged(item);
	    					}
			    		}
			    		else if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindToggle || (item.CanBeChecked() && item.CanBeCheckedByRow()))
			        	{
			    			// The toggle flips locally and the list rebinds before the data hears
			    			// about the change.
			    			item.mChecked = !item.mChecked;
			    			self.notifyDataSetChanged();
		    				data.OnSectionCheckedChanged(section, item); 
			        	}
			    	}
			    	else
			        {
			        	// KeepSelection stores this row's position so getView draws the selected
			        	// background. Otherwise any existing selection is cleared, with a rebind
			        	// only when one was set.
			        	if (item.KeepSelection())
			        	{
			        		data.selectedListIndex = mPosition;
			        		self.notifyDataSetChanged();
			        	}
			        	else if (data.selectedListIndex >= 0)
			        	{
			        		data.selectedListIndex = -1;
			        		self.notifyDataSetChanged();
			        	}
			    		data.OnSectionItemClick(section, item);
			        }
				    if (item.mKind == GroupedTableDataItemKind.GroupedTableDataItemKindTextField)
				    {
				    	if (item.textEdit != null)
				    	{
					    	// The focus change is posted through runOnUiThread.
					    	activity.runOnUiThread(new MainThreadSetFocus(item.textEdit));
				    	}
				    }
            	}
			}
		}		        
    }

    /**
     * Focus is cleared before it is requested again.
     */
    private void onMainThreadSetFocus(EditText editText)
    {
        editText.clearFocus();
        editText.requestFocus();
    }
    
    /**
     * Holds the EditText to focus until the posted task runs.
     */
    public class MainThreadSetFocus implements Runnable
    {
    	EditText textEdit;
    	
    	public MainThreadSetFocus(EditText textEditHolder) {
			textEdit = textEditHolder;
		}

		public void run()
        {
            onMainThreadSetFocus(textEdit);
        }
    }	

    /**
     * Passes itself to the alert as its delegate, so the dialog result comes back to the listener
     * that knows the section and row.
     */
    private class OnItemLongClickListener implements OnLongClickListener, AlertDialogDelegate
    {
    	private int mPosition;
        private int mSection;
		private int mRow;

    	OnItemLongClickListener(int position, int section, int row ){
   			mPosition = position;
   			mSection = section;
   			mRow = row;
   		}
    	
		@Override
		public boolean onLongClick(View v) {
			if (!data.getDisableUserInteraction())
			{
		        GroupedTableDataSection section = data.getSectionAtIndex(mSection);
				GroupedTableDataItem item = section.mItemsList.get(mRow);
				
				// Returns true only when the item can be deleted, which consumes the long press;
				// otherwise false.
				if (item.mCanDelete)
				{
					// Request code 100 is what alertDialogFinished checks before deleting.
					sbNaviApplication.showAlertBox(activity, "Delete this?", "Confirmation", "Delete", null, "Cancel", false, null, this, 100);
					return true;
				}
			}
			return false;
		}

		@Override
		public void alertDialogFinished(DialogInterface dialog, int requestCode, Boolean button, Boolean checkboxResult, String textInputResult) {
			// Acts only on request code 100 with the confirming button.
			if (requestCode == 100 && button == true)
			{
				// Clears any highlighted selection, then the section handles the delete and the
				// list rebinds.
				data.selectedListIndex = -1;
		        GroupedTableDataSection section = data.getSectionAtIndex(mSection);
				GroupedTableDataItem item = section.mItemsList.get(mRow);
				
				section.OnItemDelete(item);
		    	self.notifyDataSetChanged();
			}
		}
    	
    }
    
}
