/*
 * Represents one pin drawn on the map as an ImageView inside a FrameLayout overlay, together with
 * its map, world and screen positions and its closest-node IDs. Callers set the map position,
 * which JNIBridge converts to world coordinates, and the screen position, then call update. update
 * centres the view on screenPos, optionally rotates it by the pin's course relative to the map,
 * and applies any pending validity change before showing or hiding it. Tapping the view opens a
 * popup menu whose choices go back to the owning MapIconsCollection. With an image resource of
 * zero or less no view exists and the view work is skipped.
 */
package net.evledex.ultinavi.datamodels;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Matrix;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.PopUpMenuItem;
import net.evledex.ultinavi.util.JNIBridge;

public class MapIcon {
	
    private Context mContext;
    
    public CharSequence name;
    public String region;
    public String title;
    
    public int mImageRes = 0;
    public ImageView mImageView = null;
    
    /**
     * Same object as this; the anonymous listeners below use it because inside them this refers to
     * the listener.
     */
    private MapIcon self = this;
    
    public final Point2D mapPos = new Point2D();		// Map Icon Map Position
    public final Point2D mapMTPos = new Point2D();	// MT Map Icon Map Position
    public final MapIconPosition worldPos = new MapIconPosition();		// World Pin position
    
    public final Point2D worldPoint = new Point2D();	// Pin Icon World Position
    public final Point2D screenPos = new Point2D();	// Pin Icon World-to-Screen Position
    private FrameLayout mFrameLabels;
    public boolean rotateWithMap = false;
    private float curMapRotation = 0;
    
    public final Size2D imgSize = new Size2D();
    
    /**
     * Pending validity change: triggerSetLocationIsValid records the value and raises the flag,
     * and the next update applies it once, after moving the view, then clears the flag.
     */
    private Boolean mTriggerLocationIsValidValue = false;
    private Boolean mTriggerLocationIsValidFlag = false;
    private Boolean mLocationIsValid = false;
    
    public int alignVertical 	= 0;	// <0: icon below the point, 0: centered, >0: icon above the point
    public Boolean isCurrentLocation = false;
    
    /**
     * Owner that decides whether the pin can be removed and receives the menu actions; while it is
     * null no menu is shown.
     */
    public MapIconsCollection collection = null;
    public final RouteSegment routeSegment = new RouteSegment();
    
    /**
     * -1 marks that no node or edge is set; resetRoad restores it.
     */
    public int closestNode_nodeID = -1;
    public int closestNode_edgeID = -1;
    
    public final Point2D closestNode_point = new Point2D();
    
