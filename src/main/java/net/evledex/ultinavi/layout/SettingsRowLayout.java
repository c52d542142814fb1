/*
 * A table row widget that inflates a settings-row layout holding a feature image, a title, a
 * subtitle and a right-side image that acts as either a detail indicator or a check box. Its
 * initial look comes from SettingsRow XML attributes read in init, and the setters change it
 * later. Taps and long taps on the inner container become events for the registered
 * OnSettingsRowEventListener objects. A tap either flips the check state or reports a click. A
 * long tap on a deletable row opens a confirmation dialog, whose answer returns through
 * alertDialogFinished before a delete is reported.
 */
package net.evledex.ultinavi.layout;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.datamodels.AlertDialogDelegate;
import net.evledex.ultinavi.datamodels.sbNaviApplication;

public class SettingsRowLayout extends TableRow 
	implements View.OnClickListener, View.OnLongClickListener, AlertDialogDelegate {

    private TableRow mTableRow_container;
	private TextView  mTextTitle;
	private TextView  mTextSubtitle;

	private ImageView mFeatureImage;
	private ImageView mImageRightButton;
	private Context	  mContext;
	
	public enum RowType {
		FIRST, MIDDLE, LAST, ONLY
	}
	
	public SettingsRowLayout(Context context) {
		super(context);
		init(context,null,0);
	}
	public SettingsRowLayout( Context context, int i, int j ) {
		super( context);
		init(context,null,0);
	}
	public SettingsRowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context,attrs,0);
	}
	
	/**
	 * Listeners are notified in the order they were added. Duplicates are not filtered, so a
	 * listener added twice receives each event twice.
	 */
	final ArrayList<OnSettingsRowEventListener> mListeners = new ArrayList<OnSettingsRowEventListener>();
	
	public void addEventListener(OnSettingsRowEventListener listener)
	{
	    mListeners.add(listener);
	}

	private void notifyListenersCheckChanged() {
		for (OnSettingsRowEventListener listener : mListeners)
		{
			listener.OnSettingsRowCheckChanged(this);
		}
	}
	private void notifyListenersRowClick() {
		for (OnSettingsRowEventListener listener : mListeners)
		{
			listener.OnSettingsRowClick(this);
		}
	}
	private void notifyListenersRowDelete() {
		for (OnSettingsRowEventListener listener : mListeners)
		{
			listener.OnSettingsRowDelete(this);
		}
	}
    private CharSequence 	mTitle;
	private CharSequence 	mSubtitle;
    private Drawable		mRowBackground;
    private Drawable	 	mFeatureImageDrawable;
    /**
     * Stays null when the row is built without attributes; refreshRightButton treats null as false
     * and hides the right image.
     */
    private Boolean 		mShowDetailButton;
	
    // Toggle mode variable
    public  Boolean 		mIsToggleRow;
    /**
     * init sets both this and mIsToggleRow to false before any attributes are read.
     */
    private Boolean			mChecked;
    private Boolean			mCanDelete = false;
    
	public Boolean CanDelete()
	{
		return mCanDelete;
	}
	public void setCanDelete(Boolean canDelete) 
	{ 
		if (mCanDelete != canDelete) {
			mCanDelete = canDelete;
		}
	}
	
	public Boolean Checked() { return mChecked; }

	public void setChecked(Boolean checked) {
		// The image is swapped only when the value actually changes, which is why
		// refreshRightButton flips the state twice to force a redraw.
		if (mChecked != checked) {
			mChecked = checked;
			if (mChecked)
				mImageRightButton.setImageResource(R.drawable.check_on);
			else 
				mImageRightButton.setImageResource(R.drawable.check_off);
		}
	}
	
	public void setRightButtonImageResource(int resId) 
	{
		mImageRightButton.setImageResource(resId);
	}
	
    private void init(Context context, AttributeSet attrs, int defStyle) {
    	mContext = context;
    	
    	// Passing this as the root attaches the inflated children to the row itself, so the
    	// findViewById calls below can find them.
    	LayoutInflater.from(context).inflate(R.layout.layout_settingsrow, this);
    	
    	mTableRow_container = (TableRow) findViewById(R.id.tableRow_container);
    	mFeatureImage = (ImageView) findViewById(R.id.imageFeature);
    	mTextTitle    = (TextView) findViewById(R.id.textView_Title);
    	mTextSubtitle = (TextView) findViewById(R.id.textView_Subtitle);

    	mImageRightButton = (ImageView) findViewById(R.id.imageRightButton);

    	// The listeners go on the inner container, so taps on it drive onClick and onLongClick
    	// below.
    	mTableRow_container.setOnClickListener(this);
    	mTableRow_container.setOnLongClickListener(this);
    	
    	//
        // Load attributes
        //
    	TypedArray a = null;
    	
    	mIsToggleRow = mChecked = false;
    	
    	// Rows created from code skip all of this; their background, image, texts and right-button
    	// visibility come only from the setters.
    	if (attrs != null) {
    		a = getContext().obtainStyledAttributes(
        		attrs, R.styleable.SettingsRow, defStyle, 0
        	);
    		
    		mRowBackground = a.getDrawable(R.styleable.SettingsRow_rowBackground);
    		mTableRow_container.setBackgroundDrawable(mRowBackground);
    		
    		mFeatureImageDrawable = a.getDrawable(R.styleable.SettingsRow_featureImage);
    		
    		// The 8-pixel right padding separates the image from the title and is applied only
    		// when there is an image.
    		if (mFeatureImageDrawable != null)
    			mFeatureImage.setPadding(0, 0, 8, 0);
    		
    		mFeatureImage.setImageDrawable(mFeatureImageDrawable);
    		
    		mTitle    = a.getString(R.styleable.SettingsRow_title);
    		mSubtitle = a.getString(R.styleable.SettingsRow_subtitle);
    		
    		// If the attribute is absent, showDetailButton defaults to true and isToggleMode
    		// defaults to false.
    		mShowDetailButton = a.getBoolean(R.styleable.SettingsRow_showDetailButton, true);
    		mIsToggleRow = a.getBoolean(R.styleable.SettingsRow_isToggleMode, false);
    		mTextTitle.setText(mTitle);
    		mTextSubtitle.setText(mSubtitle);
    		refreshRightButton();
    	}
    	
        // Release resources
        if (a != null) a.recycle();
    	
    }
    
	private void refreshRightButton()
	{
    	// Toggle mode takes priority, so a toggle row always shows its check image whatever
    	// mShowDetailButton holds.
    	if (mIsToggleRow) {
    		mImageRightButton.setVisibility(View.VISIBLE);
			// setChecked ignores unchanged values, so the state is flipped and flipped back to
			// reload the image for the current state. For example, false becomes true (check_on)
			// and then false again (check_off).
			setChecked(!mChecked);
			setChecked(!mChecked);
    	}
    	else if (mShowDetailButton != null && mShowDetailButton) {
    		mImageRightButton.setVisibility(View.VISIBLE);
    	}
    	else {
    		// INVISIBLE rather than GONE keeps the button's space, so the text keeps its width.
    		mImageRightButton.setVisibility(View.INVISIBLE);
    	}
	}
	
    public void setIsToggleRow(Boolean isToggleRow)
    {
    	mIsToggleRow = isToggleRow;
    	refreshRightButton();
    }
    
    public void setShowDetailButton(Boolean showDetail) 
    {
    	mShowDetailButton = showDetail;
    	refreshRightButton();
    }
	
	public void setTitle(CharSequence title) 
	{
		mTitle = title;
		mTextTitle.setText(mTitle);
	}
	
	public void setSubtitle(CharSequence subTitle) 
	{
		mSubtitle = subTitle;
		mTextSubtitle.setText(mSubtitle);
		
		// A null subtitle hides the subtitle view and gives the title 10-unit top and bottom
		// margins. A later non-null subtitle does not reverse this, and the subtitle view stays
		// GONE.
		if (mSubtitle == null) {
			// Reposition and expand title view
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mTextTitle.getLayoutParams();
			params.bottomMargin = 10;
			params.topMargin = 10;
			mTextTitle.setLayoutParams(params);

			params = (LinearLayout.LayoutParams) mTextSubtitle.getLayoutParams();
			mTextSubtitle.setLayoutParams(params);
			mTextSubtitle.setVisibility(GONE);
		}
	}
	
	public void setRowBackgroundResource(int rowResource) {
		mTableRow_container.setBackgroundResource(rowResource);
	}
	public void setRowBackground(Drawable answer) {
		mRowBackground = answer;
		mTableRow_container.setBackgroundDrawable(mRowBackground);
	}
	
	public void setFeatureImage(int featureResource) {
		// A resource id of 0 skips the padding and passes 0 to setImageResource, which leaves the
		// view with no image.
		if (featureResource != 0) mFeatureImage.setPadding(0, 0, 8, 0);
		mFeatureImage.setImageResource(featureResource);
	}
	
	public void setTitleColor(int color)
	{
		mTextTitle.setTextColor(color);
	}
	
	public void onClick(View v) {
		// performClick runs first, so any click listener set on the row itself fires before the
		// row listeners are notified.
		performClick();
		// A toggle row flips its state before reporting the change, so listeners reading Checked()
		// see the new value.
		if (mIsToggleRow) {
			setChecked(!mChecked);
			notifyListenersCheckChanged();
		} else {
			notifyListenersRowClick();
		}
	}
	
	public boolean onLongClick(View v) {
		performLongClick();
		// Returning true consumes the long press only on deletable rows; otherwise false lets it
		// be handled elsewhere.
		if (mCanDelete) {
		    sbNaviApplication.showAlertBox(
		    		mContext, 
		    		"Delete this?", "Confirmation", "Delete", null, "Cancel", 
		    		false, null, this, 100);
		    return true;
		} else {
			return false;
		}
	}
	
    public void alertDialogFinished(
    		DialogInterface alert, 
    		int tag,
    		Boolean confirmed,
    		Boolean neutral,
    		String  input
    		) 
    {
    	// Tag 100 matches the delete confirmation opened in onLongClick. Only a confirmed answer
    	// reports a delete, and Cancel does nothing.
    	if (tag == 100)
	    	if (confirmed) {
	    		notifyListenersRowDelete();
	    	}
    }
}
