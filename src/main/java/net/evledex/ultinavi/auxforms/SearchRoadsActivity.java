/*
 * Searches the native map data for roads, buildings, localities and P.O.I.s, or filters the saved
 * favourites, and lists the hits in one grouped table section; the caller's choice goes back
 * through resultData. Two radio groups pick map or favourites search and, in map mode, name or
 * lat/lon input; setSearchMode and setSearchInMapMode restyle the form, restore the text kept in
 * sbNaviApplication.LastSearchState and save the mode index in UserSettings. A map search runs in
 * a SearchRequest AsyncTask that calls JNIBridge behind a modal progress dialog, then
 * onSearchFinished stores the result array and refreshResultItems rebuilds the table from it.
 * Result and favourite items point to their table rows through userControl, and rows point back
 * through userData, so checkbox changes reach the model and checkAllItems can update rows
 * directly. Output actions put an "index" and a "result" tag into resultData and close through the
 * base class's right-button handler.
 */
package net.evledex.ultinavi.auxforms;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.ParametersPasser;
import net.evledex.ultinavi.classes.RightDrawableOnTouchListener;
import net.evledex.ultinavi.classes.SbUtils;
import net.evledex.ultinavi.classes.SelectionListItem;
import net.evledex.ultinavi.datamodels.FavouriteItem;
import net.evledex.ultinavi.datamodels.GroupedTableData;
import net.evledex.ultinavi.datamodels.GroupedTableDataItem;
import net.evledex.ultinavi.datamodels.GroupedTableDataSection;
import net.evledex.ultinavi.datamodels.POIType;
import net.evledex.ultinavi.datamodels.POITypes;
import net.evledex.ultinavi.datamodels.RoadResultItem;
import net.evledex.ultinavi.datamodels.UserSettings;
import net.evledex.ultinavi.datamodels.sbNaviApplication;
import net.evledex.ultinavi.datamodels.stMapPoint;
import net.evledex.ultinavi.util.JNIBridge;

/**
 * Builds on TableViewActivity for the header and footer slots, tableData, resultData and the right
 * button. Because rightButtonPressed is overridden here to toggle edit mode, every path that
 * closes the screen with a result must call superRightButtonPressed instead.
 */
public class SearchRoadsActivity extends TableViewActivity
{
	/**
	 * Reference to this activity, used by the anonymous listeners and the search task in place of
	 * a qualified this.
	 */
	private SearchRoadsActivity self = this;
	
	LinearLayout mLayoutSearchRoads;
	EditText mTextSearchTerm;
	Button mButtonSearch;
	ImageButton mButtonCheck;
	RadioGroup mModeSearchRadioGroup;
	RadioGroup mModeSearchInMapRadioGroup;
	ImageButton mButtonClearPins;
	ImageButton mButtonAddPins;
	ImageButton mButtonAddWaypoints;
	Button mButtonCoordinates;
	
	Button mButtonSearchTypesAll;
	CheckBox mCheckSearchTypesRoads;
	CheckBox mCheckSearchTypesBuildings;
	CheckBox mCheckSearchTypesLocalities;
	CheckBox mCheckSearchTypesPOIs;
	Spinner mSpinnerPOItypes;
	SelectionListItem mSelectPOITypeItem;
	
	FrameLayout mMainToolbar;
	RelativeLayout mLayoutBottom;
	RelativeLayout mLayoutSearchTypes;
	RelativeLayout mLayoutSearchPOITypes;
	
	RadioButton mRadioSearchMap;
	RadioButton mRadioSearchFavourites;

	RadioButton mRadioSearchInMapStreetRegion;
	RadioButton mRadioSearchInMapLatLon;
	    
	/**
	 * The only table section, created in onCreate; refreshResultItems empties it and refills it
	 * for the current mode every time.
	 */
	GroupedTableDataSection secResults;

	/**
	 * Filled from intent extras in onCreate, with 99999.0 as the default when an extra is absent,
	 * and passed unchanged to the native search calls.
	 */
	double curGPSlon = 99999.0d, curGPSlat = 99999.0d;
	double curMapCenterLon = 99999.0d, curMapCenterLat = 99999.0d;
	int curMapZoom = 99999;
	
	/**
	 * A new dialog is made for each search in startSearch and dismissed in onSearchFinished;
	 * searchJob and searchParams are cleared there as well.
	 */
	private ProgressDialog HUD = null;
	private SearchRequest searchJob = null;
	private SearchRequestParams searchParams = null;
	
	/**
	 * Set by startSearch from the text before and after the first comma; the area stays null when
	 * there is no comma or nothing after it.
	 */
	String lastSearchTerm = "";
	String lastSearchArea = null;
	
	/**
	 * Kept by the activity as sbNaviApplication.LastSearchState: onCreate restores the checkboxes
	 * and the spinner position from it, and the mode setters restore the text field from it. Each
	 * input mode keeps its own text, and searchResults holds the last map hits.
	 */
	public static class SearchState {
		public String SearchText = "";
		public String CoordinatesText = "";
		public RoadResultItem[] searchResults = null;
		public String FavSearchText = "";
		public boolean SearchTypesRoads = true;
		public boolean SearchTypesBuildings = true;
		public boolean SearchTypesLocalities = true;
		public boolean SearchTypesPOIs = true;
		public int SearchTypesPOIsSpinnerPosition = 0;
	}
	
	/**
	 * Both start at -1, so the first setSearchMode or setSearchInMapMode call in onCreate always
	 * passes the "value changed" check and sets up the UI, whichever index is restored.
	 */
	private int mSearchMode = -1;
	private int mSearchInMapMode = -1;
	/**
	 * Only used in favourites mode: edit mode shows the edit icon, allows deleting rows and opens
	 * the favourite editor on tap instead of returning the item.
	 */
	private boolean mInEditMode = false;

	public class SearchRequestResult {
		public RoadResultItem[] items = null;
	}
	
	/**
	 * searchMode here carries the in-map input mode (0 = name and region, 1 = lat/lon), not the
	 * activity's map/favourites mode.
	 */
	public class SearchRequestParams {
		String searchTerm;
		String searchArea;
		int searchMode = 0;
	}
	
	public class SearchRequestProgress {
	}
	
