/*
 * Base Android screen that shows a GroupedTableData as a ListView through a
 * GroupedTableDataAdapter, under a title bar with a left and a right button. onCreate applies the
 * user's language, inflates the layout, resets the table data, binds the adapter and registers the
 * activity as the data's listener; onStart remaps and redraws the list. The left button and Back
 * finish with RESULT_CANCELED, while the right button first commits user values and finishes with
 * RESULT_OK, both returning resultData. The listener callbacks, onFinished and onMainThreadTagged
 * are empty hooks, and the tagged runOnUiThread overloads route work to onMainThreadTagged on the
 * main thread.
 */
package net.evledex.ultinavi.auxforms;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataAdapter;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.OnGroupedTableDataListener;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class TableViewActivity extends Activity implements OnGroupedTableDataListener
{
	protected Button buttonLeft;
	protected Button buttonRight;
	protected TextView textTitle;
	protected ListView mListView;
	private GroupedTableDataAdapter adapter;
	
	protected Intent callingIntent = null;
	/**
	 * Shared by the adapter, the selection lookup and the listener callbacks; it is reset to
	 * empty, with groups hidden, on every onCreate.
	 */
	protected final GroupedTableData tableData = new GroupedTableData(this);

	public   Boolean getButtonLeftVisible() {return (buttonLeft.getVisibility() == View.VISIBLE);};
	/**
	 * Hides with INVISIBLE rather than GONE, so the button keeps its space in the title bar; a
	 * null Boolean throws on unboxing.
	 */
	public   void setButtonLeftVisible(Boolean visible) {if (visible) this.buttonLeft.setVisibility(View.VISIBLE); else buttonLeft.setVisibility(View.INVISIBLE);};
	
	public   CharSequence getButtonLeftText() {return this.buttonLeft.getText();};
	public   void setButtonLeftText(int resource) {buttonLeft.setText(resource);};
	public   void setButtonLeftText(CharSequence text) {buttonLeft.setText(text);};
	
	public   Boolean getButtonRightVisible() {return (buttonRight.getVisibility() == View.VISIBLE);};
	public   void setButtonRightVisible(Boolean visible) {if (visible) this.buttonRight.setVisibility(View.VISIBLE); else buttonRight.setVisibility(View.INVISIBLE);};
	
	public   CharSequence getButtonRightText() {return this.buttonRight.getText();};
	public   void setButtonRightText(int resource) {buttonRight.setText(resource);};
	public   void setButtonRightText(CharSequence text) {buttonRight.setText(text);};
	
	public   CharSequence getMainTitle() {return this.textTitle.getText();};
	public   void setMainTitle(int resource) {this.textTitle.setText(resource);};
	public   void setMainTitle(CharSequence text) {this.textTitle.setText(text);};
	
	
	/**
	 * Must run after setContentView, because the views only exist once the layout is inflated.
	 */
	private void findAllViewsById() 
	{
		buttonLeft = (Button) this.findViewById(R.id.button_left);
		buttonRight = (Button) this.findViewById(R.id.button_right);
		textTitle = (TextView) this.findViewById(R.id.text_title);
		mListView = (ListView)findViewById(R.id.list_view);
	}
	
	@Override
	public void onBackPressed()
	{
		leftButtonPressed();
	}
	
	public void leftButtonPressed()
	{
		// finish() only schedules closing, so onFinished still runs on a live activity right after
		// this.
		setResult(Activity.RESULT_CANCELED, resultData);
		finish();
		onFinished();
	}
	
	public void onFinished() {}

	public void rightButtonPressed()
	{
		// Calling this directly skips the tableData.updateUserValues() that the right button's
		// click listener performs first.
		setResult(Activity.RESULT_OK, resultData);
		finish();
		onFinished();
	}
	
	/**
	 * Exit animation used in onPause; it can be reassigned after onCreate to change how the screen
	 * leaves.
	 */
	protected int outAnimation = 0;
	@Override
    protected void onCreate(Bundle savedInstanceState)
	{
		sbNaviApplication.applyDpiMagnification();
		
		callingIntent = getIntent();
		
        // The locale is applied before super.onCreate and setContentView, so the inflated layout
        // picks up strings in the user's chosen language.
        Configuration config = getApplicationContext().getResources().getConfiguration();
        config.locale = new Locale(UserSettings.langageCodeString());
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
		
    	getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		super.onCreate(savedInstanceState);
		// Entry transition: the screen slides in from the bottom while the previous one holds
		// still.
		this.overridePendingTransition (R.anim.pull_in_from_bottom, R.anim.hold);
		this.outAnimation = R.anim.push_out_to_bottom;
		this.setContentView(R.layout.activity_table_view);
		this.tableData.empty();
		this.tableData.setShowGroups(false);
		
		findAllViewsById();
		
		Resources res = getResources();
		// The adapter reads tableData and maps its sections onto list positions for mListView.
		this.adapter = new GroupedTableDataAdapter(this, this.tableData, this.mListView, res);
		this.mListView.setAdapter(adapter);

		buttonLeft.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Moving focus onto the button ensures that no edit field in the list still holds
				// focus when the screen closes.
				View viewWithFocus = getCurrentFocus();
				if (viewWithFocus != null)
					viewWithFocus.clearFocus();
				//** Force kill the focus on this control also
				buttonLeft.setFocusable(true);
				buttonLeft.requestFocus();
								
				leftButtonPressed();
			}
			});
		
		buttonRight.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				
				// Values are committed before focus is cleared, the reverse of the order used in
				// updateUserValues().
				tableData.updateUserValues();
				
				View viewWithFocus = getCurrentFocus();
				if (viewWithFocus != null)
					viewWithFocus.clearFocus();
				//** Force kill the focus on this control also
				buttonRight.setFocusable(true);
				buttonRight.requestFocus();
								
				rightButtonPressed();
				
			}
			});
		
		textTitle.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				scrollToTop();
			}
			});	

		// Without this registration none of the OnGroupedTableData callbacks below would reach
		// this activity.
		this.tableData.addEventListener(this);
    }
	
	/**
     * Removes the focus from the current view by moving it onto the title bar buttons.
     */
    public void forceClearFocus() 
    {
    	View v = getCurrentFocus();
		if (v != null)
			v.clearFocus();
    	
    	//** Force kill the focus on this control also
		buttonLeft.setFocusable(true);
		buttonLeft.requestFocus();
		
		// The right button is requested last, so it is the one that ends up holding focus.
		buttonRight.setFocusable(true);
		buttonRight.requestFocus();
    }
    
	public void updateUserValues() 
	{
		forceClearFocus();
		tableData.updateUserValues();		
	};
	
	/**
	 * selectedListIndex is a ListView position; the adapter converts it to a section and row, and
	 * null is returned when nothing is selected or the position has a negative row.
	 */
	public GroupedTableDataItem getSelectedItem()
	{
		if (tableData.selectedListIndex >= 0)
		{
			GroupedTableDataAdapter.DataItemInfo info = adapter.getItemFromListViewIndex(tableData.selectedListIndex);
			if (info.row >= 0)
			{
				return tableData.getItemAt(info.section).itemAt(info.row);
			}
		}
		return null;
	}
	
	public void reloadData()
	{
		// Recomputes the position mapping before redrawing, whereas notifyDataSetChanged() only
		// redraws using the existing mapping.
		adapter.mapDataSections();
		adapter.notifyDataSetChanged();
	}
	
	public void notifyDataSetChanged()
	{
		adapter.notifyDataSetChanged();
	}
	
	public void updateItemAtPosition(int listViewIndex)
	{
		// Converts a list position to a child index among the visible rows, e.g. position 12 with
		// first visible 10 gives child 2; off-screen rows have no child and are skipped.
		int firstListItemPosition = mListView.getFirstVisiblePosition();
		int childIndex = listViewIndex - firstListItemPosition;
		View childView = mListView.getChildAt(childIndex);
		if (childView != null)
		{
			// Rebinds the existing row view in place; the returned view is not used.
			adapter.getView(listViewIndex, childView, mListView);
		}
	}
	
	public void scrollToTop()
	{
		mListView.setSelection(0);
	}
	
	public void scrollToBottom()
	{
		int count = adapter.getCount();
		// Selects the last position, count - 1.
		mListView.setSelection(count - 1);
	}
	
    @Override
    protected void onStart() 
    {
        super.onStart();
        // Reloading on every start makes changes made while the screen was stopped visible on
        // return.
        reloadData();
    }
    
    
    protected void setBackgroundColor(int color)
    {
    	// Colors the root of the inflated layout, the first child of the content frame.
    	ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
    	viewGroup.getChildAt(0).setBackgroundColor(color);
    }
    
    
    protected View setHeader(int resid)
    {
    	// A ViewStub is replaced by its content on inflate, so each of setHeader, setMainContent
    	// and setFooter can be called only once per screen.
    	ViewStub stub = (ViewStub) findViewById(R.id.table_header_stub_id);
    	stub.setLayoutResource(resid);
    	View inflated = stub.inflate();
    	inflated.setVisibility(View.VISIBLE);
    	return inflated;
    }
    
    protected View setMainContent(int resid)
    {
    	ViewStub stub = (ViewStub) findViewById(R.id.table_container_stub_id);
    	stub.setLayoutResource(resid);
    	View inflated = stub.inflate();
    	inflated.setVisibility(View.VISIBLE);
    	return inflated;
    }
    
    protected View setFooter(int resid)
    {
    	ViewStub stub = (ViewStub) findViewById(R.id.table_footer_stub_id);
    	stub.setLayoutResource(resid);
    	View inflated = stub.inflate();
    	inflated.setVisibility(View.VISIBLE);
    	return inflated;
    }
    
    @Override
    protected void onPause()
	{
    	// Sets the exit transition using outAnimation; the keep-screen-on flag is cleared while
    	// paused.
    	this.overridePendingTransition (R.anim.hold, this.outAnimation);
        super.onPause();
        inBackground = true;
        sbNaviApplication.activityPaused();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
    @Override
    protected void onResume()
    {
    	super.onResume();
        // inBackground tracks whether the screen is between onPause and onResume.
        inBackground = false;
        sbNaviApplication.activityResumed();
        SbUtils.updateAlwaysOn(this);
    }
    
	Boolean inBackground = false;
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

	/**
	 * Passed to setResult on both exits; fill it before either button is pressed.
	 */
	public Intent resultData = new Intent();

	@Override
	public int OnGroupedTableDataGetValueForRadioSelection(GroupedTableDataSection section) 
	{
		// Delegates to the overridable OnGetValueForRadioSelection, which by default returns the
		// section's own selected index.
		return OnGetValueForRadioSelection(section) ;
	}

	public int OnGetValueForRadioSelection(GroupedTableDataSection section) 
	{
		return section.getSelectedIndex() ;

	}

	/**
	 * Empty handlers for the table's events; each one does nothing until it is overridden.
	 */
	@Override
	public void OnGroupedTableDataForTextFieldSetValue(GroupedTableDataSection section, GroupedTableDataItem item, String value) {}

	
	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection section, GroupedTableDataItem item) {}

	@Override
	public void OnGroupedTableDataSectionItemRightButtonClick( GroupedTableDataSection section, GroupedTableDataItem item) {}

	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection section, GroupedTableDataItem item) {}

	@Override
	public void OnGroupedTableDataCascadeChanged(GroupedTableDataSection section, GroupedTableDataItem item, int newValue) {}

	@Override
	public void OnGroupedTableDataSectionRadioChanged(GroupedTableDataSection section,	GroupedTableDataItem item, int selectedIndex) {}
	
	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection section, GroupedTableDataItem item) {}

	@Override
	public void OnGroupedTableDataSliderValueChanged(GroupedTableDataSection section, GroupedTableDataItem item) {}

	
	public void runOnUiThread(int tag)
	{
		// The cast makes params itself null, rather than an array holding one null element.
		runOnUiThread(tag, (Object[]) null);
	}
		
	public void runOnUiThread(int tag, Object...params)
	{
		// Activity.runOnUiThread runs the task at once when already on the main thread, and
		// otherwise posts it.
		this.runOnUiThread(new MainThreadTaggedRunnable(tag, params));
	}

	/**
	 * Receives the tag and params from runOnUiThread on the main thread; it does nothing unless
	 * overridden.
	 */
	public void onMainThreadTagged(int tag, Object...params) {};
	//! \brief  Runnable posted to the main thread from runOnUiThread
	public class MainThreadTaggedRunnable implements Runnable
	{
		int mTag;
		Object[] mParams;
		
		public MainThreadTaggedRunnable(int tag, Object...params)
		{
			mTag = tag;
			mParams = params;
		}

		@Override
		public void run()
		{
			// Dispatches to the outer activity's hook, so an overriding subclass receives the
			// call.
			TableViewActivity.this.onMainThreadTagged(mTag, mParams);
		}
	}
	
}