	/**
	 * frameLabels must be non-null when imageRes is positive. measure(0, 0) uses an unspecified
	 * measure spec, so imgSize becomes the image's own size. The view starts invisible until
	 * setLocationIsValid(true) runs, either directly or through a trigger applied by update.
	 */
	public MapIcon(Context context, FrameLayout frameLabels, int imageRes, float x, float y, int iClosestNode_nodeID, int iClosestNode_edgeID) {
		super();
		
		mContext = context;

		mFrameLabels = frameLabels;
		mImageRes = imageRes;
        worldPos.X = x;
        worldPos.Y = y;

        closestNode_nodeID = iClosestNode_nodeID;
        closestNode_edgeID = iClosestNode_edgeID;
		
        if (mImageRes > 0) {
			mImageView = new ImageView(mContext);
			mImageView.setImageResource(mImageRes);
			mImageView.setVisibility(View.INVISIBLE);
			mImageView.measure(0, 0);
			imgSize.Width = mImageView.getMeasuredWidth();
			imgSize.Height = mImageView.getMeasuredHeight();
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setAlpha(0.7f);
			mFrameLabels.addView(mImageView);
			
			mImageView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	showPopUpMenu();
		        }
			});
		}
		
	}

	/**
	 * Moves the existing view from the old container to the new one; passing null only detaches
	 * it.
	 */
	public void setFrameLabels (FrameLayout aNewFrame) {
		if (mImageView != null && mFrameLabels != null) {
			mFrameLabels.removeView(mImageView);
		}
		mFrameLabels = aNewFrame;
		if (mImageView != null && aNewFrame != null) {
			mFrameLabels.addView(mImageView);					
		}
	}
	
	/**
	 * Detaches the view but keeps mImageView, so later calls still act on it.
	 */
	public void removeFromView () {
		if (mImageView != null && mFrameLabels != null) {
			mFrameLabels.removeView(mImageView);
		}
	}
	
	/**
	 * Replaces the view rather than changing its image, rebuilding size, listener and container
	 * membership; a resource of zero or less leaves no view. The update call places the new view
	 * at once with the last rotation and restores its visibility from mLocationIsValid.
	 */
	public void setImageResource(int imageRes) {
		removeFromView ();

    	mImageView = null;
    	mImageRes = imageRes;

		if (mImageRes > 0) {
			mImageView = new ImageView(mContext);
			mImageView.setImageResource(mImageRes);
			mImageView.setVisibility(View.INVISIBLE);
			mImageView.measure(0, 0);
			imgSize.Width = mImageView.getMeasuredWidth();
			imgSize.Height = mImageView.getMeasuredHeight();
			mImageView.setScaleType(ImageView.ScaleType.MATRIX);
			mImageView.setAlpha(0.7f);
			mFrameLabels.addView(mImageView);
			
			mImageView.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		        	showPopUpMenu();
		        }
			});
			
			update(curMapRotation);
		}
	}
	
	public void resetRoad () {
		closestNode_nodeID = -1;
		closestNode_edgeID = -1;
	}
	
	
	// This function assumes that the screen position and image size are set properly
    public void update(float mapRotation) {
    	curMapRotation = mapRotation;
    	if (mImageView != null) {
    		
        	// The cast requires the view to have been added to a FrameLayout, since
        	// FrameLayout.addView gives it FrameLayout.LayoutParams.
        	FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mImageView.getLayoutParams();
        	params.width = FrameLayout.LayoutParams.WRAP_CONTENT;
        	params.height = FrameLayout.LayoutParams.WRAP_CONTENT;
        	mImageView.setLayoutParams(params);
            
            int left, top;
            
            // We need to center the icon
            left = (int) (screenPos.X - (double)(imgSize.Width) / 2.0);
            top = (int) (screenPos.Y - (double)(imgSize.Height) / 2.0);
            
            // Example: screenPos (100, 200) and a 40x30 image give left 80 and top 185;
            // alignVertical below zero moves top to 200 so the icon hangs below the point, and
            // above zero moves it to 170. The int casts truncate fractional pixels.
            if (alignVertical < 0) {
            	top = (int) (top + (double)(imgSize.Height) / 2.0);
            } else if (alignVertical > 0) {
            	top = (int) (top - (double)(imgSize.Height) / 2.0);
            }
            
            mImageView.setTranslationX (left);
            mImageView.setTranslationY (top);

            // Rotate with the map if requested
            if (rotateWithMap) {
	            Matrix matrix = new Matrix();
	            // The angle is the pin's course minus the map rotation, turned about the image
	            // centre; it only has an effect because the scale type was set to MATRIX. When
	            // rotateWithMap is false the image matrix is not touched here.
	            matrix.postRotate(worldPos.Course - curMapRotation, imgSize.Width / 2.0f, imgSize.Height / 2.0f);
            	mImageView.setImageMatrix(matrix);
            }
            
            // The pending validity is applied only after the translation above, so a pin made
            // valid by setMapPosition becomes visible at its new place.
            checkTriggerSetLocationIsValid();

            if (mLocationIsValid) {
                // Make the PIN Icon Visible
	            mImageView.setVisibility(View.VISIBLE);
            } else {
            	mImageView.setVisibility(View.INVISIBLE);
            }
            
            mImageView.invalidate();
            // bringToFront reorders the view to the top of its container on each update, so the
            // most recently updated pin is drawn over the others.
            mImageView.bringToFront();
    	}
    }
    
    private void checkTriggerSetLocationIsValid () {
    	if (mTriggerLocationIsValidFlag) {
    		mTriggerLocationIsValidFlag = false;
    		setLocationIsValid (mTriggerLocationIsValidValue);
    	}
    }
    
    /**
     * Does not touch the view; the value waits for the next update.
     */
    public void triggerSetLocationIsValid (Boolean triggerVal) {
    	mTriggerLocationIsValidValue = triggerVal;
    	mTriggerLocationIsValidFlag = true;
    }
    
    /**
     * Applies visibility immediately, unlike triggerSetLocationIsValid, and returns this for
     * chaining.
     */
    public MapIcon setLocationIsValid (Boolean arg) {
    	mLocationIsValid = arg;
    	if (mImageView != null) {
        	if (mLocationIsValid) {
                mImageView.setVisibility(View.VISIBLE);
        	} else {
                mImageView.setVisibility(View.INVISIBLE);
        	}
    	}
    	return this;
    }
    
    /**
     * Passes mapPos and worldPoint to the native bridge and copies worldPoint into worldPos;
     * worldPos.Course stays unchanged.
     */
    public void recalculateWorldPosition() {
    	JNIBridge.computeGlobalWorldPosition (mapPos, worldPoint);
    	worldPos.X = worldPoint.X;
    	worldPos.Y = worldPoint.Y;
    }
    
    /**
     * The world position is refreshed at once, but the pin becomes visible only at the next
     * update.
     */
    public MapIcon setMapPosition (float x, float y) {
    	mapPos.X = x;
    	mapPos.Y = y;
    	
    	recalculateWorldPosition ();

    	triggerSetLocationIsValid (true);
    	
    	return this;
    }

	/**
	 * Without a collection a pin can always be removed.
	 */
	private boolean pinCanBeRemoved () {
		if (collection != null) {
			return collection.OnPinCanBeRemoved (self);			
		}
		return true;
	}

    /**
     * Nothing is shown unless collection is set. A waypoint collection offers a single removal
     * entry; any other collection offers seven entries, and their order of addition must match the
     * case numbers in the click handler.
     */
    private void showPopUpMenu() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

        // Header
        TextView pupupTitle = new TextView(mContext);
        pupupTitle.setText(name);
        pupupTitle.setTextSize(16);
	    pupupTitle.setBackgroundColor(0xFFE0E0E0);
        pupupTitle.setTextColor(0xFF000000);
        
        pupupTitle.setPadding(10, 10, 10, 10);

		builder.setCustomTitle(pupupTitle);
		builder.setCancelable(true);
		 
		ArrayList<PopUpMenuItem> menuItems = new ArrayList <PopUpMenuItem> (); 
		int noItemColor = 0xFFFF0000;
		int downabledItemColor = 0xFFBBBBBB;
		int highlightedItemColor = 0xFF0000FF;
		
		// A pin that cannot be removed still gets its removal entry, only in the dimmer colour;
		// the click handler checks again and shows a message instead of removing it.
		if (pinCanBeRemoved ()) {
			noItemColor = 0xFFFF0000;
		} else {
			noItemColor = downabledItemColor;
		}
		
        if (collection != null) {
        	if (collection.isWayPoints) {
    			menuItems.add(new PopUpMenuItem("Remove WayPoint", noItemColor, R.drawable.pinicon_delete));
        	} else {
    			menuItems.add(new PopUpMenuItem("Remove Pin", noItemColor, R.drawable.pinicon_delete));
    			menuItems.add(new PopUpMenuItem("Route to here", highlightedItemColor, R.drawable.pinicon_finish_flag));
    			menuItems.add(new PopUpMenuItem("Route from here", highlightedItemColor, R.drawable.pinicon_departure));
    			menuItems.add(new PopUpMenuItem("Add to Way-Points List", highlightedItemColor, R.drawable.pinicon_waypoint));
    			menuItems.add(new PopUpMenuItem("Add to Favourites", highlightedItemColor, R.drawable.pinicon_favourite));
    			menuItems.add(new PopUpMenuItem("Add EVLEDEX info here", highlightedItemColor, R.drawable.pinicon_evledex_data));
    			menuItems.add(new PopUpMenuItem("Share this point", highlightedItemColor, R.drawable.icon_share_pin));
    		}
    		
    		builder.setSingleChoiceItems(PopUpMenuItem.getListAdapter(mContext, menuItems), -1,
    			new android.content.DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog,	int which) {
    					// which is zero-based, so adding one matches the case numbers, e.g.
    					// tapping the first entry, the removal entry, gives case 1.
    					int mButtonPressed = which + 1;
    					
    					if (collection.isWayPoints) {
	    					switch (mButtonPressed) {
	    					case 1:
	    						if (self.pinCanBeRemoved()) {
	    							collection.remove (self);
	    						} else {
	    							Toast.makeText(sbNaviApplication.getAppContext(), String.format("pin cannot be removed"), Toast.LENGTH_LONG).show();
	    						}
	    						break;
	    					default:
	    						Toast.makeText(sbNaviApplication.getAppContext(), String.format("not implemented yet"), Toast.LENGTH_LONG).show();
	    						break;
	    					}
	    				} else {
	
	    					switch (mButtonPressed) {
	    					case 1:
	    						if (self.pinCanBeRemoved()) {
	    							collection.remove (self);
	    						} else {
	    							Toast.makeText(sbNaviApplication.getAppContext(), String.format("pin cannot be removed"), Toast.LENGTH_LONG).show();
	    						}
	    						break;
	    					case 2:
	    						// compute the route
	    						collection.OnRouteToHere (self);
	    						break;
	    					case 3:
	    						collection.OnRouteFromHere (self);
	    						break;
	    					case 4:
	    						collection.OnAddPinToWayPointsList (self);
	    						break;
	    					case 5:
	    						collection.OnAddPinToFavourites (self);
	    						break;
	    					case 6:
	    						collection.OnAddPinToEvledexData (self);
	    						break;
	    					case 7:
	    						collection.OnSharePinSocial (self);
	    						break;
	    					default:
	    						Toast.makeText(sbNaviApplication.getAppContext(), String.format("not implemented yet"), Toast.LENGTH_LONG).show();
	    						break;
	    					}
	    				}
	    				// The dialog closes after every choice, including those that only show a
	    				// message.
	    				dialog.dismiss();
	    			}
	    		});
    		
    		AlertDialog dialog = builder.create();
    		// Together with setCancelable(true), this lets a tap outside the dialog or the back
    		// key close it without a choice.
    		dialog.setCanceledOnTouchOutside(true);
    		
    		dialog.show();
        }
        
    }


}