	/**
	 * Runs the native search off the UI thread and hands the result to onSearchFinished on the UI
	 * thread.
	 */
	public class SearchRequest extends AsyncTask<SearchRequestParams, SearchRequestProgress, SearchRequestResult>
	{
		@Override
	    protected SearchRequestResult doInBackground(SearchRequestParams... params)
		{
			SearchRequestResult result = new SearchRequestResult();
			
			try {
				Log.i("AsyncTask", "doInBackground 1");
				Log.i("AsyncTask", String.format("doInBackground 2: %s", params[0].searchTerm));
			 			    
			    // In lat/lon mode the term holds the latitude text and the area holds the
			    // longitude text, both split from the user's input by startSearch.
			    String strSearch = params[0].searchTerm != null ? new String(params[0].searchTerm) : null;
			    String strSearchArea = (params[0].searchArea != null) ? new String(params[0].searchArea) : null;
			    
			    Log.i("AsyncTask", String.format("doInBackground 3: %s", strSearch));
			    
			    int searchMode = params[0].searchMode;			    
			    // Name mode: the term is the road or place name and the area, which may be null,
			    // narrows it by region; the checkbox flags and the P.O.I. type are read from the
			    // form at the time the task runs.
			    if (searchMode == 0) {
			    	//map search mode
			    	result.items = JNIBridge.searchMapRoads(strSearch, strSearchArea,
			    			 UserSettings.getSearchOnlyInVisibleArea(),
			    			 curGPSlon, curGPSlat, curMapCenterLon, curMapCenterLat, curMapZoom,
			    			 getMapSearchTypes(), getPOIType());
			    } else if (searchMode == 1) {
			    	// Lat/lon mode searches at the map centre unless both parts are present, so
			    	// empty input searches the current view. For "37.98, 23.72" the term "37.98"
			    	// becomes lat and the area "23.72" becomes lon; 0.0 is the fallback handed to
			    	// SbUtils.parseDouble.
			    	double lat = curMapCenterLat;
			    	double lon = curMapCenterLon;			    	
			    	if (strSearch != null && strSearchArea != null && strSearch.length() > 0 && strSearchArea.length() > 0) {
			    		lat = SbUtils.parseDouble(strSearch, 0.0);
			    		lon = SbUtils.parseDouble(strSearchArea, 0.0); 
			    	}
			    	
			    	result.items = JNIBridge.searchMapRoadsInLatLon(lat, lon,
			    			 UserSettings.getSearchOnlyInVisibleArea(),
			    			 curGPSlon, curGPSlat, curMapCenterLon, curMapCenterLat, curMapZoom,
			    			 getMapSearchTypes(), getPOIType());
			    }
			    
			    Log.i("AsyncTask", "doInBackground 4");	
		    } catch (Exception e) {
		    	// Any exception leaves result.items null, which onSearchFinished stores and
		    	// refreshResultItems shows as "no results".
		    	e.printStackTrace();
		    }
		    
		    return result;
		}
		
		@Override
		protected void onPostExecute(SearchRequestResult result)
		{
			super.onPostExecute(result);
			// onPostExecute runs on the UI thread, so it is the point where the table and the
			// progress dialog can be touched.
			SearchRoadsActivity.this.self.onSearchFinished(result);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		//First of all make sure the right header is set!!
		mLayoutSearchRoads  = (LinearLayout)this.setHeader(R.layout.activity_search_roads_header);
		this.setFooter(R.layout.activity_search_roads_footer);
		
		// Position and map view passed by the caller; the native calls use them for distances and
		// for the visible-area option.
		curGPSlon = getIntent().getDoubleExtra("curGPSlon", 99999.0d);
		curGPSlat = getIntent().getDoubleExtra("curGPSlat", 99999.0d);
		
		curMapCenterLon = getIntent().getDoubleExtra("curMapCenterLon", 99999.0d);
		curMapCenterLat = getIntent().getDoubleExtra("curMapCenterLat", 99999.0d);
		curMapZoom = getIntent().getIntExtra("curMapZoom", 99999);
	
		//mode search
		mModeSearchRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_mode_search);
		mRadioSearchMap = (RadioButton)findViewById(R.id.radio_search_map);
		mRadioSearchFavourites = (RadioButton)findViewById(R.id.radio_search_favourites);
		
		//mode search in map sub			
		mModeSearchInMapRadioGroup = (RadioGroup)findViewById(R.id.radiogroup_mode_search_map);
		mRadioSearchInMapStreetRegion = (RadioButton)findViewById(R.id.radio_search_map_streetplace);
		mRadioSearchInMapLatLon = (RadioButton)findViewById(R.id.radio_search_map_latlon);
	    
		//text field/button search
		mTextSearchTerm = (EditText)findViewById(R.id.text_search_term);
		mButtonSearch = (Button)findViewById(R.id.button_search);
		mButtonSearchTypesAll = (Button)findViewById(R.id.button_search_types_all);
		mCheckSearchTypesRoads = (CheckBox)findViewById(R.id.checkBox_roads);
		mCheckSearchTypesBuildings = (CheckBox)findViewById(R.id.checkBox_buildings);
		mCheckSearchTypesLocalities = (CheckBox)findViewById(R.id.checkBox_localities);
		mCheckSearchTypesPOIs = (CheckBox)findViewById(R.id.checkBox_pois);
		mSpinnerPOItypes = (Spinner)findViewById(R.id.spinnerPOItypes);
		mButtonCoordinates = (Button)findViewById(R.id.button_coordinates);
		
		//buttons at bottom
		mButtonClearPins = (ImageButton)findViewById(R.id.button_clearpins);
		mButtonAddPins = (ImageButton)findViewById(R.id.button_addpins);
		mButtonAddWaypoints = (ImageButton)findViewById(R.id.button_addwaypoints);
		mButtonCheck = (ImageButton)findViewById(R.id.button_check);
		mMainToolbar = (FrameLayout)findViewById(R.id.main_toolbar);
		mLayoutBottom = (RelativeLayout)findViewById(R.id.relLayoutBottom);
		mLayoutSearchTypes = (RelativeLayout)findViewById(R.id.relLayoutSearchTypes);
		mLayoutSearchPOITypes = (RelativeLayout)findViewById(R.id.relLayoutSearchPOITypes);
		
		//set state to search
		mCheckSearchTypesRoads.setChecked(sbNaviApplication.LastSearchState.SearchTypesRoads);
		mCheckSearchTypesBuildings.setChecked(sbNaviApplication.LastSearchState.SearchTypesBuildings);
		mCheckSearchTypesLocalities.setChecked(sbNaviApplication.LastSearchState.SearchTypesLocalities);
		mCheckSearchTypesPOIs.setChecked(sbNaviApplication.LastSearchState.SearchTypesPOIs);
		
		// Each setChecked that changes a box fires its change listener, so fixSearchTypeCheckboxes
		// re-evaluates the P.O.I. spinner after the "all" press.
		mButtonSearchTypesAll.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	mCheckSearchTypesRoads.setChecked(true);
            	mCheckSearchTypesPOIs.setChecked(true);
            	mCheckSearchTypesBuildings.setChecked(true);
            	mCheckSearchTypesLocalities.setChecked(true);
        	}
		});
		
		// The checkbox listeners only toggle the P.O.I. spinner row; the flags themselves are read
		// by getMapSearchTypes when a search starts.
		mCheckSearchTypesRoads.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fixSearchTypeCheckboxes();
			}
		});
		
		mCheckSearchTypesBuildings.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fixSearchTypeCheckboxes();
			}
		});
		
		mCheckSearchTypesLocalities.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fixSearchTypeCheckboxes();
			}
		});
		
		mCheckSearchTypesPOIs.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				fixSearchTypeCheckboxes();
			}
		});
		
		// At this point mSearchMode is still -1, so the P.O.I. type row starts hidden;
		// setSearchMode calls this again once a mode is set.
		fixSearchTypeCheckboxes();
		// The spinner is filled before the saved position is applied, so that position refers to
		// the sorted list with the "show all" entry at 0.
		populatePOIsTypesSpinner();
		mSpinnerPOItypes.setSelection(sbNaviApplication.LastSearchState.SearchTypesPOIsSpinnerPosition);
		
		//checked change
		mModeSearchRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        // Maps the checked radio to mode 0 (map) or 1 (favourites); setSearchMode ignores
		        // a call with the mode already active.
		        switch(checkedId) {
		        case R.id.radio_search_map:
		        	self.setSearchMode(0);
		        	break;
		        case R.id.radio_search_favourites:
		        	self.setSearchMode(1);
				    break;
		        }
		    }
		});
		
		mModeSearchInMapRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
		    public void onCheckedChanged(RadioGroup group, int checkedId) {
		        // Maps the checked radio to in-map mode 0 (street/place) or 1 (lat/lon);
		        // setSearchInMapMode ignores a repeated value.
		        switch(checkedId) {
		        case R.id.radio_search_map_streetplace:
		        	self.setSearchInMapMode(0);
				    break;
		        case R.id.radio_search_map_latlon:
		        	self.setSearchInMapMode(1);
				    break;
		        }
		    }
		});

	    //event handler for return key
	    mTextSearchTerm.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Search, Done and Next keys all submit. In map name mode a term of 2 characters
                // or fewer, such as "ab", is refused with an alert; lat/lon mode accepts any
                // length, including empty. In favourites mode the text becomes the filter and
                // false is returned, so the key's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                	String searchWord = new String(mTextSearchTerm.getText().toString());
                	if (self.searchMode() == 0) {
                		if (searchWord.length() <= 2 && searchInMapMode() != 1) {
            				sbNaviApplication.showAlertBox(SearchRoadsActivity.this, "Please type at least 3 characters ...", "Warning", "OK");
                    		return true;
                    	}
                	
                		self.startSearch(searchWord);
                		return true;
                	} else {
                		sbNaviApplication.LastSearchState.FavSearchText = searchWord;
	                	self.refreshResultItems();	
                	}
                }
                return false;
            }
	    });

	    // The clear icon is drawn at half its intrinsic size at the right end of the field;
	    // RightDrawableOnTouchListener calls onDrawableTouch when that icon is touched.
	    Drawable xImg = this.getResources().getDrawable(R.drawable.clear_x);
	    xImg.setBounds(0, 0, xImg.getIntrinsicWidth()/2, xImg.getIntrinsicHeight()/2);
		mTextSearchTerm.setCompoundDrawables(null, null, xImg, null);
		mTextSearchTerm.setCompoundDrawablePadding(10);		
		mTextSearchTerm.setOnTouchListener(new RightDrawableOnTouchListener(mTextSearchTerm) {
	        @Override
	        public boolean onDrawableTouch(final MotionEvent event) { 
	        	// After clearing, the text stored for the active input mode becomes the empty
	        	// field's text, and the last map results are dropped in every mode before the
	        	// table is rebuilt.
	        	mTextSearchTerm.setText(null);
	        	if (searchMode() == 0) {
	        		if (searchInMapMode() == 0) {
	        			sbNaviApplication.LastSearchState.SearchText = mTextSearchTerm.getText().toString();
	        		} else {
	        			sbNaviApplication.LastSearchState.CoordinatesText = mTextSearchTerm.getText().toString();
	        		}
	        	} else {
	        		sbNaviApplication.LastSearchState.FavSearchText = mTextSearchTerm.getText().toString();
	        	}
	        	sbNaviApplication.LastSearchState.searchResults = null;
	        	self.refreshResultItems();
	        	// Returns false from the touch handler for the clear icon.
	        	return false;
	        }
	    });
		
	    // bind the event handlers
	    mButtonSearch.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	String searchWord = new String(mTextSearchTerm.getText().toString());
            	// Same rules as the keyboard handler: map mode needs at least 3 characters unless
            	// in lat/lon input, and favourites mode only refilters.
            	if (self.mSearchMode == 0) {
            		if (searchWord.length() <= 2 && searchInMapMode() != 1) {
        				sbNaviApplication.showAlertBox(SearchRoadsActivity.this, "Please type at least 3 characters ...", "Warning", "OK");
                		return;
                	} 

            		self.startSearch(searchWord);
            	} else {
            		sbNaviApplication.LastSearchState.FavSearchText = searchWord;
                	self.refreshResultItems();	
            	}
            }
        });

	    mButtonCheck.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// If not every item is checked, all get checked; if all are checked they are
            	// cleared. With 2 of 5 checked this checks all 5; with 0 items, 0 equals 0, so it
            	// asks to uncheck.
            	self.checkAllItems((self.numOfChecked() != self.numOfItems()));		
            }
        });

	    mButtonCoordinates.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	self.coordinatesEntry();		
            }
        });
	    
	    mButtonClearPins.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	// ClearPins uses index -1 and closes through the base handler so the edit-mode
            	// override is bypassed.
            	self.resultData.putExtra("index", -1);
            	self.resultData.putExtra("result", "ClearPins");
            	self.superRightButtonPressed();
            }
        });
	    
	    mButtonAddPins.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	self.addPins();
            }
        });
	    
	    mButtonAddWaypoints.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
            	self.addWaypoints();
            } 
        });
	    
	    //left button
		this.setButtonLeftText("Back");
		
		//Set the confirm button caption
		this.setButtonRightText(null);
		// The right button stays hidden here; setSearchMode shows it only in favourites mode,
		// where it toggles Edit/Done.
		this.setButtonRightVisible(false);
		
		//Set the title of the parent activity TableViewActivity
		this.setMainTitle("Search in Map");
		
		//load favourite items
		sbNaviApplication.favourites.loadFromDefaultFile();
		
		//Now create the sections and add items
	    tableData.setShowGroups(true);

		// The placeholder title is replaced by refreshResultItems, which runs several times before
		// onCreate returns.
		this.secResults = this.tableData.addSection("no results", null, GroupedTableData.GroupedTableDataSectionKind.GroupedTableDataSectionKindNormal);
		
		//restore search mode in map
		int index = Math.min(Math.max(UserSettings.searchFormModeInMapIndex(), 0), 1);
		// The saved index is clamped to 0..1 (a stored 5 gives 1, -3 gives 0). The in-map mode is
		// set before the main mode so that setSearchMode(0) restores the right text and hint; the
		// later setChecked calls only repeat that value and are ignored.
		setSearchInMapMode(index);
		switch (index) {
		case 0:
			mRadioSearchInMapStreetRegion.setChecked(true);
			mRadioSearchInMapLatLon.setChecked(false);
			break;
		case 1:
			mRadioSearchInMapStreetRegion.setChecked(false);
			mRadioSearchInMapLatLon.setChecked(true);
			break;
		}
		
		//restore current mode
		index = Math.min(Math.max(UserSettings.searchFormModeIndex(), 0), 1);
		// Clamped the same way; the radio listener calls caused by setChecked pass the mode
		// already set and do nothing.
		setSearchMode(index);
		switch (index) {
		case 0:
			mRadioSearchFavourites.setChecked(false);
			mRadioSearchMap.setChecked(true);
			break;
		case 1:
			mRadioSearchMap.setChecked(false);
			mRadioSearchFavourites.setChecked(true);
			break;
		}
		
		// Sets the right button caption to "Edit" and rebuilds the table once more for the final
		// state.
		this.setInEditMode(false);
	}

	/**
	 * Builds the spinner from every entry of POITypes.SharedInstance(), sorted by display name,
	 * then puts a "show all" entry at index 0; getPOIType treats that position as type 0.
	 */
	private void populatePOIsTypesSpinner()
	{
		//The data of the spinner (adapter)
		ArrayList<SelectionListItem> spinnerItems = new ArrayList<SelectionListItem>();  
		Map<Integer, POIType> typeMap = POITypes.SharedInstance();
		for (Map.Entry<Integer, POIType> entry : typeMap.entrySet()) {
		    POIType type = entry.getValue();
		    spinnerItems.add(new SelectionListItem(type.Name, type.Icon, type.Code));
	    }
		Collections.sort(spinnerItems, new Comparator<SelectionListItem>() {
		    @Override
		    public int compare(SelectionListItem poi1, SelectionListItem poi2)
		    {
		        return poi1.text.compareTo(poi2.text);
		    }
		}); 
		
		// Tag 0 on this entry matches the value getPOIType returns for position 0.
		this.mSelectPOITypeItem = new SelectionListItem(String.format("(show all P.O.I. types)"), (Integer)0, (Integer)0);
		this.mSelectPOITypeItem.textColor = 0xff123ddf;
 
		spinnerItems.add(0, this.mSelectPOITypeItem);
		
		//The custom adapter
	    SpinnerAdapter adapter = SelectionListItem.getSpinnerAdapter(this, spinnerItems);  
	    this.mSpinnerPOItypes.setAdapter(adapter);
	}
	
	private void fixSearchTypeCheckboxes()
	{
		// The P.O.I. type row is shown only when P.O.I.s are checked and the screen is in map
		// mode; favourites mode always hides it.
		if (this.mCheckSearchTypesPOIs.isChecked() && (this.mSearchMode == 0)) { 
			this.mLayoutSearchPOITypes.setVisibility(View.VISIBLE);
		} else {
			this.mLayoutSearchPOITypes.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Starts from MapSearchTypes.None and adds each checked category's value once; startSearch
	 * treats a result of 0 as no category chosen.
	 */
	private int getMapSearchTypes()
	{
		int result = UserSettings.MapSearchTypes.None.ToInt();
		if (this.mCheckSearchTypesRoads.isChecked()) {
			result += UserSettings.MapSearchTypes.Roads.ToInt(); 
		}
		if (this.mCheckSearchTypesPOIs.isChecked()) {
			result += UserSettings.MapSearchTypes.POIs.ToInt(); 
		}
		if (this.mCheckSearchTypesBuildings.isChecked()) {
			result += UserSettings.MapSearchTypes.Buildings.ToInt(); 
		}
		if (this.mCheckSearchTypesLocalities.isChecked()) {
			result += UserSettings.MapSearchTypes.Localities.ToInt(); 
		}
		
		return result;
	}
	
	private int getPOIType()
	{
		// Position 0 is the "show all" entry and yields 0; any other position yields the Integer
		// tag of the selected item, which is the P.O.I. type code given in
		// populatePOIsTypesSpinner.
		return (mSpinnerPOItypes.getSelectedItemPosition() == 0) ? 0 : (Integer)((SelectionListItem)this.mSpinnerPOItypes.getSelectedItem()).tag;
	}
	
	private boolean inEditMode()
	{
		return this.mInEditMode; 
	}
	
	/**
	 * Switches the right button caption and rebuilds the table, since rows differ in edit mode
	 * (icon, checkable, deletable).
	 */
	private void setInEditMode(boolean value)
	{
		this.mInEditMode = value;
		if (this.mInEditMode) {
			this.setButtonRightText("Done");
		} else {
			this.setButtonRightText("Edit");
		}
		
		//refresh UI reloading results
		this.refreshResultItems();
	}
	
	private void toggleInEditMode()
	{
		setInEditMode(!inEditMode());
	}
	
	private int searchMode()
	{
		return this.mSearchMode;
	}
	
	/**
	 * Does nothing when the mode is unchanged. Otherwise it recolours the header, shows or hides
	 * the map-only controls, reloads the text kept for that mode, saves the index and rebuilds the
	 * table.
	 */
	private void setSearchMode(int value)
	{
		if (this.mSearchMode != value) {
			this.mSearchMode = value;
			
			switch (this.mSearchMode) {
			// Map mode restores the text of whichever input mode is active, then
			// updateSearchInMapMode sets its hint and text again.
			case 0: {
				mMainToolbar.setBackgroundColor(this.getResources().getColor(R.color.green_background));
				mLayoutSearchRoads.setBackgroundColor(this.getResources().getColor(R.color.green_background));
				mLayoutBottom.setVisibility(View.VISIBLE);
				mLayoutSearchTypes.setVisibility(View.VISIBLE);
				mTextSearchTerm.setText(null);
				if (this.searchInMapMode() == 0) {
					mTextSearchTerm.append(sbNaviApplication.LastSearchState.SearchText);
				} else {
					mTextSearchTerm.append(sbNaviApplication.LastSearchState.CoordinatesText);
				}
				this.setMainTitle("Search in Map");
				
				//update search in map UI
				this.updateSearchInMapMode();
			} break;
			// Favourites mode hides the bottom action bar and the category row and restores the
			// favourites filter text.
			case 1: {
				mMainToolbar.setBackgroundColor(this.getResources().getColor(R.color.orange_background));
				mLayoutSearchRoads.setBackgroundColor(this.getResources().getColor(R.color.orange_background));
				mLayoutBottom.setVisibility(View.GONE);
				mLayoutSearchTypes.setVisibility(View.GONE);
				mTextSearchTerm.setText(null);
				mTextSearchTerm.append(sbNaviApplication.LastSearchState.FavSearchText);
				this.setMainTitle("Favourites");
				mTextSearchTerm.setHint("whole or partial words");				
			} break;
			}
			
			// The P.O.I. row's visibility depends on the mode as well as the checkbox, so it is
			// recomputed here.
			fixSearchTypeCheckboxes();
			
			//update edit/done button
			this.setButtonRightVisible(searchMode() == 1);
			
			//save settings
			UserSettings.setSearchFormModeIndex(mSearchMode);
			UserSettings.saveSettings();
			
			//refresh UI reloading results
			this.refreshResultItems();
		}
	}
	
	private int searchInMapMode()
	{
		return this.mSearchInMapMode;
	}
	
	/**
	 * Does nothing when the input mode is unchanged; otherwise the hint and text are switched by
	 * updateSearchInMapMode.
	 */
	private void setSearchInMapMode(int value)
	{
		if (this.mSearchInMapMode != value) {
			this.mSearchInMapMode = value;
			
			//update text field
			this.updateSearchInMapMode();
		}
	}

	/**
	 * Sets the hint and reloads the text saved for the current input mode, then stores the mode in
	 * UserSettings; an index other than 0 or 1 leaves the field untouched but is still saved.
	 */
	public void updateSearchInMapMode()
	{
		//update text field
		switch (this.mSearchInMapMode) {
		case 0: {
			mTextSearchTerm.setHint("eg: Baker Street, London");
			mTextSearchTerm.setText(null);	
			mTextSearchTerm.append(sbNaviApplication.LastSearchState.SearchText);
		} break;
		case 1: {
			mTextSearchTerm.setHint("lat, lon or empty for current map view");
			mTextSearchTerm.setText(null);	
			mTextSearchTerm.append(sbNaviApplication.LastSearchState.CoordinatesText);
		} break;
		}
		
		//save settings
		UserSettings.setSearchFormModeInMapIndex(this.mSearchInMapMode);
		UserSettings.saveSettings();
	}

	/**
	 * Calls the base class handler, which closes the screen with resultData; the override below
	 * would only toggle edit mode.
	 */
	public void superRightButtonPressed()
	{
		super.rightButtonPressed();
	}
	
	@Override
	public void rightButtonPressed() 
	{
		// The right button is only visible in favourites mode, where it acts as Edit/Done.
		this.toggleInEditMode();
	}
	
	/**
	 * Counts the whole model for the current mode (all map results or all favourites), not just
	 * the rows shown after filtering.
	 */
	private int numOfItems()
    {
    	int                  count = 0;
    	
    	switch (this.mSearchMode) {
		case 0:
			if (sbNaviApplication.LastSearchState.searchResults != null) {
				count += sbNaviApplication.LastSearchState.searchResults.length;
			}
	    	break;
		case 1:
			count += sbNaviApplication.favourites.count();
	    	break;
		default:
			break;
		}
    	
    	return count;
    }
	
    /**
     * Counts checked flags on the model objects, which OnGroupedTableDataSectionItemCheckedChanged
     * and checkAllItems keep in step with the rows.
     */
    private int numOfChecked()
    {
    	int                  count = 0;
    	
    	switch (this.mSearchMode) {
		case 0:
			if (sbNaviApplication.LastSearchState.searchResults != null) {
	    		for(RoadResultItem item: sbNaviApplication.LastSearchState.searchResults) {
	    			if (item.checked) {
	    				count++;
	    			}
	    		}
	    	}
	    	break;
		case 1: {
			for(FavouriteItem item : sbNaviApplication.favourites) {
				if (item.checked) {
					count++;
				}
    		}
		}
	    	break;
		default:
			break;
		}
    	
    	return count;
    }
    
    /**
     * Only items that have a table row (userControl) are changed; both the row and the model flag
     * are set, then the adapter is told to redraw.
     */
    private void checkAllItems(Boolean checked)
    {
    	switch (this.mSearchMode) {
		case 0:
			if (sbNaviApplication.LastSearchState.searchResults != null) {
	    		for(RoadResultItem item: sbNaviApplication.LastSearchState.searchResults) {
	    			if (item.userControl != null) {
	    				((GroupedTableDataItem)item.userControl).setChecked(checked);
	    				item.checked = checked.booleanValue();
	    			}
	    		}
	    	}
	    	break;
		case 1:
			for(FavouriteItem item : sbNaviApplication.favourites) {
				if (item.userControl != null) {
    				((GroupedTableDataItem)item.userControl).setChecked(checked);
    				item.checked = checked.booleanValue();
    			}
    		}
	    	break;
		default:
			break;
		}
    	
    	this.notifyDataSetChanged();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}
	
	/**
	 * Built lazily on the first removeAccents call and reused afterwards.
	 */
	private static HashMap<Character, Character> MAP_NORM;

    /**
     * Returns a copy of str in which each character that is a key in MAP_NORM is replaced by its
     * mapped character, so the length never changes; null gives "". Both search text and favourite
     * names pass through it before upper-casing.
     */
    public static String removeAccents(String str) {
        
        if (MAP_NORM == null || MAP_NORM.size() == 0) {
            MAP_NORM = new HashMap<Character, Character>();
        
            MAP_NORM.put('\u00c0', 'A');
            MAP_NORM.put('\u00c1', 'A');
            MAP_NORM.put('\u00c2', 'A');
            MAP_NORM.put('\u00c3', 'A');
            MAP_NORM.put('\u00c4', 'A');
            MAP_NORM.put('\u00c8', 'E');
            MAP_NORM.put('\u00c9', 'E');
            MAP_NORM.put('\u00ca', 'E');
            MAP_NORM.put('\u00cb', 'E');
            MAP_NORM.put('\u00cd', 'I');
            MAP_NORM.put('\u00cc', 'I');
            MAP_NORM.put('\u00ce', 'I');
            MAP_NORM.put('\u00cf', 'I');
            MAP_NORM.put('\u00d9', 'U');
            MAP_NORM.put('\u00da', 'U');
            MAP_NORM.put('\u00db', 'U');
            MAP_NORM.put('\u00dc', 'U');
            MAP_NORM.put('\u00d2', 'O');
            MAP_NORM.put('\u00d3', 'O');
            MAP_NORM.put('\u00d4', 'O');
            MAP_NORM.put('\u00d5', 'O');
            MAP_NORM.put('\u00d6', 'O');
            MAP_NORM.put('\u00d1', 'N');
            MAP_NORM.put('\u00c7', 'C');
            
            MAP_NORM.put('\u00aa', 'A'); //ordinal a
            MAP_NORM.put('\u00ba', 'O'); //ordinal o
            
            MAP_NORM.put('\u00a7', 'S'); //sign section
            MAP_NORM.put('\u00b3', '3'); //superscript 3
            MAP_NORM.put('\u00b2', '2'); //superscript 2
            MAP_NORM.put('\u00b9', '1'); //superscript 1
            
            MAP_NORM.put('\u00e0', 'a');
            MAP_NORM.put('\u00e1', 'a');
            MAP_NORM.put('\u00e2', 'a');
            MAP_NORM.put('\u00e3', 'a');
            MAP_NORM.put('\u00e4', 'a');
            MAP_NORM.put('\u00e8', 'e');
            MAP_NORM.put('\u00e9', 'e');
            MAP_NORM.put('\u00ea', 'e');
            MAP_NORM.put('\u00eb', 'e');
            MAP_NORM.put('\u00ed', 'i');
            MAP_NORM.put('\u00ec', 'i');
            MAP_NORM.put('\u00ee', 'i');
            MAP_NORM.put('\u00ef', 'i');
            MAP_NORM.put('\u00f9', 'u');
            MAP_NORM.put('\u00fa', 'u');
            MAP_NORM.put('\u00fb', 'u');
            MAP_NORM.put('\u00fc', 'u');
            MAP_NORM.put('\u00f2', 'o');
            MAP_NORM.put('\u00f3', 'o');
            MAP_NORM.put('\u00f4', 'o');
            MAP_NORM.put('\u00f5', 'o');
            MAP_NORM.put('\u00f6', 'o');
            MAP_NORM.put('\u00f1', 'n');
            MAP_NORM.put('\u00e7', 'c');

            MAP_NORM.put('\u03ac', '\u03b1');
            MAP_NORM.put('\u03ad', '\u03b5');
            MAP_NORM.put('\u03af', '\u03b9');
            MAP_NORM.put('\u03cc', '\u03bf');
            MAP_NORM.put('\u03cd', '\u03c5');
            MAP_NORM.put('\u03ae', '\u03b7');
            MAP_NORM.put('\u03c2', '\u03c3');
            MAP_NORM.put('\u03ce', '\u03c9');

            MAP_NORM.put('\u0386', '\u03b1');
            MAP_NORM.put('\u0388', '\u03b5');
            MAP_NORM.put('\u038A', '\u03b9');
            MAP_NORM.put('\u038C', '\u03bf');
            MAP_NORM.put('\u038E', '\u03c5');
            MAP_NORM.put('\u0389', '\u03b7');
            MAP_NORM.put('\u038F', '\u03c9');
        }

        // The table is built before this check, so even a null call initialises it.
        if (str == null) {
            return "";
        }

        StringBuilder sb = new StringBuilder(str);

        // Replacement is one character for one, so index i means the same position in str and in
        // sb.
        for (int i = 0; i < str.length(); i++) {
            Character val = MAP_NORM.get(sb.charAt(i));
            if (val != null) {
                sb.setCharAt(i, val);
            }
        }
        return sb.toString();
    }
	
	/**
	 * Saves the form state, parses the input into term and area, checks coordinates in lat/lon
	 * mode and starts the background search; the callers only reach it in map mode.
	 */
	private void startSearch(String searchWord)
	{
		if (this.searchMode() == 0) {		
			// With no category checked nothing is saved and no search starts.
			if (this.getMapSearchTypes() == 0) {
				Toast.makeText(this, "Please check one or more cateogories first", Toast.LENGTH_LONG).show();
				return;
			}
			
			if (this.searchInMapMode() == 0) {
			 	sbNaviApplication.LastSearchState.SearchText = mTextSearchTerm.getText().toString();
			 } else {			    	 
				sbNaviApplication.LastSearchState.CoordinatesText = mTextSearchTerm.getText().toString(); 
			}
		} else {
			sbNaviApplication.LastSearchState.FavSearchText = mTextSearchTerm.getText().toString();
		}
		
		// Category choices and the spinner position are written to LastSearchState only when a
		// search starts, not on every checkbox change.
		sbNaviApplication.LastSearchState.SearchTypesRoads = this.mCheckSearchTypesRoads.isChecked();
		sbNaviApplication.LastSearchState.SearchTypesBuildings = this.mCheckSearchTypesBuildings.isChecked();
		sbNaviApplication.LastSearchState.SearchTypesLocalities = this.mCheckSearchTypesLocalities.isChecked();
		sbNaviApplication.LastSearchState.SearchTypesPOIs = this.mCheckSearchTypesPOIs.isChecked();
		sbNaviApplication.LastSearchState.SearchTypesPOIsSpinnerPosition = this.mSpinnerPOItypes.getSelectedItemPosition();
		
		//hide soft keyboard
		InputMethodManager inputManager = (InputMethodManager) sbNaviApplication.getAppContext()
		        .getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mTextSearchTerm.getWindowToken(), 0);
		
		//get search term
		String strSearch = removeAccents(searchWord.trim()).toUpperCase();
		// Text is trimmed, mapped by removeAccents and upper-cased before splitting. For "baker
		// street, london" the term is "BAKER STREET" and the area "LONDON"; for "main st," split
		// drops the trailing empty part, so the area is null; parts after a second comma are
		// ignored.
		String arrSearch[] = strSearch.split(",");
		
		//term before the first comma, area (or longitude) after it
		if (arrSearch.length > 1) {
			lastSearchTerm = arrSearch[0].trim();
			lastSearchArea = arrSearch[1].trim();
			if (lastSearchArea.length() == 0) {
				lastSearchArea = null;
			}
		} else {
			lastSearchTerm = arrSearch[0].trim();
			lastSearchArea = null;
		}
		
		if (this.searchMode() == 0) {
			if (this.searchInMapMode() == 1) {
				// Lat/lon mode accepts empty input, which searches at the map centre. Otherwise
				// both parts must be digits with an optional leading minus sign and an optional
				// fractional part, for example "37.98, 23.72" or "-33.87, -70.65".
				if (strSearch.length() != 0) {
					// A single number such as "37.98" fails here because the area is null, and
					// "37.98, abc" fails the pattern; either case shows an alert and starts no
					// search.
					if ((lastSearchTerm == null) || (lastSearchArea == null) || (lastSearchTerm.length() <= 0) || (lastSearchArea.length() <= 0)
							|| !lastSearchTerm.matches("-?\\d+(?:\\.\\d+)?") || !lastSearchArea.matches("-?\\d+(?:\\.\\d+)?")) {
						sbNaviApplication.showAlertBox(SearchRoadsActivity.this, "Invalid Coordinates", "Warning", "OK");
						return;
					}
				}
			}
		}
		
		Log.i("SearchTerm", String.format("%s, %s", lastSearchTerm, lastSearchArea));

		//start search request job
		
		//reset progress dialog
		this.HUD = null;
		// The dialog cannot be cancelled by back or an outside touch, so the user waits until
		// onSearchFinished dismisses it.
		this.HUD = new ProgressDialog(this);
		this.HUD.setTitle("searching ...");
		this.HUD.setIndeterminate(true);
		this.HUD.setCancelable(false);
		this.HUD.setCanceledOnTouchOutside(false);
		this.HUD.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.HUD.show();
		
		this.searchJob = null;
		this.searchJob = new SearchRequest();
		
		this.searchParams = null;
		this.searchParams = new SearchRequestParams();
		this.searchParams.searchTerm = lastSearchTerm;
		this.searchParams.searchArea = lastSearchArea;
		// The task receives the in-map input mode, which decides between the name search and the
		// lat/lon search.
		this.searchParams.searchMode = mSearchInMapMode;
		
		// The parameters object is the first varargs element the task reads in doInBackground.
		this.searchJob.execute(this.searchParams);
	}
	
	/**
	 * Clears the section and fills it from LastSearchState.searchResults or from the favourites
	 * list, depending on the mode, then reloads the table view.
	 */
	private void refreshResultItems() 
    {
		//clear items
		this.secResults.empty();
		String subtitle;
		
		switch (this.mSearchMode) {
		case 0: {
			if (sbNaviApplication.LastSearchState.searchResults != null) {
				int count = sbNaviApplication.LastSearchState.searchResults.length;
				// A non-null but empty array and a null array both show "no results"; the subtitle
				// only appears when searching is limited to the visible map area.
				if (count > 0) {
					this.secResults.mTitle = String.format("%d results", count);
					if (UserSettings.getSearchOnlyInVisibleArea()) {
						subtitle = "the results are within the currently visible map area";
					} else {
						subtitle = null;
					}
				} else {
					this.secResults.mTitle = "no results";
					if (UserSettings.getSearchOnlyInVisibleArea()) {
						subtitle = "searches within the currently visible map area";
					} else {
						subtitle = null;
					}
				}
				this.secResults.mSubtitle = subtitle;
					
				//populate with actual results
				for (int i = 0; i < count; i++) {
		    		RoadResultItem item = sbNaviApplication.LastSearchState.searchResults[i];
		    		
		    		// The icon follows the result's search type, and a positive P.O.I. subtype
		    		// replaces it with that type's icon.
		    		int imageID = item.mapSearchType.toImageResId();
		    		if (item.poiSubtype > 0) {
		    			imageID = POIType.getIconByTypeHashed(item.poiSubtype);
		    		}
		    		
		    		// Subtitle reads "[distance angle] nearest region", formatted by the result
		    		// item.
		    		GroupedTableDataItem newItem = this.secResults.addSimpeItem(item.title, String.format("[%s %s] %s", item.getDistanceString(), item.getAngleString(), item.getNearestRegion()), imageID, false);
		    		newItem.setCanBeChecked(true);
		    		newItem.mChecked = item.checked;
		    		newItem.userData = item;
		    		
		    		//back link
		    		item.userControl = newItem;
		    		// displayIndex is the position in the results array; a row tap sends it back
		    		// as "index".
		    		item.displayIndex = i;
		        }
			} else {
				this.secResults.mTitle = "no results";
				if (UserSettings.getSearchOnlyInVisibleArea()) {
					subtitle = "searches within the currently visible map area";
				} else {
					subtitle = null;
				}
				this.secResults.mSubtitle = subtitle;
			}
			
		} break;
		case 1: {
			int count = sbNaviApplication.favourites.count();
			// Edit mode shows the edit icon on every favourite row; 0 is passed otherwise.
			int imageID = this.inEditMode() ? R.drawable.icon_edit : 0;
			int countLocal = 0;
	    	for (int i = 0; i < count; i++) {
	    		FavouriteItem item = sbNaviApplication.favourites.get(i);
	    		
	    		boolean addIt = true;
	    		//filter
				String strSearch = "";
				// With a filter, a favourite is shown if the normalised, upper-cased filter occurs
				// anywhere in its normalised name or region; for example "athens" matches a region
				// "Athens Centre". An empty filter shows every favourite.
				if ((sbNaviApplication.LastSearchState.FavSearchText != null) && 
						(sbNaviApplication.LastSearchState.FavSearchText.length() > 0)) {
					strSearch = removeAccents(sbNaviApplication.LastSearchState.FavSearchText.trim()).toUpperCase();
					String targetName = removeAccents(item.name.trim()).toUpperCase();
					String targetRegion = removeAccents(item.region.trim()).toUpperCase();
					addIt = (targetName.indexOf(strSearch) >= 0) || (targetRegion.indexOf(strSearch) >= 0);
				}
				
				if (addIt) {
					countLocal++;
		    		GroupedTableDataItem newItem = this.secResults.addSimpeItem(item.name, item.region, imageID, false);
		    		// In edit mode rows can be deleted but not checked; outside it they can be
		    		// checked but not deleted.
		    		newItem.setCanBeChecked(!this.inEditMode());
		    		newItem.mChecked = item.checked;
		    		newItem.setCanDelete(this.inEditMode());
		    		newItem.userData = item;
		    		
		    		item.userControl = newItem;
		    		// displayIndex is the index in the full favourites list, not the filtered
		    		// position, so a filtered row still returns the right favourite.
		    		item.displayIndex = i;
				}
	    	}
	    	
	    	// The title counts only the rows that passed the filter.
	    	if (countLocal > 0) {
	    		this.secResults.mTitle = String.format("%d favourites", countLocal);
	    		this.secResults.mSubtitle = "";
	    	} else {
	    		this.secResults.mTitle = "no favourites";
	    		this.secResults.mSubtitle = "";
	    	}
	    } break;
		default:
			break;
		}
		
		this.reloadData();
	}
	
	private void onSearchFinished(SearchRequestResult result)
	{
		// items may be null after a failed search; refreshResultItems handles that as "no
		// results".
		sbNaviApplication.LastSearchState.searchResults = result.items;
		this.refreshResultItems();
		
		// Dismissed after the table is rebuilt, so the dialog covers the reload.
		HUD.dismiss();
		this.searchJob = null;
		this.searchParams = null;
	}
	
	@Override
	public int OnGetValueForRadioSelection(GroupedTableDataSection sec)
    {
		// -1 reports that this screen's section has no radio-style selection.
		return -1;
    }
	
	@Override
	public void OnGroupedTableDataSectionItemCheckedChanged(GroupedTableDataSection sec, GroupedTableDataItem item)
    {
    	// Copies the row's new checked state to the model object, matched by its exact class and
    	// the current mode.
    	super.OnGroupedTableDataSectionItemCheckedChanged(sec, item);	//call super to enable new checked adapter

    	if (item.userData != null) {
    		switch (this.mSearchMode) {
    		case 0: {
    			if (item.userData.getClass().equals(RoadResultItem.class)) {
    				((RoadResultItem)item.userData).checked = item.getChecked();
    				return;				
    			}
    		} break;
    		case 1: {
    			if (item.userData.getClass().equals(FavouriteItem.class)) {
    				((FavouriteItem)item.userData).checked = item.getChecked();
    				return;
    			}
    		} break;
    		default:
    			break; 
    		}
    	}
    }

	@Override
	public void OnGroupedTableDataSectionItemClick(GroupedTableDataSection sec, GroupedTableDataItem item)
    {
	   super.OnGroupedTableDataSectionItemClick(sec, item);	//call super to enable new checked adapter
		
	   if (item.userData == null) {
		   return;
	   }
	   
	   switch (this.mSearchMode) {
		case 0: {
			// Tapping one map result closes the screen with that result's array index and the
			// "AddPins" tag.
			if (item.userData.getClass().equals(RoadResultItem.class)) {
				RoadResultItem itemPOI = (RoadResultItem)item.userData;
				this.resultData.putExtra("index", itemPOI.displayIndex);
				this.resultData.putExtra("result", "AddPins");
				this.superRightButtonPressed();
			}
	    } break;
		case 1: {
			if (item.userData.getClass().equals(FavouriteItem.class)) {
				FavouriteItem itemPOI = (FavouriteItem)item.userData;
						
				// In edit mode the favourite is handed to FavouriteEditActivity through
				// ParametersPasser; the request code is the absolute hash of that class, which
				// onActivityResult compares against.
				if (this.inEditMode()) { //open sub menu
					Intent intent = new Intent(this, net.evledex.ultinavi.auxforms.FavouriteEditActivity.class);				
					ParametersPasser.globalInstance().put("FavouriteEditActivity.favItem", itemPOI);
					startActivityForResult(intent, Math.abs(FavouriteEditActivity.class.hashCode()));
				} else {
					// Outside edit mode the tap returns this favourite's index in the full list
					// with "AddFavourites".
					this.resultData.putExtra("index", itemPOI.displayIndex);
					this.resultData.putExtra("result", "AddFavourites");
					this.superRightButtonPressed();			
				}
			}
		} break;
	   }
    }
	
	@Override
	public void OnGroupedTableDataSectionItemDelete(GroupedTableDataSection sec, GroupedTableDataItem item)
	{
		super.OnGroupedTableDataSectionItemDelete(sec, item);
		
		if (item.userData != null) {
    		// Deleting is allowed only for favourites in edit mode; the item is removed, the list
    		// saved to its default file and the table rebuilt.
    		if ((this.mSearchMode == 1) && item.userData.getClass().equals(FavouriteItem.class) &&
    				this.inEditMode()) {
    			FavouriteItem favItem = ((FavouriteItem)item.userData);
    			sbNaviApplication.favourites.remove(favItem);
				sbNaviApplication.favourites.saveToDefaultFile();
				
				//refresh UI reloading results
				this.refreshResultItems();
				return;
    		}
    	}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		// After a successful edit the screen leaves edit mode (which already rebuilds the table)
		// and saves the favourites.
		if (requestCode == Math.abs(FavouriteEditActivity.class.hashCode())) {
			if (resultCode == RESULT_OK) {
				this.setInEditMode(false);
				sbNaviApplication.favourites.saveToDefaultFile();
				
	    		//refresh UI reloading results
	    		this.refreshResultItems();
	    		return;
			}
		} else if (requestCode == Math.abs(CoordinatesEntryActivity.class.hashCode())) {
	    	if (resultCode == RESULT_OK) {
	    		if (data != null) {
	    			// Missing extras read as 0.0; the coordinate is saved in lon, lat order so
	    			// coordinatesEntry can pre-fill it next time.
	    			double lat = data.getDoubleExtra("latitude", 0.0d);
					double lon = data.getDoubleExtra("longitude", 0.0d);
					
					//save state
					UserSettings.setLastEntryCoordinate(lon, lat);
					UserSettings.saveSettings();
					
					// A non-zero result from checkPointBelongsToMap lets the closest-road query
					// run; note that it takes lon before lat, and only its first result is used.
					if (JNIBridge.checkPointBelongsToMap(lat, lon) != 0) {
						//ask for roads on lat, lon!!!
						RoadResultItem[] points = JNIBridge.searchClosestRoad(lon, lat, this.curGPSlon, this.curGPSlat);
						if (points != null && points.length > 0) {
							RoadResultItem item = points[0];
							
							/* finish */
					    	resultData.putExtra("result", "AddPinFromCoordinates");
			    			resultData.putExtra("midPointLat", item.midPointLat);
			    			resultData.putExtra("midPointLon", item.midPointLon);
			    			resultData.putExtra("titleForPin", item.getTitleForPin());
			    			// A result with a null title is returned as "(anonymous road)".
			    			resultData.putExtra("title", item.title != null ? item.title : "(anonymous road)");
			    			resultData.putExtra("nearestRegion", item.getNearestRegion());
			    			resultData.putExtra("closestNode_nodeID", item.closestNode_nodeID);
			    			resultData.putExtra("closestNode_edgeID", item.closestNode_edgeID);
			    			
							this.superRightButtonPressed();
						} else {
							Toast.makeText(getApplicationContext(), String.format("No roads found on your selected coordinates!"), Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(getApplicationContext(), String.format("The point you selected is not inside the bounds of this map!"), Toast.LENGTH_LONG).show();
					}
	    		}
	    	}
		}
	}
	
    //Close table view and assign pins
	private void addPins() 
	{		
    	// Checked-item actions send index -2, unlike a tapped row's displayIndex or -1 for
    	// ClearPins; with nothing checked a toast is shown and the screen stays open.
    	if (self.numOfChecked() > 0) {
        	switch (self.mSearchMode) {
    		case 0:
    			self.resultData.putExtra("index", -2);
            	self.resultData.putExtra("result", "AddPins");
    			break;
    		case 1:
    			self.resultData.putExtra("index", -2);
            	self.resultData.putExtra("result", "AddFavourites");
    			break;
    		default:
    			break;
    		}
        	superRightButtonPressed();
    	} else {
    		Toast.makeText(getApplicationContext(), String.format("please select one or more items first"), Toast.LENGTH_LONG).show();
    	}
	}
	
	//Close table view and assign waypoints
	private void addWaypoints() 
	{
    	// Same checks as addPins, but the result tags ask for waypoints, from map results or from
    	// favourites.
    	if (self.numOfChecked() > 0) {
    		switch (self.mSearchMode) {
    		case 0:
    			self.resultData.putExtra("index", -2);
            	self.resultData.putExtra("result", "AddWaypoints");
    			break;
    		case 1:
    			self.resultData.putExtra("index", -2);
            	self.resultData.putExtra("result", "AddFavouritesToWaypoints");
    			break;
    		default:
    			break;
    		}
        	
        	superRightButtonPressed();
    	} else {
    		Toast.makeText(getApplicationContext(), String.format("please select one or more items first"), Toast.LENGTH_LONG).show();
    	}
	}
	
	private void coordinatesEntry() 
	{
		//open coordinates entry screen for input
		Intent intent = new Intent(this, CoordinatesEntryActivity.class);

		// The last entered coordinate pre-fills the entry screen, with x sent as longitude and y
		// as latitude.
		stMapPoint lastCoordinate = UserSettings.lastEntryCoordinate();
		intent.putExtra("lastCoordinates.lon", lastCoordinate.x);
		intent.putExtra("lastCoordinates.lat", lastCoordinate.y);
		
		// The request code is the absolute hash of CoordinatesEntryActivity's class, which
		// onActivityResult compares against.
		startActivityForResult(intent, Math.abs(CoordinatesEntryActivity.class.hashCode()));
	}
}
